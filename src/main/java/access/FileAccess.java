package access;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Paths carry their location in the prefix: "ftp" and "smb" for remote paths and "//" for local
 * ones. Failures are reported as false, null or "" rather than thrown.
 */
public interface FileAccess {
	//checks if the file or folder pointed to by the access exists
	boolean exists(String filepath);

	//creates a directory
	public boolean makeDirectory(String filepath);

	//open FileOutputStream for writing file
	public OutputStream openOutputStream(String purl);

	//open FileInputStream for reading file
	public InputStream openInputStream(String purl);

	//removes a directory
	public boolean removeDirectory(String dir);

	//provides the ability to rename one existing file to the target path
	public boolean rename(String filepath, String targetpath);

	//Create empty file
	public boolean createFile(String filepath);

	//copies a file to the destination
	public boolean copy(String filepath, String dest);

	//deletes a file
	public boolean deleteFile(String purl);

	//get file information
	public String getFileInfo(String pathlist);
}
