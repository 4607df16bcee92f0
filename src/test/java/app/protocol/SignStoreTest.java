/*
 * Checks SignStore against a local licence server that refuses: verifyRight says no, records the
 * refusal in the store's signHash and reports to the server, and later calls answer from what is
 * stored without asking again. It also reaches SignStore's private storage by reflection to test
 * checked writes and reads and a store with another folder.
 */
package app.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.telranix.MainActivity;

import standin.LicenceServer;

// The licence check against the refusing licence-server stand-in in stubs/
@RunWith(RobolectricTestRunner.class)
public class SignStoreTest {
	LicenceServer server;

	@Before
	public void start() throws Exception {
		server = new LicenceServer(SocketClient.DEFAULT_PORT);
		// SignStore keeps its state in static fields, so each test clears the store and both flags
		// before MainActivity is built.
		SignStore.store = null;
		SignStore.signed = SignStore.rightGranted = false;
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	static boolean refusalStored() {
		// Compares the first 32 bytes of signHash with a fixed digest; the first test waits until
		// they match.
		return SysUtils.comparePrefix(SignStore.store.signHash, SignStore.digestHex("00:00:00:00:00:00").getBytes(), 32) == 0;
	}

	static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, and returns even if the condition
		// never holds; the caller asserts afterwards.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
	}

	@Test
	public void theServerRefusesAndTheRefusalHolds() throws Exception {
		assertFalse(SignStore.verifyRight());
		// The refusal is stored in the background, so the test waits for it before checking.
		waitFor(SignStoreTest::refusalStored);
		assertTrue(refusalStored());
		int reports = server.reports.size();
		assertTrue(reports > 0);
		assertTrue(server.reports.get(0).contains("Type=CrossRight;Application=TelraNix;Version=5.0"));

		// The second call must not contact the server: the report count stays the same.
		assertFalse(SignStore.verifyRight()); // says no without asking again
		assertEquals(reports, server.reports.size());
		SignStore.sendCrossRight("Apk.install");
		// sendCrossRight reports in the background; the new report ends with the given action
		// after the fixed fields.
		waitFor(() -> server.reports.size() > reports);
		assertTrue(server.reports.get(reports).endsWith("Version=5.0;Apk.install"));
		assertFalse(SignStore.signed);
	}

	@Test
	public void theCheckedStoreKeepsItsOwnRecordsOnly() throws Exception {
		SignStore.verifyRight();
		// storage is a private field of SignRecord, so reflection is needed to get the SignStore
		// the record uses.
		Field field = SignStore.SignRecord.class.getDeclaredField("storage");
		field.setAccessible(true);
		SignStore own = (SignStore) field.get(SignStore.store);
		byte[] data = "record".getBytes();
		own.deleteFile("Check");
		assertEquals(data.length, own.writeChecked("Check", data, data.length, 0));
		byte[] back = new byte[data.length];
		assertEquals(data.length, own.verifyFile("Check", back, data.length, 0));
		assertArrayEquals(data, back);
		// Overwriting the first byte on disk makes verifyFile return -3; asking for more bytes
		// than were written gives -2, and a deleted file reads 0 bytes.
		try (RandomAccessFile file = new RandomAccessFile(SignStore.storagePath + "Check", "rw")) {
			file.write('R');
		}
		assertEquals(-3, own.verifyFile("Check", back, data.length, 0));
		assertEquals(-2, own.verifyFile("Check", new byte[20], 20, 0));
		own.deleteFile("Check");
		assertEquals(0, own.readFile("Check", back, data.length, 0));

		// A store with another folder is expected to refuse the write with -1.
		SignStore other = new SignStore(MainActivity.m1, "Other/");
		assertEquals(-1, other.writeFile("Check", data, data.length, 0));
	}
}
