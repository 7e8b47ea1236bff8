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

    /**
     * Waits (at most ten seconds) until no other thread is busy in the app's code. A thread that
     * outlives its test would otherwise fail on Robolectric's torn-down state, or fill a singleton
     * with the context of the test that is gone. Threads that sleep or wait in a loop for the whole
     * process life are not waited for.
     */
    public static void awaitAppThreads() {
        long end = System.currentTimeMillis() + 10000;
        while (appThreadRunning() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean appThreadRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = e.getKey().getState();
            if (e.getKey() == Thread.currentThread()
                    || (state != Thread.State.RUNNABLE && state != Thread.State.BLOCKED)) {
                continue;
            }
            for (StackTraceElement frame : e.getValue()) {
                String name = frame.getClassName();
                if (name.startsWith("jp.velberia.") || name.startsWith("com.ixvatra.")
                        || name.startsWith("com.drarivik.")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void resetSingletons() {
        // AppContext installs a CrashHandler that ends the process: a thread that an earlier test
        // left behind must not end the test JVM through it.
        Thread.setDefaultUncaughtExceptionHandler(null);
        awaitAppThreads();
        // the edition R.string.version gives, as AppContext sets it at start
        AppConfig.setEdition(300);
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
