// Bridge to outside code: the FTP client's I/O failure, an IOException (commons-net 3.13.0
// throws IOException and its subclasses, such as FTPConnectionClosedException).
package h1;

import java.io.IOException;

public class m_2 extends IOException {
}
