package access;

import android.content.res.Resources;

import app.protocol.ByteScanner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbAccess extends BaseAccess {
	public SmbAccess(String url, String prefix, String login, String passwd, boolean readonly, boolean active) {
		super();
		setEntry(url, prefix, login, passwd, readonly, active);
		// Credentials for every remote file this instance opens.
		auth = new NtlmPasswordAuthentication("", login, passwd);
		connected = false;
	}

	//copies a remote file to another remote location
	public boolean copyRemoteFile(String filepath, String destpath) {
		try {
			SmbFile source = new SmbFile(filepath, auth); // get a SmbFile for the source
			SmbFile dest = new SmbFile(destpath, auth); // get a SmbFile for the destination
			InputStream is = source.getInputStream(); // open a stream to the source
			OutputStream os = dest.getOutputStream(); // open a stream to the destination
			copyStream(is, os); // and finally copy the file
			return true;
		}
		catch (Exception e) {
		}
		return false;
	}

	public boolean downloadSmbFile(String smbsource, String dest) {
		try {
			InputStream is = new SmbFile(smbsource, auth).getInputStream(); // open a stream to the source
			OutputStream os = new FileOutputStream(dest); // get a filoutputstream for the destinationfile
			copyStream(is, os); // finally copy the file
			return true;
		}
		catch (Exception e) {
		}
		return false;
	}

	public boolean uploadSmbFile(String source, String smbdest) {
		try {
			copyStream(new FileInputStream(source), new SmbFile(smbdest, auth).getOutputStream());
			return true;
		}
		catch (Exception e) {
		}
		return false;
	}

	@Override
	public boolean exists(String filepath) {
		try {
			return new SmbFile(filepath, auth).exists();
		} // check if path exists and return
		catch (Exception e) {
			return false;
		}
	}

	//Makes a directory at the given path
	@Override
	public boolean makeDirectory(String filepath) {
		try {
			new SmbFile(filepath, auth).mkdir();
			return true;
		} // merely try to create the directory
		catch (Exception e) {
		}
		return false;
	}

	//opens an outputstream to the file you are handling
	@Override
	public OutputStream openOutputStream(String purl) { //opens an outputstream to the file you are handling
		try {
			return new SmbFile(purl, auth).getOutputStream();
		} //get an output stream
		catch (Exception e) {
		}
		return null;
	}

	//opens an inputstream to the file you are handling
	@Override
	public InputStream openInputStream(String purl) { //opens an inputstream to the file you are handling
		try {
			return new SmbFile(purl, auth).getInputStream();
		} //get an input stream
		catch (Exception e) {
		}
		return null;
	}

	//removes the given directory
	@Override
	public boolean removeDirectory(String filepath) {
		try {
			// The trailing slash marks the path as a directory.
			new SmbFile(filepath + "/", auth).delete();
			return true;
		}
		//delete directory
		catch (Exception e) {
		}
		return false;
	}

	//renames an existing file or folder to the specified target file path
	@Override
	public boolean rename(String filepath, String targetpath) {
		try {
			new SmbFile(filepath, auth).renameTo(new SmbFile(targetpath, auth));
			return true;
		}
		catch (Exception e) {
		}
		return false;
	}

	@Override
	public boolean createFile(String filepath) {
		try {
			openOutputStream(filepath).close();
			return true;
		} //Basically creating a file by opening an outputstream, no better
		catch (Exception e) {
		}
		return false; //than creating an outputstream ...
	}

	//copies a file between smb locations or from a smb location to local storage
	@Override
	public boolean copy(String smbsource, String destpath) {
		if (smbsource.startsWith("smb")) {
			if (destpath.startsWith("smb")) {
				return copyRemoteFile(smbsource, destpath);
			}
			else if (destpath.startsWith("//")) {
				return downloadSmbFile(smbsource, destpath);
			}
		} else if (smbsource.startsWith("//") && destpath.startsWith("smb")) {
			return uploadSmbFile(smbsource, destpath);
		}
		return false;
	}

	//deletes the given file
	@Override
	public boolean deleteFile(String filepath) {
		try {
			new SmbFile(filepath, auth).delete();
			return true;
		} //delete file or directory
		catch (Exception e) {
		}
		return false;
	}

	//get file information
	@Override
	public String getFileInfo(String path) { //get file information
		try {
			SmbFile file = new SmbFile(path, auth);
			return BaseAccess.formatEntry(path, file.length(), BaseAccess.dateFormat.format(new Date(file.getLastModified())), !file.canWrite(), file.isDirectory());
		}
		catch (Exception e) { //catch any exception
		}
		return "";
	}

	//list files and directories in given directory
	@Override
	public ArrayList listChildren(String pathlist) { //list files and directories in given directory
		// Listings that share the same rootPrefix object run one at a time.
		synchronized (rootPrefix) {
			ArrayList list = new ArrayList();
			try {
				SmbFile root = new SmbFile(pathlist + "/", auth);
				// A missing directory leaves files null. The loop then throws, which is caught
				// below, so the result is an empty list without "+..".
				SmbFile files[] = root.exists() ? root.listFiles() : null;
				for (SmbFile child : files) {
					String smbstr = child.getName();
					// Directory names end with "/", which is dropped, e.g. "docs/" becomes
					// "+docs".
					if (child.isDirectory()) smbstr = smbstr.substring(0, smbstr.length() - 1);
					list.add(child.isDirectory() ? "+" + smbstr : "." + smbstr); //add '+' for dir and '.' for file
				}
				if (list.size() == 0)
					list.add("+..");
				else
					Collections.sort(list.subList(0, list.size()), ByteScanner.IGNORE_CASE_ORDER);
			}
			catch (Resources.NotFoundException e) {
			}
			catch (MalformedURLException e) {
			}
			catch (NullPointerException e) {
			}
			catch (SmbException e) {
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			catch (Exception e) {
			}
			catch (UnknownError e) {
			}
			// Never null, unlike the FTP listing.
			return list;
		}
	}
}
