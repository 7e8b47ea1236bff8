package jp.velberia.kmsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PhoneSafeSetActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
    }

    private static Intent click(PhoneSafeSetActivity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void standardEditionRowsOpenTheReportStoreAboutAndFeedback() {
        PhoneSafeSetActivity activity = Robolectric.buildActivity(PhoneSafeSetActivity.class).setup().get();

        assertEquals(AppLogSetActivity.class.getName(),
                click(activity, R.id.phone_safe_set_listview2, 0).getComponent().getClassName());
        assertEquals(AppConfig.getPlayStoreUrl(),
                click(activity, R.id.phone_safe_set_listview3, 0).getDataString());

        click(activity, R.id.phone_safe_set_listview3, 1);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) about.findViewById(R.id.content)).getText().toString()
                .startsWith(app.getString(R.string.app_name) + "\nVersion "));

        Intent mail = click(activity, R.id.phone_safe_set_listview3, 2);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + app.getString(R.string.app_feedback_email), mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("(edition 300)"));
    }

    @Test
    public void autoUpdateSwitchReadsBackWhatItWrites() {
        AppConfig.setEdition(321);
        PhoneSafeSetActivity activity = Robolectric.buildActivity(PhoneSafeSetActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.phone_safe_set_listview3);
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.layout_ltext_rimage_rimage);

        click(activity, R.id.phone_safe_set_listview3, 0);
        assertFalse(AppPreferences.getInstance(app).isAutoUpdateApp());
        assertEquals(R.drawable.switch_off_normal, shadowOf(icon.getBackground()).getCreatedFromResId());
        click(activity, R.id.phone_safe_set_listview3, 0);
        assertTrue(AppPreferences.getInstance(app).isAutoUpdateApp());
        assertEquals(R.drawable.switch_on_normal, shadowOf(icon.getBackground()).getCreatedFromResId());
    }

    @Test
    public void partnerEditionRowsOpenNoticesTermsAndPrivacy() {
        AppConfig.setEdition(104);
        PhoneSafeSetActivity activity = Robolectric.buildActivity(PhoneSafeSetActivity.class).setup().get();

        assertEquals("jp.velberia.kmsplus.push.ViewNotificationActivity",
                click(activity, R.id.phone_safe_set_listview1, 0).getComponent().getClassName());
        assertEquals("https://www.vendor.example/is/mobile/oem-12",
                click(activity, R.id.phone_safe_set_listview3, 3).getDataString());
        assertEquals("https://www.vendor.example/protection",
                click(activity, R.id.phone_safe_set_listview3, 4).getDataString());
    }
}
