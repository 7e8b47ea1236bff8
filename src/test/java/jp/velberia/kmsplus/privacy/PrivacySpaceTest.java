package jp.velberia.kmsplus.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.ChooseContactActivity;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.core.PhoneTestKit;

/** Hidden contacts with their SMS and calls, and the incoming SMS and calls of hidden contacts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrivacySpaceTest {
    private static final String HIDDEN = "09011112222";
    private static final String OTHER = "08033334444";

    private Application app;
    private PhoneTestKit.FakeProvider sms;
    private PhoneTestKit.FakeProvider calls;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        PhoneTestKit.resetPrivacyPasses();
        AppConfig.setEdition(300);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        sms = PhoneTestKit.smsProvider();
        calls = PhoneTestKit.callLogProvider();
        PhoneTestKit.contactsProvider();
        new PrivacySettings(app).putString("password", "e99a18c428cb38d5f260853678922e03");
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    private int privacyCount(String table) {
        SQLiteDatabase db = PrivacyCommon.openDatabase(app, "privacy.db", false);
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        db.close();
        return n;
    }

    private void hide(String number) {
        PrivacyCommon.ContactList list = new PrivacyCommon.ContactList();
        list.addEntry(number, "Taro", 0);
        PrivacyCommon.importContacts(app, "privacy.db", list, 0, false, false);
    }

    private PrivacyMainActivity openSpace() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/jp.velberia.kmsplus.NotificationListener");
        return Robolectric.buildActivity(PrivacyMainActivity.class,
                new Intent(app, PrivacyMainActivity.class).putExtra("show_mode", 0)).setup().get();
    }

    @Test
    public void hiddenContactTakesItsSmsAndCallsAndGivesThemBackOnRemoval() throws Exception {
        long now = System.currentTimeMillis();
        PhoneTestKit.addSms(sms, 7, "090 1111 2222", "see you", now - 2000);
        PhoneTestKit.addSms(sms, 7, "090 1111 2222", "at noon", now - 1000);
        PhoneTestKit.addSms(sms, 8, OTHER, "unrelated", now);
        PhoneTestKit.addCall(calls, HIDDEN, now - 5000, 30, CallLog.Calls.INCOMING_TYPE);

        PrivacyMainActivity space = openSpace();
        ViewPager pager = space.findViewById(R.id.idPrivacyMainViewPager);
        final ListView smsList = space.findViewById(R.id.idPrivacySmsPageListView);
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        final ListView contacts = space.findViewById(R.id.idPrivacyContactPageListView);
        space.findViewById(R.id.idPrivacyContactPageButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(space).getNextStartedActivityForResult();
        assertEquals(0, started.requestCode);
        ChooseContactActivity choose = Robolectric.buildActivity(ChooseContactActivity.class, started.intent)
                .setup().get();
        ((EditText) choose.findViewById(R.id.idPrivacyAddContactManualPhoneNum)).setText(HIDDEN);
        choose.findViewById(R.id.idPrivacyAddContactManualOkButton).performClick();
        shadowOf(space).receiveResult(started.intent, shadowOf(choose).getResultCode(),
                shadowOf(choose).getResultIntent());

        assertTrue(PhoneTestKit.waitFor(() -> contacts.getAdapter().getCount() == 1));
        assertEquals(0, sms.count("sms", "thread_id=7"));
        assertEquals(1, sms.count("sms", "thread_id=8"));
        assertEquals(0, calls.count("calls", null));
        assertEquals(2, privacyCount("sms"));
        assertEquals(1, privacyCount("calls"));
        assertEquals(1, smsList.getAdapter().getCount());

        // remove: the confirmed removal puts the messages and the call back
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Remove from privacy space", menu.getListView().getAdapter().getItem(2));
        shadowOf(menu).clickOnItem(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertTrue(PhoneTestKit.waitFor(() -> contacts.getAdapter().getCount() == 0));
        assertEquals(2, sms.count("sms", "address=? AND body IN ('see you','at noon')", "090 1111 2222"));
        assertEquals(1, calls.count("calls", "number=?", HIDDEN));
    }

    @Test
    public void hidingANumberTwiceLeavesItsNewSmsAndCallsInPlace() {
        hide(HIDDEN);
        long now = System.currentTimeMillis();
        PhoneTestKit.addSms(sms, 7, HIDDEN, "after hiding", now);
        PhoneTestKit.addCall(calls, HIDDEN, now, 30, CallLog.Calls.INCOMING_TYPE);

        PrivacyCommon.ContactList again = new PrivacyCommon.ContactList();
        again.addEntry(HIDDEN, "Taro", 0);
        PrivacyCommon.importContacts(app, "privacy.db", again, 0, true, false);

        assertEquals(1, sms.count("sms", "thread_id=7"));
        assertEquals(1, calls.count("calls", "number=?", HIDDEN));
        assertEquals(0, privacyCount("sms"));
    }

    /** A call log that refuses reads while it still takes deletes. */
    public static class UnreadableCallLog extends PhoneTestKit.FakeProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            throw new SecurityException("reading the call log is not allowed");
        }
    }

    @Test
    public void callsThatCannotBeCopiedStayInTheCallLogWhenANumberIsHidden() {
        PhoneTestKit.addCall(calls, HIDDEN, System.currentTimeMillis(), 30, CallLog.Calls.INCOMING_TYPE);
        Robolectric.buildContentProvider(UnreadableCallLog.class).create("call_log").get().db = calls.db;

        PrivacyCommon.ContactList list = new PrivacyCommon.ContactList();
        list.addEntry(HIDDEN, "Taro", 0);
        PrivacyCommon.importContacts(app, "privacy.db", list, 0, true, false);

        assertEquals(0, privacyCount("calls"));
        assertEquals(1, calls.count("calls", "number=?", HIDDEN));
    }

    @Test
    public void smsToAHiddenContactIsSentAndKeptAndItsCallsDial() throws Exception {
        PhoneTestKit.enableSmsService();
        hide(HIDDEN);
        long id = PrivacyCommon.findContactIdByNumber(app, HIDDEN);
        Intent intent = new Intent(app, ViewSmsActivity.class).putExtra("phone_num", HIDDEN)
                .putExtra("name", "Taro").putExtra("contact_id", id).putExtra("dbname", "privacy.db");
        ViewSmsActivity view = Robolectric.buildActivity(ViewSmsActivity.class, intent).setup().get();
        ((EditText) view.findViewById(R.id.idActivityPrivacySmsEditor)).setText("on my way");
        view.onSendButtonClicked(null);

        ShadowSmsManager.TextSmsParams sent = shadowOf(android.telephony.SmsManager.getDefault())
                .getLastSentTextMessageParams();
        assertEquals(HIDDEN, sent.getDestinationAddress());
        assertEquals("on my way", sent.getText());
        sent.getSentIntent().send(app, android.app.Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The message was sent.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ListView rows = view.findViewById(R.id.idActivityPrivacySmsListView);
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(String.valueOf(((java.util.Map<?, ?>) rows.getAdapter().getItem(0)).get("tag")).startsWith("Me "));

        SQLiteDatabase db = PrivacyCommon.openDatabase(app, "privacy.db", true);
        android.content.ContentValues call = new android.content.ContentValues();
        call.put("privacy_contact_id", id);
        call.put("number", HIDDEN);
        call.put("date", System.currentTimeMillis());
        call.put("duration", 0);
        call.put("type", 3);
        db.insert("calls", null, call);
        db.close();
        ViewCallsActivity callsView = Robolectric.buildActivity(ViewCallsActivity.class,
                new Intent(intent).setClass(app, ViewCallsActivity.class)).setup().get();
        ListView callRows = callsView.findViewById(R.id.idActivityPrivacyViewCallsListView);
        callRows.performItemClick(callRows.getAdapter().getView(0, null, callRows), 0, 0);
        Intent dial = shadowOf(callsView).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:" + HIDDEN, dial.getDataString());
    }

    /** A receiver below the app's SMS receivers: it gets only what they let through. */
    static class LaterReceiver extends BroadcastReceiver {
        final List<Intent> got = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
        }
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
    public void incomingSmsOfAHiddenContactIsKeptAndAbortedOthersPass() {
        hide(HIDDEN);
        Robolectric.buildService(PhoneSafeService.class).create();

        LaterReceiver later = sendSms(HIDDEN, "secret");
        assertTrue(later.got.isEmpty());
        assertEquals(1, privacyCount("sms"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean notified = false;
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if ("You have a new message.".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                notified = true;
                Intent opens = shadowOf(n.contentIntent).getSavedIntent();
                assertEquals(CheckPwdActivity.class.getName(), opens.getComponent().getClassName());
            }
        }
        assertTrue(notified);

        LaterReceiver other = sendSms(OTHER, "hello");
        assertEquals(1, other.got.size());
        assertEquals(1, privacyCount("sms"));
    }

    @Test
    public void ringingCallOfAHiddenContactFollowsTheModeOthersRingAsUsual() {
        hide(HIDDEN);
        new PrivacySettings(app).putInt("calls_handle_method", 1);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildService(PhoneSafeService.class).create();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, OTHER);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");

        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, HIDDEN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE, "");
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
    }

    @Test
    public void newSmsAndMissedCallsOfHiddenContactsMoveIntoTheSpace() throws Exception {
        hide(HIDDEN);
        Robolectric.buildService(PhoneSafeService.class).create();
        long now = System.currentTimeMillis();
        PhoneTestKit.addSms(sms, 7, HIDDEN, "written by the SMS app", now);
        PhoneTestKit.addSms(sms, 8, OTHER, "stays", now);
        app.getContentResolver().notifyChange(android.net.Uri.parse("content://sms/"), null);
        assertTrue(PhoneTestKit.waitFor(() -> privacyCount("sms") == 1 && sms.count("sms", null) == 1));

        PhoneTestKit.addCall(calls, HIDDEN, now, 0, CallLog.Calls.MISSED_TYPE);
        PhoneTestKit.addCall(calls, OTHER, now, 0, CallLog.Calls.MISSED_TYPE);
        app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        assertTrue(PhoneTestKit.waitFor(() -> privacyCount("calls") == 1 && calls.count("calls", null) == 1));
        assertEquals(1, calls.count("calls", "number=?", OTHER));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(PhoneTestKit.waitFor(() -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if ("You have a new call.".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                    return true;
                }
            }
            return false;
        }));
    }

    @Test
    public void spaceClosesWhenTheScreenTurnsOffOnceContactsAccessIsGrantedInTheSystemDialog() {
        String[] contacts = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        shadowOf(app).denyPermissions(contacts);
        PrivacyMainActivity space = openSpace();
        assertEquals(10002, shadowOf(space).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(contacts);
        space.onRequestPermissionsResult(10002, contacts, new int[]{0, 0});

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(space.isFinishing());
    }

    @Test
    public void spaceClosesWhenTheScreenTurnsOff() {
        PrivacyMainActivity space = openSpace();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(space.isFinishing());
    }
}
