package jp.velberia.kmsplus.appLock;

import static jp.velberia.kmsplus.appLock.LockFixtures.idle;
import static jp.velberia.kmsplus.appLock.LockFixtures.installLauncherApp;
import static jp.velberia.kmsplus.appLock.LockFixtures.storePassword;
import static jp.velberia.kmsplus.appLock.LockFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.biometrics.BiometricManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class AppLockLayerActivityTest {
    private static final String GAME = "com.example.game";
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        AppLockService.unlockedPackage = "";
        installLauncherApp(app, GAME, "Game");
        storePassword(app, "secret1");
    }

    private AppLockLayerActivity open() {
        Intent intent = new Intent(app, AppLockLayerActivity.class).putExtra("pkg", GAME);
        AppLockLayerActivity activity = Robolectric.buildActivity(AppLockLayerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void enter(AppLockLayerActivity activity, String password) {
        type(activity, R.id.app_lock_layer_pwd, password);
        activity.findViewById(R.id.app_lock_layer_ok).performClick();
    }

    @Test
    public void rightPasswordOpensTheLockedAppAndWrongOneIsRefused() {
        AppPreferences.getInstance(app).setInvaderSwitch(false);
        AppLockLayerActivity activity = open();

        enter(activity, "secret2");

        TextView hint = activity.findViewById(R.id.app_lock_layer_hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(app.getString(R.string.app_lock_pwd_error), hint.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("", AppLockService.unlockedPackage);

        enter(activity, "secret1");

        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(GAME, launched.getComponent().getPackageName());
        assertEquals(GAME, AppLockService.unlockedPackage);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelGoesToTheHomeScreen() {
        AppLockLayerActivity activity = open();

        activity.findViewById(R.id.app_lock_layer_cancel).performClick();

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fingerprintWithoutEnrolledHardwareIsReported() {
        AppLockLayerActivity activity = open();
        ((ShadowBiometricManager) Shadow.extract(app.getSystemService(BiometricManager.class))).setCanAuthenticate(false);

        activity.findViewById(R.id.app_lock_pwd_fingerprint).performClick();

        assertEquals(app.getString(R.string.fingerprint_verify_unregistered), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void intruderTriesAreRecordedAndShownAfterTheUnlock() throws Exception {
        AppPreferences settings = AppPreferences.getInstance(app);
        settings.setInvaderSwitch(true);
        settings.setInvaderPwdError(1);
        AppLockLayerActivity activity = open();
        awaitCamera(activity);

        enter(activity, "guess1");
        assertEquals("", settings.getInvaderPkg());
        enter(activity, "guess2");

        assertEquals(GAME, settings.getInvaderPkg());
        assertEquals(2, settings.getInvaderTimes());

        // the front camera is a host this machine lacks: the photo it would save is put in place
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "invader.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        enter(activity, "secret1");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InvaderActivity.class.getName(), next.getComponent().getClassName());

        InvaderActivity invader = Robolectric.buildActivity(InvaderActivity.class, next).setup().get();
        assertEquals(String.format(app.getString(R.string.applock_invader_which_app), "Game"),
                ((TextView) invader.findViewById(R.id.tv_invader_which_app)).getText().toString());
        assertEquals(String.format(app.getString(R.string.applock_invader_pwd_error_count), "2 times"),
                ((TextView) invader.findViewById(R.id.tv_invader_pwd_error)).getText().toString());

        invader.findViewById(R.id.btn_save).performClick();

        File[] saved = new File(Environment.getExternalStorageDirectory(), "kms").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("invader_") && saved[0].length() > 0);
        assertEquals(GAME, shadowOf(invader).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(invader.isFinishing());
    }

    /** onResume opens the camera helper on a thread of its own; waits (at most 5 s) for it. */
    private static void awaitCamera(AppLockLayerActivity activity) throws Exception {
        java.lang.reflect.Field helper = AppLockLayerActivity.class.getDeclaredField("helper");
        helper.setAccessible(true);
        for (int i = 0; i < 100 && helper.get(activity) == null; i++) {
            Thread.sleep(50);
        }
    }
}
