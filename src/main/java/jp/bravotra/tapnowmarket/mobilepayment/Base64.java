package jp.bravotra.tapnowmarket.mobilepayment;

/**
 * Standard Base64 (RFC 4648 alphabet, padded, no line breaks) for Xcrypt's keys and cipher texts.
 */
public class Base64 {

    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
