package access;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/** Local files as the iNet transfers see them, and their log. */
public class LocalFileStore {
	//the length of the file opened in the given RandomAccessFile mode ("rw" creates it), -2 when it cannot be opened
	public static long fileLength(String path, String mode) {
		try (RandomAccessFile file = new RandomAccessFile(path, mode)) {
			return file.length();
		}
		catch (IOException e) {
			return -2;
		}
	}

	public static void logError(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void logDebug(String tag, String msg) {
		Log.d(tag, msg);
	}
}
