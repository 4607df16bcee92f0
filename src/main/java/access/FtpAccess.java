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

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpAccess extends BaseAccess {
	String host; //host
	int port; //port
	FTPClient ftpClient; //ftp client
	FTPClient downloadClient;
	FTPClient uploadClient;

	public FtpAccess(String url, String prefix, String login, String passwd, boolean readonly, boolean active) {
		super();
		host = ""; //host
		port = 21; //port
		ftpClient = new FTPClient(); //ftp client
		downloadClient = new FTPClient();
		uploadClient = new FTPClient();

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
			FTPClient localClient = new FTPClient();
			localClient.connect(host, port); //	try to open connection
			if (localClient.login(login, password)) //		try to login
			{
				ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
				InputStream fin = ftpClient.retrieveFileStream(stripPrefix(source)); //	get an input stream for the source file
				localClient.setFileType(FTP.BINARY_FILE_TYPE);
				OutputStream fout = localClient.storeFileStream(stripPrefix(dest)); //	get an outputstream to write the file to
				copyStream(fin, fout);
				localClient.logout();
				localClient.disconnect();
				copied = true;
			}
		}
		catch (NullPointerException e) {} //	return false on any exception
		catch (FTPConnectionClosedException e) {}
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
			boolean done = ftpClient.retrieveFile(ftpsource, os); // handle download, true if successful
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
		// connected marks a live login on ftpClient. A connected client is reused rather than opened
		// again.
		if (connected) return true;
		connected = false;
		try {
			ftpClient.connect(host, port); // try to open connection
			if (ftpClient.login(login, password)) { // try to login
				Log.i("FtpAccess", "Connection established..."); //login was ok, mark as connected
				connected = true;
			} else {
				Log.e("FtpAccess", "Connection error...");
			}
		}
		catch (NullPointerException e) {
		}
		catch (IOException e) {
		}
		return connected;
	}

	public boolean disconnect() {
		if (!connected) return false; //if not connected we can't disconnect
		// Cleared before any I/O, so a failing close still leaves the object marked as
		// disconnected.
		connected = false; // reset connection status
		try {
			String str = ftpClient.logout() ? "Connection close..." : "Connection error...";
			Log.e("FtpAccess", str);
		}
		catch (IOException e) {
		}
		finally {
			try {
				// In finally so this call runs even when the first call throws.
				ftpClient.disconnect();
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
			boolean done = ftpClient.storeFile(stripPrefix(ftpdest), is); // handle upload, true if successful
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
	public boolean exists(String filepath) { //checks whether the provided path exists
		if (!connect()) return false;
		try {
			// return true if the given file or folder exists
			InputStream is = ftpClient.retrieveFileStream(stripPrefix(filepath));
			int status = ftpClient.getReplyCode();
			if (is != null)
				is.close();
			// The transfer's last reply is never read, so the next call logs in again.
			disconnect();
			// 550 is the FTP reply for a file that is unavailable, so both a stream and a
			// different reply are needed to report the path as existing.
			return is != null && status != FTPReply.FILE_UNAVAILABLE;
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
			ftpClient.makeDirectory(stripPrefix(filepath));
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
			uploadClient.connect(host, port); // try to open connection
			if (uploadClient.login(login, password)) { // try to login
				uploadClient.setFileType(FTP.BINARY_FILE_TYPE);
				return uploadClient.storeFileStream(stripPrefix(purl)); // try to get writing stream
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
			downloadClient.connect(host, port); //	try to open connection
			if (downloadClient.login(login, password)) { //		try to login
				downloadClient.setFileType(FTP.BINARY_FILE_TYPE);
				return downloadClient.retrieveFileStream(stripPrefix(purl));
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
			removed = ftpClient.removeDirectory(stripPrefix(dir));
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
			return ftpClient.rename(stripPrefix(filepath), stripPrefix(targetpath));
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
			return ftpClient.deleteFile(stripPrefix(purl));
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
			FTPFile filesarr[] = ftpClient.listFiles(parentpath); // get file array of parent directory
			// The entry named by the last part of pathlist is used.
			String name = new java.io.File(pathlist).getName();
			for (FTPFile file : filesarr) { // enhanced for loop to iterate through the files
				if (name.equals(file.getName())) {
					return BaseAccess.formatEntry(pathlist, file.getSize(),
							BaseAccess.dateFormat.format(file.getTimestamp().getTime()), // format modification date
							!file.hasPermission(FTPFile.USER_ACCESS, FTPFile.WRITE_PERMISSION), file.isDirectory());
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
			FTPFile filesarray[] = ftpClient.listFiles(parentdir);
			if (filesarray != null) {
				for (FTPFile file : filesarray) { // enhanced for loop to iterate through the files
					String fname = file.getName();
					if (!file.isFile())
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
		catch (FTPConnectionClosedException e) {
		}
		catch (IOException e) {
		}
		disconnect();
		return null; //return null
	}
}
