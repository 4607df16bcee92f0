// Stand-in for the iNet companion server, which can't be had. It serves one folder of this
// machine over the line protocol that access.InetFtpClient speaks: "?DIR" commands, "$FTP"
// transfers in 512-byte "%Data" packets with "+ACK,sn=" acknowledgements, and "?Pipe" streams
// on the pipe port. Each line typed on its console goes to the connected clients as it is
// (for example ?DIR,list="/sdcard" or $FTP,type=get,from="/sdcard/a.txt",to="/a.txt"); what
// they answer is printed.
// Start: java -cp target/classes standin.InetServer PORT FOLDER  (control port PORT * 10 + 8879,
// pipe port one above); clients use iNet://127.0.0.1:PORT.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InetServer implements Closeable {
	static final int BLOCK = 512;
	final File root;
	final ServerSocket control;
	final ServerSocket pipe;
	final List<Client> clients = new CopyOnWriteArrayList<>();
	// the clients' answers to this server's own requests
	public final List<String> answers = new CopyOnWriteArrayList<>();

	public InetServer(int urlPort, File root) throws IOException {
		this.root = root;
		control = new ServerSocket(urlPort * 10 + 8879, 50, InetAddress.getLoopbackAddress());
		pipe = new ServerSocket(urlPort * 10 + 8880, 50, InetAddress.getLoopbackAddress());
		accept(control, true);
		accept(pipe, false);
	}

	void accept(ServerSocket server, boolean isControl) {
		new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					if (isControl) {
						Client client = new Client(socket);
						clients.add(client);
						client.start();
					} else {
						new Thread(() -> servePipe(socket)).start();
					}
				}
			}
			catch (IOException e) {
			}
		}).start();
	}

	public void send(String line) {
		for (Client client : clients)
			client.sendLine(line);
	}

	@Override
	public void close() throws IOException {
		control.close();
		pipe.close();
		for (Client client : clients)
			client.socket.close();
	}

	static String value(String line, String key) {
		Matcher m = Pattern.compile(key + "=(\"([^\"]*)\"|([^,\r\n]*))").matcher(line);
		return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(3);
	}

	// a client's path ("iNet://host/dir/name", "/dir/name" or "dir/name") in the served folder
	File resolve(String name) {
		if (name.startsWith("iNet://")) {
			int slash = name.indexOf('/', 7);
			name = slash < 0 ? "" : name.substring(slash);
		}
		return new File(root, name);
	}

	static boolean deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				deleteTree(child);
		return file.delete();
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n') {
			if (b < 0)
				throw new IOException("closed");
			if (b != '\r')
				line.write(b);
		}
		return line.toString(StandardCharsets.UTF_8);
	}

	// "?Pipe,type=input|output,name="HEX",...,localport=P": the stream runs on this socket, its
	// acknowledgement on the control line of the client whose port is P
	void servePipe(Socket socket) {
		Client owner = null;
		try (Socket s = socket) {
			InputStream in = s.getInputStream();
			String request = readLine(in);
			int port = Integer.parseInt(value(request, "localport"));
			for (Client client : clients)
				if (client.socket.getPort() == port)
					owner = client;
			String hex = value(request, "name");
			byte[] name = new byte[hex.length() / 2];
			for (int i = 0; i < name.length; i++)
				name[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
			File file = resolve(new String(name, StandardCharsets.UTF_8));
			if (value(request, "type").equals("output")) {
				try (OutputStream out = new FileOutputStream(file)) {
					owner.pipes.add(Thread.currentThread());
					owner.sendLine("+ACK,cmd=Pipe");
					in.transferTo(out);
				}
			} else {
				owner.sendLine("+ACK,cmd=Pipe");
				Files.copy(file.toPath(), s.getOutputStream());
			}
		}
		catch (IOException | RuntimeException e) {
			if (owner != null)
				owner.sendLine("-NAK,cmd=Pipe");
		}
	}

	class Client extends Thread {
		final Socket socket;
		final DataInputStream in;
		final OutputStream out;
		final List<Thread> pipes = new CopyOnWriteArrayList<>();

		Client(Socket socket) throws IOException {
			this.socket = socket;
			in = new DataInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		synchronized void sendLine(String line) {
			write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
		}

		synchronized void write(byte[] bytes) {
			try {
				out.write(bytes);
				out.flush();
			}
			catch (IOException e) {
			}
		}

		// waits for the pipe streams that write files, so that later commands see them whole
		void joinPipes() {
			for (Thread thread : pipes) {
				try {
					thread.join(10000);
				}
				catch (InterruptedException e) {
				}
				pipes.remove(thread);
			}
		}

		@Override
		public void run() {
			try {
				while (true) {
					String line = readLine(in);
					if (line.startsWith("?DIR")) {
						joinPipes();
						String reply = dir(line);
						if (reply != null)
							sendLine(reply);
					} else if (line.startsWith("$FTP")) {
						joinPipes();
						ftp(line);
					} else if (line.startsWith("+ACK,cmd=Pipe")) {
						joinPipes();
					} else if (line.startsWith(":DIR,type=list") || line.startsWith("-NAK")) {
						answers.add(line);
						System.out.println(line);
					}
				}
			}
			catch (IOException e) {
			}
			clients.remove(this);
		}

		String dir(String line) {
			String type = value(line, "type");
			File file = resolve(value(line, "name"));
			boolean ok;
			switch (type) {
			case "exist":
				ok = file.exists();
				break;
			case "mkdir":
				ok = file.mkdirs() || file.isDirectory();
				break;
			case "rmdir":
				ok = file.isDirectory() && deleteTree(file);
				break;
			case "ren":
				ok = resolve(value(line, "from")).renameTo(resolve(value(line, "to")));
				break;
			case "copy":
				try {
					Files.copy(resolve(value(line, "from")).toPath(), resolve(value(line, "to")).toPath(), StandardCopyOption.REPLACE_EXISTING);
					ok = true;
				}
				catch (IOException e) {
					ok = false;
				}
				break;
			case "del":
				ok = file.isFile() && file.delete();
				break;
			case "stat":
				if (!file.exists())
					return "-NAK,cmd=DIR";
				return ":DIR,type=stat,name=\"" + value(line, "name") + "\",size=" + file.length() + ",date=\""
						+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified())) + "\",folder="
						+ (file.isDirectory() ? 1 : 0);
			default:
				return list(resolve(value(line, "list")));
			}
			return ok ? "+ACK,cmd=DIR" : "-NAK,cmd=DIR";
		}

		// sends ":DIR,type=list" lines of at most about 500 bytes; the names in UTF-16LE, "+" for folders
		String list(File folder) {
			List<String> names = new ArrayList<>();
			File[] files = folder.listFiles();
			for (File file : files == null ? new File[0] : files)
				names.add((file.isDirectory() ? "+" : ".") + file.getName() + ";");
			Collections.sort(names);
			String head = ":DIR,type=list,iflag=1,list=\"";
			StringBuilder chunk = new StringBuilder();
			for (String name : names) {
				if (chunk.length() + name.length() > 240) {
					write(packet(head, chunk, "\"\r\n"));
					head = ":DIR,type=list,list=\"";
					chunk.setLength(0);
				}
				chunk.append(name);
			}
			write(packet(head, chunk, "\",ifinish=1\r\n"));
			return null;
		}

		byte[] packet(String head, CharSequence names, String tail) {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			line.writeBytes(head.getBytes(StandardCharsets.US_ASCII));
			line.writeBytes(names.toString().getBytes(StandardCharsets.UTF_16LE));
			line.writeBytes(tail.getBytes(StandardCharsets.US_ASCII));
			return line.toByteArray();
		}

		void ftp(String line) throws IOException {
			String type = value(line, "type");
			String from = value(line, "from");
			String to = value(line, "to");
			if (type.equals("get")) {
				File file = resolve(from);
				if (!file.isFile() || file.length() == 0) {
					sendLine("-NAK,cmd=FTP");
					return;
				}
				byte[] data = Files.readAllBytes(file.toPath());
				sendLine("$FTP,type=ack,size=" + data.length + ",from=\"" + from + "\",to=\"" + to + "\"");
				int count = (data.length + BLOCK - 1) / BLOCK;
				for (int sn = nextAck(); sn >= 0 && sn < count; sn = nextAck()) {
					int len = Math.min(BLOCK, data.length - sn * BLOCK);
					byte[] packet = Arrays.copyOf(String.format("%%Data,sn=%08d\r\n", sn).getBytes(), 19 + len);
					System.arraycopy(data, sn * BLOCK, packet, 19, len);
					write(packet);
				}
			} else if (type.equals("put") || type.equals("ack")) {
				int size = Integer.parseInt(value(line, "size"));
				RandomAccessFile file;
				try {
					file = new RandomAccessFile(resolve(to), "rw");
					file.setLength(0);
				}
				catch (IOException e) {
					sendLine("-NAK,cmd=FTP");
					return;
				}
				sendLine("+ACK,sn=0");
				int expected = 0;
				while (expected * BLOCK < size) {
					int sn;
					try {
						sn = Integer.parseInt(readHead().substring(9, 17));
					}
					catch (NumberFormatException e) {
						sn = -1;
					}
					if (sn < 0 || sn * BLOCK >= size) { // a bad packet: the client sends again from expected
						sendLine("+ACK,sn=" + expected);
						continue;
					}
					byte[] block = new byte[Math.min(BLOCK, size - sn * BLOCK)];
					in.readFully(block);
					if (sn == expected) {
						file.seek((long) sn * BLOCK);
						file.write(block);
						expected++;
					}
					sendLine("+ACK,sn=" + expected);
				}
				file.close();
			}
		}

		// a packet's 19-byte header "%Data,sn=........\r\n"; what comes before "%Data" is skipped
		String readHead() throws IOException {
			for (int matched = 0; matched < 5;) {
				int b = in.readUnsignedByte();
				matched = b == "%Data".charAt(matched) ? matched + 1 : b == '%' ? 1 : 0;
			}
			byte[] rest = new byte[14];
			in.readFully(rest);
			return "%Data" + new String(rest, StandardCharsets.US_ASCII);
		}

		// the next packet that the client asks for, -1 when it stops the transfer
		int nextAck() throws IOException {
			String line;
			do {
				line = readLine(in);
				if (line.startsWith("-NAK"))
					return -1;
			} while (!line.startsWith("+ACK,sn="));
			return Integer.parseInt(value(line, "sn"));
		}
	}

	public static void main(String[] args) throws IOException {
		InetServer server = new InetServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("iNet stand-in serving " + args[1] + " on port " + server.control.getLocalPort());
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null;)
			server.send(line);
		server.close();
	}
}
