package jp.velberia.kmsplus.burglar;

import static jp.velberia.kmsplus.burglar.BurglarTests.context;
import static jp.velberia.kmsplus.core.PhoneTestKit.smsReceivedIntent;
import static jp.velberia.kmsplus.burglar.BurglarTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.core.PhoneTestKit;

/**
 * The SMS commands a lost phone obeys, each delivered as the radio does: SMS_RECEIVED to the
 * receivers PhoneSafeService registers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BurglarSmsCommandTest {
    private static final String SAFE = "09012345678";
    private static final String OTHER = "08011112222";

    private ServiceController<PhoneSafeService> service;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        AppConfig.setEdition(300);
        Context c = context();
        BurglarPrefs.setOpened(c, true);
        BurglarPrefs.setBurglarPassword(c, "thief123");
        BurglarPrefs.setUnlockPassword(c, "owner123");
        BurglarPrefs.setSafePhoneNumber(c, SAFE);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((Application) c).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
        PhoneTestKit.enableSmsService();
        sms().clearLastSentTextMessageParams();
        service = Robolectric.buildService(PhoneSafeService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    private void receive(String from, String body) {
        context().sendOrderedBroadcast(smsReceivedIntent(from, body), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextActivity() {
        return shadowOf((Application) context()).getNextStartedActivity();
    }

    private void assertLockScreenStarted() {
        Intent started = nextActivity();
        assertEquals(BurglarLockScreenActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void lockingWithBurglarPasswordLocksAndAnswersTheSender() {
        receive(OTHER, "Burglar#Locking#thief123");

        assertLockScreenStarted();
        assertEquals("Response#Locking#2", sms().getLastSentTextMessageParams().getText());
        assertEquals(OTHER, sms().getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void plainJapaneseLockLocksWithoutReceipt() {
        receive(OTHER, "ロック#thief123");

        assertLockScreenStarted();
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void wrongPasswordOrProtectionOffDoesNothing() {
        receive(OTHER, "Burglar#Locking#owner123");
        receive(OTHER, "Locking#thief12");
        BurglarPrefs.setOpened(context(), false);
        receive(OTHER, "Locking#thief123");

        assertNull(nextActivity());
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void lockNeedsTheOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        receive(OTHER, "Burglar#Locking#thief123");

        assertNull(nextActivity());
        assertNull(sms().getLastSentTextMessageParams());
    }

    @Test
    public void alarmLocksAndPlaysTheAlarmLoudly() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        AudioManager audio = (AudioManager) context().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);

        receive(OTHER, "Burglar#Alarm#thief123");

        assertLockScreenStarted();
        assertEquals("Response#Alarm#2", sms().getLastSentTextMessageParams().getText());
        // AntiBroadcastReceiver turns the alarm broadcast into a burglar_alarm start of the service.
        service.get().onStartCommand(nextServiceWith("burglar_alarm"), 0, 2);

        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        assertTrue(players.get(0).isLooping());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(players.get(0).isPlaying());
    }

    private void placePhoneAt(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    @Test
    public void locateRepliesWithTheMapLinkOfThePosition() throws Exception {
        placePhoneAt(35.681, 139.767);

        receive(OTHER, "位置#thief123");
        waitFor(() -> sms().getLastSentTextMessageParams() != null);

        assertEquals(OTHER, sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Position of your phone:https://ditu.google.com/?q=35.681,139.767",
                sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void prefixedLocateAlsoSendsTheMachineReceipt() throws Exception {
        placePhoneAt(35.681, 139.767);

        receive(OTHER, "Burglar#Locate#thief123");
        waitFor(() -> sms().getLastSentTextMessageParams() != null
                && sms().getLastSentTextMessageParams().getText().startsWith("Response"));

        assertEquals("Response#Locate#2#35.681#139.767", sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void destroyFromTheSafePhoneWipesTheData() throws Exception {
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.jpg");
        photo.getParentFile().mkdirs();
        new FileOutputStream(photo).close();

        receive(OTHER, "Destroy#thief123");
        receive("090-1234-5679", "Destroy#thief123");
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(photo.exists());

        receive("+" + SAFE, "Burglar#Destroy#thief123");
        waitFor(() -> "The data has been deleted.".equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(photo.exists());
        assertFalse(photo.getParentFile().exists());
        List<String> deleted = new ArrayList<>();
        for (android.net.Uri uri : shadowOf(context().getContentResolver()).getDeletedUris()) {
            deleted.add(uri.getAuthority() + uri.getPath());
        }
        assertTrue(deleted.toString(), deleted.contains("sms"));
        assertTrue(deleted.toString(), deleted.contains(CallLog.AUTHORITY + "/calls"));
        assertTrue(deleted.toString(), deleted.contains("com.android.contacts/raw_contacts"));
        assertEquals("Response#Destroy#2", sms().getLastSentTextMessageParams().getText());
    }

    @Test
    public void safePhoneTypedWithHyphensStillCommands() throws Exception {
        BurglarPrefs.setSafePhoneNumber(context(), "090-1234-5678");
        File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        new FileOutputStream(photo).close();

        receive(SAFE, "Destroy#thief123");
        waitFor(() -> !photo.exists());
    }

    private Intent nextServiceWith(String action) {
        Intent intent = shadowOf((Application) context()).getNextStartedService();
        while (!action.equals(intent.getStringExtra("action"))) {
            intent = shadowOf((Application) context()).getNextStartedService();
        }
        return intent;
    }

    /** The lock windows drawn over every app (the activity windows are in the same list). */
    private List<View> overlays() {
        WindowManager windowManager = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.burglar_lock_screen_tip) != null) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    @Test
    public void lockScreenCoversThePhoneUntilCancellationFromTheSafePhone() {
        receive(OTHER, "Burglar#Locking#thief123");
        ActivityController<BurglarLockScreenActivity> lock =
                Robolectric.buildActivity(BurglarLockScreenActivity.class, nextActivity()).setup();
        service.get().onStartCommand(nextServiceWith("action_lock_screen"), 0, 2);

        assertTrue(BurglarPrefs.isBurglarLockScreen(context()));
        assertEquals(1, overlays().size());
        assertTrue(lock.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        receive(SAFE, "Cancellation#thief123");
        receive(OTHER, "Cancellation#owner123");
        assertFalse(lock.get().isFinishing());
        assertEquals(1, overlays().size());

        receive(SAFE, "解除#owner123");
        assertTrue(lock.get().isFinishing());
        assertFalse(BurglarPrefs.isBurglarLockScreen(context()));
        assertEquals(0, overlays().size());
    }

    @Test
    public void lockFromThePortalShowsItsMessage() {
        Intent intent = new Intent(context(), PhoneSafeService.class);
        intent.putExtra("action", "action_lock_screen");
        intent.putExtra("server_message", "Please call 03-1234-5678");
        service.get().onStartCommand(intent, 0, 2);

        assertEquals(1, overlays().size());
        assertEquals("Please call 03-1234-5678", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bootWithAPendingLockShowsTheLockScreenAgain() {
        BurglarPrefs.setBurglarLockScreen(context(), true);
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertLockScreenStarted();
    }

    @Test
    public void controllerSendsCommandsAndShowsTheReceipts() {
        BurglarHandleActivity controller = Robolectric.buildActivity(BurglarHandleActivity.class).setup().get();
        BurglarTests.type(controller, R.id.burglar_handle_number, "080-1111-2222");
        BurglarTests.type(controller, R.id.burglar_handle_password, "lost5678");
        controller.findViewById(R.id.burglar_handle_lock).performClick();
        assertEquals("080-1111-2222", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Burglar#Locking#lost5678", sms().getLastSentTextMessageParams().getText());
        controller.findViewById(R.id.burglar_handle_locate).performClick();
        assertEquals("Burglar#Locate#lost5678", sms().getLastSentTextMessageParams().getText());
        TextView status = controller.findViewById(R.id.burglar_handle_status);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Lock the phone: no answer yet"));

        receive(OTHER, "Response#Locking#2");
        receive(OTHER, "Response#Locate#2#35.681#139.767");
        controller.findViewById(R.id.burglar_handle_refresh).performClick();

        String shown = status.getText().toString();
        assertTrue(shown, shown.startsWith("Lock the phone: done\nSound an alarm: no answer yet\n"));
        assertTrue(shown, shown.contains("Locate the phone: done"));
        assertTrue(shown, shown.endsWith("Latitude: 35.681, Longitude: 139.767"));
    }

    /** The system SMS store as far as SmsObserver reads it: unread inbox rows, deletes recorded. */
    public static class SmsStore extends ContentProvider {
        static final List<Object[]> unread = new ArrayList<>();
        static final List<String> deleted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "thread_id", "address", "body", "date", "read"});
            if (uri.getPath().equals("/inbox")) {
                for (Object[] row : unread) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deleted.add(uri.getPath() + " " + selection);
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void commandThatReachesTheInboxIsObeyedOnceAndDeleted() {
        SmsStore.unread.clear();
        SmsStore.deleted.clear();
        Robolectric.setupContentProvider(SmsStore.class, "sms");
        SmsStore.unread.add(new Object[]{41, 7, OTHER, "Locking#thief123 ", 1700000000000L, 0});

        context().getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertLockScreenStarted();
        assertEquals("[/conversations/7 _id = 41]", SmsStore.deleted.toString());

        // the same inbox seen again (another change notice) is not handled twice
        context().getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(nextActivity());
    }
}
