package jp.velberia.kmsplus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric gives every test a new Application, but static singletons would keep the context
 * (and state) of an earlier test. Tests call resetSingletons() in their @Before.
 */
public class TestSupport {
    private static final String[][] SINGLETONS = {
            {"jp.velberia.kmsplus.AppPreferences", "instance"},
            {"jp.velberia.kmsplus.anti.ScanResultCache", "instance"},
            {"jp.velberia.kmsplus.anti.VerdictCache", "instance"},
            {"jp.velberia.kmsplus.anti.AppStateScanner", "instance"},
            {"jp.velberia.kmsplus.tapnow.TapnowPrefs", "instance"},
            {"jp.velberia.kmsplus.burglar.SessionCache", "sessions"},
            {"jp.velberia.kmsplus.burglar.AlarmPlayer", "instance"},
            {"jp.velberia.kmsplus.bluelightcut.BlueLightCutView", "instance"},
            {"jp.velberia.kmsplus.block.BlockPreferences", "instance"},
            {"jp.velberia.kmsplus.block.PhoneBlockKeywordManager", "instance"},
            {"jp.velberia.kmsplus.block.RingerController", "instance"},
            {"jp.velberia.kmsplus.block.SmsBlockManager", "instance"},
            {"jp.velberia.kmsplus.block.BlockChecker", "instance"},
            {"jp.velberia.kmsplus.block.BlockContactStore", "instance"},
            {"jp.velberia.kmsplus.block.PhoneBlockCallManager", "instance"},
            {"jp.velberia.kmsplus.push.PushParser", "instance"},
            {"jp.velberia.kmsplus.dnsProxy.VhostsService", "runningService"},
            {"jp.velberia.kmsplus.traffic.RefCountedDatabase", "instance"},
            {"jp.velberia.kmsplus.traffic.TrafficDefenseManager", "instance"},
    };

    public static void resetSingletons() {
        for (String[] entry : SINGLETONS) {
            try {
                Field field = Class.forName(entry[0]).getDeclaredField(entry[1]);
                if (Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            } catch (ReflectiveOperationException e) {
                // a class that is not in the build yet
            }
        }
        // FileProvider keeps the roots of the first test's storage folders.
        try {
            Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
