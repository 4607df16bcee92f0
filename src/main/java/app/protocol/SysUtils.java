package app.protocol;

import java.util.Arrays;

public class SysUtils {
	//"Class.method:line" of the caller, a tag for the log
	public static String callerTrace() {
		StackTraceElement[] trace = new Throwable().getStackTrace();
		StackTraceElement caller = trace[Math.min(1, trace.length - 1)];
		String name = caller.getClassName();
		return name.substring(name.lastIndexOf('.') + 1) + "." + caller.getMethodName() + ":" + caller.getLineNumber();
	}

	//the value after key in "key=value;key=value", "" when the key is missing
	public static String extractValue(String text, String key) {
		int pos = text.indexOf(key);
		if (pos < 0)
			return "";
		int end = text.indexOf(';', pos);
		return text.substring(pos + key.length(), end < 0 ? text.length() : end).trim();
	}

	//compares the first n bytes as memcmp does; a missing byte sorts first
	public static int comparePrefix(byte[] a, byte[] b, int n) {
		for (int i = 0; i < n; i++) {
			int x = i < a.length ? a[i] & 0xff : -1;
			int y = i < b.length ? b[i] & 0xff : -1;
			if (x != y)
				return x - y;
		}
		return 0;
	}

	public static int parseIntSafe(String text) {
		try {
			return Integer.parseInt(text.trim());
		}
		catch (Exception e) {
			return 0;
		}
	}

	//copies src to the start of dst and fills the rest with zeros
	public static void copyPadded(byte[] dst, byte[] src) {
		int len = Math.min(dst.length, src.length);
		System.arraycopy(src, 0, dst, 0, len);
		Arrays.fill(dst, len, dst.length, (byte) 0);
	}

	public static short readLittleEndianShort(byte[] buf) {
		return (short) ((buf[0] & 0xff) | (buf[1] & 0xff) << 8);
	}

	public static byte[] shortToBytes(short value) {
		return new byte[] { (byte) value, (byte) (value >> 8) };
	}
}
