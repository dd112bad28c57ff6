/*
 * Stand-in: no served package holds Decoder.BASE64Encoder, so this small replacement does the
 * plain Base64 encoding (no line breaks) that UserActivity needs for its requests.
 */
package Decoder;

import android.util.Base64;

public class BASE64Encoder {
    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
