package jp.velberia.kmsplus.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.WindowManager;
import android.widget.Button;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import jp.velberia.kmsplus.GlobalScanService;
import jp.velberia.kmsplus.TestSupport;

/**
 * The warning GlobalScanService raises over other browsers (its phishing verdict path is tested
 * in SystemBoundServicesTest).
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserBlockDialogTest {
    private GlobalScanService service;

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        service = Robolectric.setupService(GlobalScanService.class);
    }

    @Test
    public void warningIsAnOverlayThatOnlyItsButtonsClose() {
        ShadowSettings.setCanDrawOverlays(true);

        new BrowserBlockDialog(service).show("Phishing!");

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, dialog.getWindow().getAttributes().type);
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        Button cancel = dialog.findViewById(R.id.browser_block_dialog_negative_button);
        assertEquals(service.getString(R.string.cancer), cancel.getText().toString());
        cancel.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutOverlayPermissionNothingIsShown() {
        ShadowSettings.setCanDrawOverlays(false);

        new BrowserBlockDialog(service).show("Phishing!");

        assertNull(ShadowDialog.getLatestDialog());
    }
}
