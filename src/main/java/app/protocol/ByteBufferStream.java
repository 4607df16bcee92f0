/*
 * Values go in by appending at limit, with the array doubled from 64 bytes whenever it is full,
 * and come back out from position, so a record is read in the order it was written. An int is two
 * shorts with the low half first, and a short is its low byte then its high byte. load copies its
 * slice and rewinds, and release drops the array, so the next write grows it back to 64 bytes.
 */
package app.protocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable little-endian buffer for FieldSerializer: writes append at the end, reads take
 * from position and give 0 past limit. A string is its int byte count and its UTF-8 bytes.
 */
public class ByteBufferStream {
	public int position;
	public int limit;
	private byte[] buf = new byte[64];

	public void load(byte[] data, int off, int len) {
		buf = Arrays.copyOfRange(data, off, off + len);
		limit = len;
		position = 0;
	}

	/**
	 * Not checked against limit: a position at or past it makes every read return 0 until it is
	 * moved back.
	 */
	public void seek(int pos) {
		position = pos;
	}

	public void release() {
		buf = new byte[0];
		position = limit = 0;
	}

	public int size() {
		return limit;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(buf, limit);
	}

	public byte readByte() {
		return position < limit ? buf[position++] : 0;
	}

	public void readBytes(byte[] dst) {
		for (int i = 0; i < dst.length; i++)
			dst[i] = readByte();
	}

	public void readBytes2D(byte[][] dst) {
		for (byte[] row : dst)
			readBytes(row);
	}

	public void readBytes3D(byte[][][] dst) {
		for (byte[][] plane : dst)
			readBytes2D(plane);
	}

	public short readShort() {
		return (short) ((readByte() & 0xff) | (readByte() & 0xff) << 8);
	}

	public void readShorts(short[] dst) {
		for (int i = 0; i < dst.length; i++)
			dst[i] = readShort();
	}

	public void readShorts2D(short[][] dst) {
		for (short[] row : dst)
			readShorts(row);
	}

	public int readInt() {
		// The low half is masked so that its sign does not spread; shorts 0xFFFF then 0x0001 give
		// 0x0001FFFF, which is 131071.
		return (readShort() & 0xffff) | readShort() << 16;
	}

	public String readString() {
		// The count is clamped to the bytes left and to at least 0, so a count of 100 with 10
		// bytes left reads those 10.
		byte[] text = new byte[Math.max(0, Math.min(readInt(), limit - position))];
		readBytes(text);
		return new String(text, StandardCharsets.UTF_8);
	}

	public void skip(int count) {
		position = Math.min(position + count, limit);
	}

	public void writeByte(byte value) {
		if (limit == buf.length)
			buf = Arrays.copyOf(buf, Math.max(64, buf.length * 2));
		buf[limit++] = value;
	}

	public void writeBytes(byte[] src) {
		for (byte b : src)
			writeByte(b);
	}

	public void writeBytes2D(byte[][] src) {
		for (byte[] row : src)
			writeBytes(row);
	}

	public void writeBytes3D(byte[][][] src) {
		for (byte[][] plane : src)
			writeBytes2D(plane);
	}

	public void writeShort(short value) {
		writeByte((byte) value);
		writeByte((byte) (value >> 8));
	}

	public void writeShorts(short[] src) {
		for (short s : src)
			writeShort(s);
	}

	public void writeShorts2D(short[][] src) {
		for (short[] row : src)
			writeShorts(row);
	}

	public void writeInt(int value) {
		writeShort((short) value);
		writeShort((short) (value >> 16));
	}

	public void writeString(String value) {
		byte[] text = value.getBytes(StandardCharsets.UTF_8);
		// The count is of UTF-8 bytes, not characters: "é" is written as the count 2, then two
		// bytes.
		writeInt(text.length);
		writeBytes(text);
	}

	//leaves room for count bytes, such as the length slot before a nested record
	public void reserve(int count) {
		for (int i = 0; i < count; i++)
			writeByte((byte) 0);
	}
}
