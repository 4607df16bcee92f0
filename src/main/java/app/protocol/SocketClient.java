package app.protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/**
 * A TCP client of the licence server. A packet is a 7-byte header ("TN", its type, the content's
 * length as a big-endian int) and the content: a report is "Name=...;Type=...;" and its own
 * "key=value;" pairs. The server is set by the system properties telranix.licence.host and
 * telranix.licence.port.
 */
public class SocketClient {
	public static final String DEFAULT_HOST = System.getProperty("telranix.licence.host", "127.0.0.1");
	public static final int DEFAULT_PORT = Integer.getInteger("telranix.licence.port", 18471);
	static final int HEADER_SIZE = 7;
	static final byte REPORT = 1;
	public volatile OutputStream output = null;
	private final String host;
	private final int port;

	public SocketClient(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void onConnected() {
	}

	//takes one whole packet, header included
	public boolean onData(byte[] data, int len) {
		return false;
	}

	//connects on a thread of its own, which then hands each packet it reads to onData
	public void reconnect() {
		new Thread() {
			@Override
			public void run() {
				try (Socket socket = new Socket(host, port)) {
					output = socket.getOutputStream();
					onConnected();
					DataInputStream in = new DataInputStream(socket.getInputStream());
					while (true) {
						byte[] packet = new byte[HEADER_SIZE];
						in.readFully(packet);
						int len = ByteBuffer.wrap(packet, 3, 4).getInt();
						packet = Arrays.copyOf(packet, HEADER_SIZE + len);
						in.readFully(packet, HEADER_SIZE, len);
						onData(packet, packet.length);
					}
				}
				catch (IOException e) {
				}
				output = null;
			}
		}.start();
	}

	static byte[] packet(byte type, String content) {
		byte[] body = content.getBytes(StandardCharsets.UTF_8);
		return ByteBuffer.allocate(HEADER_SIZE + body.length).put((byte) 'T').put((byte) 'N').put(type)
				.putInt(body.length).put(body).array();
	}

	public synchronized void sendNetReport(String name, String type, String content) {
		OutputStream out = output;
		if (out == null)
			return;
		try {
			out.write(packet(REPORT, "Name=" + name + ";Type=" + type + ";" + content));
			out.flush();
		}
		catch (IOException e) {
			output = null;
		}
	}

	//the hardware address of the first interface that has one, as "xx:xx:xx:xx:xx:xx"
	public static String getMacAddress() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = nif.getHardwareAddress();
				if (mac != null && mac.length == 6 && !nif.isLoopback())
					return String.format("%02x:%02x:%02x:%02x:%02x:%02x", mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
			}
		}
		catch (Exception e) {
		}
		return "00:00:00:00:00:00";
	}
}
