// Bridge to outside code: an SMB file under the names SmbAccess calls, handed on to jcifs
// 1.3.17's SmbFile.
package a1;

import java.io.IOException;
import java.net.MalformedURLException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class z0_2 extends SmbFile {
	private final q_2 auth;

	public z0_2(String url, q_2 auth) throws MalformedURLException {
		super(url, auth.auth);
		this.auth = auth;
	}

	public boolean q() throws SmbException {
		return exists();
	}

	public void L() throws SmbException {
		mkdir();
	}

	public void g() throws SmbException {
		delete();
	}

	public void R(z0_2 dest) throws SmbException {
		renameTo(dest);
	}

	public long H() throws SmbException {
		return length();
	}

	public boolean b() throws SmbException {
		return canWrite();
	}

	public boolean D() throws SmbException {
		return isDirectory();
	}

	public String u() {
		return getName();
	}

	public z0_2[] I() throws IOException {
		SmbFile[] files = listFiles();
		z0_2[] entries = new z0_2[files.length];
		for (int i = 0; i < files.length; i++)
			entries[i] = new z0_2(files[i].getPath(), auth);
		return entries;
	}
}
