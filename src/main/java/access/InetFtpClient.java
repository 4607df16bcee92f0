/*
 * Provides file access to a remote peer over a TCP control connection that carries CRLF-terminated
 * text commands ($FTP, +ACK, -NAK, ?DIR, :DIR), plus a second socket on the next port for streamed
 * pipe transfers. A background connect thread owns the control socket, buffers incoming bytes,
 * splits them into lines and dispatches each one through a sorted command table to handler
 * methods. Those handlers settle dirWaiter or ftpWaiter for the blocking caller that sent the
 * request. File transfers send 512-byte blocks with 19-byte sequence headers over the control
 * connection itself, so the send or receive thread pauses the control read loop with setReadPaused
 * and reads replies through LineReader until it finishes. Writes reconnect on demand.
 */
package access;

import app.protocol.ByteScanner;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class InetFtpClient extends BaseAccess {
    private static Object dataLock = new Object();
    /**
     * Serializes creation of the connect thread between writeBytes and startConnection; being
     * static, it is shared by every client instance.
     */
    private static Object connectLock = new Object();
    /**
     * Guards the update of readPaused together with the reset of the reader buffer in
     * setReadPaused; also static.
     */
    private static Object flagLock = new Object();
    String sourcePath;
    String targetPath;
    /**
     * Length in bytes of the file being transferred, taken from the peer's size= or from the local
     * file; all block arithmetic below is done in int.
     */
    int fileSize;
    /**
     * Block index most recently acknowledged by the receiver through +ACK,sn=; the sender keeps at
     * most 32 blocks in flight beyond it and rewinds to it on a resend.
     */
    int ackedSeq;
    /**
     * Each transfer loop runs only while its field still refers to a thread, so abortTransfer ends
     * a transfer by clearing these fields.
     */
    Thread receiveThread;
    Thread sendThread;
    /**
     * Set when +ACK,cmd=FTP arrives during an upload; it stops the outer send loop.
     */
    boolean transferAborted;
    /**
     * Receive buffer of the control read loop: bytes from 0 up to bufferFill are unparsed input,
     * and parsePos marks the start of the next line during a parse pass.
     */
    private ByteScanner recvBuffer;
    private int parsePos;
    private int bufferFill;
    /**
     * Whole :DIR,type=stat reply line, which getFileInfo returns.
     */
    String statResult;
    OutputStream localOutput;
    InputStream pipeInput;
    InputStream pipeReplyIn;
    OutputStream pipeCommandOut;
    OutputStream pipeDataOut;
    /**
     * Counts consecutive write attempts made without a connection; once it is above 5, later
     * writeBytes calls drop their data until the read loop resets it on incoming bytes.
     */
    private int errorCount = 0;
    /**
     * Default control port; the constructor recomputes it when the URL carries a port, and the
     * pipe sockets use the next port up.
     */
    private int controlPort = 9079;
    /**
     * Default peer host; the constructor replaces it with the host part of the URL.
     */
    private String host = "203.0.113.10";
    private Socket controlSocket = null;
    private InputStream controlInput = null;
    private OutputStream controlOutput = null;
    private Thread connectThread = null;
    /**
     * Serves listChildren whenever fullPath is not an iNet: path.
     */
    private SmbAccess smbDelegate = null;
    /**
     * Shared listing that :DIR,type=list replies fill and that listChildren returns directly.
     */
    private ArrayList listing = new ArrayList();
    /**
     * Directory, stat, list and pipe replies settle dirWaiter; the end or abort of a file transfer
     * settles ftpWaiter.
     */
    public IdleWatchdog dirWaiter = new IdleWatchdog();
    public IdleWatchdog ftpWaiter = new IdleWatchdog();
    /**
     * Each handler casts the target back to this class and forwards the call to one handle method;
     * the command table maps a line prefix to each of these handlers.
     */
    public final CommandHandler dirHandler = new CommandHandler() {
        @Override
        public int handle(ByteScanner command, byte[] nameBytes, Object target) {
            return this.invoke(command, nameBytes, (InetFtpClient) target);
        }

        public int invoke(ByteScanner command, byte[] nameBytes, InetFtpClient client) {
            return client.handleDirCommand(command, nameBytes);
        }
    };
    public final CommandHandler dirReplyHandler = new CommandHandler() {
        @Override
        public int handle(ByteScanner command, byte[] nameBytes, Object target) {
            return this.invoke(command, nameBytes, (InetFtpClient) target);
        }

        public int invoke(ByteScanner command, byte[] nameBytes, InetFtpClient client) {
            return client.handleDirReply(command, nameBytes);
        }
    };
    public final CommandHandler ftpHandler = new CommandHandler() {
        @Override
        public int handle(ByteScanner command, byte[] nameBytes, Object target) {
            return this.invoke(command, nameBytes, (InetFtpClient) target);
        }

        public int invoke(ByteScanner command, byte[] nameBytes, InetFtpClient client) {
            return client.handleFtpCommand(command, nameBytes);
        }
    };
    public final CommandHandler ackHandler = new CommandHandler() {
        @Override
        public int handle(ByteScanner command, byte[] nameBytes, Object target) {
            return this.invoke(command, nameBytes, (InetFtpClient) target);
        }

        public int invoke(ByteScanner command, byte[] nameBytes, InetFtpClient client) {
            return client.handleAckCommand(command, nameBytes);
        }
    };
    public final CommandHandler nakHandler = new CommandHandler() {
        @Override
        public int handle(ByteScanner command, byte[] nameBytes, Object target) {
            return this.invoke(command, nameBytes, (InetFtpClient) target);
        }

        public int invoke(ByteScanner command, byte[] nameBytes, InetFtpClient client) {
            return client.handleNakCommand(command, nameBytes);
        }
    };
    /**
     * Transfer phase: "put" after requestTransfer, "putting" once the receiver acknowledges sn=0,
     * "getting" while receiving and "put-done" after sending; otherwise it holds the type of the
     * peer's last $FTP line.
     */
    String transferState = "";
    /**
     * Parses control input for the transfer threads and abortTransfer while the control read loop
     * is paused.
     */
    LineReader reader = new LineReader();
    /**
     * Volatile because the control thread polls it while the transfer threads set it.
     */
    volatile boolean readPaused = false;
    /**
     * Set when the receiver acknowledges the same block twice, which asks the sender to rewind to
     * ackedSeq.
     */
    boolean resendRequested = false;
    /**
     * init sorts this table so that dispatchCommand can binary-search it.
     */
    public final InetFtpClient.CommandEntry[] commandTable;
    private boolean connectLogged = false;
    private int bufferSize = 16384;
    String localOutPath = "";
    String remotePath = "";
    String localInPath = "";
    String tempOutPath = "";
    /**
     * Stream transfers use pipe sockets while this is true; the peer can switch it with
     * $FTP,type=Pipe,mode=.
     */
    boolean pipeMode;
    Socket inputPipeSocket;
    Socket outputPipeSocket;

    public InetFtpClient(String title, String prefix, String login, String password, boolean readonly, boolean active) {
        this.commandTable = new InetFtpClient.CommandEntry[]{new InetFtpClient.CommandEntry("?DIR", "", this.dirHandler), new InetFtpClient.CommandEntry(":DIR", "", this.dirReplyHandler), new InetFtpClient.CommandEntry("$FTP", "", this.ftpHandler), new InetFtpClient.CommandEntry("+ACK", "", this.ackHandler), new InetFtpClient.CommandEntry("-NAK", "", this.nakHandler)};
        this.pipeMode = true;
        this.inputPipeSocket = null;
        this.outputPipeSocket = null;
        if (!prefix.startsWith("iNet")) {
            String t = prefix;
            int p = prefix.indexOf("//");
            if (p > 0) {
                t = prefix.substring(p + 2);
            }

            prefix = "iNet://" + t;
        }

        this.setEntry(title, prefix, login, password, readonly, active);
        this.busy = true;
        this.host = this.rootPrefix.substring(7);
        int n = this.rootPrefix.indexOf(':', 7);
        if (n > 0) {
            // the control port is derived from the port number given in the URL
            this.controlPort = Integer.valueOf(this.rootPrefix.substring(n + 1)) * 10 + 8879;
            this.host = this.rootPrefix.substring(7, n);
        }

        // fullPath is cut at the same index as the port colon in rootPrefix, and then the host is
        // cut at its first '/'.
        this.fullPath = n > 0 ? this.fullPath.substring(0, n) : this.fullPath;
        n = this.host.indexOf('/');
        this.host = n > 0 ? this.host.substring(0, n) : this.host;
        // SMB access to the same host serves listChildren for paths that are not iNet: paths.
        this.smbDelegate = new SmbAccess(title, "smb://" + this.host, login, password, readonly, active);
        this.init();
    }

    private String toRemotePath(String path) {
        return path.startsWith("iNet") ? path.substring(this.host.length() + 7 + 1) : path;
    }

    /**
     * The trimmed text must be 6 to 15 characters long before the regex checks for four
     * dot-separated decimal octets of 0 to 255; null or empty input gives false.
     */
    public static boolean isIpv4Address(String ipv4) {
        if (ipv4 != null && !ipv4.isEmpty()) {
            ipv4 = ipv4.trim();
            if (ipv4.length() < 6 || ipv4.length() > 15) {
                return false;
            } else {
                try {
                    Pattern pattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$");
                    Matcher matcher = pattern.matcher(ipv4);
                    return matcher.matches();
                } catch (PatternSyntaxException e) {
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Shuts down both directions before closing and ignores IO errors. The fields are always
     * cleared, so readers see null and the next writeBytes reconnects.
     */
    private void closeControlSocket() {
        try {
            if (this.controlSocket != null) {
                this.controlSocket.shutdownInput();
                this.controlSocket.shutdownOutput();
                this.controlSocket.close();
            }
        } catch (IOException e) {
        }

        this.controlInput = null;
        this.controlOutput = null;
        this.controlSocket = null;
    }

    /**
     * Closes both pipe sockets, ignoring errors, and clears the fields; an error on the input
     * socket skips closing the output socket.
     */
    private void closePipeSockets() {
        try {
            if (this.inputPipeSocket != null) {
                this.inputPipeSocket.shutdownInput();
                this.inputPipeSocket.shutdownOutput();
                this.inputPipeSocket.close();
            }

            if (this.outputPipeSocket != null) {
                this.outputPipeSocket.shutdownInput();
                this.outputPipeSocket.shutdownOutput();
                this.outputPipeSocket.close();
            }
        } catch (IOException e) {
        }

        this.inputPipeSocket = null;
        this.outputPipeSocket = null;
    }

    /**
     * Returns the first non-loopback address of the requested family in interface enumeration
     * order, upper-cased, with any IPv6 %zone suffix removed. Returns "" when nothing matches or
     * when enumeration throws.
     */
    public static String localAddress(boolean v4) {
        try {
            Iterator interfaces = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator();

            while (interfaces.hasNext()) {
                NetworkInterface netIf = (NetworkInterface) interfaces.next();
                Iterator addresses = Collections.list(netIf.getInetAddresses()).iterator();

                while (addresses.hasNext()) {
                    InetAddress inetAddress = (InetAddress) addresses.next();
                    if (!inetAddress.isLoopbackAddress()) {
                        String sAddr = inetAddress.getHostAddress().toUpperCase();
                        boolean isIPv4 = isIpv4Address(sAddr);
                        if (v4) {
                            if (isIPv4) {
                                return sAddr;
                            }
                        } else if (!isIPv4) {
                            // strip the IPv6 zone suffix
                            int delim = sAddr.indexOf('%');
                            return delim < 0 ? sAddr : sAddr.substring(0, delim);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        return "";
    }

    /**
     * Non-blocking read: it takes only what available() reports, up to count. It returns 0 when
     * nothing is waiting, -1 on an IO error, -2 when there is no control stream and -3 when the
     * offsets are out of range.
     */
    int readAvailable(byte[] buff, int off, int count) {
        try {
            int avail = this.controlInput.available();
            if (avail > 0) {
                int cnt = avail <= count ? avail : count;
                return this.controlInput.read(buff, off, cnt);
            } else {
                return 0;
            }
        } catch (IOException e) {
            return -1;
        } catch (NullPointerException e) {
            return -2;
        } catch (ArrayIndexOutOfBoundsException e) {
            return -3;
        }
    }

    /**
     * Collects exactly size bytes and polls every 25 ms when nothing has arrived. The 100 tries
     * are shared across the whole block, so about 101 empty polls, roughly 2.5 s, give null. If
     * the bytes just read contain a -NAK,cmd=FTP line, the partial block is returned at once.
     */
    ByteScanner readBlock(int size) {
        ByteScanner block = new ByteScanner(new byte[size]);
        int cnt = 0;

        int curCnt;
        int tries;
        for (tries = 100; cnt < size; cnt += curCnt) {
            curCnt = this.readAvailable(block.getData(), cnt, size - cnt);
            if (curCnt <= 0) {
                if (tries-- <= 0) {
                    return null;
                }
            }

            if (curCnt <= 0) {
                try {
                    Thread.sleep(25L);
                } catch (InterruptedException e) {
                }
            }

            // Searches only the bytes added by this read, which start at the old fill count.
            if (block.indexOfString(cnt, curCnt, "-NAK,cmd=FTP\r\n") >= 0) {
                return block;
            }
        }

        return block;
    }

    /**
     * Appends CRLF, the terminator that every line parser here splits on.
     */
    public void sendLine(String in) {
        this.sendBytes((in += "\r\n").getBytes());
    }

    public void sendBytes(byte[] in) {
        this.writeBytes(in, in.length);
    }

    /**
     * Connects lazily. With no control stream it starts the connect thread if none is running; on
     * the sixth failed call in a row it interrupts the connect thread and restarts it. Each such
     * call then waits 300 ms for the connection. A write error closes the socket so that the next
     * call reconnects.
     */
    public void writeBytes(byte[] in, int count) {
        if (this.errorCount <= 5) {
            if (this.controlOutput == null) {
                synchronized (connectLock) {
                    if (this.connectThread == null) {
                        this.startConnection();
                    }
                }

                // Post-increment: the restart happens when the count was 5 and leaves it at 6, so
                // later calls skip everything until the read loop resets the count.
                if (this.controlOutput == null && this.errorCount++ == 5) {
                    Thread thread = this.connectThread;
                    if (thread != null) {
                        thread.interrupt();

                        try {
                            Thread.sleep(300L);
                        } catch (InterruptedException e) {
                        }

                        this.startConnection();
                    }
                }

                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                }
            }

            // Copied to a local variable so that a concurrent closeControlSocket cannot null it
            // between the check and the write.
            OutputStream stream = this.controlOutput;
            if (stream != null) {
                try {
                    stream.write(in, 0, count);
                    this.errorCount = 0;
                } catch (IOException | UnknownError e) {
                    this.closeControlSocket();
                }
            }
        }
    }

    /**
     * The send loop calls this before each block. A rewind happens only when a resend was
     * requested, ackedSeq is valid and it differs from dataPos. The 250 ms wait lets further acks
     * arrive, and the flag is checked again before jumping back to ackedSeq.
     */
    int resolveAckPos(int dataPos) {
        if (dataPos == this.ackedSeq || this.ackedSeq < 0 || !this.resendRequested) {
            return dataPos;
        } else {
            try {
                Thread.sleep(250L);
            } catch (InterruptedException e) {
            }

            if (this.resendRequested) {
                this.resendRequested = false;
                dataPos = this.ackedSeq;
            }

            return dataPos;
        }
    }

    /**
     * Sends one request line and waits on dirWaiter. The reply handlers settle it: +ACK,cmd=DIR
     * and stat replies cancel it, and -NAK,cmd=DIR sets state -5. The result is whatever isDone
     * reports afterwards.
     */
    boolean sendDirCommand(String command) {
        this.sendLine(command);
        this.dirWaiter.startPolling(15);
        return this.dirWaiter.isDone();
    }

    @Override
    public boolean exists(String filePath) {
        return this.sendDirCommand("?DIR,type=exist,name=" + filePath);
    }

    @Override
    public boolean makeDirectory(String dir) {
        return this.sendDirCommand("?DIR,type=mkdir,name=" + dir);
    }

    /**
     * In pipe mode this returns the pipe socket's stream. Otherwise writes go to a local temp file
     * "<absolute path>.out.iNet"; its path is stored with the remote path so that
     * finishOutputStream can upload the file and delete it.
     */
    @Override
    public OutputStream openOutputStream(String path) {
        if (this.pipeMode) {
            return this.openPipeOutput(path);
        } else {
            this.tempOutPath = BaseAccess.absolutePath(path) + ".out.iNet";

            try {
                File tmp = new File(this.tempOutPath);
                tmp.setReadable(true, false);
                tmp.setWritable(true, false);
                tmp.setExecutable(true, false);
                this.localOutPath = this.tempOutPath;
                this.remotePath = path;
                return this.localOutput = new FileOutputStream(tmp);
            } catch (Exception e) {
                return null;
            } catch (NoSuchMethodError e) {
                return null;
            }
        }
    }

    /**
     * In pipe mode this reads straight from the pipe socket. Otherwise the whole file is first
     * downloaded to "<absolute path>.in.iNet", which finishInputStream deletes; a failed download
     * gives null.
     */
    @Override
    public InputStream openInputStream(String path) {
        if (this.pipeMode) {
            return this.openPipeInput(path);
        } else {
            this.localInPath = BaseAccess.absolutePath(path) + ".in.iNet";
            if (this.downloadFile(path, this.localInPath)) {
                try {
                    return new FileInputStream(this.localInPath);
                } catch (Exception e) {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * In pipe mode the argument is ignored: the pipe is acknowledged on the control connection and
     * both pipe sockets are closed.
     */
    public void finishInputStream(InputStream fis) {
        if (this.pipeMode) {
            this.sendLine("+ACK,cmd=Pipe");
            this.closePipeSockets();
        } else {
            try {
                fis.close();
                (new File(this.localInPath)).delete();
                this.localInPath = "";
            } catch (Exception e) {
            }

        }
    }

    @Override
    public boolean removeDirectory(String dir) {
        return this.sendDirCommand("?DIR,type=rmdir,name=" + dir);
    }

    /**
     * The upload happens only for the stream this client handed out; any other stream is just
     * closed.
     */
    public void finishOutputStream(OutputStream os) {
        if (this.pipeMode) {
            this.sendLine("+ACK,cmd=Pipe");
            this.closePipeSockets();
        } else {
            try {
                os.close();
            } catch (Exception e) {
            }

            if (this.localOutput == os) {
                this.uploadFile(this.localOutPath, this.remotePath);
                (new File(this.tempOutPath)).delete();
                this.tempOutPath = "";
            }

        }
    }

    @Override
    public boolean rename(String oldName, String newName) {
        return this.sendDirCommand("?DIR,type=ren,from=" + oldName + ",to=" + newName);
    }

    /**
     * Clearing the thread fields is what ends the transfer loops, because they test these fields
     * on each pass; the interrupts cut short their sleeps. After ftpWaiter is marked with -4 and a
     * 300 ms pause, pending reply lines go through the reader before control reading resumes.
     */
    public void abortTransfer() {
        Thread receiver = this.receiveThread;
        if (receiver != null) {
            receiver.interrupt();
        }

        Thread sender = this.sendThread;
        if (sender != null) {
            sender.interrupt();
        }

        this.receiveThread = null;
        this.sendThread = null;
        this.ftpWaiter.setState(-4);

        try {
            Thread.sleep(300L);
        } catch (InterruptedException e) {
        }

        this.reader.readLines();
        // sendLine adds one more CRLF, so the peer receives three empty lines, which the line
        // parsers skip.
        this.sendLine("\r\n\r\n");
        this.setReadPaused(false);
    }

    @Override
    public void finalize() {
        Thread thread = this.connectThread;
        if (thread != null) {
            thread.interrupt();
        }

    }

    /**
     * A null stream from openOutputStream ends up in the catch block and gives false.
     */
    @Override
    public boolean createFile(String filePath) {
        try {
            this.openOutputStream(filePath).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean copyRemote(String src, String dst) {
        return this.sendDirCommand("?DIR,type=copy,from=" + src + ",to=" + dst);
    }

    /**
     * In pipe mode either side may be remote (iNet prefix) or local through defaultAccess, and
     * each stream is closed by the side that opened it. Without pipes, only remote-to-remote
     * copies, downloads to "//" paths and uploads from "//" paths are done; anything else gives
     * false.
     */
    @Override
    public boolean copy(String src, String dst) {
        if (this.pipeMode) {
            try {
                boolean fromRemote = src.startsWith("iNet");
                boolean toRemote = dst.startsWith("iNet");
                InputStream is = fromRemote ? this.openPipeInput(src) : BaseAccess.defaultAccess.openInputStream(src);
                OutputStream os = toRemote ? this.openPipeOutput(dst) : BaseAccess.defaultAccess.openOutputStream(dst);
                this.copyStream(is, os);
                if (fromRemote) {
                    this.finishInputStream(is);
                } else {
                    BaseAccess.defaultAccess.closeInputStream(is);
                }

                if (toRemote) {
                    this.finishOutputStream(os);
                } else {
                    BaseAccess.defaultAccess.closeOutputStream(os);
                }

                return true;
            } catch (InterruptedException | RuntimeException | IOException e) {
                return false;
            }
        } else if (src.startsWith("iNet")) {
            if (dst.startsWith("iNet")) {
                return this.copyRemote(src, dst);
            } else if (dst.startsWith("//")) {
                return this.downloadFile(src, dst);
            } else {
                return false;
            }
        } else {
            return src.startsWith("//") && dst.startsWith("iNet")?this.uploadFile(src, dst):false;
        }
    }

    /**
     * Pausing hands the control input to the transfer thread's LineReader; the control loop reads
     * nothing while the flag is set.
     */
    void setReadPaused(boolean flagReadPaused) {
        synchronized (flagLock) {
            this.readPaused = flagReadPaused;
            if (!flagReadPaused) {
                // the control thread reads from here on: an unfinished line of the transfer's reader is dropped
                this.reader.bufferEnd = 0;
            }
        }
    }

    @Override
    public boolean deleteFile(String filePath) {
        return this.sendDirCommand("?DIR,type=del,name=" + filePath);
    }

    /**
     * The request carries an extra CRLF, so an empty line follows it. A $FTP,type=ack or put reply
     * makes handleFtpCommand start the receive thread, which settles ftpWaiter when it finishes.
     */
    public boolean downloadFile(String from, String to) {
        this.sendLine("$FTP,type=\"get\",from=\"" + this.toRemotePath(from) + "\",to=\"" + to + "\"\r\n");
        this.ftpWaiter.pollLoop();
        return this.ftpWaiter.isDone();
    }

    /**
     * Returns the raw stat reply line on success, "timeout" when dirWaiter timed out, and ""
     * otherwise.
     */
    @Override
    public String getFileInfo(String src) {
        return this.sendDirCommand("?DIR,type=stat,name=" + src) ? this.statResult : (this.dirWaiter.isTimedOut() ? "timeout" : "");
    }

    /**
     * Opens a file only after its stat succeeded. After this client announces itself on the
     * control connection, a second socket to controlPort+1 carries a ?Pipe request with the
     * hex-encoded remote name and the size from the stat reply. The +ACK,cmd=Pipe that settles
     * dirWaiter is parsed from the control connection, the only stream the dispatcher reads. On
     * failure both pipe sockets are closed and null is returned.
     */
    public InputStream openPipeInput(String src) {
        String fileInfo = this.getFileInfo(src);
        if (!fileInfo.startsWith(":DIR")) {
            return null;
        } else {
            try {
                // Without a connection, controlSocket is null; the resulting NullPointerException
                // is caught below and gives null.
                String cmd = ":NET,type=info,url=" + localAddress(true) + ",title=\"" + this.title + "\",localport=" + this.controlSocket.getLocalPort();
                this.sendLine(cmd);
                this.inputPipeSocket = new Socket(this.host, this.controlPort + 1);
                this.pipeInput = this.inputPipeSocket.getInputStream();
                this.pipeCommandOut = this.inputPipeSocket.getOutputStream();
                cmd = "?Pipe,type=input,name=\"" + ByteScanner.toHex(this.toRemotePath(src).getBytes()) + "\"";
                cmd += ",size=" + new ByteScanner(fileInfo.getBytes()).getInt("size=");
                cmd += ",url=" + localAddress(true);
                cmd += ",localport=" + this.controlSocket.getLocalPort() + "\r\n";
                this.pipeCommandOut.write(cmd.getBytes(), 0, cmd.length());
                this.dirWaiter.startPolling(10);
                if (this.dirWaiter.isDone()) {
                    return this.pipeInput;
                }
            } catch (NullPointerException | IOException e) {
            }

            this.closePipeSockets();
            return null;
        }
    }

    /**
     * Uses the same handshake as openPipeInput, but with size 0 and no stat check. The request and
     * then the file data go out on the same pipe stream, which is the stream returned.
     */
    public OutputStream openPipeOutput(String dst) {
        try {
            String cmd = ":NET,type=info,url=" + localAddress(true) + ",title=\"" + this.title + "\",localport=" + this.controlSocket.getLocalPort();
            this.sendLine(cmd);
            this.outputPipeSocket = new Socket(this.host, this.controlPort + 1);
            this.pipeReplyIn = this.outputPipeSocket.getInputStream();
            this.pipeDataOut = this.outputPipeSocket.getOutputStream();
            cmd = "?Pipe,type=output,name=\"" + ByteScanner.toHex(this.toRemotePath(dst).getBytes()) + "\"";
            cmd += ",size=" + 0;
            cmd += ",url=" + localAddress(true);
            cmd += ",localport=" + this.controlSocket.getLocalPort() + "\r\n";
            this.pipeDataOut.write(cmd.getBytes(), 0, cmd.length());
            this.dirWaiter.startPolling(10);
            if (this.dirWaiter.isDone()) {
                return this.pipeDataOut;
            }
        } catch (NullPointerException | IOException e) {
        }

        this.closePipeSockets();
        return null;
    }

    /**
     * Binary search over the table that init sorted; compareBytes matches the start of the line
     * against an entry name. After a hit, later entries that have an empty name or the same prefix
     * are scanned, and the last of them wins. Returns the handler's result, or -1 for an unknown
     * line.
     */
    public int dispatchCommand(ByteScanner data) {
        int cmdCount = this.commandTable.length;
        int high = cmdCount - 1;
        int low = 0;

        // binary search over the sorted command table by command prefix
        while (low <= high) {
            // Operator precedence makes this (low + high) >> 1. With five entries the first probe
            // is index 2, which is "-NAK" in the sorted order "$FTP", "+ACK", "-NAK", ":DIR",
            // "?DIR".
            int i = low + high >> 1;
            int cmpResult = data.compareBytes(this.commandTable[i].name.getBytes(), this.commandTable[i].name.length());
            if (0 == cmpResult) {
                int pos = i;

                while (i < cmdCount && (this.commandTable[i].name.length() <= 0 || 0 == data.compareBytes(this.commandTable[i].name.getBytes(), this.commandTable[i].name.length()))) {
                    pos = i++;
                }

                return this.commandTable[pos].handler.handle(data, this.commandTable[pos].nameBytes, this);
            }

            if (cmpResult < 0) {
                high = i - 1;
            } else {
                low = i + 1;
            }
        }

        return -1;
    }

    /**
     * Acks drive uploads. In state put, the receiver's sn=0 switches the state to putting and
     * starts the send thread; while putting, each sn updates ackedSeq, and a repeated sn requests
     * a resend. Lines without a usable sn fall through to cmd=: FTP ends a transfer, while DIR and
     * Pipe settle dirWaiter. Returns 0 when handled and -2 otherwise.
     */
    public int handleAckCommand(ByteScanner cmdInput, byte[] cmdName) {
        int sn = cmdInput.getIntOrDefault("sn=", -1);
        if (this.transferState.compareTo("put") == 0) {
            if (sn == 0) {
                this.transferState = "putting";
                this.ackedSeq = 0;
                this.startSend();
                return 0;
            }
        } else if (this.transferState.compareTo("putting") == 0 && sn >= 0) {
            if (this.ackedSeq == sn) {
                this.resendRequested = true;
            }

            this.ackedSeq = sn;
            return 0;
        }

        String cmd = cmdInput.getString("cmd=");
        if (cmd.compareTo("FTP") == 0) {
            if (this.transferState == "putting") {
                this.transferAborted = true;
            }

            this.abortTransfer();
            this.setReadPaused(false);
            return 0;
        } else if (cmd.compareTo("DIR") == 0) {
            this.dirWaiter.cancel();
            return 0;
        } else if (cmd.compareTo("Pipe") == 0) {
            this.dirWaiter.cancel();
            return 0;
        } else {
            return -2;
        }
    }

    /**
     * Handles a transfer request from the peer. Type ack or put means the peer will send a file to
     * targetPath: the target is checked first, then the receive thread starts. Type get asks this
     * side to send sourcePath and is answered with requestTransfer("ack"). Type Pipe sets pipeMode
     * from mode=on. Returns 0 in every case except a failed target check.
     */
    public int handleFtpCommand(ByteScanner cmdInput, byte[] in) {
        this.transferState = cmdInput.getString("type=");
        this.sourcePath = cmdInput.getString("from=");
        this.targetPath = cmdInput.getString("to=");
        this.fileSize = cmdInput.getIntOrDefault("size=", 0);
        if (this.transferState.compareTo("ack") == 0 || this.transferState.compareTo("put") == 0) {
            // A result below -1 counts as an inaccessible target, and the peer is refused.
            if (LocalFileStore.fileLength(this.targetPath, "rw") < -1L) {
                LocalFileStore.logError("iNetAccess", "===> iNetFtp FileTo(" + this.targetPath + ") access error!!");
                this.sendLine("-NAK,cmd=FTP");
                return -1;
            }

            this.transferState = "getting";
            this.startReceive();
        } else if (this.transferState.compareTo("get") == 0) {
            this.requestTransfer("ack", this.sourcePath, this.targetPath);
        } else if (this.transferState.compareTo("Pipe") == 0) {
            this.pipeMode = cmdInput.getString("mode=").compareTo("on") == 0;
        }

        return 0;
    }

    /**
     * -NAK,cmd=FTP aborts the running transfer; -NAK,cmd=DIR marks dirWaiter with state -5 instead
     * of cancelling it; any other command returns -2.
     */
    public int handleNakCommand(ByteScanner cmdInput, byte[] in) {
        String cmd = cmdInput.getString("cmd=");
        if (cmd.compareTo("FTP") == 0) {
            this.abortTransfer();
            this.setReadPaused(false);
            return 0;
        } else if (cmd.compareTo("DIR") == 0) {
            this.dirWaiter.setState(-5);
            return 0;
        } else {
            return -2;
        }
    }

    /**
     * Must run before any dispatch: it sorts the command table, allocates the 16 KB receive buffer
     * and starts the connection thread.
     */
    public void init() {
        Arrays.sort(this.commandTable);
        this.recvBuffer = new ByteScanner(new byte[this.bufferSize]);
        this.bufferFill = 0;
        this.parsePos = 0;
        this.startConnection();
    }

    /**
     * Replaces connectThread with a new thread. That thread closes any old socket, connects,
     * announces itself with a :NET,type=info line that is logged once per client, and then runs
     * the read loop until the stream fails, the thread is interrupted, or no connection was made.
     * On exit it closes the socket and clears connectThread so that writeBytes can start another.
     */
    int startConnection() {
        synchronized (connectLock) {
            this.connectThread = new Thread() {
                @Override
                public void run() {
                    InetFtpClient.this.closeControlSocket();

                    try {
                        InetAddress socketAddress = InetAddress.getByName(InetFtpClient.this.host);
                        InetFtpClient.this.controlSocket = new Socket(socketAddress, InetFtpClient.this.controlPort);
                        InetFtpClient.this.controlInput = InetFtpClient.this.controlSocket.getInputStream();
                        InetFtpClient.this.controlOutput = InetFtpClient.this.controlSocket.getOutputStream();
                    } catch (RuntimeException | IOException e) {
                        InetFtpClient.this.closeControlSocket();
                    } catch (Exception e) {
                    }

                    if (InetFtpClient.this.controlOutput != null) {
                        int port = InetFtpClient.this.controlSocket == null ? 0 : InetFtpClient.this.controlSocket.getLocalPort();
                        String cmd = ":NET,type=info,url=" + InetFtpClient.localAddress(true) + ",title=\"" + InetFtpClient.this.title + "\",localport=" + port;
                        InetFtpClient.this.sendLine(cmd);
                        if (!InetFtpClient.this.connectLogged) {
                            LocalFileStore.logDebug("iNetAccess", cmd);
                            InetFtpClient.this.connectLogged = true;
                        }
                    }

                    outer:
                    while (true) {
                        InetFtpClient.this.parsePos = InetFtpClient.this.bufferFill = 0;

                        while (InetFtpClient.this.controlInput != null) {
                            int cnt;
                            try {
                                // While paused, the loop only sleeps and leaves the bytes for the
                                // transfer thread; each read is capped by the free buffer space.
                                cnt = InetFtpClient.this.readPaused ? 0 : InetFtpClient.this.controlInput.available();
                                if (cnt > 0) {
                                    if (cnt > InetFtpClient.this.bufferSize - InetFtpClient.this.bufferFill) {
                                        cnt = InetFtpClient.this.bufferSize - InetFtpClient.this.bufferFill;
                                    }

                                    cnt = InetFtpClient.this.controlInput.read(InetFtpClient.this.recvBuffer.getData(), InetFtpClient.this.bufferFill, cnt);
                                }

                                if (cnt <= 0) {
                                    Thread.sleep(50L);
                                    continue;
                                }
                            } catch (IOException | InterruptedException e) {
                                break;
                            }

                            InetFtpClient.this.bufferFill += cnt;
                            InetFtpClient.this.errorCount = 0;

                            // Splits the buffer at CRLF: empty lines are skipped, and complete
                            // lines, CRLF included, are copied out and dispatched.
                            while (InetFtpClient.this.parsePos < InetFtpClient.this.bufferFill) {
                                cnt = InetFtpClient.this.recvBuffer.indexOfString(InetFtpClient.this.parsePos, InetFtpClient.this.bufferFill - InetFtpClient.this.parsePos, "\r\n");
                                if (cnt == InetFtpClient.this.parsePos) {
                                    InetFtpClient.this.parsePos = cnt + 2;
                                } else {
                                    if (cnt < InetFtpClient.this.parsePos) {
                                        // an unterminated line is only taken as a whole when it is a data packet
                                        if (InetFtpClient.this.recvBuffer.indexOfString(InetFtpClient.this.parsePos, InetFtpClient.this.bufferFill - InetFtpClient.this.parsePos, "%Data") < InetFtpClient.this.parsePos) {
                                            break;
                                        }

                                        // Everything buffered from here on is dispatched as one
                                        // line; no table entry starts with '%', so dispatchCommand
                                        // returns -1 and these bytes are dropped.
                                        cnt = InetFtpClient.this.bufferFill;
                                    } else {
                                        cnt += 2;
                                    }

                                    ByteScanner line = new ByteScanner(new byte[cnt - InetFtpClient.this.parsePos]);
                                    System.arraycopy(InetFtpClient.this.recvBuffer.getData(), InetFtpClient.this.parsePos, line.getData(), 0, cnt - InetFtpClient.this.parsePos);
                                    InetFtpClient.this.parsePos = cnt;
                                    InetFtpClient.this.dispatchCommand(line);
                                }
                            }

                            // Moves the unparsed tail to the front of the buffer; for example,
                            // with bufferFill 100 and parsePos 80, the last 20 bytes are kept.
                            InetFtpClient.this.bufferFill -= InetFtpClient.this.parsePos;
                            if (InetFtpClient.this.bufferFill > 0) {
                                System.arraycopy(InetFtpClient.this.recvBuffer.getData(), InetFtpClient.this.parsePos, InetFtpClient.this.recvBuffer.getData(), 0, InetFtpClient.this.bufferFill);
                            }

                            InetFtpClient.this.parsePos = 0;
                            // a full buffer without a complete line is discarded
                            if (InetFtpClient.this.bufferSize <= InetFtpClient.this.bufferFill) {
                                continue outer;
                            }
                        }

                        InetFtpClient.this.closeControlSocket();
                        InetFtpClient.this.connectThread = null;
                        return;
                    }
                }
            };
            this.connectThread.start();
            return 0;
        }
    }

    /**
     * Receives the file announced by $FTP, and the sn=0000 ack tells the sender to start. Block i
     * holds 512 bytes at offset i*512 behind a 19-byte header, so a 1300-byte file arrives as
     * blocks of 512, 512 and 276 bytes. Each accepted block is acknowledged with the next index,
     * and a duplicate or bad packet makes it re-acknowledge the current one, which asks for a
     * resend.
     */
    void startReceive() {
        this.receiveThread = new Thread() {
            @Override
            public void run() {
                InetFtpClient.this.setReadPaused(true);
                InetFtpClient.this.sendLine("+ACK,sn=0000");
                int transferPos = InetFtpClient.this.fileSize;
                RandomAccessFile outFile = null;
                boolean aborted = false;

                try {
                    outFile = new RandomAccessFile(InetFtpClient.this.targetPath, "rw");
                    // setLength(0) truncates an existing file so that a shorter transfer leaves no
                    // old tail behind.
                    outFile.setLength(0L);
                } catch (IOException e) {
                    InetFtpClient.this.sendLine("-NAK,cmd=FTP");
                    aborted = true;
                }

                try {
                    Thread.sleep(150L);
                } catch (InterruptedException e) {
                }

                if (outFile != null && !aborted) {
                    int bufferPos = 0;
                    int retries = 32;

                    while (transferPos > 0 && InetFtpClient.this.receiveThread != null) {
                        int offset = bufferPos * 512;
                        transferPos = InetFtpClient.this.fileSize - offset;
                        if (transferPos <= 0) {
                            break;
                        }

                        int blockSize = transferPos <= 512 ? transferPos : 512;
                        // each packet is a 19 byte "%Data,sn=........\r\n" header followed by the block
                        ByteScanner pack = InetFtpClient.this.readBlock(blockSize + 19);
                        boolean packetOk = false;
                        if (pack != null) {
                            long sn = pack.getLongOrDefault(0, 19, "sn=", -1L);
                            // Accepts only packets that start with '%' and carry an sn that is not
                            // ahead of the expected block.
                            if (pack.getData()[0] == '%' && sn >= 0L && sn <= bufferPos) {
                                // An older sn is a repeat: stepping back here and forward below
                                // re-acknowledges the same index, which the sender reads as a
                                // resend request.
                                if (sn < bufferPos) {
                                    --bufferPos;
                                } else {
                                    try {
                                        outFile.seek(offset);
                                        outFile.write(pack.getData(), 19, blockSize);
                                    } catch (IOException | NullPointerException e) {
                                        InetFtpClient.this.sendLine("-NAK,cmd=FTP");
                                        aborted = true;
                                        break;
                                    }

                                    // After the last block this is 0, which still sends a final
                                    // ack and then ends the loop.
                                    transferPos = InetFtpClient.this.fileSize - offset - blockSize;
                                }

                                packetOk = true;
                            } else if (pack.indexOfString("-NAK,cmd=FTP\r\n") >= 0) {
                                InetFtpClient.this.sendLine("-NAK,cmd=FTP\r\n");
                                aborted = true;
                                break;
                            }
                        }

                        // Each null costs about 2.5 s inside readBlock. The first 31 empty reads
                        // are retried quietly; the 32nd leaves retries at 0 and sends one resend
                        // ack for the current block; the 33rd drives retries below zero and
                        // refuses the transfer.
                        if (pack == null && --retries > 0) {
                            try {
                                Thread.sleep(50L);
                            } catch (InterruptedException e) {
                            }

                            continue;
                        }

                        if (pack == null && retries < 0) {
                            // nothing came after the resend request either: the sender is gone
                            InetFtpClient.this.sendLine("-NAK,cmd=FTP");
                            aborted = true;
                            break;
                        }

                        if (!packetOk) {
                            // drain whatever is left of the broken packet
                            while (pack != null) {
                                pack = InetFtpClient.this.readBlock(531);
                            }
                        }

                        // Together with the increment below, this re-acknowledges the current
                        // block; with bufferPos 4, for example, the ack is sn=4 again.
                        if (!packetOk) {
                            --bufferPos;
                        }

                        if (transferPos >= 0) {
                            ++bufferPos;
                            InetFtpClient.this.sendLine("+ACK,sn=" + String.valueOf(bufferPos));
                        }

                        if (pack != null) {
                            retries = 32;
                        }
                    }
                }

                // outFile is null when opening failed, and the exception from close is then
                // ignored.
                try {
                    outFile.close();
                } catch (Exception e) {
                }

                // A completed receive is confirmed with +ACK,cmd=FTP. The 300 ms pause and
                // readLines then pass any lines that arrived meanwhile to the handlers before the
                // control loop takes over.
                if (!aborted) {
                    InetFtpClient.this.sendLine("+ACK,cmd=FTP");
                }

                try {
                    Thread.sleep(300L);
                } catch (InterruptedException e) {
                }

                InetFtpClient.this.reader.readLines();
                InetFtpClient.this.setReadPaused(false);
                // Settling ftpWaiter releases downloadFile; state -4 marks an abort.
                if (aborted) {
                    InetFtpClient.this.ftpWaiter.setState(-4);
                } else {
                    InetFtpClient.this.ftpWaiter.cancel();
                }
                InetFtpClient.this.receiveThread = null;
            }
        };
        this.receiveThread.start();
    }

    /**
     * Sends sourcePath in 512-byte blocks, each behind a 19-byte %Data header, with at most 32
     * blocks in flight past ackedSeq. Acks arrive through reader.readLines, which runs
     * handleAckCommand on this thread and so updates ackedSeq and resendRequested. The loop ends
     * when every block is sent and acknowledged, when transferAborted is set, or when
     * abortTransfer clears sendThread.
     */
    void startSend() {
        this.sendThread = new Thread() {
            @Override
            public void run() {
                InetFtpClient.this.setReadPaused(true);
                // 19 header bytes plus one 512-byte block.
                byte[] packet = new byte[531];
                int transferPos = InetFtpClient.this.fileSize;
                RandomAccessFile sFile = null;

                try {
                    sFile = new RandomAccessFile(InetFtpClient.this.sourcePath, "r");
                } catch (FileNotFoundException e) {
                }

                if (sFile != null) {
                    InetFtpClient.this.transferAborted = false;
                    int bufferPos = 0;

                    while (!InetFtpClient.this.transferAborted && InetFtpClient.this.sendThread != null) {
                        bufferPos = InetFtpClient.this.resolveAckPos(bufferPos);
                        transferPos = InetFtpClient.this.fileSize - bufferPos * 512;
                        // Finished only when nothing is left to send and the receiver's last ack
                        // names the block count, for example 3 for a 1300-byte file.
                        if (transferPos <= 0 && bufferPos == InetFtpClient.this.ackedSeq) {
                            break;
                        }

                        // send at most 32 blocks ahead of the last acknowledged one
                        while (transferPos > 0 && bufferPos < InetFtpClient.this.ackedSeq + 32 && InetFtpClient.this.sendThread != null) {
                            bufferPos = InetFtpClient.this.resolveAckPos(bufferPos);
                            int offset = bufferPos * 512;
                            transferPos = InetFtpClient.this.fileSize - offset;
                            int readCount = 512;
                            if (transferPos <= 512) {
                                readCount = transferPos;
                            }

                            try {
                                sFile.seek(offset);
                                readCount = sFile.read(packet, 19, readCount);
                            } catch (IOException | IndexOutOfBoundsException e) {
                                break;
                            }

                            // Dispatches pending acks between blocks so that the window check sees
                            // a fresh ackedSeq.
                            InetFtpClient.this.reader.readLines();
                            if (readCount > 0) {
                                // Eight-digit zero-padded sn: bufferPos 7 gives "100000007" and
                                // then "00000007", so the header %Data,sn=00000007 plus CRLF is 19
                                // bytes.
                                String sn = String.valueOf(100000000 + bufferPos).substring(1, 9);
                                String head = "%Data,sn=" + sn + "\r\n";
                                System.arraycopy(head.getBytes(), 0, packet, 0, 19);
                                InetFtpClient.this.writeBytes(packet, 19 + readCount);
                                transferPos = InetFtpClient.this.fileSize - offset - readCount;
                                ++bufferPos;
                            }
                        }

                        InetFtpClient.this.reader.readLines();
                    }
                }

                try {
                    sFile.close();
                } catch (Exception e) {
                }

                // After the file, a bare CRLF is written, control reading resumes, and ftpWaiter
                // is released for uploadFile. transferState becomes put-done, so later acks are no
                // longer taken as block acks.
                InetFtpClient.this.sendLine("");
                InetFtpClient.this.setReadPaused(false);
                InetFtpClient.this.ftpWaiter.cancel();
                InetFtpClient.this.sendThread = null;
                InetFtpClient.this.transferState = "put-done";
            }
        };
        this.sendThread.start();
    }

    /**
     * Starts an outgoing transfer of a local file. A file whose length is 0 or less is refused
     * with -NAK,cmd=FTP. Otherwise state put is set before the $FTP line goes out, so that the
     * receiver's sn=0 ack starts startSend. tag is "put" for uploads and "ack" when answering a
     * get.
     */
    boolean requestTransfer(String tag, String fileFrom, String fileTo) {
        this.fileSize = (int) LocalFileStore.fileLength(fileFrom, "r");
        if (this.fileSize <= 0) {
            LocalFileStore.logError("iNetAccess", "===> iNetFtp FileTo(" + fileFrom + ") status access error!!");
            this.sendLine("-NAK,cmd=FTP");
            return false;
        } else {
            this.sourcePath = fileFrom;
            this.targetPath = fileTo;
            this.transferState = "put";
            String cmdFtp = "$FTP,type=" + tag + ",size=" + this.fileSize + ",from=\"" + this.sourcePath + "\",to=\"" + this.targetPath + "\"";
            this.sendLine(cmdFtp);
            return true;
        }
    }

    public int handleDirCommand(ByteScanner dirCommand, byte[] args) {
        return this.listLocalDir(dirCommand);
    }

    /**
     * Answers a peer's ?DIR,list= request. Paths that start with "/" are listed here and sent as
     * :DIR,type=list lines with entries joined by ';', and a line is flushed once it reaches 492
     * characters. Only the first line carries iflag=1. The last line is always sent, may be empty,
     * and carries ifinish=1. Other paths go to startList.
     */
    public int listLocalDir(ByteScanner command) {
        String path = command.getString("list=");
        if (!path.startsWith("/")) {
            this.startList(path, this);
            return 0;
        } else {
            Iterator entries = BaseAccess.listDirectory(path).iterator();
            String list = ":DIR,type=list,iflag=1,list=\"";

            // the listing is sent in chunks of limited line length
            while (entries.hasNext()) {
                list = list + (String) entries.next() + ";";
                if (list.length() >= 492) {
                    this.sendLine(list + "\"");
                    list = ":DIR,type=list,list=\"";
                }
            }

            this.sendLine(list + "\",ifinish=1");
            return 0;
        }
    }

    @Override
    public ArrayList listChildren(String path) {
        if (this.fullPath.startsWith("iNet:")) {
            this.sendLine("?DIR,list=\"" + path + "\"");
            this.dirWaiter.pollLoop();
            return this.listing;
        } else {
            return this.smbDelegate.listChildren(path);
        }
    }

    /**
     * A match greater than 0 is enough here, because a dispatched line starts with ":DIR" and
     * type= can never be at 0. Stat replies store the whole line, and every reply that is not a
     * list returns -1.
     */
    public int handleDirReply(ByteScanner cmdInput, byte[] in) {
        int cnt = cmdInput.indexOfString("type=list");
        if (cnt > 0) {
            return this.handleListReply(cmdInput);
        } else {
            cnt = cmdInput.indexOfString("type=stat");
            if (cnt > 0) {
                this.statResult = new String(cmdInput.getData());
                this.dirWaiter.cancel();
            }

            return -1;
        }
    }

    /**
     * Collects one chunk of a listing. iflag=1 starts a new listing, and entries are split on ';'
     * so that "a;b;" adds a and b and nothing for the trailing ';'. An empty chunk adds "+..".
     * ifinish=1 sorts the list with ByteScanner.IGNORE_CASE_ORDER and releases dirWaiter.
     */
    public int handleListReply(ByteScanner replyInput) {
        String entries = replyInput.extractValue("list=", "UTF-16LE");
        boolean isFirst = replyInput.getInt("iflag=") == 1;
        boolean isLast = replyInput.getInt("ifinish=") == 1;
        if (entries.length() <= 0) {
            entries = "+..";
        }

        if (isFirst) {
            this.listing.clear();
        }

        for (String item : entries.split(";")) {
            this.listing.add(item);
        }

        if (isLast) {
            if (this.listing.size() == 0) {
                this.listing.add("+..");
            } else {
                Collections.sort(this.listing.subList(0, this.listing.size()), ByteScanner.IGNORE_CASE_ORDER);
            }

            this.dirWaiter.cancel();
        }

        return 0;
    }

    /**
     * Requests a put of the local file to the remote path, then waits on ftpWaiter, which the send
     * thread cancels when it is done.
     */
    public boolean uploadFile(String from, String to) {
        if (!this.requestTransfer("put", from, this.toRemotePath(to))) {
            return false;
        } else {
            this.ftpWaiter.pollLoop();
            return this.ftpWaiter.isInterrupted();
        }
    }

    /**
     * Secondary line parser over its own 531-byte buffer, fed by readAvailable from the control
     * stream while the read loop is paused; it keeps an unfinished line between calls. readLines
     * returns true when it dispatched at least one line and false when nothing could be read.
     */
    class LineReader {
        int parseStart = 0;
        int bufferEnd = 0;
        /**
         * 531 bytes hold one full data packet: a 19-byte header plus 512 bytes.
         */
        ByteScanner buffer = new ByteScanner(new byte[531]);

        public LineReader() {
        }

        boolean readLines() {
            int rc = InetFtpClient.this.readAvailable(this.buffer.getData(), this.bufferEnd, 531 - this.bufferEnd);
            if (rc <= 0) {
                return false;
            } else {
                this.bufferEnd += rc;

                boolean result = false;
                while (this.parseStart < this.bufferEnd) {
                    int parseEnd = this.buffer.indexOfString(this.parseStart, this.bufferEnd - this.parseStart, "\r\n");
                    if (parseEnd < this.parseStart) {
                        break;
                    }

                    if (parseEnd == this.parseStart) {
                        this.parseStart = parseEnd + 2;
                        continue;
                    }

                    parseEnd += 2;
                    ByteScanner line = new ByteScanner(new byte[parseEnd - this.parseStart]);
                    System.arraycopy(this.buffer.getData(), this.parseStart, line.getData(), 0, parseEnd - this.parseStart);
                    InetFtpClient.this.dispatchCommand(line);
                    this.parseStart = parseEnd;
                    result = true;
                }

                this.bufferEnd -= this.parseStart;
                // a full buffer without a line, or one that a nested call has read, starts over
                if (this.bufferEnd < 0 || this.bufferEnd >= 531) {
                    this.bufferEnd = this.parseStart = 0;
                }

                // an unfinished line is kept for the next read
                if (this.bufferEnd > 0) {
                    System.arraycopy(this.buffer.getData(), this.parseStart, this.buffer.getData(), 0, this.bufferEnd);
                }

                this.parseStart = 0;
                return result;
            }
        }
    }

    public interface CommandHandler {
        int handle(ByteScanner command, byte[] nameBytes, Object target);
    }

    /**
     * Table entry: a command prefix, extra name bytes passed to the handler (empty for every entry
     * here) and the handler. Entries are ordered by name for the sort in init.
     */
    class CommandEntry implements Comparable {
        String name;
        byte[] nameBytes;
        InetFtpClient.CommandHandler handler;

        public CommandEntry(String cmdName, String nameBytes, InetFtpClient.CommandHandler handler) {
            this.name = cmdName;
            this.nameBytes = nameBytes.getBytes();
            this.handler = handler;
        }

        public int compareName(InetFtpClient.CommandEntry other) {
            return this.name.compareTo(other.name);
        }

        @Override
        public int compareTo(Object other) {
            return this.compareName((CommandEntry) other);
        }
    }
}
