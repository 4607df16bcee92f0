/*
 * Runs InetFtpClient against InetServer, which serves a temporary folder, and in one test against
 * a socket that the test drives itself, line by line. The protocol seen here is made of text lines
 * ending in "\r\n": "$FTP" requests, "+ACK,sn=N" asking for packet N next, and "-NAK" refusals.
 * Data packets are a 19-byte header followed by 512 bytes. The server can also ask the client for
 * a local listing or a local file, and the client answers on the same connection.
 */
package access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.protocol.ByteScanner;
import standin.InetServer;

// iNet against the stand-in server in stubs/, which serves a folder of this machine
@RunWith(RobolectricTestRunner.class)
public class InetFtpClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File served;
	File local;
	InetServer server;
	InetFtpClient client;

	@Before
	public void start() throws Exception {
		served = tmp.newFolder("served");
		local = tmp.newFolder("local");
		// The number 2 matches the ":2" in the client's url below.
		server = new InetServer(2, served);
		new LocalAccess("//", "//", "", "", false, true);
		client = new InetFtpClient("phone", "iNet://127.0.0.1:2", "user", "secret", false, true);
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	static String url(String name) {
		return "iNet://127.0.0.1/" + name;
	}

	static byte[] data(int size) {
		byte[] data = new byte[size];
		// Seeded with the size, so calling data(2100) again below gives the same bytes to compare.
		new Random(size).nextBytes(data);
		return data;
	}

	@Test
	public void managesTheServedFolder() throws Exception {
		assertTrue(client.makeDirectory(url("docs")));
		assertTrue(client.exists(url("docs")));
		assertTrue(client.createFile(url("docs/empty.txt")));
		byte[] content = data(1500);
		try (OutputStream os = client.openOutputStream(url("docs/a.bin"))) {
			os.write(content);
		}
		client.finishOutputStream(null);
		assertEquals(1500, new ByteScanner(client.getFileInfo(url("docs/a.bin")).getBytes()).getInt("size="));
		assertEquals(Arrays.asList(".a.bin", ".empty.txt"), client.listChildren(url("docs")));
		InputStream is = client.openInputStream(url("docs/a.bin"));
		assertArrayEquals(content, is.readAllBytes());
		client.finishInputStream(is);

		String copy = local.getPath() + "/copy.bin";
		assertTrue(client.copy(url("docs/a.bin"), copy));
		assertArrayEquals(content, Files.readAllBytes(new File(copy).toPath()));
		assertTrue(client.copy(copy, url("back.bin")));
		assertTrue(client.copy(url("back.bin"), url("docs/twice.bin")));
		assertTrue(client.exists(url("docs/twice.bin"))); // after the server has written it
		assertArrayEquals(content, Files.readAllBytes(new File(served, "docs/twice.bin").toPath()));
		assertTrue(client.rename(url("back.bin"), url("renamed.bin")));
		assertTrue(new File(served, "renamed.bin").isFile());
		assertTrue(client.deleteFile(url("renamed.bin")));
		assertTrue(client.removeDirectory(url("docs")));
		assertFalse(new File(served, "docs").exists());
		assertFalse(client.exists(url("docs")));
		assertEquals("", client.getFileInfo(url("missing.txt")));
	}

	@Test
	public void transfersInPacketsBothWays() throws Exception {
		// At 512 bytes a packet, 1300 bytes are 512, 512 and 276.
		byte[] content = data(1300); // three packets, the last one short
		Files.write(new File(served, "big.bin").toPath(), content);
		String down = local.getPath() + "/big.bin";
		assertTrue(client.downloadFile(url("big.bin"), down));
		assertArrayEquals(content, Files.readAllBytes(new File(down).toPath()));
		assertTrue(client.uploadFile(down, url("up.bin")));
		assertArrayEquals(content, Files.readAllBytes(new File(served, "up.bin").toPath()));
		// a file the server does not have is refused with -NAK, not waited for
		long start = System.currentTimeMillis();
		assertFalse(client.downloadFile(url("none.bin"), local.getPath() + "/none.bin"));
		// Well under any wait for an idle transfer, so the client acted on the refusal at once and
		// did not sit out a timeout.
		assertTrue(System.currentTimeMillis() - start < 5000);
		// Writes to /dev/full fail for lack of space, so the download must report false.
		assertFalse(client.downloadFile(url("big.bin"), "/dev/full")); // a local write that fails
	}

	@Test
	public void answersTheServersRequests() throws Exception {
		Files.write(new File(local, "b.txt").toPath(), data(2100));
		new File(local, "sub").mkdir();
		// Makes the connection first, so the server has a client to send its requests to.
		client.exists(url("")); // connected
		server.send("?DIR,list=\"" + local.getPath() + "\"");
		// a refused download leaves line ends that reach the server before the next packets
		assertFalse(client.downloadFile(url("none.bin"), local + "/none.bin"));
		// The server asks for the client's local b.txt to be sent to its /b.txt; the loop waits up
		// to 100 times 50 ms, which is 5 s, for all 2100 bytes.
		server.send("$FTP,type=get,from=\"" + local.getPath() + "/b.txt\",to=\"/b.txt\"");
		File got = new File(served, "b.txt");
		for (int i = 0; i < 100 && got.length() < 2100; i++)
			Thread.sleep(50);
		assertArrayEquals(data(2100), Files.readAllBytes(got.toPath()));
		assertTrue(client.exists(url("b.txt")));
		// The first answer is the listing, with its entries joined by ';'; "+sub" comes before
		// ".b.txt" since '+' sorts before '.'.
		assertTrue(server.answers.get(0).contains("list=\"+sub;.b.txt;\",ifinish=1"));
	}

	static String readLine(InputStream in) throws Exception {
		StringBuilder line = new StringBuilder();
		for (int b; (b = in.read()) != '\n';)
			line.append((char) b);
		return line.toString().trim();
	}

	static String expect(InputStream in, String start) throws Exception {
		String line;
		// Skips the lines that come first, so only the awaited line is returned.
		while (!(line = readLine(in)).startsWith(start))
			;
		return line;
	}

	static byte[] packet(byte[] data, int sn) {
		// "%Data,sn=" is 9 characters, the 8 digits make 17 and "\r\n" makes 19, so a packet is
		// 531 bytes, the size the upload reads below use. copyOf pads the header with zeros before
		// the data is copied in.
		byte[] packet = Arrays.copyOf(String.format("%%Data,sn=%08d\r\n", sn).getBytes(), 19 + 512);
		System.arraycopy(data, sn * 512, packet, 19, 512);
		return packet;
	}

	// a scripted server: a repeated packet is acknowledged again, a repeated acknowledgement is
	// answered by sending again from the acknowledged packet
	@Test
	public void repeatsAndResendsPackets() throws Exception {
		// 3 * 10 + 8879 is 8909; the client below, given ":3", must connect here for accept to
		// return.
		try (ServerSocket fake = new ServerSocket(3 * 10 + 8879, 5, InetAddress.getLoopbackAddress())) {
			InetFtpClient scripted = new InetFtpClient("t", "iNet://127.0.0.1:3", "", "", false, true);
			Socket socket = fake.accept();
			DataInputStream in = new DataInputStream(socket.getInputStream());
			OutputStream out = socket.getOutputStream();
			byte[] content = data(1024);
			String down = local + "/down.bin";
			boolean[] ok = new boolean[2];
			Thread download = new Thread(() -> ok[0] = scripted.downloadFile(url("x"), down));
			download.start();
			expect(in, "$FTP,type=\"get\"");
			out.write(("$FTP,type=ack,size=1024,from=\"x\",to=\"" + down + "\"\r\n").getBytes());
			// The client's first acknowledgement asks for packet 0. After packet 0 it asks for 1,
			// after a repeat of packet 0 it asks for 1 again, and after packet 1 it asks for 2,
			// which ends the 1024-byte file.
			expect(in, "+ACK,sn=0000");
			out.write(packet(content, 0));
			assertEquals("+ACK,sn=1", readLine(in));
			out.write(packet(content, 0));
			assertEquals("+ACK,sn=1", readLine(in));
			out.write(packet(content, 1));
			assertEquals("+ACK,sn=2", readLine(in));
			download.join();
			assertTrue(ok[0]);
			assertArrayEquals(content, Files.readAllBytes(new File(down).toPath()));

			Thread upload = new Thread(() -> ok[1] = scripted.uploadFile(down, url("y")));
			upload.start();
			expect(in, "$FTP,type=put,size=1024");
			out.write("+ACK,sn=0\r\n".getBytes());
			byte[] got = new byte[2 * 531];
			// Given "+ACK,sn=0", the client sends both packets, 2 times 531 bytes, and the second
			// one must be packet 1.
			in.readFully(got);
			assertArrayEquals(packet(content, 1), Arrays.copyOfRange(got, 531, 1062));
			// The first acknowledgement of 1 reports progress; its repeat asks the client to send
			// again from packet 1, which is read back once below.
			out.write("+ACK,sn=1\r\n+ACK,sn=1\r\n".getBytes());
			in.readFully(got, 0, 531);
			assertArrayEquals(packet(content, 1), Arrays.copyOf(got, 531));
			out.write("+ACK,sn=".getBytes()); // the last acknowledgement in two reads
			out.flush();
			Thread.sleep(300);
			// The line ends only now, so the client must join both reads into one acknowledgement.
			out.write("2\r\n".getBytes());
			upload.join(5000);
			assertTrue(ok[1]);

			Thread silent = new Thread(() -> ok[0] = scripted.downloadFile(url("x"), down));
			silent.start();
			expect(in, "$FTP,type=\"get\"");
			out.write(("$FTP,type=ack,size=1024,from=\"x\",to=\"" + down + "\"\r\n").getBytes());
			silent.join(110000); // a sender that stops is given up after one resend request
			assertFalse(silent.isAlive() || ok[0]);
			// The client's refusal closes the silent transfer; expect skips any resend request
			// sent before it.
			expect(in, "-NAK,cmd=FTP");
		}
	}
}
