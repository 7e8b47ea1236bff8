package jp.velberia.kmsplus.procesManager;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The system's app-details screen for a package.
 */
public class AppSettingsIntents {
    public static Intent forPackage(String packageName) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
    }
}
