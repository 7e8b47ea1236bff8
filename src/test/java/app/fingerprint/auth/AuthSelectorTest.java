package app.fingerprint.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.R;
import app.fingerprint.callback.FingerprintCallback;
import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.appLock.AppLockLayerActivity;

@RunWith(RobolectricTestRunner.class)
public class AuthSelectorTest {
    private final List<String> events = new ArrayList<>();
    private final FingerprintCallback callback = new FingerprintCallback() {
        public void onSuccess() { events.add("success"); }
        public void onSetupFailed() { events.add("setupFailed"); }
        public void onUnsupported() { events.add("unsupported"); }
        public void onFailure() { events.add("failure"); }
        public void onCancel() { events.add("cancel"); }
    };
    private FragmentActivity activity;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        activity = Robolectric.buildActivity(AppLockLayerActivity.class).setup().get();
    }

    @Test
    public void belowMarshmallowOnlyReportsUnsupported() {
        new AuthSelector(activity, null, null, callback).authenticate(22);

        assertEquals(List.of("unsupported"), events);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FingerprintBottomDialogFragment"));
    }

    @Test
    public void marshmallowToOreoUsesTheBottomDialog() {
        new AuthSelector(activity, null, null, callback).authenticate(26);
        assertEquals(List.of("setupFailed"), events);
        events.clear();

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager fingerprints = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        ((ShadowFingerprintManager) Shadow.extract(fingerprints)).setIsHardwareDetected(true);
        ((ShadowFingerprintManager) Shadow.extract(fingerprints)).setHasEnrolledFingerprints(true);
        new AuthSelector(activity, null, FingerprintManagerCompat.from(activity), callback).authenticate(26);
        shadowOf(Looper.getMainLooper()).idle();

        FingerprintDialogFragment dialog = (FingerprintDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("FingerprintBottomDialogFragment");
        assertTrue(dialog.getDialog().isShowing());

        ((ShadowFingerprintManager) Shadow.extract(fingerprints)).authenticationSucceeds();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));

        assertEquals(List.of("success"), events);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("FingerprintBottomDialogFragment"));
    }

    @Test
    public void cancelJustAfterAMatchReportsOnlyTheCancel() {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        FingerprintManager fingerprints = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
        ((ShadowFingerprintManager) Shadow.extract(fingerprints)).setIsHardwareDetected(true);
        ((ShadowFingerprintManager) Shadow.extract(fingerprints)).setHasEnrolledFingerprints(true);
        new AuthSelector(activity, null, FingerprintManagerCompat.from(activity), callback).authenticate(26);
        shadowOf(Looper.getMainLooper()).idle();
        FingerprintDialogFragment dialog = (FingerprintDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("FingerprintBottomDialogFragment");

        ((ShadowFingerprintManager) Shadow.extract(fingerprints)).authenticationSucceeds();
        dialog.getDialog().findViewById(R.id.fingerprint_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));

        assertEquals(List.of("cancel"), events);
    }

    @Test
    public void pieAndLaterUseBiometricPrompt() {
        new AuthSelector(activity, null, null, callback).authenticate(28);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowBiometricPrompt.failCurrentSessionOnce();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("failure", "success"), events);
    }
}
