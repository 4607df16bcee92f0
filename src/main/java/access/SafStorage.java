package access;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Storage documents: paths under safRoot, the folder of a granted document tree. With no tree
 * granted (safRoot null) no path is a document, and files are read and written through java.io.
 */
public class SafStorage {
	public static String safRoot = null;

	static boolean isDocument(String path) {
		return safRoot != null && path.contains(safRoot);
	}

	public static InputStream openRead(String path) throws IOException {
		return new FileInputStream(path);
	}

	public static OutputStream openWrite(String path) throws IOException {
		return new FileOutputStream(path);
	}

	public static boolean findDocument(String path) {
		return isDocument(path) && new File(path).exists();
	}

	//deletes a document folder with its contents
	public static boolean deleteFile(String path) {
		return isDocument(path) && BaseAccess.defaultAccess.deleteRecursive(new File(path));
	}

	public static boolean deleteDocument(String path) {
		return isDocument(path) && new File(path).delete();
	}

	public static boolean renameTo(String path, String target) {
		return new File(path).renameTo(new File(target));
	}

	//the file's information, "" when it does not exist
	public static String getFileInfo(String path) {
		File file = new File(path);
		if (!file.exists())
			return "";
		return BaseAccess.formatEntry(path, file.length(), BaseAccess.dateFormat.format(new Date(file.lastModified())),
				!file.canWrite(), file.isDirectory());
	}
}
