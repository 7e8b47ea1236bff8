/*
 * Runs the scan screen: a scan button, a spinning icon, progress text, and a two-row list for
 * danger apps and the defense log. beginScan starts a CloudScanner when the network is available
 * and a local ScanTask otherwise. Background work reports back through Messages to ScanHandler,
 * which updates views on the main thread. File and danger counts are read from the scanner cache.
 * Pausing saves the file count and stops all work, and regaining focus refreshes the result and
 * starts a scan automatically when the cache holds no files.
 */
package jp.velberia.kmsplus.anti;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.PurchaseTracker;

public class AntiScanMainActivity extends BaseActivity implements View.OnClickListener {
	private SimpleAdapter adapter;
	private Handler handler;
	private CloudScanner currentTask;
	private ImageView spinIcon;
	private TextView statusText;
	private TextView infoText;
	private TextView countText;
	private ImageView appIcon;
	protected ScanCallback scanner;

	/**
	 * Maps message codes to UI updates: 1 shows a found app from a map, 2 refreshes the result, 3
	 * shows progress from a ScanItem, 4 refreshes and shows the review dialog, and 6 shows the
	 * no-network dialog; other codes are ignored.
	 */
	static class ScanHandler extends Handler {
		WeakReference<AntiScanMainActivity> activityRef;
		Activity activity;

		public ScanHandler(AntiScanMainActivity act) {
			this.activityRef = new WeakReference<AntiScanMainActivity>(act);
			this.activity = act;
		}

		@Override
		public void handleMessage(Message msg) {
			AntiScanMainActivity mainActivity = activityRef.get();

			switch (msg.what) {
			case 1:
				mainActivity.showFoundApp(msg);
				 break;
			case 2:
				mainActivity.updateResultView();
				break;
			case 3:
				mainActivity.updateScanProgress(msg);
				break;
			case 4:
				mainActivity.updateResultView();
				AppUtils.showReviewDialog(activity);
				break;
			case 6:
				mainActivity.showPermissionDialog();
				break;
			default:
				break;
			}
			
		}

	}

    /**
     * A null icon falls back to the launcher icon, loaded through Context.getDrawable (API 21+) or
     * Resources.getDrawable on older releases. The first call swaps the status text for the icon
     * and count views.
     */
    private void showAppInfo(Drawable appIcon, String count, String packageName) {
        if (appIcon == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                appIcon = getDrawable(R.drawable.ic_launcher);
            } else {
                appIcon = getResources().getDrawable(R.drawable.ic_launcher);
            }
        }
        if (this.appIcon.getVisibility() != View.VISIBLE) {
            this.appIcon.setVisibility(View.VISIBLE);
            countText.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.INVISIBLE);
        }
        this.appIcon.setImageDrawable(appIcon);
        countText.setText(count);
        infoText.setText(packageName);
    }

	/**
	 * arg2 is the current position and arg1 the total, so arg2 3 with arg1 40 shows "3/40"; row 0
	 * is refreshed even when obj is null.
	 */
	private void updateScanProgress(Message msg) {
		refreshItem(0);
		ScanItem curItem = (ScanItem) msg.obj;
		if (curItem != null) {
            showAppInfo(curItem.icon, String.format("%d/%d", msg.arg2, msg.arg1), curItem.appName);
		}
	}

	/**
	 * These callbacks run on the scanning thread, so every view change goes through handler
	 * messages. The map keys put in onProgress are the ones that showFoundApp reads back.
	 */
	class ScanCallback extends AntiScanManager {
		public ScanCallback(Activity activity) {
			super(activity);
		}

		@Override
		public void onProgress(final ScanItem curItem, int count, int total) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("PackageName", curItem.packageName);
			map.put("AppName", curItem.appName);
			map.put("Count", String.format("%d/%d", count, total));
			map.put("appIcon", curItem.icon);
			handler.sendMessage(Message.obtain(handler, 1, map));
			super.onProgress(curItem, count, total);
			try {
				// Each progress callback blocks the scanning thread for 50 ms, so 200 items add at
				// least 10 s to a scan.
				Thread.sleep(50l);
			} catch (InterruptedException e) {
			}
		}

		@Override
		public void onScanFinished() {
			Log.d("AntiScanLog", "Scan Finish");
			HashMap<String, Object> map = new HashMap<String, Object>();
			// The map is empty, and case 2 of the handler never reads obj.
			handler.sendMessage(Message.obtain(handler, 2, map));
			super.onScanFinished();
		}
	}

	/**
	 * This is the offline path: scanAll runs in doInBackground, and onPostExecute on the main
	 * thread opens DangerAppActivity when the cache holds any entry.
	 */
	class ScanTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			scanner.scanAll();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (hasDangerApps()) {
				Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(getBaseContext(), DangerAppActivity.class);
				startActivity(intent);
			}
			super.onPostExecute(result);
		}

	}

    /**
     * A null obj is ignored; otherwise the icon, count and app name come from the keys written by
     * ScanCallback.onProgress.
     */
    private void showFoundApp(Message msg) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
		if (map == null) {
			return;
		}
		showAppInfo((Drawable) map.get("appIcon"), (String) map.get("Count"), (String) map.get("AppName"));

		refreshItem(0);
	}

    @TargetApi(23)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10000 matches the one passed in checkOverlayPermission. If overlay
        // permission is still missing, the activity closes; otherwise the check runs again and
        // returns immediately.
        if (10000 == requestCode){
            if (!AppUtils.canDrawOverlays(this)) {
                finish();
            } else{
                checkOverlayPermission();
            }
        }
    }

    private void checkOverlayPermission(){
        // Edition108Check builds skip the overlay check entirely; otherwise the dialog's result
        // comes back to onActivityResult with code 10000.
        if(AppConfig.isEdition108Check() || AppUtils.canDrawOverlays(this)){
            return;
        }
        Log.d("AntiScanMainActivity", "permission denied");
        AppUtils.showOverlayPermissionDialog(this,
                getResources().getString(R.string.splash_overlay_auth), getPackageName(), 10000);

    }

	private void setStatusColor(int color) {
		statusText.setTextColor(ContextCompat.getColor(this, color));
		infoText.setTextColor(ContextCompat.getColor(this, color));
	}

	/**
	 * The scan button toggles: when the scanner is not ready or a CloudScanner task exists that is
	 * not cancelled, everything stops; otherwise a scan begins.
	 */
	public void onClick(View v) {
		if (this.needsAuthorization()) {
			this.stopAll();
		} else {
			this.beginScan();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.anti_scan);
		inflateContent(R.layout.activity_anti_scan_main);
		setSettingClickListener(new android.view.View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(AntiScanMainActivity.this, AntiScanSettingActivity.class);
				startActivity(intent);
			}
		});
		super.onCreate(savedInstanceState);

		// initViews and initList2 look up views in the layout given to inflateContent, so they run
		// only after it.
		this.initViews();
		this.initList2();
		PurchaseTracker.reportLaunch(getBaseContext(), AntiScanMainActivity.class.getSimpleName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen cancels any running scan rather than pausing it; on return,
		// onWindowFocusChanged starts a scan again only if the file count is zero.
		this.scanner.getCache().saveFileCount();
		this.stopAll();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A missing network opens NoNetworkDialog through showPermissionDialog.
		if (!jp.velberia.kmsplus.anti.AppUtils.isNetworkAvailable(this)) {
			this.showPermissionDialog();
		}
		checkOverlayPermission();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			updateResultView();
			if (this.isScanEmpty()) {
				this.beginScan();
			}
		}
	}

	@SuppressWarnings("deprecation")
	private boolean hasDangerApps() {
		return this.getDangerCount() != 0;
	}

	@SuppressWarnings("deprecation")
	private void initList2() {
		// handler must exist before scanner, since ScanCallback posts to it, and scanner must
		// exist before DangerAppItem, which receives it.
		handler = new ScanHandler(this);
		scanner = new ScanCallback(this);
		// The danger-app row must stay at index 0 and the defense-log row at index 1, because
		// refreshItem(0) and refreshItem(1) rely on that order; fillRow fills the Desc, Info and
		// Goto keys that the adapter binds.
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>(2);
		adapter = new SimpleAdapter(this, data, R.layout.layout_ltext_rtext_rimage, new String[] { "Desc", "Info", "Goto" },
				new int[] { R.id.layout_ltext_rtext_rimage_ltext, R.id.layout_ltext_rtext_rimage_rtext,
						R.id.layout_ltext_rtext_rimage_rimage });
		HashMap<String, Object> item = new HashMap<String, Object>();
		new DangerAppItem(scanner).fillRow(this, item);
		data.add(item);
		item = new HashMap<String, Object>();
		new DefenseLogItem().fillRow(this, item);
		data.add(item);

		adapter.setViewBinder(new AppViewBinder());

		CornerListView listControl = (CornerListView) findViewById(R.id.anti_scan_result_listview);
		listControl.setAdapter(adapter);

		listControl.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
				// "Tag" holds the ScanNotifier that fillRow stored for the row.
				ScanNotifier notifier = (ScanNotifier) item.get("Tag");
				notifier.onRowClick(AntiScanMainActivity.this, AntiScanMainActivity.this.getToast());
			}
		});

		ImageView scanButton = (ImageView) findViewById(R.id.anti_scan_result_scanbutton);
		scanButton.setOnClickListener(this);
		// The button bitmaps are decoded at a 150x150 sample size.
		scanButton.setImageBitmap(jp.velberia.kmsplus.anti.AppUtils.decodeSampledBitmap(this.getBaseContext(), R.drawable.anti_scan_btn_bg_normal_new, 150, 150));
		scanButton.setVisibility(View.VISIBLE);
		scanButton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				ImageView view = (ImageView) v;
				int width = 150;
				int height = 150;
				if (action == MotionEvent.ACTION_DOWN) {
					view.setImageBitmap(jp.velberia.kmsplus.anti.AppUtils.decodeSampledBitmap(AntiScanMainActivity.this.getBaseContext(),
							R.drawable.anti_scan_btn_bg_pressed_new, width, height));
				} else {
					view.setImageBitmap(jp.velberia.kmsplus.anti.AppUtils.decodeSampledBitmap(AntiScanMainActivity.this.getBaseContext(),
							R.drawable.anti_scan_btn_bg_normal_new, width, height));
				}
				// ACTION_DOWN shows the pressed bitmap and any other action restores the normal
				// one; returning false lets the view keep handling the touch, so onClick still
				// fires.
				return false;
			}
		});

	}
	
    private void initViews() {
        this.spinIcon = (ImageView) findViewById(R.id.anti_scan_result_spin_icon);
        this.spinIcon.setImageBitmap(jp.velberia.kmsplus.anti.AppUtils.decodeSampledBitmap(getBaseContext(), R.drawable.anti_scan_btn_item_new, 150, 150));
        this.appIcon = (ImageView) findViewById(R.id.anti_scan_result_scanapp_icon);
        this.statusText = (TextView) findViewById(R.id.anti_scan_result_scanbutton_text);
        this.infoText = (TextView) findViewById(R.id.anti_scan_result_scan_info);
		this.countText = (TextView) findViewById(R.id.anti_scan_result_scan_count);
	}

	private boolean isScanEmpty() {
		return this.getFileCount() == 0;
	}

	/**
	 * Returns true when the local scanner is not ready or a CloudScanner is held and not
	 * cancelled; onClick treats true as a request to stop.
	 */
	private boolean needsAuthorization() {
		if (!this.scanner.isReady()) {
			return true;
		}
		if (this.currentTask != null && !this.currentTask.isCancelled()) {
			return true;
		}
		return false;
	}

	private void showPermissionDialog() {
		NoNetworkDialog d = new NoNetworkDialog(this, this, false);
		d.show();
	}

	/**
	 * The spinner and status color are set before branching: online uses a CloudScanner fed by
	 * handler, and offline uses the local ScanTask.
	 */
	private void beginScan() {
		this.showSpinAnimation();
		this.setStatusColor(R.color.inverse);
		if (jp.velberia.kmsplus.anti.AppUtils.isNetworkAvailable(this)) {
			this.startScanner();
		} else {
			this.startScanTask();
		}
	}

	private void showSpinAnimation() {
		Animation spin = AnimationUtils.loadAnimation(this.getBaseContext(), R.anim.spin_rotate_left);

		this.spinIcon.setVisibility(View.VISIBLE);
		this.spinIcon.startAnimation(spin);
	}

	private void startScanTask() {
		ScanTask task = new ScanTask();
		task.execute();
	}

	private void startScanner() {
		this.currentTask = new CloudScanner(this, this.handler);
		this.currentTask.startScanAsync();
	}

	private void stopScanTask() {
		// The reference is cancelled but kept, so needsAuthorization sees it again through
		// isCancelled.
		CloudScanner oldTask = this.currentTask;
		if (oldTask != null) {
			oldTask.cancel();
		}
	}

	private void stopScanner() {
		AntiScanManager sc = this.scanner;
		if (sc != null) {
			// The local scanner is cancelled and then reset, so the next scanAll starts fresh.
			sc.cancel();
			sc.resetScanner();
		}
	}

	private void stopAll() {
		// The spinner is cleared first, then the local scanner and the cloud task are stopped.
		this.clearSpinAnimation();
		this.stopScanner();
		this.stopScanTask();
	}

	private void clearSpinAnimation() {
		this.spinIcon.clearAnimation();
		this.spinIcon.setVisibility(View.INVISIBLE);
	}

	private void updateResultView() {
		// The summary appears only once the cache has files. With 120 files and 2 dangers it reads
		// "<scan_file_count>120,<find_danger_count>2" with the danger status and color; Edition216
		// uses the literal words. Row 1 is refreshed either way.
		if (this.getFileCount() != 0) {
			this.clearSpinAnimation();
			this.appIcon.setVisibility(View.INVISIBLE);
			this.countText.setVisibility(View.INVISIBLE);
			this.infoText.setText(String.format("%s%d,%s%d", this.getString(R.string.scan_file_count), this.getFileCount(),
					this.getString(R.string.find_danger_count), this.getDangerCount()));
			int color;
			if (this.hasDangerApps()) {
				if (AppConfig.isEdition216()) {
					this.statusText.setText("Bad");
				} else {
					this.statusText.setText(R.string.app_danger);
				}
				color = R.color.danger;
			} else {
				if (AppConfig.isEdition216()) {
					this.statusText.setText("Great");
				} else {
					this.statusText.setText(R.string.app_safe);
				}
				color = R.color.inverse;
			}
			this.setStatusColor(color);
			this.statusText.setVisibility(View.VISIBLE);
			if (this.getFileCount() != 0) {
				this.refreshItem(0);
			}
		}
		
		this.refreshItem(1);
	}

	@SuppressWarnings("deprecation")
	private void refreshItem(int index) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> map = (HashMap<String, Object>) this.adapter.getItem(index);
		ScanNotifier notifier = (ScanNotifier) map.get("Tag");
		notifier.fillRow(this, map);
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * The danger count is the number of cache entries, while the file count is a separate value
	 * kept in the cache.
	 */
	int getDangerCount() {
		return this.scanner.getCache().size();
	}

	int getFileCount() {
		return this.scanner.getCache().getFileCount();
	}
}
