package com.drarivik.duba.ibattery.dependence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.debug.CrashHandler;
import jp.velberia.kmsplus.error.BillingHelper;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {
    private AppContext app;
    private Thread.UncaughtExceptionHandler installedHandler;

    @Before
    public void setUp() {
        installedHandler = Thread.getDefaultUncaughtExceptionHandler();
        TestSupport.resetSingletons();
        BillingHelper.clearOwned();
        app = (AppContext) RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        BillingHelper.clearOwned();
    }

    private List<String> broadcastActions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /** What AppContext.onCreate does for a 310 (Google Play) build. */
    private void startAs310() throws Exception {
        AppConfig.setEdition(310);
        Method initBilling = AppContext.class.getDeclaredMethod("initBilling");
        initBilling.setAccessible(true);
        initBilling.invoke(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void processStartSetsTheStandardEditionAndTheCrashHandlerWithoutBilling() {
        assertTrue(AppConfig.isEdition300());
        assertTrue(installedHandler instanceof CrashHandler);
        assertNull(app.iabHelper);
        assertFalse(app.isBillingReady());
        assertEquals(app, AppContext.getInstance());
    }

    @Test
    public void edition310BillingSetupThenPremiumCheckAnswersUnpaid() throws Exception {
        startAs310();
        assertTrue(app.isBillingReady());
        assertTrue(broadcastActions().contains("com.ixvatra.security.main.action.check"));

        app.checkPremium();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.updatedPremium());
        assertFalse(app.isPremium());
        assertFalse(AppPreferences.getInstance(app).isNosnPremium());
        assertTrue(broadcastActions().contains("com.ixvatra.security.main.action.premium"));
        assertTrue(app.getSkuDetailsMap().containsKey(AppContext.PREMIUM_MONTHLY));
    }

    @Test
    public void edition310OwnedMonthlySubscriptionIsPremium() throws Exception {
        BillingHelper.setOwned(AppContext.PREMIUM_MONTHLY, "subs");
        startAs310();

        app.checkPremium();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(app.isPremium());
        assertTrue(AppPreferences.getInstance(app).isNosnPremium());
        assertFalse(AppPreferences.getInstance(app).isSerialExpired());
    }
}
