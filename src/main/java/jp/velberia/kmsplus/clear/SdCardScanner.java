/*
 * Walks the primary external storage tree depth first and reports each file and directory to
 * onFileVisited, then calls onScanDone. The callback's result steers the walk. A false result ends
 * the listing of the current directory, and the parent directory then continues with its next
 * entry.
 */
package jp.velberia.kmsplus.clear;

import android.os.Environment;
import android.util.Log;

import java.io.File;

public class SdCardScanner {

    private boolean cancelled = false;
    private String logTag = "ScanSDCard";

    public void onScanDone() {

    }

    /**
     * throw null raises a NullPointerException, which scanDirectory catches and treats as a
     * skipped entry. Without an override, no directory is entered and nothing is reported.
     */
    public boolean onFileVisited(String fileName, String filePath, long fileSize, boolean isDir) {
        throw null;
    }

    private void scanDirectory(File target, int depth) {
        if (cancelled)
            return;
        File[] listFile = target.listFiles();
        if (listFile != null) {
            for (int i = 0; i < listFile.length; i++) {
                if (cancelled) {
                    return;
                }
                // The callback runs before the walk descends. A directory whose callback throws is
                // skipped without being entered, and a false result ends this level.
                if (listFile[i].isDirectory()) {
                    try {
                        if (!onFileVisited(listFile[i].getName(), listFile[i].getPath(), listFile[i].length(), true)) {
                            return;
                        }
                        scanDirectory(listFile[i], depth);
                    } catch (Exception e) {
                        continue;
                    }

                } else {
                    try {
                        if (!onFileVisited(listFile[i].getName(), listFile[i].getPath(), listFile[i].length(), false)) {
                            Log.d("file", listFile[i].getPath());
                            return;
                        }
                    } catch (Exception e) {
                        continue;
                    }
                }
            }

        }
    }

    public void scanSdCard() {
        try {
            // A scan happens only when the storage state is mounted; onScanDone runs in every
            // case, even after an exception.
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                String Path = Environment.getExternalStorageDirectory()
                        .getPath();
                File insideSD = new File(Path);
                Log.d(logTag, "insideSD: " + Environment.getExternalStorageDirectory().getAbsolutePath());
                int depth = 0;
                scanDirectory(insideSD, depth);
                Log.d(logTag, "insideSD: " + String.valueOf(depth));
            }
        } catch (Exception e) {
            Log.d("ScanSDCard", "Exception: " + e);

        }
        onScanDone();
    }

}
