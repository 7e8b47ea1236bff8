package jp.velberia.kmsplus.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.TestSupport;
import standin.PushPollServer;

@RunWith(RobolectricTestRunner.class)
public class PushPollTest {
    static final String NOTICE = "{\"type\":2,\"title\":\"Maintenance\",\"content\":\"The service pauses tonight.\","
            + "\"destination\":\"http://info.example/maintenance\",\"version\":\"*\",\"oemid\":\"*\",\"date\":\"2026-12-01 10:00\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private PushPollServer pollServer;
    private String pollUrl;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        pollServer = new PushPollServer();
        pollServer.setNotice(NOTICE);
        pollUrl = (String) pollUrlField().get(null);
        pollUrlField().set(null, pollServer.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        pollUrlField().set(null, pollUrl);
        pollServer.stop();
    }

    private static Field pollUrlField() throws NoSuchFieldException {
        Field field = PushPoller.class.getDeclaredField("pollUrl");
        field.setAccessible(true);
        return field;
    }

    private ShadowAlarmManager.ScheduledAlarm pollAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.operation != null && PushPoller.pollAction.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void dailyPollStoresAndShowsTheNotice() throws Exception {
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, sound), new ShadowMediaPlayer.MediaInfo(300, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
        Robolectric.buildService(PhoneSafeService.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = pollAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        alarm.operation.send();
        Intent dialog = null;
        long end = System.currentTimeMillis() + 10000;
        while (dialog == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = shadowOf(app).getNextStartedActivity();
            Thread.sleep(10);
        }
        assertEquals(1, pollServer.getPollCount());
        assertNotNull(dialog);
        assertEquals(PushNotifyDialogActivity.class.getName(), dialog.getComponent().getClassName());
        List<HashMap<String, String>> stored = PushDatabase.loadNotifications(app);
        assertEquals(1, stored.size());
        assertEquals("Maintenance", stored.get(0).get("title"));
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        PushNotifyDialogActivity shown = Robolectric.buildActivity(PushNotifyDialogActivity.class, dialog).setup().get();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Maintenance", ((TextView) notice.findViewById(R.id.push_notify_dialog_title)).getText().toString());
        assertEquals("The service pauses tonight.", ((TextView) notice.findViewById(R.id.push_notify_dialog_content)).getText().toString());
        notice.findViewById(R.id.push_notify_dialog_positive_button).performClick();
        Intent page = shadowOf(shown).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://info.example/maintenance", page.getDataString());
        assertTrue(shown.isFinishing());
    }

    @Test
    public void theSameNoticeIsHandledOnce() {
        PushParser.getInstance().handlePush(app, NOTICE);
        PushParser.getInstance().handlePush(app, NOTICE);
        assertEquals(1, PushDatabase.loadNotifications(app).size());
    }

    @Test
    public void noticesForOtherVersionsAreDropped() {
        PushParser.getInstance().handlePush(app, NOTICE.replace("\"version\":\"*\"", "\"version\":\"100\""));
        PushParser.getInstance().handlePush(app, NOTICE.replace("\"oemid\":\"*\"", "\"oemid\":\"1.4.2\""));
        PushParser.getInstance().handlePush(app, "{\"title\":\"no type\"}");
        assertNull(PushDatabase.loadNotifications(app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pollingStopsOnceFcmDeliversAToken() throws Exception {
        Robolectric.buildService(FcmService.class).create().get().onNewToken("token");
        Robolectric.buildService(PhoneSafeService.class).create();

        pollAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(pollAlarm());
        assertEquals(0, pollServer.getPollCount());
    }
}
