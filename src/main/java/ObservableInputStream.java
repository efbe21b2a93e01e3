import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes every read through and tells the monitor the running total of bytes
 * read so far.
 */
public class ObservableInputStream extends FilterInputStream {

    /**
     * Running total over both read forms. FilterInputStream.read(byte[]) calls the three-argument
     * read, so it is counted too.
     */
    long bytesRead = 0;
    StreamMonitor monitor;

    public ObservableInputStream(InputStream in, StreamMonitor monitor) {
        super(in);
        this.monitor = monitor;
    }

    public int read() throws IOException {
        int i = super.read();
        if (i != -1)
            monitor.bytesRead(++bytesRead);
        return i;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        // End of stream (-1) and zero-length reads report nothing.
        if (n > 0) {
            bytesRead += n;
            monitor.bytesRead(bytesRead);
        }
        return n;
    }
}
