// Stand-in for the platform's decoder of configured secrets. A value written as "{base64}<text>"
// is decoded from Base64 (UTF-8); any other value is plain text and comes back unchanged, so
// decoding twice is harmless.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    private static final String MARK = "{base64}";

    private Encrypters() {
    }

    public static String decode(String value) {
        if (value == null || !value.startsWith(MARK)) {
            return value;
        }
        return new String(Base64.getDecoder().decode(value.substring(MARK.length()).trim()), StandardCharsets.UTF_8);
    }
}
