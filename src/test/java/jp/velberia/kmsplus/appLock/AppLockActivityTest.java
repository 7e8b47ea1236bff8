package jp.velberia.kmsplus.appLock;

import static jp.velberia.kmsplus.appLock.LockFixtures.grantUsageAccess;
import static jp.velberia.kmsplus.appLock.LockFixtures.idle;
import static jp.velberia.kmsplus.appLock.LockFixtures.installLauncherApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.privacy.PrivacySettings;

@RunWith(RobolectricTestRunner.class)
public class AppLockActivityTest {
    private static final String GAME = "com.example.game";
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        installLauncherApp(app, GAME, "Game");
        installLauncherApp(app, "com.example.mail", "Mail");
        grantUsageAccess(app);
        new PrivacySettings(app).putBoolean("securityquestion_flag", true);
    }

    /** Waits (at most 5 s) for the page's scan thread to list the given number of rows. */
    private static ListAdapter awaitRows(ListView list, int rows) throws InterruptedException {
        for (int i = 0; i < 100 && list.getAdapter().getCount() != rows; i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertEquals(rows, list.getAdapter().getCount());
        return list.getAdapter();
    }

    private static View rowOf(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("app_name"))) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(label + " not listed");
    }

    @Test
    public void lockingAnAppStoresItAndStartsTheWatcher() throws Exception {
        AppLockActivity activity = Robolectric.buildActivity(AppLockActivity.class).setup().get();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PhoneSafeService.class.getName(), service.getComponent().getClassName());
        assertEquals("action_app_lock", service.getStringExtra("action"));

        ViewPager pager = activity.findViewById(R.id.app_lock_viewpager);
        ListView unlocked = pager.getChildAt(0).findViewById(R.id.activity_app_lock_listview);
        awaitRows(unlocked, 2);
        rowOf(unlocked, "Game").findViewById(R.id.layout_app_lock_button).performClick();
        idle();

        assertTrue(new AppLockDbHelper(app).getLockedPackages().contains(GAME));
        assertEquals(1, unlocked.getAdapter().getCount());

        // the locked tab lists it, and its button releases it
        pager.setCurrentItem(1);
        idle();
        ListView locked = pager.getChildAt(1).findViewById(R.id.activity_app_lock_listview);
        awaitRows(locked, 1);
        rowOf(locked, "Game").findViewById(R.id.layout_app_lock_button).performClick();

        assertTrue(new AppLockDbHelper(app).getLockedPackages().isEmpty());
    }
}
