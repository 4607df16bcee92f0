package access;

import android.util.Log;

import app.protocol.ByteScanner;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class FtpAccess extends BaseAccess {
	String host; //host
	int port; //port
	g1.c_2 ftpClient; //ftp client
	g1.c_2 downloadClient;
	g1.c_2 uploadClient;

	public FtpAccess(String url, String prefix, String login, String passwd, boolean readonly, boolean active) {
		super();
		host = ""; //host
		port = 21; //port
		ftpClient = new g1.c_2(); //ftp client
		downloadClient = new g1.c_2();
		uploadClient = new g1.c_2();

		setEntry(url, prefix, login, passwd, readonly, active);
		host = rootPrefix.substring(6);
		int sep = rootPrefix.indexOf(':', 6);
		if (sep > 0) {
			port = Integer.valueOf(rootPrefix.substring(sep + 1).replaceFirst("/.*", ""));
			host = rootPrefix.substring(6, sep);
		}
		// Cuts fullPath at the index found in rootPrefix, so fullPath must begin with the same
		// text as rootPrefix.
		fullPath = (sep > 0) ? fullPath.substring(0, sep) : fullPath;
		sep = host.indexOf('/');
		// Drops any path after the host, e.g. "srv/pub" becomes "srv".
		host = (sep > 0) ? host.substring(0, sep) : host;
	}

	private String stripPrefix(String path) {
		return (path.startsWith("ftp")) ? path.substring(host.length() + 6).replaceFirst("^:\\d+", "") : path; //convert path minus ftp prefix and port
	}

	//copy file from one ftp url to the other
	public boolean copyFtpToFtp(String source, String dest) { //copy file from one ftp url to the other
		// Reads through ftpClient while writing through a second login, so both transfers stay
		// open at the same time on the same host and port.
		if (!connect()) return false;
		boolean copied = false;
		try {
			g1.c_2 localClient = new g1.c_2();
			localClient.e(host, port); //	try to open connection
			if (localClient.D0(label, ownerName)) //		try to login
			{
				ftpClient.K0(2);
				InputStream fin = ftpClient.J0(stripPrefix(source)); //	get an input stream for the source file
				localClient.K0(2);
				OutputStream fout = localClient.M0(stripPrefix(dest)); //	get an outputstream to write the file to
				copyStream(fin, fout);
				localClient.E0();
				localClient.g();
				copied = true;
			}
		}
		catch (NullPointerException e) {} //	return false on any exception
		catch (h1.m_2 e) {}
		catch (InterruptedException e) {} //	return false on any exception
		catch (IOException e) {} //	return false on any exception
		// Reached on every path, so the shared connection is closed after each copy.
		disconnect();
		return copied;
	}

	//downloads a file and indicates success or failure
	public boolean downloadFile(String ftpsource, String dest) { //downloads a file and indicates success or failure
		if (!connect()) return false;
		try {
			OutputStream os = new FileOutputStream(stripPrefix(dest)); // get Outputstream for destination file
			boolean done = ftpClient.I0(ftpsource, os); // handle download, true if successful
			os.close();
			return done;
		}
		catch (NullPointerException e) { // catch any exception ...
			disconnect();
			return false; // and return false
		} //and return false
		catch (IOException e) {
			disconnect();
			return false;
		}
	}

	public boolean connect() {
		// pending marks a live login on ftpClient. A connected client is reused rather than opened
		// again.
		if (pending) return true;
		pending = false;
		try {
			ftpClient.e(host, port); // try to open connection
			if (ftpClient.D0(label, ownerName)) { // try to login
				Log.i("FtpAccess", "Connection established..."); //login was ok, mark as connected
				pending = true;
			} else {
				Log.e("FtpAccess", "Connection error...");
			}
		}
		catch (NullPointerException e) {
		}
		catch (IOException e) {
		}
		return pending;
	}

	public boolean disconnect() {
		if (!pending) return false; //if not connected we can't disconnect
		// Cleared before any I/O, so a failing close still leaves the object marked as
		// disconnected.
		pending = false; // reset connection status
		try {
			String str = ftpClient.E0() ? "Connection close..." : "Connection error...";
			Log.e("FtpAccess", str);
		}
		catch (IOException e) {
		}
		finally {
			try {
				// In finally so this call runs even when the first call throws.
				ftpClient.g();
			}
			catch (IOException ex) {
			}
		}
		return true;
	}

	//uploads a file and indicates success or failure
	public boolean uploadFile(String source, String ftpdest) {
		if (!connect()) {
			return false; // try to connect to server
		}
		try {
			InputStream is = new FileInputStream(stripPrefix(source)); // get Inputstream for the file to upload
			boolean done = ftpClient.L0(stripPrefix(ftpdest), is); // handle upload, true if successful
			is.close();
			return done;
		}
		catch (IOException e) { // catch any error
			disconnect();
			return false; // and return false
		}
	}

	//checks whether the provided path exists
	@Override
	public boolean exists2(String filepath) { //checks whether the provided path exists
		if (!connect()) return false;
		try {
			// return true if the given file or folder exists
			InputStream is = ftpClient.J0(stripPrefix(filepath));
			int status = ftpClient.F();
			if (is != null)
				is.close();
			// The transfer's last reply is never read, so the next call logs in again.
			disconnect();
			// 550 is the FTP reply for a file that is unavailable, so both a stream and a
			// different reply are needed to report the path as existing.
			return is != null && status != 550;
		}
		catch (NullPointerException e) { // catch any exception
			disconnect();
			return false;
		}
		catch (IOException e) { // catch any exception
			disconnect();
			return false;
		}
	}

	//Makes a FTP directory based on file object
	@Override
	public boolean makeDirectory(String filepath) {
		if (!connect()) return false; // try to open connection
		try {
			// try to create the directory
			ftpClient.J(stripPrefix(filepath));
			// Disconnects even on success, so the next call logs in again.
			disconnect();
			return true;
		}
		catch (NullPointerException e) {
			disconnect();
			return false;
		}
		catch (IOException e) {
			disconnect();
			return false;
		}
	}

	//open FileOutputStream for writing file
	@Override
	public OutputStream openOutputStream(String purl) { //open FileOutputStream for writing file
		// Uses its own client so the returned stream stays open whatever connect or disconnect
		// does to ftpClient. Returns null when login fails.
		try {
			uploadClient.e(host, port); // try to open connection
			if (uploadClient.D0(label, ownerName)) { // try to login
				uploadClient.K0(2);
				return uploadClient.M0(stripPrefix(purl)); // try to get writing stream
			}
		}
		catch (NullPointerException e) {
		}
		catch (IOException e) {
		}
		return null;
	}

	//open FileInputStream for reading file
	@Override
	public InputStream openInputStream(String purl) { // open InputStream for reading file
		// Uses its own client for the same reason as openOutputStream. Returns null when login
		// fails.
		try {
			downloadClient.e(host, port); //	try to open connection
			if (downloadClient.D0(label, ownerName)) { //		try to login
				downloadClient.K0(2);
				return downloadClient.J0(stripPrefix(purl));
			}
		}
		catch (NullPointerException e) {
		} // catch any exception
		catch (IOException e) {
		}
		return null;
	}

	//removes the given directory
	@Override
	public boolean removeDirectory(String dir) {
		if (!connect()) return false; //if could not connect return false
		boolean removed = false;
		try {
			removed = ftpClient.F0(stripPrefix(dir));
		}
		catch (NullPointerException e) {
		} //and return false upon exception
		catch (IOException e) {
		} //and return false upon exception
		disconnect();
		return removed;
	}

	//provides the ability to rename one existing file to the target path
	@Override
	public boolean rename(String filepath, String targetpath) { // provides the ability to rename one existing file to the target path
		if (!connect()) return false; // try to connect
		try {
			return ftpClient.G0(stripPrefix(filepath), stripPrefix(targetpath));
		}
		catch (NullPointerException e) {
			disconnect();
			return false;
		} // and return false
		catch (IOException e) {
			disconnect();
			return false;
		} // and return false
	}

	//Create empty file on the FTP server
	@Override
	public boolean createFile(String filepath) { //Create empty file on the FTP server
		if (!connect()) return false;
		try {
			// A null stream from openOutputStream throws here and is caught below, so this returns
			// false.
			openOutputStream(filepath).close();
			disconnect();
			return true;
		} //and return true to represent effect of operation
		catch (Exception e) {
			disconnect();
			return false;
		} //and return false to represent effect of operation
	}

	//copies a file between ftp hosts or between a ftp host and local storage
	@Override
	public boolean copy(String source, String dest) {
		//try to copy a ftp file to host or reverse
		if (source.startsWith("ftp")) {
			if (dest.startsWith("ftp")) {
				// Both paths are stripped here and again inside. The second strip does nothing
				// because the result no longer starts with "ftp".
				return copyFtpToFtp(stripPrefix(source), stripPrefix(dest));
			} // when the destination is also on a ftp host we'll do a ftp to ftp copy
			else if (dest.startsWith("//")) {
				return downloadFile(stripPrefix(source), stripPrefix(dest));
			} // download file
		} else if (source.startsWith("//") && dest.startsWith("ftp")) {
			return uploadFile(stripPrefix(source), stripPrefix(dest));
		} // upload file
		return false;
	}

	//deletes the given file
	@Override
	public boolean deleteFile(String purl) {
		if (!connect()) return false; //if not connected end
		try {
			return ftpClient.m0(stripPrefix(purl));
		} //and return result on delete
		catch (NullPointerException e) {
			disconnect();
			return false;
		}
		catch (IOException e) {
			disconnect();
			return false;
		} // when exception occurs
	}

	//get file information
	@Override
	public String getFileInfo(String pathlist) { //get file information
		if (!connect()) return "";
		try {
			String parentpath = BaseAccess.parentPath(stripPrefix(pathlist));
			g1.g_2 filesarr[] = ftpClient.C0(parentpath); // get file array of parent directory
			// The entry named by the last part of pathlist is used.
			String name = new java.io.File(pathlist).getName();
			for (g1.g_2 file : filesarr) { // enhanced for loop to iterate through the files
				if (name.equals(file.a())) {
					return BaseAccess.formatEntry(pathlist, file.c(),
							BaseAccess.dateFormat.format(file.d().getTime()), // format modification date
							!file.e(0, 1), file.f());
				}
			}
			return "";
		} //catch any exception
		catch (NullPointerException e) {
			disconnect();
			return "";
		}
		catch (IOException e) {
			disconnect();
			return "";
		}
	}

	//list files and directories in given directory
	@Override
	public ArrayList listChildren(String parentpath) { //list files and directories in given directory
		if (!connect()) {
			return null; //set to blank pane if unconnected
		}
		try {
			ArrayList dirList = new ArrayList();
			String parentdir = stripPrefix(parentpath);
			g1.g_2 filesarray[] = ftpClient.C0(parentdir);
			if (filesarray != null) {
				for (g1.g_2 file : filesarray) { // enhanced for loop to iterate through the files
					String fname = file.a();
					if (!file.g())
						fname = "+" + fname; //add '+' sign for directory
					else
						fname = "." + fname; //add '.' sign for file
					dirList.add(fname); //add values to list
				}
			}
			// A single entry whose name, without its "+" or ".", ends the path means the path names
			// a file, not a directory, so no listing is returned.
			if (dirList.size() == 1 && parentdir.endsWith(((String) dirList.get(0)).substring(1)))
				return null; //return null if only one child and the directory itself
			else if (dirList.size() == 0)
				dirList.add("+.."); //add '..' if there are no children and return list
			else
				Collections.sort(dirList.subList(0, dirList.size()), ByteScanner.IGNORE_CASE_ORDER);
			return dirList; //sort dirList and return dirList
		} //catch any exception
		catch (NullPointerException e) {
		}
		catch (h1.m_2 e) {
		}
		catch (IOException e) {
		}
		disconnect();
		return null; //return null
	}
}
