package jp.velberia.kmsplus.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.ikingsoftjp.onlytablet.R;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        AppConfig.setEdition(102);
    }

    @Test
    public void dragGridShortcutsAndCheckUpOpenTheirScreens() {
        NewMainActivity activity = Robolectric.buildActivity(NewMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drops what startup started
        }

        RecyclerView grid = ((DragListView) activity.findViewById(R.id.drag_list_view)).getRecyclerView();
        grid.measure(0, 0);
        grid.layout(0, 0, 4000, 2000);
        List<String> started = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                started.add(intent.getComponent().getClassName().replace("jp.velberia.kmsplus.", ""));
            }
        }
        assertEquals(Arrays.asList("anti.AntiScanMainActivity", "traffic.TrafficDefenseMainActivity",
                "safeBrowser.TabSwitcherWebActivity", "burglar.BurglarLoginActivity",
                "appManager.PermissionActivityX", "appLock.AppLockPwdActivity", "appManager.AppManagerMainActivity",
                "clear.PhoneClearMainActivity", "bluelightcut.BlueLightCutMainActivity"), started);

        activity.findViewById(R.id.main_phone_check_button).performClick();
        assertEquals("jp.velberia.kmsplus.exam.PhoneExamMainActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
