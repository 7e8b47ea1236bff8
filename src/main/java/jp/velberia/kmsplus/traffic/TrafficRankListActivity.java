/*
 * Shows a per-app traffic ranking for today or for the month. LoadRankTask fetches the record map
 * from the TrafficDefenseManager singleton in the background and hands it to showRanking on the UI
 * thread. showRanking rebuilds appList, sorts it by traffic, largest first, and refreshes the
 * SimpleAdapter whose cells TrafficRankBinder formats. A header popup switches rankType and starts
 * a reload, and a row tap opens the app's system settings page. onStart begins a load when none is
 * pending, and onStop flags the pending task so its result is ignored.
 */
package jp.velberia.kmsplus.traffic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.procesManager.AppSettingsIntents;

public class TrafficRankListActivity extends BaseActivity {

	/**
	 * These flags are stored in the popup rows and compared with rankType to choose which traffic
	 * field showRanking reads.
	 */
	private static int TYPE_TODAY = 1;
	private static int TYPE_MONTH = 2;

	private ArrayList<HashMap<String, Object>> appList;
	private SimpleAdapter adapter;

	private PopupWindow popupWindow;
	private int rankType = TYPE_TODAY;
	/**
	 * Non-null while a load is pending. onStart and the popup start a new task only when it is
	 * null; onPostExecute and onStop reset it.
	 */
	private LoadRankTask loadTask;

	/**
	 * Treats the value as kilobytes: 2048 becomes "2.00M" and 512 becomes "512.00KB". Exactly 1024
	 * stays in kilobytes because the test is strictly greater. Locale.US fixes the decimal point.
	 */
	private String formatTraffic(double traffic) {
		if (traffic > 1024) {
			return String.format(Locale.US, "%.2fM", traffic / 1024.0);
		} else {
			return String.format(Locale.US, "%.2fKB", traffic);
		}
	} 

	private void showRanking(HashMap<String, TrafficRecord> trafficRecords) {

		TextView loadProgress = (TextView) findViewById(R.id.traffic_ranklist_load_pregress);
		// Null or empty records show the no-data text in the progress view and leave the previous
		// list untouched.
		if (trafficRecords == null || trafficRecords.isEmpty()) {
			loadProgress.setText(R.string.no_traffic_ranklist);
			loadProgress.setVisibility(View.VISIBLE);
			return;
		}

		loadProgress.setVisibility(View.GONE);

		View rankTypeView = findViewById(R.id.traffic_ranklist_tipshow);
		TextView tvType = (TextView) rankTypeView.findViewById(R.id.layout_ltext_rimage_ltext);
		if (rankType == TYPE_TODAY) {
			tvType.setText(getString(R.string.today));
		} else if (rankType == TYPE_MONTH) {
			tvType.setText(getString(R.string.month));
		}

		PackageManager pm = getPackageManager();
		// The list backs the adapter, so it is cleared and refilled in place rather than replaced.
		this.appList.clear();

		for (String pkg : trafficRecords.keySet()) {
			TrafficRecord trafficRecord = trafficRecords.get(pkg);

			Drawable icon;
			// The default installed-app icon is set first so a row keeps an icon when the lookup
			// below fails.
			if (Build.VERSION.SDK_INT >= 21) {
				icon = getDrawable(R.drawable.appmgr_installed);
			} else {
				icon = getResources().getDrawable(R.drawable.appmgr_installed);
			}	

			// The record's packageName is looked up for the icon. When the lookup fails, the
			// package is stored as "", which the row click treats as an app that no longer exists.
			try {
				icon = pm.getApplicationIcon(trafficRecord.packageName);
				pkg = trafficRecord.packageName;
			} catch (PackageManager.NameNotFoundException e) {
				pkg = "";
			}

			// Today shows the record's todayTraffic; month shows its monthTraffic.
			Double traffic = 0.0;
			if (rankType == TYPE_TODAY) {
				traffic = trafficRecord.todayTraffic;
			} else if (rankType == TYPE_MONTH) {
				traffic = trafficRecord.monthTraffic;
			}

			// "3gtraffic" is both the sort key and the column the binder formats. "packageName" is
			// not shown but is read by the row click.
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("appIcon", icon);
			item.put("appName", trafficRecord.name);
			item.put("packageName", pkg);
			item.put("3gtraffic", traffic);

			appList.add(item);
		}

		// Comparing rhs to lhs sorts largest first: rows holding 12.5 and 300.0 end up as 300.0
		// then 12.5.
		Collections.sort(appList, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				return ((Double) rhs.get("3gtraffic")).compareTo((Double) lhs.get("3gtraffic"));
			};
		});

		this.adapter.notifyDataSetChanged();

	}

	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			String colorStr = "";
			// Down paints the highlight, and up or cancel restores the light background. False is
			// always returned, so the click listener still receives the tap.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				colorStr = "#80D2ED";

			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				colorStr = "#F5FFFA";
			} else {
				return false;
			}

			v.setBackgroundColor(Color.parseColor(colorStr));
			return false;
		}
	};

	private void showTypePopup(View view) {

		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("name", getString(R.string.today));
		item.put("flag", TYPE_TODAY);
		data.add(item);

		item = new HashMap<String, Object>();
		item.put("name", getString(R.string.month));
		item.put("flag", TYPE_MONTH);
		data.add(item);

		SimpleAdapter listAdapter = new SimpleAdapter(this, data, R.layout.layout_text, new String[] { "name" },
				new int[] { R.id.layout_text });

		View popupContentView = getLayoutInflater().inflate(R.layout.layout_popmenu, null);
		ListView listView = (ListView) popupContentView.findViewById(R.id.layout_popmenu_listview);
		listView.setAdapter(listAdapter);

		// The popup is as wide as the header it drops from.
		popupWindow = new PopupWindow(popupContentView, view.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);

		popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
		popupWindow.setFocusable(true);
		popupWindow.setTouchable(true);
		// Focusable plus outside-touchable lets a tap outside dismiss the popup, which fires the
		// dismiss listener that resets the arrow.
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(view);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				popupWindow.dismiss();

				HashMap<?, ?> selectItem = (HashMap<?, ?>) parent.getItemAtPosition(position);
				int result = (Integer) selectItem.get("flag");
				// Choosing the current type does nothing. When a load is still pending, no new
				// task starts; showRanking reads rankType only when a result is drawn.
				if (result != rankType) {
					rankType = result;

					if (null == loadTask) {
						loadTask = new LoadRankTask(getBaseContext());
						loadTask.execute();
					}
				}

			}
		});

		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {

				findViewById(R.id.traffic_ranklist_tipshow).findViewById(R.id.layout_ltext_rimage_rimage)
						.setBackgroundResource(R.drawable.navigation_expand);
			}
		});
	}

	@SuppressLint("InlinedApi")
	private void setupList() {

		appList = new ArrayList<HashMap<String, Object>>();
		
		adapter = new SimpleAdapter(getBaseContext(), appList, R.layout.layout_limage_mtext_rtext,
				new String[] { "appIcon", "appName", "3gtraffic" }, new int[] {
						R.id.layout_limage_mtext_rtext_limage, R.id.layout_limage_mtext_rtext_mtext,
						R.id.layout_limage_mtext_rtext_rtext });

		// The binder handles the icon and traffic columns; the name string falls through to
		// SimpleAdapter's default text binding.
		adapter.setViewBinder(new TrafficRankBinder());
		ListView listView = (ListView) findViewById(R.id.traffic_ranklist_listview);
		listView.setAdapter(adapter);
		listView.setSelector(R.drawable.list_corner_shape);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<?, ?> selectItem = (HashMap<?, ?>) parent.getItemAtPosition(position);
				final String pkg = (String) selectItem.get("packageName");
				// An empty package marks a row whose icon lookup failed in showRanking.
				if (TextUtils.isEmpty(pkg)) {
					showToast(R.string.app_no_exist);
					return;
				}

				// A failure to open the settings page is logged, and the tap otherwise has no
				// effect.
				try {
					Intent intent = AppSettingsIntents.forPackage(pkg);
					startActivity(intent);
				} catch (Exception e) {
					Log.d("TrafficRankListActivity", e.getMessage());
					e.printStackTrace();
				}
			}
		});
	}

	private void initHeader() {

		View rankTypeView = findViewById(R.id.traffic_ranklist_tipshow);
		TextView tvType = (TextView) rankTypeView.findViewById(R.id.layout_ltext_rimage_ltext);
		// The header starts at today, matching the initial rankType.
		tvType.setText(getString(R.string.today));

		ImageView arrow = (ImageView) rankTypeView.findViewById(R.id.layout_ltext_rimage_rimage);
		arrow.setBackgroundResource(R.drawable.navigation_expand);

		rankTypeView.setOnTouchListener(touchListener);
		rankTypeView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The arrow switches to the collapse icon while the popup is open; the popup's
				// dismiss listener switches it back.
				view.findViewById(R.id.layout_ltext_rimage_rimage).setBackgroundResource(
						R.drawable.navigation_collapse);
				;
				showTypePopup(view);
			}
		});
	}

	class TrafficRankBinder implements SimpleAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			// Returning true tells SimpleAdapter the view is bound. False for any other pair lets
			// it apply its default binding.
			if ((data instanceof Drawable) && (view instanceof ImageView)) {
				((ImageView) view).setImageDrawable((Drawable) data);
				return true;
			}

			if ((data instanceof Double) && (view instanceof TextView)) {
				TextView tv = (TextView) view;
				Double traffic = (Double) data;
				tv.setText(formatTraffic(traffic));

				// Zero traffic gets the plain small style and any other value gets the light one.
				// API level 23 and above use the setter without a context argument.
				if (Build.VERSION.SDK_INT >= 23) {
					if (traffic != 0) {
						tv.setTextAppearance(R.style.myTextApprearence_small_light);
					} else {
						tv.setTextAppearance(R.style.myTextApprearence_small);
					}
				} else {
					if (traffic != 0) {
						tv.setTextAppearance(getBaseContext(), R.style.myTextApprearence_small_light);
					} else {
						tv.setTextAppearance(getBaseContext(), R.style.myTextApprearence_small);
					}
				}

				return true;
			}

			return false;
		}

	}

	class LoadRankTask extends AsyncTask<Void, Object, Void> {

		private Context appContext;
		/**
		 * Set by cancel() from onStop. It only makes onProgressUpdate ignore a later result; the
		 * background load still runs to its end.
		 */
		private boolean cancelled = false;
		private boolean firstUpdate = true;

		public LoadRankTask(Context context) {
			appContext = context;
		}

		@Override
		protected Void doInBackground(Void... params) {

			long t = System.currentTimeMillis();
			// The whole map is published in one call, so it reaches showRanking on the UI thread
			// ahead of onPostExecute.
			publishProgress(TrafficDefenseManager.getInstance(appContext).getTrafficRecordMap());
			Log.d("timecost", "load " + (System.currentTimeMillis() - t));

			return null;
		}

		public void cancel() {
			cancelled = true;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Clearing the field lets onStart or the popup start the next load.
			loadTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showLoading();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			super.onProgressUpdate(values);

			if (cancelled) {
				return;
			}

			// The loading indicator is hidden on the first result only.
			if (firstUpdate) {
				hideLoading();
				firstUpdate = false;
			}

			long t = System.currentTimeMillis();
			showRanking((HashMap<String, TrafficRecord>) values[0]);
			Log.d("timecost", "show " + (System.currentTimeMillis() - t));
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.traffic_defense_app_ranklist);
		inflateContent(R.layout.activity_traffic_ranklist);

		super.onCreate(savedInstanceState);

		setupList();
		initHeader();
	}

	@Override
	protected void onStart() {

		super.onStart();

		// A load starts each time the activity becomes visible, unless one is already pending.
		if (null == loadTask) {
			loadTask = new LoadRankTask(this);
			loadTask.execute();
		}
	}

	@Override
	protected void onStop() {

		super.onStop();

		if (null != loadTask) {
			// The task is only flagged, so its result is discarded when it arrives. Clearing the
			// field lets the next onStart begin a fresh load.
			loadTask.cancel();
			loadTask = null;
		}
	}

}
