// Stand-in for the BlackBerry net.rim.device.api.compress.GZIPInputStream, handing on to
// java.util.zip. As the device stream does, read(byte[]) fills the whole buffer unless the data ends.
package net.rim.device.api.compress;

import java.io.IOException;
import java.io.InputStream;

public class GZIPInputStream extends InputStream {
    private final java.util.zip.GZIPInputStream in;

    public GZIPInputStream(InputStream in) throws IOException {
        this.in = new java.util.zip.GZIPInputStream(in);
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int r = in.read(b, off + n, len - n);
            if (r < 0) {
                return n == 0 ? -1 : n;
            }
            n += r;
        }
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}
