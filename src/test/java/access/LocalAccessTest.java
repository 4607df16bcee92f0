/*
 * Exercises LocalAccess on a JUnit temporary folder: creating, writing, reading, copying,
 * renaming, listing and deleting files, the failure values for missing paths, the listing order,
 * the key=value info text read back with ByteScanner, and the parsing of one directory-listing
 * line for a writable root. Each test gets a new LocalAccess from start and builds every path from
 * root, and TemporaryFolder gives each test a fresh folder, so no test sees another's files.
 */
package access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.protocol.ByteScanner;

// Local files through LocalAccess, SafStorage and BaseAccess
public class LocalAccessTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	LocalAccess local;
	String root;

	@Before
	public void start() {
		// managesLocalFiles expects this instance to have become BaseAccess.defaultAccess, so
		// building it is expected to register it as the default.
		local = new LocalAccess("//", "//", "", "", false, true);
		// tmp.getRoot().getPath() is already absolute, so root begins with two slashes; every path
		// these tests hand to LocalAccess has that form.
		root = "/" + tmp.getRoot().getPath();
	}

	@Test
	public void managesLocalFiles() throws Exception {
		assertTrue(local.makeDirectory(root + "/docs/deep"));
		assertTrue(local.exists(root + "/docs/deep"));
		assertTrue(local.createFile(root + "/docs/empty.txt"));
		byte[] content = "hello, local".getBytes();
		try (OutputStream os = local.openOutputStream(root + "/docs/a.txt")) {
			os.write(content);
		}
		try (InputStream is = local.openInputStream(root + "/docs/a.txt")) {
			assertArrayEquals(content, is.readAllBytes());
		}
		// A directory below a regular file can't be made, and makeDirectory reports that as false
		// instead of throwing.
		assertFalse(local.makeDirectory(root + "/docs/a.txt/sub")); // under a file
		Path empty = new File(tmp.getRoot(), "docs/empty.txt").toPath();
		// The existing file is narrowed to rw------- and created again: the assertions expect
		// createFile to return true for an existing file and to leave it as rwx-------, with owner
		// execute added.
		Files.setPosixFilePermissions(empty, PosixFilePermissions.fromString("rw-------"));
		assertTrue(local.createFile(root + "/docs/empty.txt"));
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(empty)));
		assertTrue(local.copy(root + "/docs/a.txt", root + "/b.txt"));
		assertArrayEquals(content, Files.readAllBytes(new File(tmp.getRoot(), "b.txt").toPath()));
		assertTrue(local.rename(root + "/b.txt", root + "/docs/c.txt"));
		assertFalse(local.exists(root + "/b.txt"));
		// Each entry carries a one-character prefix, + for a folder and . for a file; the folder
		// comes first, and the renamed c.txt now shows under docs.
		assertEquals(Arrays.asList("+deep", ".a.txt", ".c.txt", ".empty.txt"), local.listChildren(root + "/docs"));
		assertTrue(local.deleteFile(root + "/docs/c.txt"));
		// docs still holds deep, a.txt and empty.txt here, so removeDirectory is expected to
		// remove a folder that is not empty.
		assertTrue(local.removeDirectory(root + "/docs"));
		assertFalse(local.exists(root + "/docs"));
		assertEquals(local, BaseAccess.defaultAccess);
	}

	@Test
	public void missingPathsFail() {
		assertFalse(local.exists(root + "/none"));
		// A missing path gives an empty info string, a null stream, false and an empty list, never
		// an exception.
		assertEquals("", local.getFileInfo(root + "/none"));
		assertEquals(null, local.openInputStream(root + "/none"));
		assertFalse(local.deleteFile(root + "/none"));
		assertFalse(local.rename(root + "/none", root + "/other"));
		assertEquals(Collections.emptyList(), local.listChildren(root + "/none"));
	}

	@Test
	public void listsFoldersFirstInNameOrderAndAnEmptyFolderAsUp() throws Exception {
		tmp.newFile("b.txt");
		tmp.newFile("A.txt");
		tmp.newFolder("zeta");
		tmp.newFolder("empty");
		// Folders come before files, and each group is in name order.
		assertEquals(Arrays.asList("+empty", "+zeta", ".A.txt", ".b.txt"), local.listChildren(root));
		// An empty folder lists as the single entry +.., not as an empty list; only a missing
		// folder gives the empty list.
		assertEquals(Collections.singletonList("+.."), local.listChildren(root + "/empty"));
	}

	@Test
	public void fileInfoGivesSizeDateAndKind() throws Exception {
		File file = tmp.newFile("a.txt");
		Files.write(file.toPath(), new byte[1234]);
		// The time is parsed with BaseAccess.dateFormat itself, so date= must come back as the
		// same text whatever the machine's time zone.
		file.setLastModified(BaseAccess.dateFormat.parse("2026-08-01 12:30:00").getTime());
		// getFileInfo returns key=value text; name= holds the path as it was passed, and folder=
		// is 0 for a file and 1 for a folder.
		ByteScanner info = new ByteScanner(local.getFileInfo(root + "/a.txt").getBytes());
		assertEquals(root + "/a.txt", info.getString("name="));
		assertEquals(1234, info.getInt("size="));
		assertEquals("2026-08-01 12:30:00", info.getString("date="));
		assertEquals(0, info.getInt("folder="));
		assertEquals(1, new ByteScanner(local.getFileInfo(root).getBytes()).getInt("folder="));
	}

	@Test
	public void findsAWritableRootInTheListingOfSlash() {
		// The arguments are the fields of one listing line (permissions, two owner fields, day,
		// time, name): only a world-writable entry whose owner fields are both root gives its
		// name; a narrower mode or another group gives an empty string.
		assertEquals("tmp", LocalAccess.parseWritableRoot("drwxrwxrwx", "root", "root", "2026-08-01", "00:00", "tmp"));
		assertEquals("", LocalAccess.parseWritableRoot("drwxr-xr-x", "root", "root", "2026-08-01", "00:00", "tmp"));
		assertEquals("", LocalAccess.parseWritableRoot("drwxrwxrwx", "root", "shell", "2026-08-01", "00:00", "tmp"));
		// This machine may have no such root, so the test only checks that a name, when found, is
		// writable.
		String found = LocalAccess.findWritableRoot();
		assertTrue(found.isEmpty() || new File("/" + found).canWrite());
	}
}
