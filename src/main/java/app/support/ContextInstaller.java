package app.support;

import android.content.Context;

/**
 * MultiDex-style installer that AppContext calls from attachBaseContext. The app's minimum SDK is
 * 21, where the runtime (ART) loads every dex file of the APK itself, so there is nothing to add
 * to the class loader.
 */
public class ContextInstaller {

    public static void install(Context context) {
    }
}
