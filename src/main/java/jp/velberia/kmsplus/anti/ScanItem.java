/*
 * One installed app or loose APK being scanned, with its verdict.
 */
package jp.velberia.kmsplus.anti;

import android.graphics.drawable.Drawable;

public class ScanItem {
    public String packageName;
    public String path;
    public String appName;
    public Drawable icon;
    public boolean installed;
    public ScanResult result;
}
