/*
 * Checks ByteScanner's field lookups on protocol lines: values by key, quoted or bare, ints with
 * defaults, lookups bounded to a byte range, a quoted UTF-16LE list, and command prefixes compared
 * as bytes. It also checks what IdleWatchdog reports after each wait.
 */
package app.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import access.IdleWatchdog;

// The field lookups and the reply waits that InetFtpClient rests on
public class ByteScannerTest {
	static ByteScanner line(String text) {
		return new ByteScanner(text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void findsFieldsByKey() {
		// A quoted value may hold a comma, while a bare one ends at the comma; a key that isn't
		// there gives an empty string.
		ByteScanner ftp = line("$FTP,type=\"get\",from=\"/a,b.txt\",to=/c.txt,size=12\r\n");
		assertEquals("get", ftp.getString("type="));
		assertEquals("/a,b.txt", ftp.getString("from="));
		assertEquals("/c.txt", ftp.getString("to="));
		assertEquals("", ftp.getString("cmd="));
		assertEquals(12, ftp.getInt("size="));
		assertEquals(-1, ftp.getIntOrDefault("sn=", -1));
		// A key present but with no digits falls back to the default, just like a missing key.
		assertEquals(-1, line("+ACK,sn=\r\n").getIntOrDefault("sn=", -1));

		ByteScanner packet = line("%Data,sn=00000007\r\nsn=9");
		// The first 19 bytes are the header %Data,sn=00000007 with its CRLF, which is found at 17;
		// a lookup bounded to the header doesn't reach the sn=9 after it, and a range starting at
		// 1 cuts the header short so the key's digits are not in it.
		assertEquals(7, packet.getLongOrDefault(0, 19, "sn=", -1));
		assertEquals(-1, packet.getLongOrDefault(1, 8, "sn=", -1));
		assertEquals(-1, packet.indexOfString(19, 4, "\r\n"));
		assertEquals(17, packet.indexOfString(0, 19, "\r\n"));
	}

	@Test
	public void decodesAQuotedListToItsLastQuote() throws Exception {
		byte[] head = ":DIR,type=list,iflag=1,list=\"".getBytes();
		byte[] names = "+a\"b;.Ä.txt;".getBytes(StandardCharsets.UTF_16LE);
		byte[] tail = "\",ifinish=1\r\n".getBytes();
		byte[] data = new byte[head.length + names.length + tail.length];
		System.arraycopy(head, 0, data, 0, head.length);
		System.arraycopy(names, 0, data, head.length, names.length);
		System.arraycopy(tail, 0, data, head.length + names.length, tail.length);
		ByteScanner reply = new ByteScanner(data);
		// The list value runs to its last quote, not its first, so the quote inside the UTF-16LE
		// names stays in the value; the bytes between the quotes are decoded with the named
		// charset.
		assertEquals("+a\"b;.Ä.txt;", reply.extractValue("list=", "UTF-16LE"));
		assertEquals(1, reply.getInt("ifinish="));
		assertEquals("", line("list=\"\"").extractValue("list=", "UTF-16LE"));
	}

	@Test
	public void comparesCommandsAsBytes() {
		ByteScanner ack = line("+ACK,cmd=DIR");
		// compareBytes compares the first n bytes with the given command and gives the sign of the
		// difference; a line shorter than n compares as smaller.
		assertEquals(0, ack.compareBytes("+ACK".getBytes(), 4));
		assertTrue(ack.compareBytes("$FTP".getBytes(), 4) > 0);
		assertTrue(ack.compareBytes("-NAK".getBytes(), 4) < 0);
		assertTrue(line("+A").compareBytes("+ACK".getBytes(), 4) < 0);
	}

	@Test
	public void aWaitTakesTheReportOnce() {
		IdleWatchdog waiter = new IdleWatchdog();
		// A cancel before startPolling is kept and reported by the next wait as done and
		// interrupted; the wait after it has nothing pending and times out.
		waiter.cancel(); // a reply that comes before the wait
		waiter.startPolling(1);
		assertTrue(waiter.isDone() && waiter.isInterrupted());
		waiter.startPolling(1);
		assertTrue(waiter.isTimedOut() && !waiter.isDone());
		// After a state of -5 the wait reports none of done, timed out or interrupted; after -4,
		// pollLoop, called directly, reports neither done nor interrupted.
		waiter.setState(-5); // refused
		waiter.startPolling(1);
		assertTrue(!waiter.isDone() && !waiter.isTimedOut() && !waiter.isInterrupted());
		waiter.setState(-4); // an aborted transfer
		waiter.pollLoop();
		assertTrue(!waiter.isDone() && !waiter.isInterrupted());
	}
}
