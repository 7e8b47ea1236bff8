package jp.velberia.kmsplus.traffic;

import static jp.velberia.kmsplus.traffic.TrafficTests.context;
import static jp.velberia.kmsplus.traffic.TrafficTests.counters;
import static jp.velberia.kmsplus.traffic.TrafficTests.fireTrafficAlarm;
import static jp.velberia.kmsplus.traffic.TrafficTests.idle;
import static jp.velberia.kmsplus.traffic.TrafficTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.TestSupport;

/** The traffic screens: refresh loop, Wi-Fi switch, the older single screen and the per-app ranking. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrafficScreensTest {

    @After
    public void tearDown() {
        AppConfig.setEdition(300);
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        ShadowTrafficStats.restoreDefaults();
        ShadowSettings.setCanDrawOverlays(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TrafficDefenseManager.getInstance(context()).registerUpdateAlarm();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theMobileTabRefreshesWhileShownAndStopsWhenLeft() throws Exception {
        counters(1024, 0);
        fireTrafficAlarm();
        final List<Thread> loops = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread thread = new Thread(task);
            loops.add(thread);
            thread.start();
        });
        counters(2048, 0);
        ActivityController<TrafficDefenseMainActivity> controller =
                Robolectric.buildActivity(TrafficDefenseMainActivity.class).setup();
        TrafficDefenseMainActivity activity = controller.get();
        waitFor(() -> "1.00MB".equals(text(activity, R.id.today_traffic_2g3g_value)));

        counters(4096, 0);
        // wakes the loops from their 20-second sleep
        for (Thread loop : loops) {
            waitFor(() -> loop.getState() == Thread.State.TIMED_WAITING);
            loop.interrupt();
        }
        waitFor(() -> "3.00MB".equals(text(activity, R.id.today_traffic_2g3g_value)));

        controller.pause();
        for (Thread loop : loops) {
            waitFor(() -> loop.getState() == Thread.State.TIMED_WAITING);
            loop.interrupt();
            loop.join(5000);
            assertFalse(loop.isAlive());
        }
        controller.stop().destroy();
    }

    @Test
    public void theWifiSwitchTurnsWifiOffAndOn() {
        WifiManager wifi = context().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<TrafficDefenseMainActivity> controller =
                Robolectric.buildActivity(TrafficDefenseMainActivity.class).setup();
        ViewGroup pager = controller.get().findViewById(R.id.activity_phone_block_main_viewpager);
        View wifiPage = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(R.id.today_traffic_wifi_value) != null) wifiPage = pager.getChildAt(i);
        }
        View wifiSwitch = wifiPage.findViewById(R.id.fragment_traffic_defense_wifi_switch)
                .findViewById(R.id.layout_limage_mtext_rimage_rimage);
        assertEquals(R.drawable.switch_on_normal, shadowOf(wifiSwitch.getBackground()).getCreatedFromResId());

        wifiSwitch.performClick();
        assertFalse(wifi.isWifiEnabled());
        assertEquals(R.drawable.switch_off_normal, shadowOf(wifiSwitch.getBackground()).getCreatedFromResId());
        wifiSwitch.performClick();
        assertTrue(wifi.isWifiEnabled());
        controller.pause().stop().destroy();
    }

    @Test
    public void edition110ShowsTheWifiPageOnlyWithoutTabsOrSettings() {
        AppConfig.setEdition(110);
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<TrafficDefenseMainActivity> controller =
                Robolectric.buildActivity(TrafficDefenseMainActivity.class).setup();
        TrafficDefenseMainActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.activity_phone_block_main_viewpager);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.today_traffic_wifi_value) != null);
        assertEquals(null, activity.findViewById(R.id.today_traffic_2g3g_value));
        assertEquals(View.GONE, activity.findViewById(R.id.activity_phone_block_main_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_header_setting_layout).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void theOlderTrafficScreenShowsTodayAndTheRest() throws Exception {
        counters(1024, 0);
        fireTrafficAlarm();
        counters(1024 + 5120, 0);
        fireTrafficAlarm();
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<TrafficDefenseActivity> controller = Robolectric.buildActivity(TrafficDefenseActivity.class).setup();
        TrafficDefenseActivity activity = controller.get();
        waitFor(() -> "5.00MB".equals(text(activity, R.id.today_traffic_2g3g_value)));
        assertEquals("795.00MB", text(activity, R.id.month_left_2g3g_traffic));

        activity.findViewById(R.id.fragment_traffic_defense_2g3g_switch).performClick();
        assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS,
                shadowOf((Application) context()).getNextStartedActivity().getAction());
        controller.pause().stop().destroy();
    }

    private static void installed(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(info);
        shadowOf(context().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
    }

    private static TrafficRecord stored(String packageName, String name, double today, double month) {
        TrafficRecord record = new TrafficRecord();
        record.packageName = packageName;
        record.name = name;
        record.type = 1;
        record.todayTraffic = today;
        record.monthTraffic = month;
        return record;
    }

    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            HashMap<?, ?> item = (HashMap<?, ?>) list.getAdapter().getItem(i);
            TextView traffic = list.getAdapter().getView(i, null, list).findViewById(R.id.layout_limage_mtext_rtext_rtext);
            names.add(item.get("appName") + " " + traffic.getText());
        }
        return names;
    }

    @Test
    public void theRankingRowOfEachTrafficScreenOpensTheRanking() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        installed("com.example.maps", "Maps");
        installed("com.example.mail", "Mail");
        List<TrafficRecord> records = new ArrayList<>();
        records.add(stored("com.example.maps", "Maps", 300, 1000));
        records.add(stored("com.example.mail", "Mail", 100, 5000));
        new TrafficDatabase(context()).saveProcessTraffic(0, records);

        ActivityController<TrafficDefenseMainActivity> main = Robolectric.buildActivity(TrafficDefenseMainActivity.class).setup();
        main.get().findViewById(R.id.traffic_defense_rank_item).performClick();
        Intent fromMain = shadowOf((Application) context()).getNextStartedActivity();
        main.pause().stop().destroy();
        ActivityController<TrafficDefenseActivity> older = Robolectric.buildActivity(TrafficDefenseActivity.class).setup();
        older.get().findViewById(R.id.traffic_defense_rank_item).performClick();
        Intent fromOlder = shadowOf((Application) context()).getNextStartedActivity();
        older.pause().stop().destroy();
        assertEquals(TrafficRankListActivity.class.getName(), fromMain.getComponent().getClassName());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        TrafficRankListActivity ranking = Robolectric.buildActivity(TrafficRankListActivity.class, fromOlder).setup().get();
        idle();
        assertEquals("[Maps 300.00KB, Mail 100.00KB]", rows(ranking.findViewById(R.id.traffic_ranklist_listview)).toString());
    }

    @Test
    public void theRankingListsAppsByTodayOrByMonthAndOpensTheirSettings() {
        installed("com.example.maps", "Maps");
        installed("com.example.mail", "Mail");
        List<TrafficRecord> records = new ArrayList<>();
        records.add(stored("com.example.maps", "Maps", 300, 1000));
        records.add(stored("com.example.mail", "Mail", 100, 5000));
        records.add(stored("com.example.gone", "Gone", 50, 60));
        new TrafficDatabase(context()).saveProcessTraffic(0, records);

        TrafficRankListActivity activity = Robolectric.buildActivity(TrafficRankListActivity.class).setup().get();
        idle();
        ListView list = activity.findViewById(R.id.traffic_ranklist_listview);
        assertEquals("[Maps 300.00KB, Mail 100.00KB, Gone 50.00KB]", rows(list).toString());

        activity.findViewById(R.id.traffic_ranklist_tipshow).performClick();
        PopupWindow popup = shadowOf((Application) context()).getLatestPopupWindow();
        ListView types = popup.getContentView().findViewById(R.id.layout_popmenu_listview);
        types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
        idle();
        assertEquals("This month", text(activity, R.id.layout_ltext_rimage_ltext));
        assertEquals("[Mail 4.88M, Maps 1000.00KB, Gone 60.00KB]", rows(list).toString());

        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("This app is no longer installed.", ShadowToast.getTextOfLatestToast());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent settings = shadowOf((Application) context()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.mail", settings.getDataString());
    }
}
