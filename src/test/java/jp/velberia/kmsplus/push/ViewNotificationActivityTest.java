package jp.velberia.kmsplus.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ViewNotificationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    private ViewNotificationActivity openHistory() throws InterruptedException {
        ViewNotificationActivity history = Robolectric.buildActivity(ViewNotificationActivity.class).setup().get();
        ListView list = history.findViewById(R.id.show_notification_list);
        long end = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (ShadowAlertDialog.getLatestAlertDialog() == null && list.getAdapter().getCount() < 2
                && System.currentTimeMillis() < end);
        return history;
    }

    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.show_notification_title)).getText().toString();
    }

    @Test
    public void historyListsOpensAndDeletesNotices() throws Exception {
        PushDatabase.insertNotification(app, 1, "Welcome", "Thanks for installing.", "dest:main");
        Thread.sleep(5);
        PushDatabase.insertNotification(app, 2, "Maintenance", "Tonight.", "http://info.example/maintenance");

        ViewNotificationActivity history = openHistory();
        ListView list = history.findViewById(R.id.show_notification_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Maintenance", title(list, 0));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent page = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://info.example/maintenance", page.getDataString());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(NewMainActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Welcome", title(list, 0));
        assertEquals(1, PushDatabase.loadNotifications(app).size());
        assertEquals("Welcome", PushDatabase.loadNotifications(app).get(0).get("title"));
    }

    @Test
    public void emptyHistorySaysSo() throws Exception {
        openHistory();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_item_notification), shadowOf(dialog).getMessage().toString());
        assertNull(PushDatabase.loadNotifications(app));
    }
}
