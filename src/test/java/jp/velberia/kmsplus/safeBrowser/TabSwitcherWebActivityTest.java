package jp.velberia.kmsplus.safeBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.ikingsoftjp.onlytablet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashMap;
import java.util.Map;

import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.OnlineAuthActivity;
import jp.velberia.kmsplus.SafeBrowserPrefs;
import jp.velberia.kmsplus.TestSupport;
import standin.PhishServer;

@RunWith(RobolectricTestRunner.class)
public class TabSwitcherWebActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PhishServer phishServer;
    private String phishUrl;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        phishServer = new PhishServer(AppUtils.appCode, AppUtils.apiKey);
        phishServer.addPhishingUrl("http://phish.example/login");
        phishUrl = AppUtils.phishUrl;
        AppUtils.phishUrl = phishServer.getUrl();
    }

    @After
    public void tearDown() {
        AppUtils.phishUrl = phishUrl;
        phishServer.stop();
    }

    private ActivityController<TabSwitcherWebActivity> open(Intent intent) {
        ActivityController<TabSwitcherWebActivity> controller =
                Robolectric.buildActivity(TabSwitcherWebActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Waits (bounded) until the browser loads a page other than the one given. */
    static String awaitLoad(SafeBrowserActivity browser, String previous) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(browser.webView).getLastLoadedUrl();
            if (url != null && !url.equals(previous)) {
                return url;
            }
            Thread.sleep(10);
        }
        return shadowOf(browser.webView).getLastLoadedUrl();
    }

    private static void go(SafeBrowserActivity browser, String text) {
        EditText urlInput = ((View) browser.webView.getParent()).findViewById(R.id.textUrl);
        urlInput.requestFocus();
        urlInput.setText(text);
        browser.startButton.performClick();
    }

    private TabSwitcherWebActivity openWithHomepageLoaded() throws InterruptedException {
        TabSwitcherWebActivity browser = open(new Intent(app, TabSwitcherWebActivity.class)).get();
        assertNotNull("the first tab is shown", browser.webView);
        assertEquals(SafeBrowserPrefs.getHomepage(app), awaitLoad(browser, null));
        return browser;
    }

    @Test
    public void blacklistedUrlShowsTheWarnPage() throws Exception {
        BlacklistEntry entry = new BlacklistEntry();
        entry.setUrl("bad.example");
        BlacklistDao.addEntry(app, entry, true);
        TabSwitcherWebActivity browser = openWithHomepageLoaded();

        go(browser, "http://bad.example/");

        assertEquals(BlacklistDao.warnBlacklistUrl + "en", shadowOf(browser.webView).getLastLoadedUrl());
    }

    @Test
    public void phishingCheckDecidesBetweenWarnPageAndThePage() throws Exception {
        TabSwitcherWebActivity browser = openWithHomepageLoaded();

        go(browser, "http://phish.example/login");
        String loaded = awaitLoad(browser, SafeBrowserPrefs.getHomepage(app));
        assertEquals(BlacklistDao.warnUrl + "http://phish.example/login&lang=en", loaded);

        go(browser, "http://good.example/news");
        assertEquals("http://good.example/news", awaitLoad(browser, loaded));
    }

    @Test
    public void failedPhishingCheckShowsThe404Page() throws Exception {
        TabSwitcherWebActivity browser = openWithHomepageLoaded();
        phishServer.stop();

        go(browser, "http://good.example/");

        assertEquals(BlacklistDao.url404Override + "en", awaitLoad(browser, SafeBrowserPrefs.getHomepage(app)));
    }

    @Test
    public void textThatIsNoUrlIsSearched() throws Exception {
        TabSwitcherWebActivity browser = openWithHomepageLoaded();

        go(browser, "safe browser");

        assertEquals("https://www.google.co.jp/search?q=safe+browser", shadowOf(browser.webView).getLastLoadedUrl());
    }

    @Test
    public void viewIntentNeedsALicence() throws Exception {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://good.example/page"));
        view.setClass(app, TabSwitcherWebActivity.class);

        ActivityController<TabSwitcherWebActivity> controller = open(view);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OnlineAuthActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(controller.get().isFinishing());

        AppPreferences.getInstance(app).setAuthCode("1234-5678");
        TabSwitcherWebActivity browser = open(view).get();
        assertEquals("http://good.example/page", awaitLoad(browser, null));
    }

    @Test
    public void bookmarkStarAddsAndRemovesTheOpenPage() throws Exception {
        TabSwitcherWebActivity browser = openWithHomepageLoaded();
        go(browser, "http://good.example/");
        awaitLoad(browser, SafeBrowserPrefs.getHomepage(app));

        browser.bookmarkButton.performClick();
        assertEquals(1, BookmarkDao.readAll(app).size());
        assertEquals("good.example", BookmarkDao.readAll(app).get(0).getUrl());

        browser.bookmarkButton.performClick();
        assertEquals(0, BookmarkDao.readAll(app).size());
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        };
    }

    @Test
    public void linksAreHandledByTheirScheme() throws Exception {
        TabSwitcherWebActivity browser = openWithHomepageLoaded();
        WebViewClient client = shadowOf(browser.webView).getWebViewClient();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);

        assertTrue(client.shouldOverrideUrlLoading(browser.webView, request("tel:0312345678")));
        Intent dial = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());

        client.shouldOverrideUrlLoading(browser.webView, request("market://details?id=com.example.app"));
        Intent market = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.app", market.getDataString());

        BlacklistEntry entry = new BlacklistEntry();
        entry.setUrl("bad.example/page");
        BlacklistDao.addEntry(app, entry, true);
        assertTrue(client.shouldOverrideUrlLoading(browser.webView, request("https://bad.example/page")));
        assertEquals(BlacklistDao.warnBlacklistUrl + "en", shadowOf(browser.webView).getLastLoadedUrl());
    }

    @Test
    public void bookmarkFromTheListOpensInTheRunningBrowser() throws Exception {
        ActivityController<TabSwitcherWebActivity> controller = open(new Intent(app, TabSwitcherWebActivity.class));
        TabSwitcherWebActivity browser = controller.get();
        String home = awaitLoad(browser, null);

        controller.newIntent(new Intent(app, TabSwitcherWebActivity.class)
                .putExtra("return_type", "bookmark").putExtra(BookmarkDao.bookmarkPage, "news.example"));

        assertEquals("http://news.example", awaitLoad(browser, home));
    }

    @Test
    public void newTabAndTabSwitcher() throws Exception {
        TabSwitcherWebActivity browser = openWithHomepageLoaded();
        assertEquals("1", browser.tabCountText.getText().toString());

        browser.onOptionsItemSelected(new RoboMenuItem(1));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, browser.tabSwitcher.getCount());
        assertEquals(1, browser.tabSwitcher.getSelectedTabIndex());
        assertEquals("2", browser.tabCountText.getText().toString());

        browser.multiTabButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(browser.tabSwitcher.isSwitcherShown());
    }

    @Test
    public void eachTabKeepsItsOwnPage() throws Exception {
        TabSwitcherWebActivity browser = openWithHomepageLoaded();
        String home = SafeBrowserPrefs.getHomepage(app);
        go(browser, "http://news.example/today");
        assertEquals("http://news.example/today", awaitLoad(browser, home));
        browser.onOptionsItemSelected(new RoboMenuItem(1));
        assertEquals(home, awaitLoad(browser, "http://news.example/today"));
        go(browser, "http://shop.example/sale");
        assertEquals("http://shop.example/sale", awaitLoad(browser, home));

        browser.multiTabButton.performClick();
        browser.tabSwitcher.selectTab(browser.tabSwitcher.getTab(0));
        assertEquals("http://news.example/today", awaitLoad(browser, "http://shop.example/sale"));

        browser.multiTabButton.performClick();
        browser.tabSwitcher.selectTab(browser.tabSwitcher.getTab(1));
        assertEquals("http://shop.example/sale", awaitLoad(browser, "http://news.example/today"));
    }

    @Test
    public void changedHomepageIsOpenedWhenTheBrowserComesBack() throws Exception {
        ActivityController<TabSwitcherWebActivity> controller = open(new Intent(app, TabSwitcherWebActivity.class));
        TabSwitcherWebActivity browser = controller.get();
        String first = awaitLoad(browser, null);

        controller.pause().stop();
        EditHomepageActivity editor = Robolectric.buildActivity(EditHomepageActivity.class).setup().get();
        ((RadioButton) editor.findViewById(R.id.homepageGoogle)).setChecked(true);
        editor.findViewById(R.id.idAddHomepageOkButton).performClick();
        assertEquals(BlacklistDao.googleUrl, SafeBrowserPrefs.getHomepage(app));

        controller.restart().start().resume();
        assertEquals(BlacklistDao.googleUrl, awaitLoad(browser, first));
    }

    @Test
    public void emptyHomepageIsRefused() {
        EditHomepageActivity editor = Robolectric.buildActivity(EditHomepageActivity.class).setup().get();
        ((EditText) editor.findViewById(R.id.idAddHomepageURL)).setText(" ");
        editor.findViewById(R.id.idAddHomepageOkButton).performClick();

        TextView hint = editor.findViewById(R.id.idAddHomepageHint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(AppUtils.homeUrl, SafeBrowserPrefs.getHomepage(app));
    }
}
