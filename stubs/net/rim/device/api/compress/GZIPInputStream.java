// Stand-in for the BlackBerry net.rim.device.api.compress.GZIPInputStream, handing on to
// java.util.zip.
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
        return in.read(b, off, len);
    }

    public void close() throws IOException {
        in.close();
    }
}
