// Bridge to outside code: SMB credentials, holding jcifs 1.3.17's NtlmPasswordAuthentication
// (a final class).
package a1;

import jcifs.smb.NtlmPasswordAuthentication;

public class q_2 {
	final NtlmPasswordAuthentication auth;

	public q_2(String domain, String user, String password) {
		auth = new NtlmPasswordAuthentication(domain, user, password);
	}
}
