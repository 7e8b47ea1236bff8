package com.ixvatra.security.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.drarivik.duba.ibattery.dependence.AppContext;
import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Collections;

import jp.velberia.kmsplus.ActivationChecker;
import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.DeviceInfoStore;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.OnlineAuthActivity;
import jp.velberia.kmsplus.OnlineAuthManager;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.error.UpgradeUserPrefs;
import jp.velberia.kmsplus.startDescription.StartDescriptionActivity;
import standin.ActivationServer;
import standin.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;
    private LicenseServer licence;
    private ActivationServer activation;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        licence = new LicenseServer();
        OnlineAuthManager.authUrl = licence.start();
        activation = new ActivationServer();
        ActivationChecker.serverUrl = activation.start();
    }

    @After
    public void tearDown() {
        licence.stop();
        activation.stop();
    }

    /** A user who installed the app before: consent given, permissions granted, device id kept. */
    private void returningUser() {
        UpgradeUserPrefs.setAllowEmailPolicy(app, true);
        StartFlow.grant(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        DeviceInfoStore.setDeviceId(app, "0123456789abcdef");
    }

    private SplashActivity launch() {
        return Robolectric.buildActivity(SplashActivity.class, StartFlow.launcherIntent()).setup().get();
    }

    @Test
    public void freshInstallAsksConsentAndPermissionsThenLandsOnOnlineAuth() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        SplashActivity splash = launch();

        TextView content = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.push_notify_dialog_content);
        assertEquals(app.getString(R.string.email_policy, app.getString(R.string.new_app_name)),
                content.getText().toString());
        StartFlow.clickInLatestDialog(R.id.push_notify_dialog_positive_button);
        StartFlow.grantPrompts(splash);

        Intent next = StartFlow.nextStarted(splash, 10000);
        assertEquals(OnlineAuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(StartFlow.finishes(splash, 5000));
        assertTrue(UpgradeUserPrefs.isAllowEmailPolicy(app));
        assertEquals(AppUtils.md5("9774d56d682e549c"), DeviceInfoStore.getDeviceId(app));
        assertTrue(licence.getSerialsAsked().isEmpty());
    }

    @Test
    public void decliningConsentClosesTheApp() throws Exception {
        SplashActivity splash = launch();

        StartFlow.clickInLatestDialog(R.id.push_notify_dialog_negative_button);

        assertTrue(splash.isFinishing());
        assertFalse(UpgradeUserPrefs.isAllowEmailPolicy(app));
        assertNull(StartFlow.nextStarted(splash, 0));
        assertEquals("", DeviceInfoStore.getDeviceId(app));
    }

    @Test
    public void storedLicenceRefusedByTheServerLeadsToOnlineAuthUnsaved() throws Exception {
        returningUser();
        app.getSharedPreferences("PreferencesFile", Context.MODE_PRIVATE).edit()
                .putString("License", "SN-EXPIRED").commit();
        licence.refuse("SN-EXPIRED", 5);

        SplashActivity splash = launch();

        Intent next = StartFlow.nextStarted(splash, 10000);
        assertEquals(OnlineAuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Collections.singletonList("SN-EXPIRED"), licence.getSerialsAsked());
        assertEquals("", AppPreferences.getInstance(app).getAuthCode());
        assertTrue(AppPreferences.getInstance(app).isSerialExpired());
    }

    @Test
    public void storedLicenceUncheckedForWantOfNetworkIsKeptAndOpensMain() throws Exception {
        returningUser();
        app.getSharedPreferences("PreferencesFile", Context.MODE_PRIVATE).edit()
                .putString("License", "SN-OFFLINE").commit();
        licence.stop();

        SplashActivity splash = launch();

        Intent next = StartFlow.nextStarted(splash, 10000);
        assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("SN-OFFLINE", AppPreferences.getInstance(app).getAuthCode());
        assertFalse(AppPreferences.getInstance(app).isAuthCodeState());
    }

    @Test
    public void recentlyVerifiedCodeOpensMain() throws Exception {
        returningUser();
        OnlineAuthManager.saveAuthResult(app, "SN-GOOD", true);

        SplashActivity splash = launch();

        Intent next = StartFlow.nextStarted(splash, 10000);
        assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(licence.getSerialsAsked().isEmpty());
    }

    @Test
    public void edition310FirstStartAsksConsentThenOpensTheIntro() throws Exception {
        AppConfig.setEdition(310);
        SplashActivity splash = launch();

        TextView content = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.push_notify_dialog_content);
        assertEquals(app.getString(R.string.email_policy, app.getString(R.string.app_name)),
                content.getText().toString());
        StartFlow.clickInLatestDialog(R.id.push_notify_dialog_positive_button);

        Intent next = StartFlow.nextStarted(splash, 0);
        assertEquals(StartDescriptionActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void edition310ReturningFreeUserWithoutPurchaseEndsOnOnlineAuth() throws Exception {
        AppConfig.setEdition(310);
        // A 310 build starts its billing in AppContext.onCreate.
        Method initBilling = AppContext.class.getDeclaredMethod("initBilling");
        initBilling.setAccessible(true);
        initBilling.invoke(app);
        returningUser();
        AppPreferences.getInstance(app).setStartupFlag(true);
        UpgradeUserPrefs.setUserType(app, UpgradeUserPrefs.TYPE_FREE);

        SplashActivity splash = launch();

        Intent next = StartFlow.nextStarted(splash, 10000);
        assertEquals(OnlineAuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(((AppContext) app).updatedPremium());
        assertFalse(((AppContext) app).isPremium());
    }

    @Test
    public void edition101SerialRefusedByTheActivationServerLeadsToOnlineAuth() throws Exception {
        AppConfig.setEdition(101);
        returningUser();
        app.getSharedPreferences("jp.velberia.kmsplusoem5_preferences", Context.MODE_PRIVATE).edit()
                .putString("save_sn", "COMPANY-SN").commit();

        SplashActivity splash = launch();

        Intent next = StartFlow.nextStarted(splash, 10000);
        assertEquals(OnlineAuthActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Collections.singletonList("COMPANY-SN"), activation.getSerialsAsked());
        assertEquals("", AppPreferences.getInstance(app).getAuthCode());
        assertFalse(AppPreferences.getInstance(app).isLitCity());
    }

    @Test
    public void edition215WithoutTheTapnowMarketOffersItsInstall() throws Exception {
        AppConfig.setEdition(215);
        returningUser();

        SplashActivity splash = launch();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_market_install_btn_ok));
        StartFlow.clickInLatestDialog(R.id.dialog_market_install_btn_ok);

        Intent next = StartFlow.nextStarted(splash, 0);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://www.tapnow.jp", next.getDataString());
        assertTrue(splash.isFinishing());
    }
}
