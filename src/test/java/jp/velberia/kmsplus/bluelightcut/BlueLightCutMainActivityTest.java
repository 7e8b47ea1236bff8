package jp.velberia.kmsplus.bluelightcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BlueLightCutMainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
    }

    private BlueLightCutMainActivity open(Intent intent) {
        BlueLightCutMainActivity activity = Robolectric.buildActivity(BlueLightCutMainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(100100);
    }

    private String notificationSubtitle() {
        View view = notification().contentView.apply(app, null);
        return ((TextView) view.findViewById(R.id.noti_subtitle)).getText().toString();
    }

    @Test
    public void switchOnShowsTintWithChosenStrengthAndSwitchOffRemovesIt() {
        BlueLightCutMainActivity activity = open(new Intent(app, BlueLightCutMainActivity.class));
        ((SeekBar) activity.findViewById(R.id.intensity_seekBar)).setProgress(60);

        activity.findViewById(R.id.bluelight_switcher).performClick();

        assertEquals("NightTimeMode", BlueLightCutPrefs.getMode(app));
        assertEquals(0.3f, BlueLightCutPrefs.getAlpha(app), 0.0001f);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BlueLightCutService.class.getName(), started.getComponent().getClassName());
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.bluelightcut_notifiction_off_subtitle), notificationSubtitle());

        ServiceController<BlueLightCutService> service = Robolectric.buildService(BlueLightCutService.class, started).create().startCommand(0, 1);
        BlueLightCutView tint = BlueLightCutView.peekInstance();
        Dialog dialog = tint.dialog;
        assertTrue(dialog.isShowing());
        assertTrue(dialog.getWindow().getDecorView().isAttachedToWindow());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(Color.rgb(255, 187, 120), ((ColorDrawable) tint.view.getBackground()).getColor());
        assertEquals(0.3f, tint.view.getAlpha(), 0.0001f);

        // the slider changes the strength of the shown tint
        ((SeekBar) activity.findViewById(R.id.intensity_seekBar)).setProgress(100);
        assertEquals(0.5f, tint.view.getAlpha(), 0.0001f);

        activity.findViewById(R.id.bluelight_switcher).performClick();

        assertEquals("", BlueLightCutPrefs.getMode(app));
        assertFalse(BlueLightCutPrefs.isSwitcherOn(app));
        assertEquals(BlueLightCutService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(app.getString(R.string.bluelightcut_notifiction_on_subtitle), notificationSubtitle());
        service.destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void modeTileSwitchesColourAndSecondTapTurnsOff() {
        BlueLightCutMainActivity activity = open(new Intent(app, BlueLightCutMainActivity.class));
        androidx.recyclerview.widget.RecyclerView grid = activity.findViewById(R.id.bluelight_recycler_view);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);
        View candle = grid.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.bluelight_color_Image);

        candle.performClick();

        assertEquals("CandleLightMode", BlueLightCutPrefs.getMode(app));
        assertTrue(BlueLightCutPrefs.isSwitcherOn(app));
        assertEquals("1800K", ((TextView) activity.findViewById(R.id.bluelight_color_temperature)).getText().toString());
        Robolectric.buildService(BlueLightCutService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertEquals(Color.rgb(255, 126, 0), ((ColorDrawable) BlueLightCutView.peekInstance().view.getBackground()).getColor());

        candle.performClick();

        assertEquals("", BlueLightCutPrefs.getMode(app));
        assertFalse(BlueLightCutPrefs.isSwitcherOn(app));
        assertNotNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void openingFromTheNotificationWhileOnTurnsTheFilterOff() {
        BlueLightCutPrefs.setMode(app, "DayTimeMode");
        BlueLightCutPrefs.setSwitcher(app, true);
        BlueLightCutPrefs.setAlpha(app, 0.4f);

        open(new Intent(app, BlueLightCutMainActivity.class).putExtra("bluelight_switcher_state", true));

        assertEquals("", BlueLightCutPrefs.getMode(app));
        assertFalse(BlueLightCutPrefs.isSwitcherOn(app));
        assertEquals(-1f, BlueLightCutPrefs.getAlpha(app), 0f);
        assertNotNull(shadowOf(app).getNextStoppedService());
        assertEquals(app.getString(R.string.bluelightcut_notifiction_on_subtitle), notificationSubtitle());
    }

    @Test
    public void filterSwitchedOnAgainStaysOnWhenTheScreenOpenedFromTheNotificationResumes() {
        BlueLightCutPrefs.setMode(app, "DayTimeMode");
        BlueLightCutPrefs.setSwitcher(app, true);
        ActivityController<BlueLightCutMainActivity> screen = Robolectric.buildActivity(BlueLightCutMainActivity.class,
                new Intent(app, BlueLightCutMainActivity.class).putExtra("bluelight_switcher_state", true)).setup();

        screen.get().findViewById(R.id.bluelight_switcher).performClick();
        // e.g. back from the settings screen
        screen.pause().stop().restart().start().resume();

        assertEquals("NightTimeMode", BlueLightCutPrefs.getMode(app));
        assertTrue(BlueLightCutPrefs.isSwitcherOn(app));
    }
}
