package access;

import app.protocol.ByteScanner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import jcifs.smb.NtlmPasswordAuthentication;

/**
 * What every access shares: the entry it was made for, stream copying and the local listing.
 * Listings name folders "+name" and files ".name"; an empty folder lists as "+..".
 */
public abstract class BaseAccess implements FileAccess {
	public static LocalAccess defaultAccess;
	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

	String rootPrefix; // scheme and host with the port, e.g. "ftp://host:21"
	String fullPath; // the entry's path; it begins like rootPrefix
	String login;
	String password;
	String title; // the entry's url, its title towards servers
	boolean connected;
	boolean busy;
	NtlmPasswordAuthentication auth; // SMB credentials

	public void setEntry(String url, String prefix, String login, String passwd, boolean readonly, boolean active) {
		rootPrefix = fullPath = prefix;
		this.login = login;
		password = passwd;
		title = url;
	}

	public abstract ArrayList listChildren(String path);

	//copies the stream to its end and closes both
	public void copyStream(InputStream is, OutputStream os) throws InterruptedException, IOException {
		byte[] buf = new byte[8192];
		int len;
		while ((len = is.read(buf)) != -1) {
			if (Thread.interrupted())
				throw new InterruptedException();
			os.write(buf, 0, len);
		}
		is.close();
		os.close();
	}

	//answers the iNet server's listing of a path that is not absolute, taken from the root
	public void startList(String path, InetFtpClient client) {
		client.listLocalDir(new ByteScanner(("list=\"/" + path + "\"").getBytes()));
	}

	//lists a local folder: "+name" for folders, ".name" for files; empty when it is missing
	public static ArrayList listDirectory(String path) {
		ArrayList list = new ArrayList();
		File[] files = new File(path).listFiles();
		if (files == null)
			return list;
		for (File file : files)
			list.add((file.isDirectory() ? "+" : ".") + file.getName());
		if (list.size() == 0)
			list.add("+..");
		else
			Collections.sort(list, ByteScanner.IGNORE_CASE_ORDER);
		return list;
	}

	public static String absolutePath(String path) {
		return new File(path).getAbsolutePath();
	}

	//the folder that holds the path, "/" for a top-level entry
	public static String parentPath(String path) {
		int end = path.length();
		while (end > 1 && path.charAt(end - 1) == '/')
			end--;
		int sep = path.lastIndexOf('/', end - 1);
		return sep > 0 ? path.substring(0, sep) : "/";
	}

	//the file information that getFileInfo gives
	public static String formatEntry(String path, long size, String date, boolean readonly, boolean folder) {
		return "name=\"" + path + "\",size=" + size + ",date=\"" + date + "\",readonly=" + (readonly ? 1 : 0) + ",folder=" + (folder ? 1 : 0);
	}
}
