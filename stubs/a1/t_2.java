// Bridge to outside code: the SMB client's failure, jcifs 1.3.17's SmbException.
package a1;

import jcifs.smb.SmbException;

public class t_2 extends SmbException {
	public t_2(int errorCode, boolean winError) {
		super(errorCode, winError);
	}
}
