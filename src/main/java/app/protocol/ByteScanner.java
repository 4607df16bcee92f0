package app.protocol;

import java.io.UnsupportedEncodingException;
import java.util.Comparator;

/**
 * A line of the iNet protocol as bytes, and its "key=value" fields: values end at ',', a line
 * end or the data's end, and a quoted value ends at its closing quote.
 */
public class ByteScanner {
	// Listings in name order whatever the case; "+" folders come before "." files
	public static final Comparator IGNORE_CASE_ORDER = new Comparator() {
		@Override
		public int compare(Object first, Object second) {
			return ((String) first).compareToIgnoreCase((String) second);
		}
	};
	private final byte[] data;

	public ByteScanner(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	//the index of str in data[start, start + len), or -1
	public int indexOfString(int start, int len, String str) {
		byte[] s = str.getBytes();
		int end = Math.min(start + len, data.length) - s.length;
		for (int i = Math.max(start, 0); i <= end; i++) {
			int k = 0;
			while (k < s.length && data[i + k] == s[k])
				k++;
			if (k == s.length)
				return i;
		}
		return -1;
	}

	public int indexOfString(String str) {
		return indexOfString(0, data.length, str);
	}

	//compares the first len bytes of the data with name, as memcmp does
	public int compareBytes(byte[] name, int len) {
		return SysUtils.comparePrefix(data, name, len);
	}

	public int getInt(String key) {
		return getIntOrDefault(key, 0);
	}

	public int getIntOrDefault(String key, int def) {
		return (int) getLongOrDefault(0, data.length, key, def);
	}

	//the number after key in data[start, start + len), or def
	public long getLongOrDefault(int start, int len, String key, long def) {
		int pos = indexOfString(start, len, key);
		if (pos < 0)
			return def;
		int end = Math.min(start + len, data.length);
		int i = pos + key.length();
		boolean negative = i < end && data[i] == '-';
		if (negative)
			i++;
		long value = 0;
		int digits = 0;
		for (; i < end && data[i] >= '0' && data[i] <= '9'; i++, digits++)
			value = value * 10 + data[i] - '0';
		if (digits == 0)
			return def;
		return negative ? -value : value;
	}

	public String getString(String key) {
		int pos = indexOfString(key);
		if (pos < 0)
			return "";
		int start = pos + key.length();
		if (start < data.length && data[start] == '"') {
			int end = ++start;
			while (end < data.length && data[end] != '"')
				end++;
			return new String(data, start, end - start);
		}
		return new String(data, start, unquotedEnd(start) - start);
	}

	//where a value that is not quoted ends: at ',', a line end or the data's end
	private int unquotedEnd(int start) {
		int end = start;
		while (end < data.length && data[end] != ',' && data[end] != '\r' && data[end] != '\n')
			end++;
		return end;
	}

	//the value after key, decoded with the charset; a quoted one runs to the line's last quote
	public String extractValue(String key, String charsetName) {
		int pos = indexOfString(key);
		if (pos < 0)
			return "";
		int start = pos + key.length();
		int end;
		if (start < data.length && data[start] == '"') {
			end = data.length - 1;
			while (end > start && data[end] != '"')
				end--;
			start++;
			end = Math.max(end, start);
		} else {
			end = unquotedEnd(start);
		}
		try {
			return new String(data, start, end - start, charsetName);
		}
		catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	public static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02X", b));
		return hex.toString();
	}
}
