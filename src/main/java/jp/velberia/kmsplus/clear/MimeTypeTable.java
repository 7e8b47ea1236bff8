package jp.velberia.kmsplus.clear;

import android.webkit.MimeTypeMap;

/**
 * MIME types by file extension, from the platform's table.
 */
public class MimeTypeTable {
    private static final MimeTypeTable instance = new MimeTypeTable();

    public static MimeTypeTable getInstance() {
        return instance;
    }

    /**
     * Expects the extension without the dot; null when the type is unknown.
     */
    public String getMimeType(String extension) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
