package jp.velberia.kmsplus.appLock;

import static jp.velberia.kmsplus.appLock.LockFixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {
    private static final String GAME = "com.example.game";
    private Application app;
    private AppLockService watcher;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        AppLockService.unlockedPackage = "";
    }

    @After
    public void tearDown() {
        if (watcher != null) {
            watcher.stop();
        }
    }

    private void bringToFront(String packageName) {
        UsageStatsManager usageStats = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usageStats).addEvent(packageName, System.currentTimeMillis(), UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** Waits (at most 10 s) for the watcher thread to start an activity. */
    private Intent awaitStartedActivity() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void appLockedWhileWatchingGetsTheLockLayerWhenInFront() throws Exception {
        watcher = new AppLockService(app);
        watcher.start();
        new AppLockDbHelper(app).addLockedPackage(GAME);
        idle();
        bringToFront(GAME);

        Intent layer = awaitStartedActivity();

        assertNotNull(layer);
        assertEquals(AppLockLayerActivity.class.getName(), layer.getComponent().getClassName());
        assertEquals(GAME, layer.getStringExtra("pkg"));
    }

    @Test
    public void screenOffForgetsTheUnlockedApp() {
        watcher = new AppLockService(app);
        AppLockService.unlockedPackage = GAME;

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();

        assertEquals("", AppLockService.unlockedPackage);
    }
}
