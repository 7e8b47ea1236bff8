package jp.velberia.kmsplus.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.TestSupport;

/** The privacy password: first setting, real and fake space, refusal, change, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PrivacyPasswordTest {
    // MD5 of "abc123" in the one shared hex form
    private static final String ABC123 = "e99a18c428cb38d5f260853678922e03";

    private Application app;
    private PrivacySettings settings;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        AppConfig.setEdition(300);
        app = RuntimeEnvironment.getApplication();
        settings = new PrivacySettings(app);
    }

    private CheckPwdActivity open(int showType) {
        Intent intent = new Intent(app, CheckPwdActivity.class).putExtra("show_type", showType);
        return Robolectric.buildActivity(CheckPwdActivity.class, intent).setup().get();
    }

    private static void type(CheckPwdActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String hint(CheckPwdActivity a) {
        return ((TextView) a.findViewById(R.id.idPrivacyHint)).getText().toString();
    }

    @Test
    public void firstUseStoresTheHashedPasswordAndOpensTheSpace() {
        CheckPwdActivity a = open(0);
        type(a, R.id.idPrivacyPwd, "abc123");
        type(a, R.id.idPrivacyConfirmPwd, "abc124");
        a.findViewById(R.id.idPrivacyOkButton).performClick();
        assertEquals("The two passwords differ.", hint(a));
        assertNull(settings.getString("password", null));

        type(a, R.id.idPrivacyConfirmPwd, "abc123");
        a.findViewById(R.id.idPrivacyOkButton).performClick();
        assertEquals(ABC123, settings.getString("password", null));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PrivacyMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void realPasswordOpensPrivacyDbFakeOneTheFakeSpaceWrongOneNothing() {
        settings.putString("password", ABC123);
        settings.putBoolean("fake_space_switch", true);
        settings.putString("fake_space_password", "fake1");

        CheckPwdActivity a = open(0);
        type(a, R.id.idPrivacyPwd, "zzz999");
        a.findViewById(R.id.idPrivacyOkButton).performClick();
        assertEquals("Wrong password.", hint(a));
        assertNull(shadowOf(a).getNextStartedActivity());
        type(a, R.id.idPrivacyPwd, "");
        a.findViewById(R.id.idPrivacyOkButton).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        type(a, R.id.idPrivacyPwd, "abc123");
        a.findViewById(R.id.idPrivacyOkButton).performClick();
        assertEquals(0, shadowOf(a).getNextStartedActivity().getIntExtra("show_mode", -1));

        type(a, R.id.idPrivacyPwd, "fake1");
        a.findViewById(R.id.idPrivacyOkButton).performClick();
        assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("show_mode", -1));
        assertTrue(a.isFinishing());

        settings.putBoolean("fake_space_switch", false);
        CheckPwdActivity b = open(0);
        type(b, R.id.idPrivacyPwd, "fake1");
        b.findViewById(R.id.idPrivacyOkButton).performClick();
        assertNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void changingThePasswordNeedsTheOldOne() {
        settings.putString("password", ABC123);
        CheckPwdActivity a = open(1);
        type(a, R.id.idPrivacyPrevPwd, "wrong1");
        type(a, R.id.idPrivacyPwd, "new123");
        type(a, R.id.idPrivacyConfirmPwd, "new123");
        a.findViewById(R.id.idPrivacyOkButton).performClick();
        assertEquals(ABC123, settings.getString("password", null));

        type(a, R.id.idPrivacyPrevPwd, "abc123");
        a.findViewById(R.id.idPrivacyOkButton).performClick();
        assertEquals(jp.velberia.kmsplus.AppUtils.md5("new123"), settings.getString("password", null));
        assertEquals("The password has been changed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsScreenStoresItsChoices() {
        settings.putString("password", ABC123);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        click(s, R.id.idPrivacySettingsHandleMethod, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, settings.getInt("sms_handle_method", -1));

        click(s, R.id.idPrivacySettingsPromptMethod, 0);
        assertEquals(false, settings.getBoolean("notification_bar_switch", true));

        click(s, R.id.idPrivacySettingsPasswordAndName, 1);
        enter("Secret");
        assertEquals("Secret", settings.getString("privacy_space_show_name", null));

        click(s, R.id.idPrivacySettingsFakeSpace, 0);
        assertEquals(true, settings.getBoolean("fake_space_switch", false));
        click(s, R.id.idPrivacySettingsFakeSpace, 1);
        enter("abc123");
        assertEquals("The fake space password must differ from the privacy password.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("", settings.getString("fake_space_password", null));
        click(s, R.id.idPrivacySettingsFakeSpace, 1);
        enter("fake1");
        assertEquals("fake1", settings.getString("fake_space_password", null));

        click(s, R.id.idPrivacySettingsPasswordAndName, 0);
        assertEquals(1, shadowOf(s).getNextStartedActivity().getIntExtra("show_type", -1));
    }

    private static void click(SettingsActivity s, int listId, int position) {
        ListView list = s.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Types into the input dialog that a settings row opened and confirms it. */
    private static void enter(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = findEditText(dialog.findViewById(android.R.id.custom));
        input.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static EditText findEditText(android.view.View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }
}
