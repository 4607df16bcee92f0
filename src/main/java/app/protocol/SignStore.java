/*
 * Keeps a small record of a device's right to use the app in a file under a writable storage
 * directory, and checks or renews that right over a socket. The static fields (storagePath, store,
 * signed, rightGranted, enabled) are shared by every instance, so each two-argument construction
 * resets storagePath for all of them. verifyRight loads the record and compares its stored hash
 * with the hashed MAC address. If the check fails, it sends a request through a SocketClient; a
 * matching reply sets both flags and saves a fresh record. Files are written with a trailing CRC16
 * by writeChecked and checked on load by verifyFile. writeFile refuses to write unless the right
 * is verified and enabled is set, or the caller is the record's own storage.
 */
package app.protocol;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.telranix.MainActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

public class SignStore {
    public static String storagePath;
    private  static final String tag = SysUtils.class.getSimpleName();
    public static final SimpleDateFormat httpDateFormat = new SimpleDateFormat(
            "EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    public static boolean ready=false;
    public static String cachedPath=null;
    public static String logDir="TelraNix/log";
    public static String fileSuffix=".txt";
    public static Context context=null;
    public static SignRecord store=null;
    public static boolean signed=false;
    public static boolean rightGranted=false;
    public static boolean enabled=false;

    // Falls back to the app's files directory when the resolved path is not writable
    public SignStore(Context context,String rootDir)
    {
        // The static context is assigned through this, so the most recently constructed instance
        // sets it for all of them.
        this.context=context;
        storagePath=resolveStoragePath(rootDir);

        File path=new File(storagePath);
        path.mkdirs();
        path.setReadable(true);
        path.setWritable(true);
        if(!path.canWrite())
        {
            storagePath=MainActivity.m1.getFilesDir().getPath()+"/"+rootDir;
            path=new File(storagePath);
            path.mkdirs();
            path.setReadOnly();
            path.setWritable(true);
        }
    }
    /**
     * Takes an MD5 of the string's bytes in the platform encoding and writes it as 32 upper-case
     * hex digits, rotated left by start bytes. start ranges from 4 to 11, taken from the low three
     * bits of the first byte: hash[0]=0x2B gives 4+3=7, so output starts at byte 7 and wraps round
     * to bytes 0 through 6. On any failure the input string is returned unchanged.
     */
    public static String digestHex(String code)
    {
        try{
            MessageDigest md=MessageDigest.getInstance("md5");
            md.update(code.getBytes());
            byte[] hash = md.digest();
            StringBuilder hex = new StringBuilder();
            int start=4+(hash[0]&7);
            for (int i = start; i < hash.length; i++)
                hex.append(String.format("%02X", hash[i]));
            for (int i = 0; i < start; i++)
                hex.append(String.format("%02X", hash[i]));
            code=hex.toString();

        }
        catch (Exception ex)
        {
        }
        return code;
    }
    /**
     * Returns the external storage root only when it is mounted, writable, and a probe file can be
     * created and removed there; every other case gives the empty string.
     */
    public static String findExternalDir()
    {
        boolean havePath= Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED);
        if(!havePath)
            return "";
        String externalPath= Environment.getExternalStorageDirectory().getPath();
        File path = new File(externalPath);
        path.mkdirs();
        if (!path.canWrite())
            return "";
        try
        {
            File f=new File(path.getPath() + "/newFile.txt");
            f.createNewFile();
            FileOutputStream fOut = new FileOutputStream(f);
            fOut.close();
            f.delete();
            return path.getPath();

        }
        catch (Exception e2)
        {
            return "";
        }

    }
    // Returns a writable base directory joined with the given path, or an empty string on failure
    public static String resolveStoragePath(String path)
    {
        try {
            boolean fs = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            String newPath=null;
            // External storage is tried first; if that directory fails the write check, the files
            // directory of MainActivity.m1 is used instead.
            if(fs) {
                fs = false;
                newPath = findExternalDir();
                File dir = new File(newPath);
                dir.mkdirs();
                dir.setReadable(true);
                dir.setWritable(true);
                if (!dir.canWrite())
                    Log.d(SysUtils.callerTrace(), "findVaildPath:" + newPath + " cannot be writable!");
                else
                    fs = true;
            }
            if(!fs){
                newPath=MainActivity.m1.getFilesDir().getPath();
            }
            if(newPath==null)
                return "";
            File dir = new File(newPath);
            dir.delete();
            dir.mkdirs();
            dir.setReadable(true);
            dir.setWritable(true);
            if (!dir.canWrite()) {
                Log.d(SysUtils.callerTrace(), "findVaildPath:" + newPath + " cannot be writable!");
                newPath=MainActivity.m1.getFilesDir().getPath();
            }
            // The base and the argument are joined with a slash, so base /x and path a/ give
            // /x/a/.
            return newPath + "/" + path;
        }
        catch (Exception ex)
        {
            return "";
        }
    }
    /**
     * Returns at once once signed is set. Otherwise it creates the shared record if needed,
     * reloads it and checks it against the MAC address. If either flag is still false, it builds
     * the socket client once, connects if there is no output, and sends a request unless the
     * stored hash marks a denial. Replies arrive later through onData, so the value returned is
     * signed as it stands at that moment.
     */
    public static boolean verifyRight()
    {
        if(signed==true)
            return true;
        if(store==null)
        {
            // SignRecord is an inner class and needs an enclosing instance; the no-argument
            // SignStore supplies one without touching storagePath.
            store=new SignStore().new SignRecord();
        }
        store.loadSigns();
        signed=store.matches(SocketClient.getMacAddress());
        if(signed==false||rightGranted==false)
        {
            if(store.client==null)
            {
                store.client=new SocketClient(SocketClient.DEFAULT_HOST,SocketClient.DEFAULT_PORT)
                {
                    @Override
                    public void onConnected()
                    {
                        // On connect, a request is sent only while the right has not yet been
                        // granted and a record exists.
                        if(SignStore.rightGranted==false&&store.client!=null&&store.nameBytes!=null)
                            store.client.sendNetReport(new String(store.nameBytes),"CrossRight", "Application=TelraNix;Version=5.0");
                    }

                    @Override
                    public boolean onData(byte[] data,int dataLen)
                    {
                        // The first seven bytes of each reply are dropped before its text is
                        // searched for the Right= and SerialNo= values.
                        byte[] content=new byte[data.length-7];
                        System.arraycopy(data, 7, content, 0, content.length);
                        String datas=new String(content);
                        String right=SysUtils.extractValue(datas,"Right=");
                        String serialno=SysUtils.extractValue(datas,"SerialNo=");
                        if(right.length()>0 && serialno.length()>0)
                        {
                            String mac= SocketClient.getMacAddress();
                            mac=SignStore.digestHex(mac);
                            // Builds an eight-digit code from the characters at indexes 10, 30, 0
                            // and 20 of the hashed MAC, each printed as two hex digits. For
                            // example, '3','A','F','0' give 33414630. Its first eight bytes are
                            // compared with Right, and a result of 0 from comparePrefix counts as
                            // a match.
                            int first=mac.charAt(10)&0xff;
                            int second=mac.charAt(30)&0xff;
                            int third=mac.charAt(0)&0xff;
                            int fourth=mac.charAt(20)&0xff;
                            String camp=String.format("%02x%02x%02x%02x",first,second,third,fourth);
                            int match2=SysUtils.comparePrefix(camp.getBytes(),right.getBytes(),8);
                            boolean match=(match2==0);
                            if(match)
                            {
                                signed=true;
                                rightGranted=true;
                                // On a match, the record is saved with the real MAC and with the
                                // serial number as validDays.
                                store.saveSigns(new String(store.nameBytes),  SocketClient.getMacAddress(), SysUtils.parseIntSafe(serialno));
                                Log.d(SysUtils.callerTrace(), "==> :" + datas);
                                return true;
                            }
                            else
                            {
                                // On a mismatch, the pad is reset and a record is saved with zero
                                // days and the placeholder address that verifyRight tests for, so
                                // later calls return false without sending a request.
                                SysUtils.copyPadded(store.pad,new String("000000").getBytes());
                                store.saveSigns(store.nameBytes[0]==0?"TelraNix":new String(store.nameBytes), "00:00:00:00:00:00",0);
                            }
                        }
                        return false;
                    }
                };
            }
            if(signed==false||rightGranted==false) {
                if (store.client.output == null)  {
                    store.client.reconnect();
                    // Waits while output is still null, for at most six half-second sleeps (i runs
                    // from 5 down to 0), which is about three seconds.
                    for (int i=5;store.client.output == null && !(i < 0); i--)
                        try {Thread.sleep(500);}
                        catch (InterruptedException e) {}
                }

                // A stored hash of the all-zero address marks a denied right
                boolean match = SysUtils.comparePrefix(store.signHash, digestHex("00:00:00:00:00:00").getBytes(), 32) == 0;
                if (match)
                    return false;
                store.client.sendNetReport(SignStore.store.nameBytes[0]==0?"TelraNix":new String(store.nameBytes), "CrossRight", "Application=TelraNix;Version=5.0");
            }
        }
        return signed;
    }
    public static void sendCrossRight(String extra)
    {
        // verifyRight runs first so the record exists; the request with extra appended is then
        // sent whatever the result.
        verifyRight();
        store.client.sendNetReport(store.nameBytes[0]==0?"TelraNix":new String(store.nameBytes), "CrossRight", "Application=TelraNix;Version=5.0;"+extra);
    }
    // 16-bit CRC; a non-zero length means the whole buffer, zero means none of it
    short crc16(byte[] chars, int len)
    {
        // The running value starts at 0xFFFF. For each byte, the top eight bits of the running
        // value are XORed in, folded with their own upper nibble, and fed back through shifts of
        // 12, 5 and 0.
        if (0 != len)
            len = chars.length;
        short wCRCin = (short)0xffff;
        int i = 0;
        while (len-- > 0)
        {
            byte b = chars[i++];
            byte byte0 = (byte)(b ^ (wCRCin >> 8));
            byte0 ^= (byte0 >> 4);
            wCRCin = (short)((wCRCin << 8) ^ (byte0 << 12) ^ (byte0 << 5) ^ byte0);

        }

        return wCRCin;
    }
    /**
     * A path containing * has its asterisks removed and is deleted recursively by an rm process,
     * ignoring any failure; any other path deletes one file.
     */
    public void deleteFile(String path)
    {
        File file=new File(storagePath+path);
        if(path.contains("*"))
        {
            path=path.replace("*","");
            try {
                Runtime.getRuntime().exec(new String[]{"rm", storagePath+path, "-r"});
            }
            catch (Exception e)
            {}
        }
        else
            file.delete();
    }

    /**
     * Reads up to buf.length bytes starting at offset and returns the count read. A missing file
     * gives 0, an I/O error leaves the count at 0, and reading at end of file gives -1.
     */
    public int readFile(String path,byte[] buf,int size,int offset)
    {
        int len=0;
        RandomAccessFile accFile;
        try {
            accFile = new RandomAccessFile(storagePath+path, "r");
        } catch (FileNotFoundException e) {
            return 0;
        }
        try {
            accFile.seek(accFile.length());
            accFile.seek(offset);
            len=accFile.read(buf);
            accFile.close();

        }  catch (IOException ex) {
            ex.printStackTrace();
        }
        return len;
    }

    /**
     * Returns size on success. It returns -2 when fewer than size data bytes come back, -1 when
     * the two CRC bytes after them are missing, and -3 when the stored little-endian CRC differs.
     * For example, a 44-byte record at offset 0 has its CRC read from bytes 44 and 45.
     */
    public  int verifyFile(String fileName,byte[] data,int size,int offset)
    {
        int len=readFile(fileName,data,size,offset);
        if(len!=size)
            return -2;
        byte[] validBuf=new byte[2];
        len=readFile(fileName,validBuf,2,offset+size);
        if(len!=2)
            return -1;
        short localCrc= (short) crc16(data, size);
        short srcCrc= SysUtils.readLittleEndianShort(validBuf);
        if(localCrc!=srcCrc)
            return -3;
        return size;
    }
    public int writeFile(String path,byte[] buf,int size,int offset)
    {
        // verifyRight runs on every call before the storage check, so it may start a connection
        // even when the record's own storage is writing.
        if((verifyRight()&&enabled)||store.storage==this)
        {
            RandomAccessFile accFile;
            try {
                accFile=new RandomAccessFile(storagePath+path, "rw");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return -1;
            }
            try {
                // An offset of -1 appends at the end of the file.
                accFile.seek(offset==-1 ? accFile.length() : offset);
                accFile.write(buf);
                accFile.close();
            }  catch (IOException ex) {
                ex.printStackTrace();
                return -1;
            }
            // Returns the requested size rather than a byte count; both failures return -1.
            return size;
        }
        return -1;
    }
    public int writeChecked(String fileName,byte[] data,int size,int offset)
    {
        // Writes the data and then its two CRC bytes from shortToBytes directly after them, where
        // verifyFile expects to find them.
        int len=writeFile(fileName,data,size,offset);
        if(len!=size)
            return -2;
        short crc= (short) crc16(data,size);
        len=writeFile(fileName,SysUtils.shortToBytes(crc),2,offset+size);
        if(len!=2)
            return -1;
        return size;
    }

    public SignStore() {}

    /**
     * Inherits FieldSerializer, so only fields marked with Order go into the stored form that
     * loadSigns reads and saveSigns writes to the file Signs.
     */
    public class SignRecord extends FieldSerializer
    {
        public int validDays;
        /**
         * This record's own SignStore. writeFile lets this instance write before the right is
         * verified, which lets saveSigns store a record.
         */
        private SignStore storage=null;
        public SocketClient client=null;
        /**
         * Fixed at eight bytes; saveSigns rejects longer names, and a zero first byte makes
         * callers substitute a default name.
         */
        public byte[] nameBytes=new byte[8];
        /**
         * Holds the digestHex text of a MAC address; matches compares 32 bytes of it.
         */
        public byte[] signHash=new byte[32];
        public byte[]pad;
        public SignRecord()
        {
            // Creating a record creates a SignStore, which resets the shared storagePath.
            this.storage=new SignStore(MainActivity.m1,"TelraNix/");
            pad=new byte[12];
            SysUtils.copyPadded(pad,new String("000000").getBytes());
        }
        /**
         * Reloads the record first, then requires the hashed MAC to match signHash over 32 bytes
         * and validDays to be above zero.
         */
        public boolean matches(String mac)
        {
            this.loadSigns();
            boolean match= SysUtils.comparePrefix(SignStore.digestHex(mac).getBytes(),signHash,32)==0;
            if(match==false||validDays<=0)
                return false;
            return true;
        }
        public void loadSigns()
        {
            // Reads exactly as many bytes as this record would write now, and deserializes only
            // when verifyFile returns that full size; otherwise the fields stay as they are.
            int size=serializedSize();
            byte[] buf=new byte[size];
            int len=storage.verifyFile("Signs",buf,size,0);
            if(size==len)
            {
                this.deserialize(buf);
            }
        }
        /**
         * Names longer than eight bytes are rejected without saving. Otherwise it clears and
         * copies the name, stores the hash of mac, deletes the old file and writes a new one with
         * its CRC.
         */
        public void saveSigns(String name, String mac,int validDays)
        {
            byte[] nameBytes=name.getBytes();
            if(nameBytes.length>this.nameBytes.length)
                return ;

            Arrays.fill(this.nameBytes,(byte)0);
            SysUtils.copyPadded(this.nameBytes,nameBytes);
            this.validDays=validDays;
            mac= SignStore.digestHex(mac);
            SysUtils.copyPadded(this.signHash,mac.getBytes());
            storage.deleteFile("Signs");
            byte[] buf=this.toBytes();
            storage.writeChecked("Signs",buf,buf.length,0);
        }
    }
}
