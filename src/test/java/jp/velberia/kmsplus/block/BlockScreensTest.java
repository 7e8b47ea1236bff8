package jp.velberia.kmsplus.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.ChooseContactActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.core.PhoneTestKit;

/** The block screens: list add, edit and delete, and the settings they store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlockScreensTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        AppConfig.setEdition(300);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        PhoneTestKit.contactsProvider();
        // PhoneSafeService watches block.db this way and reloads the caches
        app.getContentResolver().registerContentObserver(
                Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block"), true,
                new PhoneBlockDbObserver(app, new Handler(Looper.getMainLooper())));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page of the pager whose add button reads the given text. */
    private static View page(PhoneBlockMainActivity activity, int position, String addText) {
        ViewPager pager = activity.findViewById(R.id.activity_phone_block_main_viewpager);
        pager.setCurrentItem(position, false);
        idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            Button add = pager.getChildAt(i).findViewById(R.id.phone_block_blacklist_addbutton);
            if (add != null && addText.equals(add.getText().toString())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page " + addText);
    }

    private static void clickItem(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, position);
    }

    @Test
    public void blackListEntryIsAddedEditedAndDeletedThroughTheScreens() throws Exception {
        PhoneBlockMainActivity main = Robolectric.buildActivity(PhoneBlockMainActivity.class).setup().get();
        View black = page(main, 2, "Add to black list");
        black.findViewById(R.id.phone_block_blacklist_addbutton).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Enter a number", chooser.getListView().getAdapter().getItem(1));
        shadowOf(chooser).clickOnItem(1);

        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(ChooseContactActivity.class.getName(), started.intent.getComponent().getClassName());
        ChooseContactActivity choose = Robolectric.buildActivity(ChooseContactActivity.class, started.intent)
                .setup().get();
        ((EditText) choose.findViewById(R.id.idPrivacyAddContactManualPhoneNum)).setText("090-1111-2222");
        ((EditText) choose.findViewById(R.id.idPrivacyAddContactManualName)).setText("Spam");
        choose.findViewById(R.id.idPrivacyAddContactManualOkButton).performClick();
        assertEquals(1000, shadowOf(choose).getResultCode());
        shadowOf(main).receiveResult(started.intent, 1000, shadowOf(choose).getResultIntent());

        final ListView list = black.findViewById(R.id.phone_block_black_list);
        assertTrue(PhoneTestKit.waitFor(() -> list.getAdapter().getCount() == 1));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("09011112222 Spam",
                ((TextView) row.findViewById(R.id.layout_lttext_lbtext_rimage_lttext)).getText().toString());
        BlockEntry entry = BlockContactStore.getInstance(app).getFirstList().get(0);

        // edit: the row opens the editor on its id
        row.performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(entry.id, edit.getLongExtra("id", -1));
        ActivityController<PhoneBlockEditConstactActivity> editor =
                Robolectric.buildActivity(PhoneBlockEditConstactActivity.class, edit).setup();
        ((EditText) editor.get().findViewById(R.id.phone_block_edit_name)).setText("Sales");
        editor.get().findViewById(R.id.phone_block_edit_block_mode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        editor.get().findViewById(R.id.phone_block_edit_save_button).performClick();
        editor.pause().stop().destroy();
        BlockEntry saved = BlockContactStore.getInstance(app).getContact(entry.id);
        assertEquals("Sales", saved.name);
        assertEquals("09011112222", saved.number);
        assertEquals(2, saved.blockMode);

        // delete: the row's image removes the entry
        assertTrue(PhoneTestKit.waitFor(() -> "09011112222 Sales".equals(((TextView) list.getAdapter()
                .getView(0, null, list).findViewById(R.id.layout_lttext_lbtext_rimage_lttext)).getText().toString())));
        list.getAdapter().getView(0, null, list).findViewById(R.id.layout_lttext_lbtext_rimage_rimage).performClick();
        assertNull(BlockContactStore.getInstance(app).getContact(entry.id));
        assertEquals("09011112222 Sales was deleted.", ShadowToast.getTextOfLatestToast());
        assertTrue(PhoneTestKit.waitFor(() -> list.getAdapter().getCount() == 0));
    }

    @Test
    public void oldBlockedSmsIsPurgedAndARowIsRestoredToTheInbox() throws Exception {
        PhoneTestKit.FakeProvider sms = PhoneTestKit.smsProvider();
        jp.velberia.kmsplus.SmsMessage2 msg = new jp.velberia.kmsplus.SmsMessage2();
        msg.address = "09011112222";
        msg.body = "buy now";
        msg.date = System.currentTimeMillis();
        msg.type = 1;
        SmsBlockManager.getInstance(app).saveBlockSms(msg);
        jp.velberia.kmsplus.SmsMessage2 old = new jp.velberia.kmsplus.SmsMessage2();
        old.address = "09011112222";
        old.body = "older than the 30 days kept";
        old.date = System.currentTimeMillis() - 40L * 24 * 60 * 60 * 1000;
        SmsBlockManager.getInstance(app).saveBlockSms(old);

        PhoneBlockMainActivity main = Robolectric.buildActivity(PhoneBlockMainActivity.class).setup().get();
        final ListView list = main.findViewById(R.id.phone_block_sms_list);
        assertTrue(PhoneTestKit.waitFor(() -> list.getAdapter().getCount() == 1));
        assertEquals(1, SmsBlockManager.getInstance(app).loadSmsList().size());
        clickItem(list, 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.phone_block_sms_listitem_expand).getVisibility());
        row.findViewById(R.id.phone_block_sms_listitem_more).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();

        assertEquals(1, sms.count("sms", "address=? AND body=?", "09011112222", "buy now"));
        assertTrue(PhoneTestKit.waitFor(() -> list.getAdapter().getCount() == 0));
    }

    @Test
    public void blockedCallRowIsDeletedAfterConfirmingAndAddsItsNumberToContacts() throws Exception {
        PhoneBlockCallManager.getInstance(app).insertCallRecord("09011112222", System.currentTimeMillis());
        PhoneBlockMainActivity main = Robolectric.buildActivity(PhoneBlockMainActivity.class).setup().get();
        final ListView list = main.findViewById(R.id.phone_block_call_list);
        assertTrue(PhoneTestKit.waitFor(() -> list.getAdapter().getCount() == 1));
        clickItem(list, 0);
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.phone_block_listitem_call_add_contact).performClick();
        Intent insert = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("09011112222", insert.getStringExtra("secondary_phone"));

        row.findViewById(R.id.phone_block_listitem_call_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.nagetive_button).performClick();
        assertEquals(1, PhoneBlockCallManager.getInstance(app).loadCalls().size());
        row.findViewById(R.id.phone_block_listitem_call_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        assertEquals(0, PhoneBlockCallManager.getInstance(app).loadCalls().size());
        assertTrue(PhoneTestKit.waitFor(() -> list.getAdapter().getCount() == 0));
    }

    @Test
    public void aTappedRowStaysOpenWhenTheListDrawsItAgain() throws Exception {
        jp.velberia.kmsplus.SmsMessage2 msg = new jp.velberia.kmsplus.SmsMessage2();
        msg.address = "09011112222";
        msg.body = "buy now";
        msg.date = System.currentTimeMillis();
        msg.type = 1;
        SmsBlockManager.getInstance(app).saveBlockSms(msg);
        PhoneBlockCallManager.getInstance(app).insertCallRecord("09011112222", System.currentTimeMillis());
        PhoneBlockMainActivity main = Robolectric.buildActivity(PhoneBlockMainActivity.class).setup().get();
        final ListView calls = main.findViewById(R.id.phone_block_call_list);
        final ListView sms = main.findViewById(R.id.phone_block_sms_list);
        assertTrue(PhoneTestKit.waitFor(() -> calls.getAdapter().getCount() == 1 && sms.getAdapter().getCount() == 1));

        clickItem(calls, 0);
        clickItem(sms, 0);
        // a scroll or re-layout draws the rows again; they stay open until tapped
        for (int draw = 0; draw < 2; draw++) {
            assertEquals(View.VISIBLE, calls.getAdapter().getView(0, null, calls)
                    .findViewById(R.id.phone_block_listitem_call_expand).getVisibility());
            assertEquals(View.VISIBLE, sms.getAdapter().getView(0, null, sms)
                    .findViewById(R.id.phone_block_sms_listitem_expand).getVisibility());
        }
    }

    @Test
    public void editorOfAnEntryThatIsGoneCloses() {
        Intent edit = new Intent(app, PhoneBlockEditConstactActivity.class).putExtra("id", 4711L);
        PhoneBlockEditConstactActivity editor =
                Robolectric.buildActivity(PhoneBlockEditConstactActivity.class, edit).create().get();
        assertTrue(editor.isFinishing());
    }

    @Test
    public void settingsScreensStoreWhatTheyShow() {
        ActivityController<PhoneBlockSetActivity> set = Robolectric.buildActivity(PhoneBlockSetActivity.class).setup();
        BlockPreferences prefs = BlockPreferences.getInstance(app);
        CornerListView main = set.get().findViewById(R.id.listview1);
        clickItem(main, 0);
        clickItem(main, 1);
        clickItem(main, 5);
        assertEquals(false, prefs.isBlockOpened());
        assertEquals(false, prefs.isBlockNotificationEnabled());
        assertEquals(true, prefs.isDuration3SecEnabled());
        clickItem(main, 4);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, prefs.getHistorySaveTime());

        // block mode: the selector stores the chosen row when it is left
        clickItem(main, 2);
        org.robolectric.shadows.ShadowActivity.IntentForResult started =
                shadowOf(set.get()).getNextStartedActivityForResult();
        ActivityController<PhoneBlockModeSelectorActivity> selector =
                Robolectric.buildActivity(PhoneBlockModeSelectorActivity.class, started.intent).setup();
        clickItem((ListView) selector.get().findViewById(R.id.phone_block_mode_listview), 3);
        selector.pause();
        assertEquals(3, prefs.getBlockMode(1));
        shadowOf(set.get()).receiveResult(started.intent, 0, null);
        TextView modeLabel = main.getAdapter().getView(2, null, main)
                .findViewById(R.id.layout_lttext_lbtext_rimage_lbtext);
        assertEquals("Reject all", modeLabel.getText().toString());

        // custom rules of the night slot
        Intent custom = new Intent(app, PhoneBlockCustomModeEditActivity.class).putExtra("type", 2);
        ActivityController<PhoneBlockCustomModeEditActivity> rules =
                Robolectric.buildActivity(PhoneBlockCustomModeEditActivity.class, custom).setup();
        clickItem((ListView) rules.get().findViewById(R.id.phone_block_custom_mode_listview), 0);
        assertEquals(false, prefs.isCustomBlackEnabled(2));
        assertEquals(true, prefs.isCustomBlackEnabled(1));

        // the keyword and night editors open only while their switch is on
        CornerListView keywords = set.get().findViewById(R.id.listview2);
        shadowOf(set.get()).clearNextStartedActivities();
        clickItem(keywords, 1);
        assertNull(shadowOf(set.get()).getNextStartedActivity());
        clickItem(keywords, 0);
        clickItem(keywords, 1);
        assertEquals(PhoneBlockSmsKeywordActivity.class.getName(),
                shadowOf(set.get()).getNextStartedActivity().getComponent().getClassName());
        CornerListView night = set.get().findViewById(R.id.listview3);
        clickItem(night, 0);
        assertTrue(prefs.isNightDndEnabled());
        clickItem(night, 1);
        assertEquals(PhoneBlockNightDndEditActivity.class.getName(),
                shadowOf(set.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void nightEditorRefusesEqualTimes() {
        ActivityController<PhoneBlockNightDndEditActivity> night =
                Robolectric.buildActivity(PhoneBlockNightDndEditActivity.class).setup();
        night.get().findViewById(R.id.phone_block_night_dnd_start_time_edit).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:00", ((EditText) night.get().findViewById(R.id.phone_block_night_dnd_start_time_edit))
                .getText().toString());
        night.pause();
        assertEquals("The start and end times must differ.", ShadowToast.getTextOfLatestToast());
        assertEquals(23, BlockPreferences.getInstance(app).getNightDndStartTime().hour);

        night.resume();
        night.get().findViewById(R.id.phone_block_night_dnd_start_time_edit).performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(22, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        night.pause();
        assertEquals(22, BlockPreferences.getInstance(app).getNightDndStartTime().hour);
        assertEquals(30, BlockPreferences.getInstance(app).getNightDndStartTime().minute);
    }

    @Test
    public void keywordsAreAddedAndRemovedOnTheirScreen() throws Exception {
        PhoneBlockSmsKeywordActivity screen = Robolectric.buildActivity(PhoneBlockSmsKeywordActivity.class)
                .setup().get();
        EditText input = screen.findViewById(R.id.phone_block_sms_keyword_edittext);
        Button add = screen.findViewById(R.id.phone_block_sms_keyword_addbutton);
        add.performClick();
        assertEquals("Please enter a keyword.", ShadowToast.getTextOfLatestToast());
        input.setText("casino");
        add.performClick();
        input.setText("casino");
        add.performClick();
        assertEquals("This keyword is already listed.", ShadowToast.getTextOfLatestToast());
        final ListView list = screen.findViewById(R.id.phone_block_sms_keyword_listview);
        assertTrue(PhoneTestKit.waitFor(() -> list.getAdapter().getCount() == 1));
        assertTrue(PhoneBlockKeywordManager.getInstance(app).containsKeyword("casino"));

        list.getAdapter().getView(0, null, list).findViewById(R.id.layout_ltext_rimage_rimage).performClick();
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(PhoneBlockKeywordManager.getInstance(app).getKeywords().isEmpty());
    }
}
