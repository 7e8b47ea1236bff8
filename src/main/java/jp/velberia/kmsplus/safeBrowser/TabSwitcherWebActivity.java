package jp.velberia.kmsplus.safeBrowser;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ikingsoftjp.onlytablet.R;

import java.util.Map;
import java.util.WeakHashMap;

import de.mrapp.android.tabswitcher.Animation;
import de.mrapp.android.tabswitcher.Tab;
import de.mrapp.android.tabswitcher.TabSwitcher;
import de.mrapp.android.tabswitcher.TabSwitcherDecorator;
import de.mrapp.android.tabswitcher.TabSwitcherListener;

import jp.velberia.kmsplus.SafeBrowserPrefs;

/**
 * The safe browser with tabs. Each tab of the TabSwitcher holds its own browser view; the fields
 * of SafeBrowserActivity are bound (bindViews) to the view of the selected tab.
 */
public class TabSwitcherWebActivity extends SafeBrowserActivity {
    private static final String URL_PARAMETER = "url";
    private static final int MENU_NEW_TAB = 1;

    // The last view each tab was shown in.
    private final Map<Tab, View> tabViews = new WeakHashMap<Tab, View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabSwitcher = (TabSwitcher) inflateContent(R.layout.web_activity_tab_switcher);
        tabSwitcher.setDecorator(new BrowserTabDecorator());
        tabSwitcher.addListener(new TabListener());

        if ("bookmark".equals(getIntent().getStringExtra("return_type"))) {
            lastUrl = getIntent().getStringExtra(BookmarkDao.bookmarkPage);
        }
        // The first tab opens lastUrl when it is first shown, after onStart has read a VIEW intent.
        tabSwitcher.addTab(createTab(null));
    }

    private Tab createTab(String url) {
        Tab tab = new Tab(getString(R.string.page_loading));
        if (url != null) {
            Bundle parameters = new Bundle();
            parameters.putString(URL_PARAMETER, url);
            tab.setParameters(parameters);
        }
        return tab;
    }

    private void bindSelectedTab() {
        Tab selected = tabSwitcher.getSelectedTab();
        View view = selected == null ? null : tabViews.get(selected);
        if (view != null && view.findViewById(R.id.webView).getTag() == selected) {
            bindViews(view);
            tabCountText.setText(String.valueOf(tabSwitcher.getCount()));
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.multiTab) {
            tabSwitcher.showSwitcher();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_NEW_TAB, Menu.NONE, R.string.web_new_tab);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_NEW_TAB) {
            Tab tab = createTab(SafeBrowserPrefs.getHomepage(this));
            tabSwitcher.addTab(tab);
            tabSwitcher.selectTab(tab);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (tabSwitcher.isSwitcherShown() && tabSwitcher.getSelectedTab() != null) {
            tabSwitcher.hideSwitcher();
        } else {
            super.onBackPressed();
        }
    }

    private class BrowserTabDecorator extends TabSwitcherDecorator {
        @Override
        public View onInflateView(LayoutInflater inflater, ViewGroup parent, int viewType) {
            return inflater.inflate(R.layout.web_browser_tab, parent, false);
        }

        @Override
        public void onShowTab(Context context, TabSwitcher switcher, View view, Tab tab, int index,
                              int viewType, Bundle savedInstanceState) {
            tabViews.put(tab, view);
            bindViews(view);
            if (webView.getTag() != tab && tab == switcher.getSelectedTab()) {
                // The selected tab on a new view, or on a view that showed another tab before: its
                // last page, else the one it was created with. Previews in the switcher load
                // nothing, as a load ends in the view that is bound when the page check answers.
                webView.setTag(tab);
                Bundle parameters = tab.getParameters();
                String url = parameters == null ? null : parameters.getString(URL_PARAMETER);
                setupWebView(url == null ? lastUrl : url);
            }
            tabCountText.setText(String.valueOf(switcher.getCount()));
            if (tab != switcher.getSelectedTab()) {
                bindSelectedTab();
            }
        }

        @Override
        public void onSaveInstanceState(View view, Tab tab, int index, int viewType, Bundle outState) {
            WebView tabWebView = view.findViewById(R.id.webView);
            String url = tabWebView.getUrl();
            if (tabWebView.getTag() == tab && url != null) {
                tab.getParameters().putString(URL_PARAMETER, url);
            }
        }
    }

    private class TabListener implements TabSwitcherListener {
        @Override
        public void onSwitcherShown(TabSwitcher switcher) {
        }

        @Override
        public void onSwitcherHidden(TabSwitcher switcher) {
            bindSelectedTab();
        }

        @Override
        public void onSelectionChanged(TabSwitcher switcher, int selectedTabIndex, Tab selectedTab) {
            bindSelectedTab();
        }

        @Override
        public void onTabAdded(TabSwitcher switcher, int index, Tab tab, Animation animation) {
            bindSelectedTab();
        }

        @Override
        public void onTabRemoved(TabSwitcher switcher, int index, Tab tab, Animation animation) {
            bindSelectedTab();
        }

        @Override
        public void onAllTabsRemoved(TabSwitcher switcher, Tab[] tabs, Animation animation) {
        }
    }
}
