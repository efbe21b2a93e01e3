/*
 * Checks that ObservableInputStream reports the running byte total after single-byte and array
 * reads, and reports nothing once the 10-byte stream is exhausted.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ObservableInputStreamTest {

    @Test
    public void reportsRunningTotalOfBothReadFormsAndNothingAtTheEnd()
            throws Exception {
        final List<Long> reported = new ArrayList<Long>();
        ObservableInputStream in = new ObservableInputStream(
                new ByteArrayInputStream(new byte[10]), new StreamMonitor() {
                    public void bytesRead(long bytesReaded) {
                        reported.add(bytesReaded);
                    }
                });
        in.read();
        in.read(new byte[4], 0, 4);
        in.read();
        // FilterInputStream sends read(byte[]) to the overridden three-argument read, so the last
        // 4 bytes move the total from 6 to 10.
        assertEquals(4, in.read(new byte[8]));
        assertEquals(-1, in.read(new byte[8]));
        assertEquals(-1, in.read());
        assertEquals(Arrays.asList(1L, 5L, 6L, 10L), reported);
    }
}
