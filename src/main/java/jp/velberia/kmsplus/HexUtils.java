package jp.velberia.kmsplus;

import jp.velberia.kmsplus.clear.FileInfo;

/**
 * The one hex encoding of the app: lowercase, two digits a byte. Stored password digests are
 * written and compared through it.
 */
public class HexUtils {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static boolean isVideoFile(String path) {
        int dot = path.lastIndexOf('.');
        return dot >= 0 && FileInfo.videoExtensions.contains(path.substring(dot + 1).toLowerCase());
    }
}
