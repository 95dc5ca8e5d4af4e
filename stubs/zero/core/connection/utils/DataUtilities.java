package zero.core.connection.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the runtime's data utilities, a small replacement written for this module.
 */
public final class DataUtilities {

    private DataUtilities() {
    }

    /**
     * Reads a stream into bytes and closes it.
     *
     * @param input  The stream.
     * @param length The number of bytes to read, or <code>null</code> to read to the end of the stream.
     * @return The bytes read.
     * @throws IOException If the stream cannot be read.
     */
    public static byte[] convertToBytes(InputStream input, Integer length) throws IOException {
        try (InputStream in = input) {
            return length == null ? in.readAllBytes() : in.readNBytes(length);
        }
    }
}
