package jp.velberia.kmsplus.safeBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.GlobalScanService;
import jp.velberia.kmsplus.TestSupport;
import standin.PhishServer;

/**
 * The check of pages opened in other browsers: GlobalScanService hands each URL typed in Chrome
 * to PhishCheckUtil and shows BrowserBlockDialog for a phishing verdict.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherBrowserPhishingCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhishServer phishServer;
    private String phishUrl;
    private GlobalScanService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        phishServer = new PhishServer(AppUtils.appCode, AppUtils.apiKey);
        phishServer.addPhishingUrl("http://phish.example/login");
        phishUrl = AppUtils.phishUrl;
        AppUtils.phishUrl = phishServer.getUrl();
        AppPreferences.getInstance(app).setBrowserPhishingCheck(true);
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(GlobalScanService.class).create().get();
    }

    @After
    public void tearDown() {
        AppUtils.phishUrl = phishUrl;
        phishServer.stop();
    }

    private Dialog typeInChrome(String text) throws InterruptedException {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
        event.setPackageName("com.android.chrome");
        event.getText().add(text);
        service.onAccessibilityEvent(event);
        // The verdict arrives from the stand-in on another thread.
        long end = System.currentTimeMillis() + 3000;
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void phishingPageInChromeRaisesTheBlockDialog() throws Exception {
        Dialog dialog = typeInChrome("http://phish.example/login");

        assertTrue(dialog.isShowing());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        assertEquals(app.getString(R.string.browser_phishing_check),
                ((TextView) dialog.findViewById(R.id.browser_block_dialog_content)).getText().toString());
        dialog.findViewById(R.id.browser_block_dialog_positive_button).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void cleanPageRaisesNothing() throws Exception {
        assertNull(typeInChrome("http://good.example/"));
    }
}
