package jp.velberia.kmsplus.tapnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.TestSupport;

/** Edition 215: the plan check against the Tapnow market service, which is not installed here. */
@RunWith(RobolectricTestRunner.class)
public class TapnowVerifyActivityTest {
    private Application app;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        AppConfig.setEdition(215);
    }

    private void waitFor(Runnable idle, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle.run();
        }
    }

    @Test
    public void planCheckWithoutTheMarketOffersThePlanAndAFailedPaymentCloses() throws Exception {
        TapnowPrefs.getInstance(app).putBoolean("hasVerify", true);
        ActivityController<TapnowVerifyActivity> controller =
                Robolectric.buildActivity(TapnowVerifyActivity.class).setup();
        final TapnowVerifyActivity activity = controller.get();
        controller.windowFocusChanged(true);
        Runnable idle = new Runnable() {
            public void run() {
                shadowOf(Looper.getMainLooper()).idle();
            }
        };

        waitFor(idle, () -> ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof PurchaseDialog);
        assertFalse(TapnowPrefs.getInstance(app).getBoolean2("hasVerify", true));

        offer.findViewById(R.id.dialog_oem4_buy_btn_ok).performClick();
        waitFor(idle, () -> activity.isFinishing());

        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.oem4_tapnow_pay_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(TapnowPrefs.getInstance(app).getBoolean2("hasVerify", true));
    }

    @Test
    public void transparentActivityClosesAtOnce() {
        TapnowTransparentActivity activity = Robolectric.buildActivity(TapnowTransparentActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
