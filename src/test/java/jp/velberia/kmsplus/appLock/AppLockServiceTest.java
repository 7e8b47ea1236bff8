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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppLockServiceTest {
    private static final String GAME = "com.example.game";
    private Application app;
    private AppLockService watcher;
    private ServiceController<PhoneSafeService> service;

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
        if (service != null) {
            service.destroy();
        }
    }

    private long eventTime = System.currentTimeMillis() - 60_000;

    private void bringToFront(String packageName) {
        UsageStatsManager usageStats = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        eventTime += 1000;
        shadowOf(usageStats).addEvent(packageName, eventTime, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    /** Waits (at most 10 s) for the watcher thread to start the lock layer. */
    private Intent awaitLockLayer() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            for (Intent intent = shadowOf(app).getNextStartedActivity(); intent != null; intent = shadowOf(app).getNextStartedActivity()) {
                if (intent.getComponent() != null && AppLockLayerActivity.class.getName().equals(intent.getComponent().getClassName())) {
                    return intent;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void appLockedWhileWatchingGetsTheLockLayerWhenInFront() throws Exception {
        Intent start = new Intent(app, PhoneSafeService.class).putExtra("action", "action_app_lock");
        service = Robolectric.buildService(PhoneSafeService.class, start).create().startCommand(0, 1);
        new AppLockDbHelper(app).addLockedPackage(GAME);
        idle();
        bringToFront(GAME);

        Intent layer = awaitLockLayer();

        assertNotNull(layer);
        assertEquals(GAME, layer.getStringExtra("pkg"));

        // unlocked (as the layer records it), the app stays open until another app comes to front
        AppLockService.unlockedPackage = GAME;
        bringToFront("com.example.mail");
        for (int i = 0; i < 200 && !AppLockService.unlockedPackage.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals("", AppLockService.unlockedPackage);
        while (shadowOf(app).getNextStartedActivity() != null) {
            idle();
        }
        bringToFront(GAME);
        assertNotNull(awaitLockLayer());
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
