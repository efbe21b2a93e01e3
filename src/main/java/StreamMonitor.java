/**
 * Callback interface that is handed a byte count while a stream is read.
 */
public interface StreamMonitor {
    public void bytesRead(long bytesReaded);
}
