package jp.velberia.kmsplus.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.core.PhoneTestKit;
import jp.velberia.kmsplus.privacy.PrivacyCommon;

/**
 * The background jobs PhoneSafeService starts: SMS blocking, ending a ringing call and the call-log
 * scan.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = BlockBackgroundTest.EndCallRecorder.class)
public class BlockBackgroundTest {
    private static final String LISTED = "09011112222";

    /** TelecomManager whose endCall is counted (the stock shadow does nothing there). */
    @Implements(TelecomManager.class)
    public static class EndCallRecorder extends ShadowTelecomManager {
        static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    /** A receiver below the app's SMS receivers: it gets only what they let through. */
    static class LaterReceiver extends BroadcastReceiver {
        final List<Intent> got = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
    }

    private Application app;
    private PhoneTestKit.FakeProvider callLog;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        PhoneTestKit.resetPrivacyPasses();
        AppConfig.setEdition(300);
        EndCallRecorder.ended = 0;
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.ANSWER_PHONE_CALLS);
        PhoneTestKit.smsProvider();
        callLog = PhoneTestKit.callLogProvider();
        PhoneTestKit.contactsProvider();
        PrivacyCommon.ContactList black = new PrivacyCommon.ContactList();
        black.addEntry(LISTED, "Spam", 0);
        BlockContactStore.getInstance(app).restoreAllowList(black);
        Robolectric.buildService(PhoneSafeService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // the observer and scan threads finish before Robolectric tears the test down
        TestSupport.awaitAppThreads();
    }

    private int count(String table) {
        SQLiteDatabase db = PrivacyCommon.openDatabase(app, "block.db", false);
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    private List<String> notificationTexts() {
        List<String> texts = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    private LaterReceiver sendSms(String from, String body) {
        LaterReceiver later = new LaterReceiver();
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(-1);
        app.registerReceiver(later, filter);
        app.sendOrderedBroadcast(PhoneTestKit.smsReceivedIntent(from, body), null);
        shadowOf(Looper.getMainLooper()).idle();
        return later;
    }

    @Test
    public void smsFromAListedNumberIsStoredNotifiedAndAborted() throws Exception {
        LaterReceiver later = sendSms(LISTED, "buy now");

        assertTrue(PhoneTestKit.waitFor(() -> count("sms") == 1));
        assertTrue(later.got.isEmpty());
        assertTrue(notificationTexts().contains("A message from " + LISTED + " was blocked."));
        SmsBlockManager.getInstance(app).reload();
        assertEquals("buy now", SmsBlockManager.getInstance(app).getSmsList().get(0).body);

        LaterReceiver other = sendSms("07077778888", "hello");
        assertEquals(1, other.got.size());
        assertEquals(1, count("sms"));
    }

    @Test
    public void smsPassesWhileBlockingIsOff() {
        BlockPreferences.getInstance(app).setBlockOpened(false);
        LaterReceiver later = sendSms(LISTED, "buy now");
        assertEquals(1, later.got.size());
        assertEquals(0, count("sms"));
    }

    @Test
    public void ringingCallFromAListedNumberIsEnded() {
        // the listener waits at most a second for the decision: load the lists first
        assertTrue(BlockPolicy.isBlocked(app, LISTED));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "07077778888");
        assertEquals(0, EndCallRecorder.ended);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, LISTED);
        assertEquals(1, EndCallRecorder.ended);

        // the manifest receiver of the same broadcast ends it as well
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, LISTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, EndCallRecorder.ended);
    }

    @Test
    public void callLogScanMovesBlockedCallsAndBlacklistsShortUnknownCalls() throws Exception {
        BlockPreferences.getInstance(app).setDuration3SecEnabled(true);
        long now = System.currentTimeMillis();
        PhoneTestKit.addCall(callLog, LISTED, now - 1000, 0, CallLog.Calls.INCOMING_TYPE);
        PhoneTestKit.addCall(callLog, "07077778888", now - 1000, 2, CallLog.Calls.INCOMING_TYPE);
        PhoneTestKit.addCall(callLog, "08055556666", now - 1000, 60, CallLog.Calls.INCOMING_TYPE);
        PhoneTestKit.addCall(callLog, "06012345678", now - 60000, 0, CallLog.Calls.INCOMING_TYPE);
        app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);

        assertTrue(PhoneTestKit.waitFor(() -> count("calls") == 1
                && BlockContactStore.getInstance(app).getFirstList().size() == 2));
        assertEquals(0, callLog.count("calls", "number=?", LISTED));
        assertEquals(3, callLog.count("calls", null));
        assertTrue(notificationTexts().contains("A call from " + LISTED + " was blocked."));
        List<String> firstList = new ArrayList<>();
        for (BlockEntry e : BlockContactStore.getInstance(app).getFirstList()) {
            firstList.add(e.number);
        }
        assertTrue(firstList.contains("07077778888"));
        assertFalse(firstList.contains("08055556666"));
        PhoneBlockCallManager.getInstance(app).reloadCalls();
        assertEquals(LISTED, PhoneBlockCallManager.getInstance(app).getCalls().get(0).phoneNumber);
    }
}
