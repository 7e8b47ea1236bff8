/*
 * Plain holder for one home shortcut: the label and icon resource shown in its grid cell and the
 * intent a tap launches. ShortcutType names the kinds, with DEFAULT used for blank padding cells.
 */
package jp.velberia.kmsplus.home;

import android.content.Intent;

public class ShortcutItem {
    public enum ShortcutType {
        ANTI_VIRUS,
        PACKET_CHECKER,
        SAFE_BROWSER,
        ANTI_BURGLAR,
        PERMISSION_MANAGER,
        APP_LOCK,
        APP_MANAGER,
        CLEANER,
        BLUELIGHT_FILTER,
        BLOCKLIST,
        DEFAULT

    }

    public String label;
    public int iconRes;
    public Intent intent;

    public ShortcutItem(ShortcutType type, String label, int iconRes, Intent intent) {
        this.label = label;
        this.iconRes = iconRes;
        this.intent = intent;
    }
}
