package zero.core.security.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the runtime's XOR encoder, a small replacement written for this module: decodes values of the form
 * <code>&lt;xor&gt;</code> + Base64 of the UTF-8 bytes, each XOR'd with <code>'_'</code>.
 */
public final class XOREncoder {

    private static final String PREFIX = "<xor>";

    private XOREncoder() {
    }

    /**
     * @param value The value, encoded or not.
     * @return The decoded text of an encoded value; any other value, <code>null</code> included, as it is.
     */
    public static String decode(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        byte[] bytes = Base64.getDecoder().decode(value.substring(PREFIX.length()));
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= '_';
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
