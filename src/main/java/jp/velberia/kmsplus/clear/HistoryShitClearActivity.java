/*
 * Lets the user tick history sources in a checkbox list and clear them in one run. initHistoryList
 * builds one map per row, and the list adapter and clearChecked share those maps. The clear button
 * starts a ClearTask, whose background clearChecked walks the rows and posts numbered messages to
 * the handler. The handler does the view updates and the clipboard and resolver steps on the main
 * thread. When anything was cleared, the button then closes the screen.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.anti.AppViewBinder;

public class HistoryShitClearActivity extends BaseActivity {

	private SimpleAdapter adapter;
	/**
	 * One map per row with keys icon, title, checked and cleared; the adapter reads it on the UI
	 * thread and clearChecked changes it on the worker thread.
	 */
	private ArrayList<HashMap<String, Object>> historyItems;

	private static String googleEarthPackage = "com.google.earth";
	private static String playStorePackage = "com.android.vending";
	private static String browserPackage = "com.android.browser";

	/**
	 * Message codes: 1 shows the row being cleared, 2 advances the progress bar by an Integer, 3
	 * clears the clipboard, 4 runs the resolver step, 5 reports that nothing was checked; built as
	 * a field, it handles them on the main thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				HashMap<String, Object> checkedApp = (HashMap<String, Object>) msg.obj;
				showProgressTitle(checkedApp);
				break;

			case 2:
				Integer value = (Integer) msg.obj;
				advanceProgress(value);
				break;

			case 3:
				ClipboardHelper clipboardHelper = new ClipboardHelper(
						getBaseContext());
				clipboardHelper.clearClipboard();
				break;
			case 4:
				ResolverHelper resolverHelper = new ResolverHelper(
						getBaseContext());
				resolverHelper.prepareResolver();
				break;
			case 5:
				Toast.makeText(
						HistoryShitClearActivity.this.getBaseContext(),
						R.string.shiftHistoryEmpty,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on the ClearTask worker thread and returns how many rows were checked, with 0 meaning
	 * nothing was done.
	 */
	private int clearChecked(Handler handler) {
		int clearedTotalCount = 0;
		for (HashMap<String, Object> app : historyItems) {
			if ((Boolean) app.get("checked"))
				clearedTotalCount++;
		}

		if (clearedTotalCount == 0) {
			this.handler.sendMessage(Message.obtain(handler, 5, 0));
			return 0;
		}

		final int size = historyItems.size();
		for (int i = 0; i < size; i++) {
			HashMap<String, Object> app = historyItems.get(i);
			// Every row, checked or not, is marked cleared here, so after a run the adapter hides
			// all checkboxes.
			app.put("cleared", true);
			if ((Boolean) app.get("checked")) {
				app.put("checked", false);
				handler.sendMessage(Message.obtain(handler, 1, app));
				try {
					// The action depends only on list position: 0 posts code 4, 1 runs the browser
					// cleaner, 2 the search cleaner, 3 posts code 3; reordering rows in
					// initHistoryList changes which action each row triggers.
					switch (i + 600) {
					case 600: {
						this.handler.sendMessage(Message.obtain(handler, 4,
								null));
					}
						break;
					case 601: {
						BrowserHistoryCleaner browserHistoryCleaner = new BrowserHistoryCleaner(
								getBaseContext());
						browserHistoryCleaner.clearHistory();
					}

						break;
					case 602: {
						SearchHistoryCleaner searchHistoryCleaner = new SearchHistoryCleaner(
								getBaseContext());
						searchHistoryCleaner.clearHistory();
					}

						break;
					case 603: {
						this.handler.sendMessage(Message.obtain(handler, 3,
								null));
					}
						break;

					default:
						break;
					}
				} catch (Exception e) {
					// A failing step is only logged; the row still counts toward progress and the
					// loop moves on.
					e.printStackTrace();
				}
				// Integer share per row: with 3 checked rows each adds 100 / 3 = 33, reaching 99.
				int clearProgress = 100 / clearedTotalCount;
				this.handler.sendMessage(Message.obtain(handler, 2,
						clearProgress));
			}
		}
		// The closing increment of 100 covers what the rounding left, since the bar clamps
		// progress at its maximum.
		this.handler.sendMessage(Message.obtain(handler, 2, 100));
		return clearedTotalCount;
	}

	/**
	 * 加选项
	 */
	private void addHistoryEntry(ArrayList<HashMap<String, Object>> historyList,
			Drawable icon, int resId) {
		// New rows start checked and not cleared; the checkbox and clearChecked both read these
		// two flags.
		HashMap<String, Object> entry = new HashMap<String, Object>();
		entry.put("icon", icon);
		entry.put("checked", true);
		entry.put("title", getString(resId));
		entry.put("cleared", false);
		historyList.add(entry);
	}

	private void showProgressTitle(HashMap<String, Object> checkedApp) {
		((TextView) findViewById(R.id.activity_history_shit_clear_tip))
				.setText(getString(R.string.phone_clearing) + ":"
						+ (String) checkedApp.get("title"));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns the app's icon, or the launcher icon when the lookup throws, using getDrawable(int)
	 * on API 21 and later and the Resources call before that.
	 */
	private Drawable getAppIcon(String packageName) {
		PackageManager pm = getPackageManager();
		try {
			return pm.getApplicationIcon(packageName);
		} catch (Exception e) {
		    if (Build.VERSION.SDK_INT >= 21) {
		        return getDrawable(R.drawable.ic_launcher);
            }
            return getResources().getDrawable(R.drawable.ic_launcher);
		}
	}

	/**
	 * Replaces the clear listener with one that finishes the activity, so the button cannot start
	 * another run.
	 */
	private void showFinished() {
		((TextView) findViewById(R.id.activity_history_shit_clear_tip))
				.setText(getString(R.string.phone_clear_finish));
		Button button = ((Button) findViewById(R.id.activity_history_shit_clear_onekey));
		button.setText(R.string.phone_clear_finish);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((ProgressBar) findViewById(R.id.activity_history_shit_clear_progressbar))
				.setVisibility(View.GONE);
	}

	private void initHistoryList() {
		historyItems = new ArrayList<HashMap<String, Object>>();
		addHistoryEntry(historyItems, getAppIcon(browserPackage),
				R.string.browser_history);
		addHistoryEntry(historyItems, getAppIcon(googleEarthPackage),
				R.string.gmail_search_history);
		addHistoryEntry(historyItems, getAppIcon(playStorePackage),
				R.string.googl_market_search_history);
		addHistoryEntry(historyItems, getAppIcon(""),
				R.string.clipboard_history);

		adapter = new CheckableItemAdapter(
				getBaseContext(),
				historyItems,
				R.layout.layout_limage_mtext_rcheckbox,
				new String[] { "icon", "title" },
				new int[] { R.id.layout_limage_mtext_rcheckbox_limage,
						R.id.layout_limage_mtext_rcheckbox_mttext });
		adapter.setViewBinder(new AppViewBinder());

		ListView list = ((ListView) findViewById(R.id.activity_history_shit_clear_apps));
		list.setAdapter(adapter);

		Button btnClear = (Button) findViewById(R.id.activity_history_shit_clear_onekey);
		btnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new ClearTask(handler).execute();
			}
		});
	}

	class CheckableItemAdapter extends SimpleAdapter {
		public CheckableItemAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemRow = super.getView(position, convertView, parent);
			CheckBox checkbox = (CheckBox) itemRow
					.findViewById(R.id.layout_limage_mtext_rcheckbox_checkbox);
			checkbox.setVisibility(View.VISIBLE);
			// The listener writes the new state into whichever row map is the checkbox's tag,
			// which keeps that map the source clearChecked reads.
			checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					((HashMap<String, Object>) buttonView.getTag()).put(
							"checked", isChecked);
				}
			});

			HashMap<String, Object> dataItem = (HashMap<String, Object>) getItem(position);
			// The tag is set before setChecked, which fires the listener: on a recycled row the
			// echoed value lands in this row's map, not in the map of the row the view showed
			// before.
			checkbox.setTag(dataItem);

			boolean isChecked = (Boolean) (dataItem.get("checked"));
			checkbox.setChecked(isChecked);
			// Cleared rows hide their checkbox, overriding the VISIBLE set above.
			checkbox.setVisibility((Boolean) dataItem.get("cleared") ? View.GONE
					: View.VISIBLE);

			return itemRow;
		}
	}

	/**
	 * Clears the checked rows off the UI thread. The screen switches to "finished" only if
	 * something was cleared.
	 */
	class ClearTask extends AsyncTask<Void, Void, Integer> {
		private Handler handler;

		public ClearTask(Handler handler) {
			this.handler = handler;
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return clearChecked(handler);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// A result of 0 means the toast path ran, so the button keeps its clear action for
			// another try.
			if (result != 0)
				showFinished();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			onClearStart();
			super.onPreExecute();
		}
	}

	private void onClearStart() {
	}

	private void advanceProgress(int value) {
		((ProgressBar) findViewById(R.id.activity_history_shit_clear_progressbar))
				.incrementProgressBy(value);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.phone_clear_history);
		inflateContent(R.layout.activity_history_shit_clear);
		super.onCreate(savedInstanceState);

		// Runs after the base onCreate because it looks up the inflated views by id.
		initHistoryList();
	}
}
