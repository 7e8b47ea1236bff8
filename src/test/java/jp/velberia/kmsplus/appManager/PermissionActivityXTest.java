package jp.velberia.kmsplus.appManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import jp.velberia.kmsplus.TestSupport;
import jp.velberia.kmsplus.clear.Await;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PermissionActivityXTest {
    private PermissionActivityX activity;
    private ListView groups;

    private static void install(String packageName, String label, boolean system, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private String count(int group) {
        return ((TextView) groups.getAdapter().getView(group, null, groups).findViewById(R.id.tv_desc)).getText().toString();
    }

    private void open() {
        activity = Robolectric.buildActivity(PermissionActivityX.class).setup().get();
        groups = activity.findViewById(R.id.layout_permission_manager_listview);
        final TextView title = activity.findViewById(R.id.layout_permission_manager_textview);
        Await.until(() -> "Apps that request each kind of access".contentEquals(title.getText()));
    }

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
        install("com.example.maps", "Maps", false, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission.read_contacts");
        install("com.example.id", "Id reader", false, Manifest.permission.READ_PHONE_STATE);
        install("com.example.quiet", "Quiet", false);
        install("com.example.systemgps", "System GPS", true, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void groupsCountTheUserAppsThatRequestTheirPermissions() {
        open();
        assertEquals(5, groups.getAdapter().getCount());
        assertEquals("1", count(0)); // location: once though Maps asks twice; the system app is left out
        assertEquals("1", count(1)); // phone state
        assertEquals("0", count(2)); // calls
        assertEquals("1", count(3)); // contacts, matched without case
        assertEquals("0", count(4)); // accounts
    }

    @Test
    public void aGroupOpensItsAppsAndAnAppItsDetails() {
        open();
        shadowOf(groups).performItemClick(2);
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(groups).performItemClick(0);
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(PermissionActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(Collections.singletonList("com.example.maps"), list.getStringArrayListExtra("pkgs"));
        assertEquals("Location", list.getStringExtra("name"));

        PermissionActivity apps = Robolectric.buildActivity(PermissionActivity.class, list).setup().get();
        ListView appList = apps.findViewById(R.id.lv_activity_permission);
        assertEquals(1, appList.getAdapter().getCount());
        TextView name = appList.getAdapter().getView(0, null, appList).findViewById(R.id.tv_name);
        assertEquals("Maps", name.getText().toString());
        shadowOf(appList).performItemClick(0);
        Intent details = shadowOf(apps).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.maps", details.getDataString());

        // back from the list after uninstalling Maps: the counts are taken again
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.maps");
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK, null);
        Await.until(() -> "0".equals(count(0)));
        assertEquals("0", count(3));
    }
}
