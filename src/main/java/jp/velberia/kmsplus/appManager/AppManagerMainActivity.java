/*
 * Builds a three-page app manager (user apps, system apps, package manager) in a ViewPager kept in
 * step with a TabBar. On Android O and later, the pages are only built once the usage-stats
 * permission check passes; older versions build them at once. initPages creates the page
 * controllers and stores them in a SparseArray under positions 0 to 2. These positions match the
 * tab indices and the adapter order, so a tab click, a swipe and a forwarded activity result all
 * find the same page. Selecting a page highlights its tab and refreshes it if the page reports
 * itself ready.
 */
package jp.velberia.kmsplus.appManager;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.PurchaseTracker;
import jp.velberia.kmsplus.TabBar;

public class AppManagerMainActivity extends BaseActivity {
    private ViewPager viewPager = null;
    private TabBar tabBar = null;
    private AppListController userAppsPage = null;
    private AppListController systemAppsPage = null;
    private PackageManagerPage packageManagerPage = null;
    /**
     * Keyed by pager position, so onPageSelected and onActivityResult can look up the visible page
     * directly from ViewPager.getCurrentItem or the selected index.
     */
    private SparseArray<ManagerPage> pages = new SparseArray<ManagerPage>();

    /**
     * Request code 10000 is passed to the check. Pages are built only when it returns true;
     * otherwise the result arriving in onActivityResult with that same code runs this method
     * again.
     */
    private void checkPermissionAndInitPages() {
    	String title = getResources().getString(R.string.appManager_usageStats_permission);
    	if (AppUtils.checkUsageStatsPermission(this, 10000, title)) {
    		initPages();
    	}
    }

	/**
	 * Reads the root views of the three controllers, so it may only run after initPages has
	 * assigned them. The order of views and titles here must stay 0 user, 1 system, 2 package,
	 * matching the keys in pages and the tab indices.
	 */
	private PagerAdapter createPagerAdapter() {
        final ArrayList<View> pageViews = new ArrayList<View>();
        final ArrayList<String> titles = new ArrayList<String>();

        pageViews.add(userAppsPage.getRootView());
        pageViews.add(systemAppsPage.getRootView());
        pageViews.add(packageManagerPage.getRootView());

        titles.add(getString(R.string.app_mgr_user_app));
        titles.add(getString(R.string.app_mgr_system_app));
        titles.add(getString(R.string.app_mgr_package_mgr));

        return new PagerAdapter() {
            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
            	return titles.get(position);
            }
            
            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                // The page views themselves serve as the keys returned by instantiateItem, so
                // identity comparison is enough.
                return arg0 == arg1;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ((ViewPager) container).addView(pageViews.get(position));
                return pageViews.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ((ViewPager) container).removeView(pageViews.get(position));
            }
        };
    }

    private void initPages() {
        userAppsPage = new AppListController(this, 0);
        systemAppsPage = new AppListController(this, 1);
        packageManagerPage = new PackageManagerPage(this);

        pages.put(0, userAppsPage);
        pages.put(1, systemAppsPage);
        pages.put(2, packageManagerPage);

        // initTabs runs first so tabBar is set before any page change can reach onPageSelected,
        // which calls tabBar.setSelect.
        initTabs();
        initViewPager();

        // Only the first page is loaded up front; the others refresh from onPageSelected when they
        // are shown and their isReady returns true.
        userAppsPage.refreshList();
    }

    private void initTabs() {
        tabBar = (TabBar) findViewById(R.id.idAppManageMainTab);
        tabBar.addTab(0, getString(R.string.app_mgr_user_app));
        tabBar.addTab(1, getString(R.string.app_mgr_system_app));
        tabBar.addTab(2, getString(R.string.app_mgr_package_mgr));
        tabBar.setOnEventListener(new TabBar.OnTabClickListener() {
            @Override
            public void onTabClick(int index) {
                viewPager.setCurrentItem(index);
            }
        });
    }

    private void initViewPager() {
        viewPager = (ViewPager) findViewById(R.id.idAppManageMainViewPager);
        viewPager.setAdapter(createPagerAdapter());
        // Both branches register the same listener object, so the pager behaves the same on every
        // version.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
       		viewPager.addOnPageChangeListener(pageChangeListener);
        } else {
			viewPager.setOnPageChangeListener(pageChangeListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Code 10000 belongs to the permission check and reruns it; every other result goes to
    	// whichever page is currently shown.
    	if (requestCode != 10000) {
    		pages.get(viewPager.getCurrentItem()).onActivityResult(requestCode, resultCode, data);
    	} else {
    		checkPermissionAndInitPages();
    	}
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int pos) {
            // Keeps the tab highlight in step when the user swipes instead of tapping a tab.
            tabBar.setSelect(pos);
            ManagerPage page = pages.get(pos);
            if (page.isReady()) {
                page.refreshList();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		android.util.Log.d("AppManagerMainActivity", "onCreate");
        setTitleRes(R.string.title_app_mgr);
        inflateContent(R.layout.activity_app_manager_main);
        super.onCreate(savedInstanceState);
        
        // Pages wait for the usage-stats permission check only on Android O and later.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        	checkPermissionAndInitPages();
        } else {
			initPages();
        }
		PurchaseTracker.reportLaunch(getBaseContext(), AppManagerMainActivity.class.getSimpleName());
	}

}
