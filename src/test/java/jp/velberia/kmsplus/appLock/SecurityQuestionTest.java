package jp.velberia.kmsplus.appLock;

import static jp.velberia.kmsplus.appLock.LockFixtures.idle;
import static jp.velberia.kmsplus.appLock.LockFixtures.md5Hex;
import static jp.velberia.kmsplus.appLock.LockFixtures.storePassword;
import static jp.velberia.kmsplus.appLock.LockFixtures.storedPassword;
import static jp.velberia.kmsplus.appLock.LockFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Spinner;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.privacy.PrivacySettings;

@RunWith(RobolectricTestRunner.class)
public class SecurityQuestionTest {
    private Application app;
    private String[] questions;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        questions = app.getResources().getStringArray(R.array.app_lock_security_question);
        storePassword(app, "forgot1");
    }

    private SecurityQuestionSetActivity answer(String a1, String a2, String a3) {
        SecurityQuestionSetActivity activity = Robolectric.buildActivity(SecurityQuestionSetActivity.class).setup().get();
        idle();
        type(activity, R.id.securityAnswer_1, a1);
        type(activity, R.id.securityAnswer_2, a2);
        type(activity, R.id.securityAnswer_3, a3);
        return activity;
    }

    @Test
    public void answersAreCheckedAndStored() {
        SecurityQuestionSetActivity activity = answer("Rex", "Kobe", "123456789012345678901");
        activity.findViewById(R.id.securityQuestion_ok).performClick();
        assertEquals(app.getString(R.string.applcok_securityquestion_check_answer), ShadowToast.getTextOfLatestToast());
        assertTrue(new AppLockDbHelper(app).getSecurityAnswers().isEmpty());

        // a question already chosen in another spinner is refused and the spinner goes back
        Spinner second = activity.findViewById(R.id.securityQuestion_2);
        second.setSelection(0);
        idle();
        assertEquals(1, second.getSelectedItemPosition());
        assertEquals(app.getString(R.string.applock_securityquestion_same_selection), ShadowToast.getTextOfLatestToast());

        ((Spinner) activity.findViewById(R.id.securityQuestion_3)).setSelection(4);
        idle();
        type(activity, R.id.securityAnswer_3, "Sakura");
        activity.findViewById(R.id.securityQuestion_ok).performClick();

        List<PackagePair> stored = new AppLockDbHelper(app).getSecurityAnswers();
        assertEquals(3, stored.size());
        assertEquals(questions[0], stored.get(0).getFirst());
        assertEquals("Rex", stored.get(0).getSecond());
        assertEquals(questions[4], stored.get(2).getFirst());
        assertEquals("Sakura", stored.get(2).getSecond());
        assertTrue(new PrivacySettings(app).getBoolean("securityquestion_flag", false));
        assertEquals(AppLockActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rightAnswerLetsTheUserSetANewPassword() throws Exception {
        answer("Rex", "Kobe", "Sakura").findViewById(R.id.securityQuestion_ok).performClick();

        SecurityQuestionFoundPwdActivity found = Robolectric.buildActivity(SecurityQuestionFoundPwdActivity.class).setup().get();
        ((Spinner) found.findViewById(R.id.securityQuestion_1)).setSelection(1);
        idle();
        type(found, R.id.securityAnswer_1, "Rex");
        found.findViewById(R.id.securityQuestion_ok).performClick();
        assertEquals(app.getString(R.string.applock_securityquestion_wrong_answer), ShadowToast.getTextOfLatestToast());
        assertFalse(found.isFinishing());

        type(found, R.id.securityAnswer_1, "Kobe");
        found.findViewById(R.id.securityQuestion_ok).performClick();
        Intent reset = shadowOf(found).getNextStartedActivity();
        assertEquals(SecurityQuestionResetPwdActivity.class.getName(), reset.getComponent().getClassName());

        SecurityQuestionResetPwdActivity resetActivity = Robolectric.buildActivity(SecurityQuestionResetPwdActivity.class, reset).setup().get();
        type(resetActivity, R.id.securityquestion_reset_newpassword, "fresh1");
        type(resetActivity, R.id.securityquestion_reset_confirmpassword, "fresh2");
        resetActivity.findViewById(R.id.securityQuestion_ok).performClick();
        assertEquals(md5Hex("forgot1"), storedPassword(app));

        type(resetActivity, R.id.securityquestion_reset_confirmpassword, "fresh1");
        resetActivity.findViewById(R.id.securityQuestion_ok).performClick();
        assertEquals(md5Hex("fresh1"), storedPassword(app));
        assertTrue(resetActivity.isFinishing());
    }
}
