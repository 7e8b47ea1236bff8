package com.ixvatra.security.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import jp.velberia.kmsplus.ActivationChecker;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.OnlineAuthActivity;
import jp.velberia.kmsplus.OnlineAuthManager;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.error.UpgradeUserPrefs;
import standin.ActivationServer;
import standin.LicenseServer;
import standin.PaidUserServer;

/**
 * The start command (not a test; run it alone with mvn -B -o -q test -Dtest=StartRun): starts the
 * app as a new user does, with the stand-in servers on 127.0.0.1, and prints each screen met up to
 * OnlineAuthActivity and, through its trial button, NewMainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    private static void print(String text) {
        System.out.println(text);
    }

    @Test
    public void start() throws Exception {
        TestSupport.resetSingletons();
        LicenseServer licence = new LicenseServer();
        ActivationServer activation = new ActivationServer();
        PaidUserServer paidUsers = new PaidUserServer();
        OnlineAuthManager.authUrl = licence.start();
        ActivationChecker.serverUrl = activation.start();
        UpgradeUserPrefs.paidUserUrl = paidUsers.start();
        print("Stand-ins: licence " + OnlineAuthManager.authUrl + ", activation " + ActivationChecker.serverUrl
                + ", paid users " + UpgradeUserPrefs.paidUserUrl);
        try {
            Intent intent = StartFlow.launcherIntent();
            print("Launcher intent: " + intent);
            Activity current = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
            print(StartFlow.describe(current));
            Dialog consent = ShadowDialog.getLatestDialog();
            if (consent != null && consent.isShowing()) {
                print("Dialog:\n" + StartFlow.describe(consent.getWindow().getDecorView()));
                print("-> tap " + ((android.widget.Button) consent.findViewById(R.id.push_notify_dialog_positive_button)).getText());
                StartFlow.clickInLatestDialog(R.id.push_notify_dialog_positive_button);
            }
            StartFlow.grantPrompts(current);
            print("-> permission prompts answered: allow");

            while (!(current instanceof OnlineAuthActivity) && !(current instanceof NewMainActivity)) {
                Intent next = StartFlow.nextStarted(current, 15000);
                if (next == null) {
                    print("No further screen from " + current.getClass().getName());
                    return;
                }
                print("-> starts " + next.getComponent().getClassName());
                current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                StartFlow.grantPrompts(current);
            }
            print(StartFlow.describe(current));

            View tryButton = current.findViewById(R.id.try_button);
            if (tryButton != null && tryButton.isShown()) {
                print("-> tap " + ((android.widget.Button) tryButton).getText());
                tryButton.performClick();
                Intent next = StartFlow.nextStarted(current, 5000);
                print("-> starts " + next.getComponent().getClassName());
                Activity main = Robolectric.buildActivity(NewMainActivity.class, next).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                print(StartFlow.describe(main));
            }
        } finally {
            licence.stop();
            activation.stop();
            paidUsers.stop();
        }
    }
}
