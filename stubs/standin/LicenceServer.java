// Stand-in for the licence server, which can't be had. It takes the reports that
// app.protocol.SocketClient sends (a 7-byte header: "TN", the type, the content's length as a
// big-endian int; then the content) and always refuses: every report is answered with a right
// that matches no machine.
// Start: java -cp target/classes standin.LicenceServer [PORT]  (18471 by default, the port that
// SocketClient.DEFAULT_PORT takes unless -Dtelranix.licence.port says otherwise).
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceServer implements Closeable {
	// hex digits of hex digits, which a right is compared with, never read "00000000"
	static final String REFUSAL = "Right=00000000;SerialNo=0";
	final ServerSocket server;
	public final List<String> reports = new CopyOnWriteArrayList<>();

	public LicenceServer(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				}
			}
			catch (IOException e) {
			}
		}).start();
	}

	void serve(Socket socket) {
		try (Socket s = socket) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			while (true) {
				byte[] header = new byte[7];
				in.readFully(header);
				byte[] content = new byte[ByteBuffer.wrap(header, 3, 4).getInt()];
				in.readFully(content);
				String report = new String(content, StandardCharsets.UTF_8);
				reports.add(report);
				System.out.println("report: " + report.replace("\0", ""));
				byte[] answer = REFUSAL.getBytes(StandardCharsets.UTF_8);
				out.write(ByteBuffer.allocate(7 + answer.length).put((byte) 'T').put((byte) 'N').put((byte) 2)
						.putInt(answer.length).put(answer).array());
				out.flush();
			}
		}
		catch (IOException e) {
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18471;
		new LicenceServer(port);
		System.out.println("licence stand-in refusing on port " + port);
	}
}
