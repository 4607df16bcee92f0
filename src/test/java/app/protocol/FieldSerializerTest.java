/*
 * Round-trips records through FieldSerializer: fields marked with @Order are written in order of
 * that value, whatever their declaration order, and read back into a new object, nested
 * FieldSerializer fields included; unmarked fields are neither written nor read.
 */
package app.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Records through FieldSerializer and ByteBufferStream
public class FieldSerializerTest {
	public static class Inner extends FieldSerializer {
		@Order(order = 1)
		public int count;
		@Order(order = 2)
		public String label = "";
	}

	public static class Record extends FieldSerializer {
		@Order(order = 1)
		public byte kind;
		@Order(order = 2)
		public byte[] bytes = new byte[3];
		@Order(order = 3)
		public byte[][] plane = new byte[2][2];
		@Order(order = 4)
		public byte[][][] cube = new byte[2][1][2];
		@Order(order = 5)
		public short small;
		@Order(order = 6)
		public short[] shorts = new short[2];
		@Order(order = 7)
		public short[][] grid = new short[2][2];
		@Order(order = 8)
		public int number;
		@Order(order = 9)
		public String text = "";
		@Order(order = 10)
		public Inner inner = new Inner();
		public int notSaved;
	}

	public static class Reversed extends FieldSerializer {
		@Order(order = 2)
		public int second;
		@Order(order = 1)
		public byte first;
	}

	@Test
	public void roundTripsEveryFieldType() {
		Record out = new Record();
		out.kind = -7;
		out.bytes = new byte[] { 1, 2, 3 };
		out.plane = new byte[][] { { 4, 5 }, { 6, 7 } };
		out.cube = new byte[][][] { { { 8, 9 } }, { { 10, 11 } } };
		out.small = -1234;
		out.shorts = new short[] { 300, -300 };
		out.grid = new short[][] { { 1, 2 }, { 3, 32767 } };
		out.number = -123456789;
		out.text = "Grüße";
		out.inner.count = 42;
		out.inner.label = "nested";
		out.notSaved = 99;
		byte[] bytes = out.toBytes();
		// serializedSize must agree with the length that toBytes produces.
		assertEquals(bytes.length, out.serializedSize());

		// The new Record starts with arrays of the same shapes as out's.
		Record in = new Record();
		in.notSaved = 5;
		in.deserialize(bytes);
		assertEquals(-7, in.kind);
		assertArrayEquals(out.bytes, in.bytes);
		assertArrayEquals(out.plane, in.plane);
		assertArrayEquals(out.cube, in.cube);
		assertEquals(-1234, in.small);
		assertArrayEquals(out.shorts, in.shorts);
		assertArrayEquals(out.grid, in.grid);
		assertEquals(-123456789, in.number);
		assertEquals("Grüße", in.text);
		assertEquals(42, in.inner.count);
		assertEquals("nested", in.inner.label);
		assertEquals(5, in.notSaved);
	}

	@Test
	public void writesInOrderAndStopsReadingAtTheEnd() {
		Reversed out = new Reversed();
		out.first = 9;
		out.second = 0x01020304;
		// first (order 1) is written before second although declared after it, and the int goes
		// low byte first: 0x01020304 becomes 4, 3, 2, 1.
		assertArrayEquals(new byte[] { 9, 4, 3, 2, 1 }, out.toBytes());

		Reversed in = new Reversed();
		in.second = 77;
		// Input that ends after the first field fills that field and leaves the rest untouched
		// instead of failing, so second keeps 77.
		in.deserialize(new byte[] { 5 });
		assertEquals(5, in.first);
		assertEquals(77, in.second);
	}
}
