package jp.velberia.kmsplus.appLock;

import static jp.velberia.kmsplus.appLock.LockFixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.ListView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        ShadowCamera.clearCameraInfo();
    }

    private static void click(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    @Test
    public void withoutAFrontCameraTheIntruderSwitchIsForcedOff() {
        AppPreferences.getInstance(app).setInvaderSwitch(true);

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();

        assertFalse(AppPreferences.getInstance(app).isInvaderSwitchOn());
        assertFalse(activity.findViewById(R.id.cl_applock_setting).isEnabled());
    }

    @Test
    public void intruderSwitchCountAndPasswordRows() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        AppPreferences settings = activity.settings;
        ListView intruder = activity.findViewById(R.id.cl_applock_setting);
        assertTrue(intruder.isEnabled());
        assertTrue(settings.isInvaderSwitchOn());

        click(intruder, 0);
        assertFalse(settings.isInvaderSwitchOn());

        click(intruder, 1);
        AlertDialog counts = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(counts).clickOnItem(4);
        assertEquals(4, settings.getInvaderPwdError());

        click(activity.findViewById(R.id.cl_applock_pwd_setting), 0);
        Intent change = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckAppLockPwdActivity.class.getName(), change.getComponent().getClassName());
        assertEquals(1, change.getIntExtra("show_type", 0));
    }
}
