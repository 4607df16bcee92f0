/*
 * Runs SmbAccess against an SMB share on the loopback address whose folder is also reachable on
 * disk under target/samba/share, so each step can be checked through SmbAccess and directly in the
 * file system. A client built with a wrong password checks that failures come back as false, empty
 * or null values.
 */
package access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.protocol.ByteScanner;

// SMB against Debian's Samba on 127.0.0.1, started by .ci/samba
@RunWith(RobolectricTestRunner.class)
public class SmbAccessTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File folder;
	String url;
	SmbAccess smb;

	@Before
	public void start() {
		// nanoTime gives each test its own subfolder, so runs don't see each other's files.
		String name = "t" + System.nanoTime();
		folder = new File("target/samba/share", name);
		folder.mkdirs();
		// Writable by everyone, not only the owner, so the server process can create files in it.
		folder.setWritable(true, false);
		url = "smb://127.0.0.1/share/" + name;
		smb = new SmbAccess(url, "smb://127.0.0.1", "telranix", "telranix", false, true);
	}

	@Test
	public void managesTheSharesFiles() throws Exception {
		assertTrue(smb.makeDirectory(url + "/docs"));
		assertTrue(smb.exists(url + "/docs"));
		assertTrue(smb.createFile(url + "/docs/empty.txt"));
		byte[] content = "hello over smb".getBytes();
		try (OutputStream os = smb.openOutputStream(url + "/docs/a.txt")) {
			os.write(content);
		}
		// At this point the test's folder holds only docs.
		assertEquals(Arrays.asList("+docs"), smb.listChildren(url));
		assertEquals(Arrays.asList(".a.txt", ".empty.txt"), smb.listChildren(url + "/docs"));
		ByteScanner info = new ByteScanner(smb.getFileInfo(url + "/docs/a.txt").getBytes());
		assertEquals(content.length, info.getInt("size="));
		assertEquals(0, info.getInt("folder="));
		try (InputStream is = smb.openInputStream(url + "/docs/a.txt")) {
			assertArrayEquals(content, is.readAllBytes());
		}
		File local = tmp.newFolder("local");
		// A path starting with a slash is local, so copy is exercised from the share to disk, from
		// disk to the share, and within the share.
		assertTrue(smb.copy(url + "/docs/a.txt", "/" + local + "/a.txt"));
		assertArrayEquals(content, Files.readAllBytes(new File(local, "a.txt").toPath()));
		assertTrue(smb.copy("/" + local + "/a.txt", url + "/up.txt"));
		assertArrayEquals(content, Files.readAllBytes(new File(folder, "up.txt").toPath()));
		assertTrue(smb.copy(url + "/up.txt", url + "/docs/twice.txt"));
		assertArrayEquals(content, Files.readAllBytes(new File(folder, "docs/twice.txt").toPath()));
		assertTrue(smb.rename(url + "/up.txt", url + "/moved.txt"));
		assertTrue(smb.exists(url + "/moved.txt"));
		assertTrue(smb.deleteFile(url + "/moved.txt"));
		assertFalse(smb.exists(url + "/moved.txt"));
		// docs still holds a.txt, empty.txt and twice.txt, so removeDirectory is expected to
		// delete a folder that is not empty.
		assertTrue(smb.removeDirectory(url + "/docs"));
		assertFalse(new File(folder, "docs").exists());
	}

	@Test
	public void aMissingFolderListsEmpty() {
		assertEquals(Collections.emptyList(), smb.listChildren(url + "/none"));
		// The test's own empty folder lists as +.., while a folder that doesn't exist lists as
		// empty.
		assertEquals(Collections.singletonList("+.."), smb.listChildren(url));
	}

	@Test
	public void aWrongPasswordFailsCleanly() {
		SmbAccess wrong = new SmbAccess(url, "smb://127.0.0.1", "telranix", "wrong", false, true);
		// With the login refused, each call returns its failure value instead of throwing.
		assertFalse(wrong.exists(url));
		assertEquals("", wrong.getFileInfo(url));
		assertNull(wrong.openInputStream(url + "/a.txt"));
		assertFalse(wrong.createFile(url + "/a.txt"));
	}
}
