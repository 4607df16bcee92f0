// Bridge to outside code: the FTP client under the names FtpAccess calls, handed on to
// Apache commons-net 3.13.0's FTPClient.
package g1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class c_2 extends FTPClient {
	public void e(String host, int port) throws IOException {
		connect(host, port);
	}

	public boolean D0(String user, String password) throws IOException {
		return login(user, password);
	}

	public boolean E0() throws IOException {
		return logout();
	}

	public void g() throws IOException {
		disconnect();
	}

	public int F() {
		return getReplyCode();
	}

	public boolean J(String path) throws IOException {
		return makeDirectory(path);
	}

	public boolean F0(String path) throws IOException {
		return removeDirectory(path);
	}

	public boolean G0(String from, String to) throws IOException {
		return rename(from, to);
	}

	public boolean I0(String remote, OutputStream local) throws IOException {
		return retrieveFile(remote, local);
	}

	public InputStream J0(String remote) throws IOException {
		return retrieveFileStream(remote);
	}

	public boolean K0(int fileType) throws IOException {
		return setFileType(fileType);
	}

	public boolean L0(String remote, InputStream local) throws IOException {
		return storeFile(remote, local);
	}

	public OutputStream M0(String remote) throws IOException {
		return storeFileStream(remote);
	}

	public boolean m0(String path) throws IOException {
		return deleteFile(path);
	}

	public g_2[] C0(String path) throws IOException {
		FTPFile[] files = listFiles(path);
		g_2[] entries = new g_2[files.length];
		for (int i = 0; i < files.length; i++)
			entries[i] = new g_2(files[i]);
		return entries;
	}
}
