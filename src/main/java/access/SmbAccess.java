package access;

import a1.t_2;
import a1.z0_2;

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

public class SmbAccess extends BaseAccess {
	public SmbAccess(String url, String prefix, String login, String passwd, boolean readonly, boolean active) {
		super();
		setEntry(url, prefix, login, passwd, readonly, active);
		// Credentials for every remote file this instance opens.
		sink = new a1.q_2("", login, passwd);
		pending = false;
	}

	//copies a remote file to another remote location
	public boolean copyRemoteFile(String filepath, String destpath) {
		try {
			z0_2 source = new z0_2(filepath, sink); // get a SmbFile for the source
			z0_2 dest = new z0_2(destpath, sink); // get a SmbFile for the destination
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
			InputStream is = new z0_2(smbsource, sink).getInputStream(); // open a stream to the source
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
			copyStream(new FileInputStream(source), new z0_2(smbdest, sink).getOutputStream());
			return true;
		}
		catch (Exception e) {
		}
		return false;
	}

	@Override
	public boolean exists2(String filepath) {
		try {
			return new z0_2(filepath, sink).q();
		} // check if path exists and return
		catch (Exception e) {
			return false;
		}
	}

	//Makes a directory at the given path
	@Override
	public boolean makeDirectory(String filepath) {
		try {
			new z0_2(filepath, sink).L();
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
			return new z0_2(purl, sink).getOutputStream();
		} //get an output stream
		catch (Exception e) {
		}
		return null;
	}

	//opens an inputstream to the file you are handling
	@Override
	public InputStream openInputStream(String purl) { //opens an inputstream to the file you are handling
		try {
			return new z0_2(purl, sink).getInputStream();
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
			new z0_2(filepath + "/", sink).g();
			return true;
		}
		//delete directory
		catch (Exception e) {
		}
		return false;
	}

	//renames an existing file or folder to the specified target file path
	@Override
	public boolean rename(String filepath, String filepath1) {
		try {
			new z0_2(filepath, sink).R(new z0_2(filepath1, sink));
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
	public boolean copy(String smbsource, String adestpath) {
		if (smbsource.startsWith("smb")) {
			if (adestpath.startsWith("smb")) {
				return copyRemoteFile(smbsource, adestpath);
			}
			else if (adestpath.startsWith("//")) {
				return downloadSmbFile(smbsource, adestpath);
			}
		} else if (smbsource.startsWith("//") && adestpath.startsWith("smb")) {
			return uploadSmbFile(smbsource, adestpath);
		}
		return false;
	}

	//deletes the given file
	@Override
	public boolean deleteFile(String filepath) {
		try {
			new z0_2(filepath, sink).g();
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
			z0_2 file = new z0_2(path, sink);
			return BaseAccess.formatEntry(path, file.H(), BaseAccess.dateFormat.format(new Date(file.getLastModified())), !file.b(), file.D());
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
				z0_2 root = new z0_2(pathlist + "/", sink);
				// A missing directory leaves files null. The loop then throws, which is caught
				// below, so the result is an empty list without "+..".
				z0_2 files[] = root.q() ? root.I() : null;
				for (z0_2 child : files) {
					String smbstr = child.u();
					// Directory names end with "/", which is dropped, e.g. "docs/" becomes
					// "+docs".
					if (child.D()) smbstr = smbstr.substring(0, smbstr.length() - 1);
					list.add(child.D() ? "+" + smbstr : "." + smbstr); //add '+' for dir and '.' for file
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
			catch (t_2 e) {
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
