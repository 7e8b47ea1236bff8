package jp.velberia.kmsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.drarivik.duba.ibattery.dependence.AppContext;
import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import standin.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class OnlineAuthActivityTest {
    private Application app;
    private LicenseServer licence;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        licence = new LicenseServer();
        OnlineAuthManager.authUrl = licence.start();
    }

    @After
    public void tearDown() {
        licence.stop();
    }

    private OnlineAuthActivity launch() {
        return Robolectric.buildActivity(OnlineAuthActivity.class).setup().get();
    }

    /** Types serial, taps the activate button and waits for the answer's toast. */
    private String submit(OnlineAuthActivity activity, String serial) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.online_auth_code_edit)).setText(serial);
        int toasts = ShadowToast.shownToastCount();
        activity.findViewById(R.id.online_auth_button).performClick();
        long end = System.currentTimeMillis() + 10000;
        while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachRefusalCodeShowsItsOwnMessage() throws Exception {
        int[] messages = {0, 0, R.string.verify_active_code_upper_limit, R.string.verify_active_code_no_exist,
                R.string.verify_active_code_wrong_version, R.string.verify_active_code_wrong_expired,
                R.string.verify_active_code_not_valid, R.string.verify_active_code_not_valid,
                R.string.verify_active_code_tip};
        OnlineAuthActivity activity = launch();
        for (int code = 2; code <= 8; code++) {
            licence.refuse("SN-" + code, code);

            assertEquals("code " + code, app.getString(messages[code]), submit(activity, "SN-" + code));
            assertEquals("", AppPreferences.getInstance(app).getAuthCode());
            assertFalse(AppPreferences.getInstance(app).isAuthCodeState());
        }
        assertEquals(app.getString(R.string.verify_active_code_no_exist), submit(activity, "NEVER-ISSUED"));
        assertEquals(8, licence.getSerialsAsked().size());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptySerialIsCaughtBeforeAsking() throws Exception {
        OnlineAuthActivity activity = launch();

        assertEquals(app.getString(R.string.please_input_correct_auth_code), submit(activity, "   "));
        assertTrue(licence.getSerialsAsked().isEmpty());
    }

    @Test
    public void withoutNetworkTheServerIsNotAskedAndTheNetworkMessageShows() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        OnlineAuthActivity activity = launch();

        assertEquals(app.getString(R.string.verify_active_code_network_error), submit(activity, "SN-1"));
        assertTrue(licence.getSerialsAsked().isEmpty());
    }

    @Test
    public void aSerialAcceptedEarlierTodayIsNotAskedAgainAndOpensMain() throws Exception {
        app.getSharedPreferences("PreferencesFile", Context.MODE_PRIVATE).edit()
                .putString("today_is_ok", new SimpleDateFormat("yyyy-MM-dd").format(new Date())).commit();
        OnlineAuthActivity activity = launch();

        ((EditText) activity.findViewById(R.id.online_auth_code_edit)).setText("SN-TODAY");
        activity.findViewById(R.id.online_auth_button).performClick();
        Intent next = null;
        long end = System.currentTimeMillis() + 10000;
        while (next == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }

        assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SN-TODAY", AppPreferences.getInstance(app).getAuthCode());
        assertTrue(AppPreferences.getInstance(app).isAuthCodeState());
        assertTrue(licence.getSerialsAsked().isEmpty());
    }

    @Test
    public void trialButtonOpensMainDuringTheTrial() {
        OnlineAuthActivity activity = launch();
        Button tryButton = (Button) activity.findViewById(R.id.try_button);
        assertTrue(tryButton.isEnabled());

        tryButton.performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trialButtonIsOffOnceFourteenDaysHavePassed() {
        AppPreferences.getInstance(app).setTryFirstDay(System.currentTimeMillis() - 15L * 24 * 60 * 60 * 1000);

        OnlineAuthActivity activity = launch();

        assertFalse(activity.findViewById(R.id.try_button).isEnabled());
    }

    @Test
    public void edition310SubscriptionPurchaseEndsUnpaidAndStays() throws Exception {
        AppConfig.setEdition(310);
        // A 310 build starts its billing in AppContext.onCreate.
        Method initBilling = AppContext.class.getDeclaredMethod("initBilling");
        initBilling.setAccessible(true);
        initBilling.invoke(app);
        shadowOf(Looper.getMainLooper()).idle();
        OnlineAuthActivity activity = launch();
        Button monthly = (Button) activity.findViewById(R.id.online_auth_button);
        assertEquals(app.getString(R.string.premium_monthly), monthly.getText().toString());

        monthly.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(((AppContext) app).isPremium());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void shopLinkOpensTheEditionsShopPage() {
        OnlineAuthActivity standard = launch();
        standard.findViewById(R.id.buy_auth_code_bt).performClick();
        Intent shop = shadowOf(standard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("https://shop.example/shopping/products/list.php?category_id=6&&bb="
                + AppConfig.VersionInfo.getVersionName(), shop.getDataString());

        AppConfig.setEdition(321);
        OnlineAuthActivity edition321 = launch();
        edition321.findViewById(R.id.buy_auth_code_bt).performClick();
        assertEquals("https://shop.example/shopping/products/list.php?category_id=6&&bb=3.7",
                shadowOf(edition321).getNextStartedActivity().getDataString());
    }
}
