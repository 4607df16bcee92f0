// Bridge to outside code: an FTP file entry under the names FtpAccess calls, handed on to
// Apache commons-net 3.13.0's FTPFile.
package g1;

import java.util.Calendar;

import org.apache.commons.net.ftp.FTPFile;

public class g_2 {
	private final FTPFile file;

	public g_2(FTPFile file) {
		this.file = file;
	}

	public String a() {
		return file.getName();
	}

	public long c() {
		return file.getSize();
	}

	public Calendar d() {
		return file.getTimestamp();
	}

	public boolean e(int access, int permission) {
		return file.hasPermission(access, permission);
	}

	public boolean f() {
		return file.isDirectory();
	}

	public boolean g() {
		return file.isFile();
	}
}
