/*
 * Helpers for opening files: checking whether any activity can handle an intent, taking the
 * extension from a path, and mapping a file name to a MIME type.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class FileUtils {

    /**
     * True when at least one activity that accepts the default category resolves the intent.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    public static String getFileExtension(String url) {
        int startIndex = url.lastIndexOf("/");
        int endIndex = url.lastIndexOf(".");
        // No dot after the last slash, or a trailing dot, gives an empty string: "a/b.txt" gives
        // "txt", while "dir.v2/readme" and "a/b." both give "".
        if (endIndex <= startIndex || endIndex >= url.length() - 1) {
            return "";
        }
        return url.substring(endIndex + 1, url.length());
    }

    public static String getMimeType(String filename) {
        String extension = getFileExtension(filename.toLowerCase());
        String type = MimeTypeTable.getInstance().getMimeType(extension);
        if (type == null) {
            type = "*/*";
        }
        return type;
    }
}
