/*
 * Hosts tab-switched traffic pages in a pager whose adapter reads its views from the activity's
 * page list. There is a mobile page unless AppConfig.isEdition110() is true, and always a Wi-Fi
 * page. Tab clicks move the pager and page selections move the tab highlight, so both follow the
 * same position. On creation it checks overlay permission and schedules a review dialog ten
 * seconds later; onActivityResult closes the screen if permission is still missing. Pause, resume
 * and destroy are forwarded to every page in list order.
 */
package jp.velberia.kmsplus.traffic;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.NoScrollViewPager;
import jp.velberia.kmsplus.PurchaseTracker;
import jp.velberia.kmsplus.TabBar;

public class TrafficDefenseMainActivity extends BaseActivity {

	private TabBar tabBar;
	private NoScrollViewPager viewPager;
	/**
	 * Owned by the activity. The adapter keeps a copy only for its count, while instantiateItem
	 * and destroyItem index this list, so both lists must hold the same pages in the same order.
	 */
	private List<LifecycleView> pages;

	private PageAdapter pageAdapter;
	private String tag = "TrafficDefenseMainActivity";
	
	

	/**
	 * Title and page are added together so tab order and page order match; the index argument goes
	 * only to the tab bar.
	 */
	private void addTab(TabBar tabBar, List<LifecycleView> pages, int index,
			int title, LifecycleView page) {

		tabBar.addTab(index, getString(title));
		pages.add(page);
	}

	private void checkOverlayPermission() {

		boolean canDrawOverlays = AppUtils
				.canDrawOverlays(getBaseContext());

		if (!canDrawOverlays) {
			Log.d(tag, "permission denied");
			// Request code 10000 must match the check in onActivityResult, which finishes the
			// activity if permission is still not granted.
			AppUtils.showOverlayPermissionDialog(this, 
					getResources().getString(R.string.splash_overlay_auth), getPackageName(),
					10000);
		} else {
			Log.d(tag, "permission granted");
		}
	
	}

	private void initViews() {

		checkOverlayPermission();

		tabBar = (TabBar) findViewById(R.id.activity_phone_block_main_bar);
		pages = new ArrayList<LifecycleView>();

		// When isEdition110() is true, only the Wi-Fi page is added, so it sits at pager position
		// 0 although its tab was added with index 1; the tab bar is hidden in that case.
		if (!AppConfig.isEdition110()) {
			addTab(tabBar, pages, 0, R.string.traffic_2g3g, new MobileTrafficView(this));
		}
		addTab(tabBar, pages, 1, R.string.traffic_wifi, new WifiTrafficView(this));
		if (AppConfig.isEdition110()) {
			tabBar.setVisibility(View.GONE);
		}
		tabBar.setOnEventListener(new TabBar.OnTabClickListener() {

			@Override
			public void onTabClick(int position) {
				viewPager.setCurrentItem(position);
			}
		});

		viewPager = (NoScrollViewPager) findViewById(R.id.activity_phone_block_main_viewpager);
		viewPager.setNoScroll(true);
		
		
		pageAdapter = new PageAdapter();
		// The adapter is filled before it is attached, so its count is already right when the
		// pager first asks for it.
		pageAdapter.addPages(pages);
		viewPager.setAdapter(pageAdapter);

		
		// API level 24 and above register through addOnPageChangeListener; older levels use the
		// single-listener setter.
		if (Build.VERSION.SDK_INT >= 24) {
			viewPager.addOnPageChangeListener(pageChangeListener);
		} else {
			viewPager.setOnPageChangeListener(pageChangeListener);
		}
		
		// Kept in a field so onDestroy can drop the pending review-dialog callback.
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				AppUtils.showReviewDialog(TrafficDefenseMainActivity.this);
			}
		}, 10000);
	}

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrollStateChanged(int arg0) {

			Log.d(tag, "onPageScrollStateChanged");
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

			Log.d(tag, "onPageScrolled");
		}

		@Override
		public void onPageSelected(int arg0) {
			Log.d(tag, "onPageSelected");
			// Keeps the tab highlight on the pager's selected position.
			tabBar.setSelect(arg0);
		}
	};
	
	private Handler handler;

	static {
		new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				final int what = msg.what;
				switch (what) {

				default:
					break;
				}

				super.handleMessage(msg);
			}
		};
	}
	
	

	class PageAdapter extends PagerAdapter {

		private List<LifecycleView> pages = new ArrayList<LifecycleView>();

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			Log.d(tag, "instantiateItem");

			// The returned object is the view itself, which isViewFromObject relies on through its
			// identity check.
			View page = TrafficDefenseMainActivity.this.pages.get(position).getView();
			((ViewPager) container).addView(page);

			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d(tag, "destroyItem");
			// The page's onDestroy returns the view to remove, so the page is torn down as it
			// leaves the pager.
			container.removeView(TrafficDefenseMainActivity.this.pages.get(position).onDestroy());
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			return arg0 == arg1;
		}

		public void addPages(List<LifecycleView> pages) {

			this.pages.addAll(pages);
		}

	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Same request code as in checkOverlayPermission. Still denied closes the screen; granted
		// re-runs the check.
		if (10000 == requestCode) {

			if (!AppUtils.canDrawOverlays(this)) {
				finish();
			} else {
				checkOverlayPermission();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Title and content layout are set before super.onCreate. The settings button listener is
		// skipped when isEdition110() is true.
		setTitleRes(R.string.title_net_traffic_defense);
		inflateContent(R.layout.activity_traffic_defense_main);
		if (!AppConfig.isEdition110()) {
			setSettingClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getBaseContext(), TrafficSettingActivity.class);
					startActivity(i);
				}
			});
		}
		super.onCreate(savedInstanceState);

		initViews();
		
		PurchaseTracker.reportLaunch(getBaseContext(), TrafficDefenseMainActivity.class.getSimpleName());
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		for (int i = 0; i < pages.size(); i++) {
			pages.get(i).onDestroy();
		}
		
		// Removing all callbacks cancels the delayed review dialog if the activity closes within
		// ten seconds.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onPause() {

		super.onPause();

		for (int i = 0; i < pages.size(); i++) {
			pages.get(i).onPause();
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		for (int i = 0; i < pages.size(); i++) {
			pages.get(i).onResume();
		}
	}
}
