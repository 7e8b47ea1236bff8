package jp.velberia.kmsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.velberia.kmsplus.burglar.BurglarPrefs;
import jp.velberia.kmsplus.exam.ExamStateStore;
import standin.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class NewMainActivityTest {
    private Application app;
    private LicenseServer licenseServer;
    private String savedAuthUrl = OnlineAuthManager.authUrl;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        OnlineAuthManager.authUrl = savedAuthUrl;
        if (licenseServer != null) {
            licenseServer.stop();
        }
    }

    private NewMainActivity launch() {
        NewMainActivity activity = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Clicks every cell of every grid page and returns the screens they start. */
    private static List<String> clickAllShortcuts(NewMainActivity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drops what startup started
        }
        ViewPager pager = activity.findViewById(R.id.main_viewpager);
        List<GridView> grids = new ArrayList<>();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (!grids.contains(pager.getChildAt(i))) {
                    grids.add((GridView) pager.getChildAt(i));
                }
            }
        }
        List<String> started = new ArrayList<>();
        for (GridView grid : grids) {
            for (int position = 0; position < grid.getAdapter().getCount(); position++) {
                grid.performItemClick(null, position, position);
                Intent intent = shadowOf(activity).getNextStartedActivity();
                if (intent != null) {
                    started.add(intent.getComponent().getClassName().replace("jp.velberia.kmsplus.", ""));
                }
            }
        }
        return started;
    }

    @Test
    public void standardEditionShortcutsOpenTheirScreens() {
        assertEquals(Arrays.asList("anti.AntiScanMainActivity", "burglar.BurglarMainActivity",
                        "privacy.CheckPwdActivity", "appManager.AppManagerMainActivity",
                        "traffic.TrafficDefenseActivity", "appManager.PermissionActivityX",
                        "appLock.AppLockPwdActivity", "clear.PhoneClearMainActivity"),
                clickAllShortcuts(launch()));
    }

    @Test
    public void googlePlayEditionShortcutsOpenBrowserBlueLightAndSignIn() {
        AppConfig.setEdition(310);
        List<String> started = clickAllShortcuts(launch());
        assertTrue(started.toString(), started.containsAll(Arrays.asList("safeBrowser.TabSwitcherWebActivity",
                "burglar.BurglarLoginActivity", "bluelightcut.BlueLightCutMainActivity",
                "traffic.TrafficDefenseMainActivity")));
    }

    @Test
    public void checkUpScoreShowsTheStoredStateAndItsButtonOpensTheCheckUp() {
        ExamStateStore.setExamState(app, 2);
        NewMainActivity activity = launch();
        assertEquals(app.getString(R.string.exam_danger),
                ((TextView) activity.findViewById(R.id.main_phone_check_score)).getText().toString());

        activity.findViewById(R.id.main_phone_check_button).performClick();
        assertEquals("jp.velberia.kmsplus.exam.PhoneExamMainActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void trialBannerCountsTheDaysLeftAndOpensTheSerialScreen() {
        AppPreferences.getInstance(app).setTryFirstDay(System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000);
        NewMainActivity activity = launch();
        View banner = activity.findViewById(R.id.try_day_tip);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(String.format(app.getString(R.string.try_day_left), 4),
                ((TextView) activity.findViewById(R.id.try_day_tip_text)).getText().toString());

        banner.performClick();
        assertEquals(OnlineAuthActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedSerialStopsTheServiceAndReturnsToTheSerialScreen() throws Exception {
        licenseServer = new LicenseServer();
        licenseServer.refuse("SERIAL-1", 5);
        OnlineAuthManager.authUrl = licenseServer.start();
        AppPreferences.getInstance(app).setAuthCode("SERIAL-1");

        NewMainActivity activity = launch();
        long deadline = System.currentTimeMillis() + 10000;
        while (!activity.isFinishing() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("SERIAL-1"), licenseServer.getSerialsAsked());
        assertFalse(AppPreferences.getInstance(app).isAuthCodeState());
        Intent started;
        boolean authScreen = false;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            authScreen |= started.getComponent() != null
                    && OnlineAuthActivity.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(authScreen);
        assertEquals(PhoneSafeService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void policyOverlayIsAgreedOnceOrClosesTheApp() {
        AppConfig.setEdition(109);
        UpdateManager.updateUrl = "http://127.0.0.1:1/";
        NewMainActivity activity = launch();
        View policy = activity.findViewById(R.id.policy);
        assertEquals(View.VISIBLE, policy.getVisibility());
        activity.findViewById(R.id.agree_policy).performClick();
        assertEquals(View.GONE, policy.getVisibility());
        assertFalse(app.getSharedPreferences("DataSave", Context.MODE_PRIVATE).getBoolean("agree", true));
        assertTrue(launch().findViewById(R.id.policy) instanceof android.view.ViewStub);

        app.getSharedPreferences("DataSave", Context.MODE_PRIVATE).edit().clear().commit();
        NewMainActivity refused = launch();
        refused.findViewById(R.id.disagree_policy).performClick();
        assertTrue(refused.isFinishing());
    }

    @Test
    public void firstRunGivesTheAntiTheftUnlockPasswordOnce() {
        BurglarPrefs.setOpened(app, true);
        launch();
        String password = BurglarPrefs.getUnlockPassword(app);
        assertTrue(password, password.matches("[0-9]{6}"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.push_notify_dialog_content)).getText().toString().contains(password));

        ShadowAlertDialog.reset();
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(password, BurglarPrefs.getUnlockPassword(app));
    }

    @Test
    public void grantedPermissionsStartTheServiceAndAskForTheOverlay() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        launch();
        assertEquals(PhoneSafeService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.splash_overlay_auth),
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.push_notify_dialog_content)).getText().toString());
    }

    @Test
    public void gearOpensSettingsAndBackTwiceLeaves() {
        ActivityController<NewMainActivity> controller = Robolectric.buildActivity(NewMainActivity.class).setup();
        NewMainActivity activity = controller.get();
        activity.findViewById(R.id.layout_header_setting_layout).performClick();
        Intent settings;
        do {
            settings = shadowOf(activity).getNextStartedActivity();
        } while (settings != null && settings.getComponent() == null);
        assertNotNull(settings);
        assertEquals(PhoneSafeSetActivity.class.getName(), settings.getComponent().getClassName());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.retry_exit), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
