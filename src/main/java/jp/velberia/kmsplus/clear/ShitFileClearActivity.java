/*
 * Hosts a cache-clearing view inside a ViewPager under a TabBar and keeps the two in step: tab
 * clicks move the pager and page selection moves the tab highlight. The tab bar gets two tabs, and
 * the pager's page is the root view of a CacheFileClearPagerView. On pause the cache scan is
 * cancelled and extraTask is started when set.
 */
package jp.velberia.kmsplus.clear;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.PurchaseTracker;
import jp.velberia.kmsplus.TabBar;

public class ShitFileClearActivity extends BaseActivity {
    
    /**
     * Serves pages from a list of prebuilt views; instantiateItem attaches the view and returns
     * that same view as the page key.
     */
    class PageAdapter extends PagerAdapter {
        private List<View> pages;
        public PageAdapter(){
            pages = new ArrayList<View>();
        }

        public void addPage(View view) {
            pages.add(view);
        }
        
        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(pages.get(position));
            return pages.get(position);
        }
        
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity comparison works because the key returned by instantiateItem is the page
            // view itself.
            return arg0 == arg1;
        }
    }

    private TabBar tabBar;
    private CacheFileClearPagerView cacheManager;
    private ViewPager viewPager;
    private ClearStubTask extraTask;
    
    private void setupPages() {
        tabBar = (TabBar)findViewById(R.id.activity_shit_file_clear_bar);
        tabBar.addTab(0, getString(R.string.app_cache_clear));
        tabBar.addTab(1, getString(R.string.sys_shit_file));
        tabBar.setOnEventListener(new TabBar.OnTabClickListener() {
            @Override
            public void onTabClick(int position) {
                viewPager.setCurrentItem(position);
            }
        });
        cacheManager = new CacheFileClearPagerView(this);
        
        viewPager = (ViewPager)findViewById(R.id.activity_shit_file_clear_viewpager);
        PageAdapter adapter = new PageAdapter();
        adapter.addPage(cacheManager.getRootView());
        viewPager.setAdapter(adapter);
        // Both branches register the same pageListener, so a swipe updates the tab bar's
        // selection.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            viewPager.addOnPageChangeListener(pageListener);
        } else {
            viewPager.setOnPageChangeListener(pageListener);
        }
    }
    
    /**
     * The field initializer runs before onCreate, so the listener exists when setupPages registers
     * it; tabBar is read only on page selection, after setupPages has assigned it.
     */
    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {}

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {}

        @Override
        public void onPageSelected(int index) {
            tabBar.setSelect(index);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.app_cache_clear);
        inflateContent(R.layout.activity_shit_file_clear);
        super.onCreate(savedInstanceState);
        setupPages();
        PurchaseTracker.reportLaunch(getBaseContext(), ShitFileClearActivity.class.getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (cacheManager != null) {
            // Stops the cache view's scan when the screen leaves the foreground.
            cacheManager.cancelScan();
        }
        if (extraTask != null) {
            extraTask.start();
        }
    }

}
