/*
 * The constructor sizes the window, then builds one row for each entry of the schedule_scan_mode
 * string array. selectedIndex is shared by the row click listener, which sets it and redraws the
 * list, and the adapter, which draws the checked icon on the matching row. The index starts from
 * the stored mode. Closing the dialog any way other than the positive button leaves the stored
 * value unchanged.
 */
package jp.velberia.kmsplus.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.AppPreferences;

/**
 * Single-choice list of schedule scan modes. The chosen row index is saved through
 * AppPreferences only when the positive button is pressed.
 */
public class WeekdayDialog2 extends Dialog {

	/**
	 * Makes the check icon follow selectedIndex. The "image" value put in each row map is not
	 * bound to any view, so without this override no row would show as checked.
	 */
	class WeekdayAdapter extends SimpleAdapter {

		public WeekdayAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View resultView = super.getView(position, convertView, parent);
			resultView.setBackgroundResource(R.drawable.list_corner_shape);
			ImageView rimageView = (ImageView) resultView
					.findViewById(R.id.layout_ltext_rimage_rimage);
			boolean selected = false;
			if (selectedIndex == position) {

				selected = true;
			}
			rimageView.setBackgroundResource(selected ? R.drawable.single_choice_checked: R.drawable.single_choice_unchecked );
			return resultView;
		}
	}

		private Activity activity;
		private SimpleAdapter adapter;
		private int selectedIndex;

		public WeekdayDialog2(Activity activity) {
			super(activity, R.style.Theme_dialog);
			// The layout must be set before loadModes, which looks up the list view and the button
			// inside it.
			setContentView(R.layout.layout_select_weekday);
			this.activity = activity;
			resizeWindow(activity);
			loadModes();
		}

		private void loadModes() {
			String[] modes = activity.getResources().getStringArray(R.array.schedule_scan_mode);

			List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
			for (String mode : modes) {
				Map<String, Object> listItem = new HashMap<String, Object>();
				listItem.put("day", mode);
				listItem.put("image", R.drawable.single_choice_unchecked);
				listItems.add(listItem);
			}

			adapter = new WeekdayAdapter(activity, listItems, R.layout.layout_ltext_rimage,// 每行显示的layout
					new String[] { "day" }, // Map中的关键字
					new int[] { R.id.layout_ltext_rimage_ltext }); // 绑定的组件
			ListView listView = (ListView) findViewById(R.id.weekday_listview);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectedIndex = position;
					adapter.notifyDataSetChanged();
				}
			});

			Button positiveButton = (Button) findViewById(R.id.positive_button);
			positiveButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppPreferences.getInstance(activity).setScheduleScanMode(selectedIndex);
					dismiss();
				}
			});

			// This runs before the dialog is shown, so the first draw already marks the stored
			// mode. A stored index beyond the last row leaves every row unchecked.
			selectedIndex = AppPreferences.getInstance(activity).getScheduleScanMode();
		}

		/**
		 * On a 1080x1920 px display this gives a window 1026 px wide and 960 px high.
		 */
		protected void resizeWindow(Activity activity) {

			DisplayMetrics metrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.height = (int) (metrics.heightPixels * 0.5);
			params.width = (int) (metrics.widthPixels * 0.95);
			getWindow().setAttributes(params);
		}

	}
