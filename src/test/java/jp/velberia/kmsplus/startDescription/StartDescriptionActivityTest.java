package jp.velberia.kmsplus.startDescription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.drarivik.duba.ibattery.dependence.AppContext;
import com.ikingsoftjp.onlytablet.R;
import com.ixvatra.security.main.StartFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.DeviceInfoStore;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.OnlineAuthActivity;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.error.BillingHelper;
import jp.velberia.kmsplus.error.UpgradeUserPrefs;
import standin.PaidUserServer;

/** Edition 310 (Google Play): intro pages, access, paid-user check and billing premium check. */
@RunWith(RobolectricTestRunner.class)
public class StartDescriptionActivityTest {
    private AppContext app;
    private PaidUserServer paidUsers;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        BillingHelper.clearOwned();
        app = (AppContext) RuntimeEnvironment.getApplication();
        paidUsers = new PaidUserServer();
        UpgradeUserPrefs.paidUserUrl = paidUsers.start();
        // A 310 build starts its billing in AppContext.onCreate.
        AppConfig.setEdition(310);
        Method initBilling = AppContext.class.getDeclaredMethod("initBilling");
        initBilling.setAccessible(true);
        initBilling.invoke(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        paidUsers.stop();
        BillingHelper.clearOwned();
    }

    private void signInGoogle(String email) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(email, "com.google"));
    }

    /** Intro: next, skip to the access page, allow access and answer yes to each prompt. */
    private StartDescriptionActivity throughIntro() {
        StartDescriptionActivity intro = Robolectric.buildActivity(StartDescriptionActivity.class).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.activity_start_description_viewpager);
        intro.findViewById(R.id.startup_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        intro.findViewById(R.id.startup_skip).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.startup_set_access).getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.startup_next).getVisibility());

        intro.findViewById(R.id.startup_set_access).performClick();
        StartFlow.grantPrompts(intro);
        assertTrue(AppPreferences.getInstance(app).isStartupFlag());
        assertFalse(DeviceInfoStore.getDeviceId(app).isEmpty());
        return intro;
    }

    @Test
    public void freeAccountWithoutPurchaseEndsOnOnlineAuth() throws Exception {
        signInGoogle("free@example.com");
        StartDescriptionActivity intro = throughIntro();

        Intent next = StartFlow.nextStarted(intro, 10000);
        assertEquals(OnlineAuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UpgradeUserPrefs.TYPE_FREE, UpgradeUserPrefs.getUserType(app));
        assertTrue(app.updatedPremium());
        assertFalse(app.isPremium());
    }

    @Test
    public void accountThePaidUserServerKnowsOpensMain() throws Exception {
        paidUsers.addPaidAccount("paid@example.com");
        signInGoogle("paid@example.com");
        StartDescriptionActivity intro = throughIntro();

        Intent next = StartFlow.nextStarted(intro, 10000);
        assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(UpgradeUserPrefs.TYPE_PAY, UpgradeUserPrefs.getUserType(app));
        assertTrue(AppPreferences.getInstance(app).isNosnPremium());
    }

    @Test
    public void ownedSubscriptionOpensMainWithoutAGoogleAccountCheck() throws Exception {
        BillingHelper.setOwned(AppContext.PREMIUM_YEARLY, "subs");
        StartDescriptionActivity intro = throughIntro();

        Intent next = StartFlow.nextStarted(intro, 10000);
        assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(app.isPremium());
        assertTrue(AppPreferences.getInstance(app).isNosnPremium());
        assertEquals(UpgradeUserPrefs.TYPE_UNKNOWN, UpgradeUserPrefs.getUserType(app));
    }
}
