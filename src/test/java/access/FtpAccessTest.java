/*
 * Runs FtpAccess against an Apache FtpServer that is started before each test on a free loopback
 * port. It has one user whose home is a temporary folder, so results can be checked both through
 * the access and on disk. Each access is made with the server's prefix, port included, while the
 * paths the tests pass name only the host. The tests cover file handling, listing rules, the
 * pairing of replies with calls, and what calls return after a refused login.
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

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.protocol.ByteScanner;

// FTP against Apache FtpServer on 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public class FtpAccessTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File home;
	FtpServer server;
	String prefix;

	@Before
	public void start() throws Exception {
		home = tmp.newFolder("home");
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system pick a free port, which is read back below into prefix.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setFile(tmp.newFile("users.properties"));
		BaseUser user = new BaseUser();
		user.setName("user");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// WritePermission lets the user make, upload, rename and delete files, and the tests below
		// need all of these.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.setUserManager(users.createUserManager());
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		prefix = "ftp://127.0.0.1:" + factory.getListener("default").getPort();
	}

	@After
	public void stop() {
		server.stop();
	}

	FtpAccess login(String password) {
		return new FtpAccess(prefix + "/", prefix, "user", password, false, true);
	}

	@Test
	public void managesTheServersFiles() throws Exception {
		FtpAccess ftp = login("secret");
		assertTrue(ftp.makeDirectory("ftp://127.0.0.1/docs"));
		assertTrue(ftp.createFile("ftp://127.0.0.1/docs/empty.txt"));
		byte[] content = "hello over ftp".getBytes();
		try (OutputStream os = ftp.openOutputStream("ftp://127.0.0.1/docs/a.txt")) {
			os.write(content);
		}
		assertEquals(Arrays.asList(".a.txt", ".empty.txt"), ftp.listChildren("ftp://127.0.0.1/docs"));
		String info = ftp.getFileInfo("ftp://127.0.0.1/docs/a.txt");
		// The information is made of "key=value" fields, so size= is parsed out of it; "hello over
		// ftp" gives 14.
		assertEquals(content.length, new ByteScanner(info.getBytes()).getInt("size="));
		try (InputStream is = ftp.openInputStream("ftp://127.0.0.1/docs/a.txt")) {
			assertArrayEquals(content, is.readAllBytes());
		}
		File local = tmp.newFolder("local");
		// Local paths are written as "/" before an absolute path, so they start with "//".
		ftp.copy("ftp://127.0.0.1/docs/a.txt", "/" + local + "/a.txt");
		assertArrayEquals(content, Files.readAllBytes(new File(local, "a.txt").toPath()));
		ftp.copy("/" + local + "/a.txt", "ftp://127.0.0.1/up.txt");
		assertTrue(ftp.copy("ftp://127.0.0.1/up.txt", "ftp://127.0.0.1/docs/twice.txt"));
		assertArrayEquals(content, Files.readAllBytes(new File(home, "docs/twice.txt").toPath()));
		assertTrue(ftp.rename("ftp://127.0.0.1/up.txt", "ftp://127.0.0.1/moved.txt"));
		assertTrue(new File(home, "moved.txt").isFile());
		assertTrue(ftp.deleteFile("ftp://127.0.0.1/moved.txt"));
		assertFalse(new File(home, "moved.txt").exists());
		ftp.makeDirectory("ftp://127.0.0.1/gone");
		assertTrue(ftp.removeDirectory("ftp://127.0.0.1/gone"));
		assertFalse(new File(home, "gone").exists());
		assertTrue(ftp.exists("ftp://127.0.0.1/docs/a.txt"));
		// This is a new access, so this exists call runs on a fresh connection.
		assertFalse(login("secret").exists("ftp://127.0.0.1/docs/none.txt"));
	}

	@Test
	public void listingRules() throws Exception {
		new File(home, "empty").mkdir();
		Files.write(new File(home, "b.txt").toPath(), "b".getBytes());
		FtpAccess ftp = login("secret");
		assertEquals(Collections.singletonList("+.."), ftp.listChildren("ftp://127.0.0.1/empty"));
		// A path that names a file lists as null, while an empty folder lists as "+..", so callers
		// can tell the two apart.
		assertNull(ftp.listChildren("ftp://127.0.0.1/b.txt")); // a path that names a file
		assertEquals(Arrays.asList("+empty", ".b.txt"), ftp.listChildren("ftp://127.0.0.1/"));
		// If names were matched by prefix, b.txt's information would come back here; the expected
		// "" needs the whole name to match.
		assertEquals("", ftp.getFileInfo("ftp://127.0.0.1/b.txt.bak")); // missing, named like b.txt
		FtpAccess inFolder = new FtpAccess(prefix + "/empty", prefix + "/empty", "user", "secret", false, true);
		// The entry's root is a subfolder, yet this path, given with the port, lists the server's
		// root, so it is taken as a full path and not as one under the entry.
		assertEquals(Arrays.asList("+empty", ".b.txt"), inFolder.listChildren(prefix + "/")); // a port in both
	}

	@Test
	public void theCallAfterExistsGetsItsOwnReply() throws Exception {
		Files.write(new File(home, "b.txt").toPath(), "b".getBytes());
		FtpAccess ftp = login("secret");
		assertTrue(ftp.exists("ftp://127.0.0.1/b.txt"));
		assertNull(ftp.listChildren("ftp://127.0.0.1/b.txt"));
		assertTrue(ftp.exists("ftp://127.0.0.1/b.txt"));
		assertTrue(ftp.deleteFile("ftp://127.0.0.1/b.txt"));
	}

	@Test
	public void aWrongPasswordFailsCleanly() {
		FtpAccess ftp = login("wrong");
		// After the refused login, each call returns its empty value (null, false or "") rather
		// than throwing.
		assertFalse(ftp.connect());
		assertNull(ftp.listChildren("ftp://127.0.0.1/"));
		assertFalse(ftp.exists("ftp://127.0.0.1/b.txt"));
		assertEquals("", ftp.getFileInfo("ftp://127.0.0.1/b.txt"));
		assertNull(ftp.openInputStream("ftp://127.0.0.1/b.txt"));
	}
}
