package access;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class LocalAccess extends BaseAccess {
	public LocalAccess(String url, String prefix, String login, String passwd, boolean readonly, boolean active) {
		super();
		setEntry(url, prefix, login, passwd, readonly, active);
		// Set after setEntry and overrides whatever it derived. Local paths always use the "//"
		// root.
		rootPrefix = fullPath = "//";
		// The most recently constructed LocalAccess becomes the default.
		BaseAccess.defaultAccess = this;
	}

	//returns the name of a writable rwxrwxrwx root entry from one split line of "ls -l /"
	static String parseWritableRoot(String... tok) {
		if ((tok.length == 6 || tok.length == 8) && tok[0].substring(1).compareTo("rwxrwxrwx") == 0 && tok[1].compareTo("root") == 0 && tok[2].compareTo("root") == 0) {
			if (new File("/" + tok[5]).canWrite())
				return tok[5];
		}
		return "";
	}

	//lists the root folder and returns the first writable entry found
	public static String findWritableRoot() {
		try {
			Process process = Runtime.getRuntime().exec("ls -l /");

			BufferedWriter procOut = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
			BufferedReader procIn = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			// Stops at the first matching line. The process is waited for before its streams are
			// closed on both exit paths.
			while ((line = procIn.readLine()) != null) {
				String root = parseWritableRoot(line.split("\\s+"));
				if (root.length() > 0) {
					process.waitFor();
					procIn.close();
					procOut.close();
					return root;
				}
			}
			process.waitFor();
			procIn.close();
			procOut.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public void closeInputStream(InputStream is) {
		try {
			is.close();
		}
		catch (Exception e) {
		}
	}

	public void closeOutputStream(OutputStream os) {
		try {
			os.close();
		}
		catch (Exception e) {
		}
	}

	//copies the contents of a file to the destination path
	public boolean copyFile(String filepath, String destpath) {
		try {
			InputStream is = SafStorage.openRead(filepath);
			OutputStream os = SafStorage.openWrite(destpath);
			copyStream(is, os);
			is.close();
			os.close();
			return true;
		}
		catch (InterruptedException e) {
		} //Thread interruption exception
		catch (IOException e) {
		} //and a io exception
		return false;
	}

	/**
	 * Children are removed first because File.delete fails on a non-empty directory. listFiles
	 * gives null for a non-directory, which then falls through to a plain delete. Only the result
	 * for the top-level file is returned.
	 */
	public boolean deleteRecursive(File file) {
		if (file == null) return false;
		if (file.exists()) {
			File[] files = file.listFiles();
			if (files != null)
				for (File f : files) {
					if (f != null)
						if (f.isDirectory()) {
							deleteRecursive(f);
						} else {
							f.delete();
						}
				}
		}
		return file.delete();
	}

	//checks if the file or folder at the given path exists
	@Override
	public boolean exists(String filepath) {
		try {
			return new File(filepath).exists();
		} catch (NoSuchMethodError | Exception e) {
			return false;
		}
	}

	//Creates a system directory and returns true if successful
	@Override
	public boolean makeDirectory(String filepath) {
		// A path already found as a storage document counts as created.
		if (SafStorage.findDocument(filepath))
			return true;
		try {
			File file = new File(filepath);
			file.mkdirs();
			file.setReadable(true);
			file.setWritable(true);
			file.setExecutable(true);
			return file.isDirectory();
		}
		catch (NoSuchMethodError | Exception e) {
			return false;
		}
	}

	//the open output stream
	@Override
	public OutputStream openOutputStream(String url) {
		try {
			File file = new File(url);
			// Each permission is granted to the owner only.
			file.setReadable(true);
			file.setWritable(true);
			file.setExecutable(true);
			return SafStorage.openWrite(url);
		}
		catch (NoSuchMethodError | Exception e) {
		}
		return null;
	}

	//the open inputstream
	@Override
	public InputStream openInputStream(String url) {
		try {
			return SafStorage.openRead(url);
		}
		catch (Exception ex) {
		}
		return null;
	}

	//removes a directory and its contents
	@Override
	public boolean removeDirectory(String filepath) {
		if (SafStorage.deleteFile(filepath))
			return true;
		return deleteRecursive(new File(filepath));
	}

	//renames an existing file or folder to the specified target file path
	@Override
	public boolean rename(String filepath, String targetfilepath) {
		try {
			// Paths under the storage root are renamed through SafStorage, and others through
			// File.
			if (SafStorage.safRoot != null && filepath.contains(SafStorage.safRoot)) {
				return SafStorage.renameTo(filepath, targetfilepath);
			} else {
				File file1 = new File(filepath);
				File file2 = new File(targetfilepath);
				return file1.renameTo(file2);
			}
		}
		catch (NoSuchMethodError ex) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	//creates an empty file (like touch)
	@Override
	public boolean createFile(String url) {
		try {
			openOutputStream(url).close();
			return true;
		} catch (NoSuchMethodError | Exception e) {
			return false;
		}
	}

	//copies a file to the destination path
	@Override
	public boolean copy(String filepath, String destpath) {
		return copyFile(filepath, destpath);
	}

	//deletes a file, trying the storage document first
	@Override
	public boolean deleteFile(String filepath) {
		// Tries the storage document first and falls back to a plain file delete.
		if (SafStorage.deleteDocument(filepath))
			return true;
		try {
			return new File(filepath).delete();
		} catch (NullPointerException e) {
		}
		return false;
	}

	//returns the file information
	@Override
	public String getFileInfo(String path) {
		return SafStorage.getFileInfo(path);
	}

	@Override
	public ArrayList listChildren(String pathlist) {
		return BaseAccess.listDirectory(pathlist);
	}
}
