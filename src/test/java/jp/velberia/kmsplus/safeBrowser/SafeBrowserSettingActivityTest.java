package jp.velberia.kmsplus.safeBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ikingsoftjp.onlytablet.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import jp.velberia.kmsplus.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class SafeBrowserSettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.resetSingletons();
    }

    private static void clickRow(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, position);
    }

    private static void longClickRow(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
    }

    /** Starts the activity that the given one started, as the system would. */
    private static <T extends android.app.Activity> T startedActivity(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the editor's result back to the list that started it for a result. */
    private static void returnResult(android.app.Activity list, android.app.Activity editor) {
        assertTrue(editor.isFinishing());
        Intent request = shadowOf(list).peekNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    private static String rowUrl(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.web_blacklist_listview_item_url)).getText().toString();
    }

    @Test
    public void settingRowsOpenTheirScreens() {
        SafeBrowserSettingActivity settings = Robolectric.buildActivity(SafeBrowserSettingActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.activity_safe_browser_setting_listview);
        assertEquals(4, rows.getAdapter().getCount());

        Class<?>[] screens = {EditHomepageActivity.class, WebBlackListActivity.class, WebBookmarkListActivity.class,
                jp.velberia.kmsplus.bluelightcut.BlueLightCutMainActivity.class};
        for (int i = 0; i < screens.length; i++) {
            clickRow(rows, i);
            assertEquals(screens[i].getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void blacklistAddEditAndDeleteThroughTheScreens() {
        WebBlackListActivity list = Robolectric.buildActivity(WebBlackListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.web_list);

        list.findViewById(R.id.web_list_add).performClick();
        EditBlackListActivity editor = startedActivity(list, EditBlackListActivity.class);
        ((EditText) editor.findViewById(R.id.idAddBlackListURL)).setText("https://bad.example/");
        editor.findViewById(R.id.idAddBlackListNameOkButton).performClick();
        returnResult(list, editor);
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("bad.example", rowUrl(listView, 0));

        clickRow(listView, 0);
        editor = startedActivity(list, EditBlackListActivity.class);
        EditText url = editor.findViewById(R.id.idAddBlackListURL);
        assertEquals("bad.example", url.getText().toString());
        url.setText("worse.example");
        editor.findViewById(R.id.idAddBlackListNameOkButton).performClick();
        returnResult(list, editor);
        assertEquals("worse.example", rowUrl(listView, 0));
        assertEquals("worse.example", BlacklistDao.readAll(app).get(0).getUrl());

        longClickRow(listView, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, listView.getAdapter().getCount());
        assertEquals(0, BlacklistDao.readAll(app).size());
    }

    @Test
    public void blacklistEditorRefusesBadAndDoubleUrls() {
        BlacklistEntry entry = new BlacklistEntry();
        entry.setUrl("bad.example");
        BlacklistDao.addEntry(app, entry, true);
        Intent add = new Intent(app, EditBlackListActivity.class).putExtra("mode", "add");

        EditBlackListActivity editor = Robolectric.buildActivity(EditBlackListActivity.class, add).setup().get();
        ((EditText) editor.findViewById(R.id.idAddBlackListURL)).setText("not a url");
        editor.findViewById(R.id.idAddBlackListNameOkButton).performClick();
        assertFalse(editor.isFinishing());

        ((EditText) editor.findViewById(R.id.idAddBlackListURL)).setText("http://bad.example");
        editor.findViewById(R.id.idAddBlackListNameOkButton).performClick();
        assertFalse(editor.isFinishing());
        assertEquals(1, BlacklistDao.readAll(app).size());
    }

    @Test
    public void bookmarksAddEditDeleteAndOpen() {
        WebBookmarkListActivity list = Robolectric.buildActivity(WebBookmarkListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.web_list);

        list.findViewById(R.id.web_list_add).performClick();
        EditBookmarkActivity editor = startedActivity(list, EditBookmarkActivity.class);
        ((EditText) editor.findViewById(R.id.idAddBookmarkURL)).setText("http://news.example/");
        editor.findViewById(R.id.idAddBookmarkOkButton).performClick();
        assertFalse("a bookmark needs a name", editor.isFinishing());
        ((EditText) editor.findViewById(R.id.idAddBookmarkName)).setText("News");
        editor.findViewById(R.id.idAddBookmarkOkButton).performClick();
        returnResult(list, editor);
        assertEquals("news.example", rowUrl(listView, 0));

        longClickRow(listView, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        editor = startedActivity(list, EditBookmarkActivity.class);
        ((EditText) editor.findViewById(R.id.idAddBookmarkName)).setText("Daily news");
        editor.findViewById(R.id.idAddBookmarkOkButton).performClick();
        returnResult(list, editor);
        assertEquals("Daily news", BookmarkDao.readAll(app).get(0).getName());

        clickRow(listView, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(TabSwitcherWebActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("bookmark", open.getStringExtra("return_type"));
        assertEquals("news.example", open.getStringExtra(BookmarkDao.bookmarkPage));

        longClickRow(listView, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(0, listView.getAdapter().getCount());
        assertEquals(0, BookmarkDao.readAll(app).size());
    }

    @Test
    public void shortcutButtonPinsTheBrowser() {
        SafeBrowserSettingActivity settings = Robolectric.buildActivity(SafeBrowserSettingActivity.class).setup().get();
        ListView rows = settings.findViewById(R.id.activity_safe_browser_setting_listview2);
        View row = rows.getAdapter().getView(0, null, rows);

        row.findViewById(R.id.btn_add_shortcut).performClick();

        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Intent launch = pinned.get(0).getIntent();
        assertEquals(TabSwitcherWebActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, launch.getAction());
        assertNull(launch.getData());
    }
}
