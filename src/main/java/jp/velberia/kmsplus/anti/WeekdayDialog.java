/*
 * Lets the user pick the weekday for scheduled scans from a single-choice list built from the
 * weekday string array. AppPreferences stores the day as a 1-based number, and the dialog keeps it
 * as a 0-based row index. Tapping a row moves the check mark, and OK writes the index back plus
 * one before dismissing. The dialog is sized as a share of the screen.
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

public class WeekdayDialog extends Dialog {

	private WeekdayAdapter adapter;
	/**
	 * Holds the 0-based row of the checked weekday and is shared by the adapter, the row click
	 * listener and the OK button.
	 */
	private int selectedIndex;
	private Activity ownerActivity;
	
	class WeekdayAdapter extends SimpleAdapter {

		public WeekdayAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		/**
		 * Each row's icon is checked only when its position equals selectedIndex, so redrawing
		 * after a tap moves the mark. The "image" entry in the data is not bound by the adapter;
		 * the icon is set here instead.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);
			view.setBackgroundResource(R.drawable.list_corner_shape);

			ImageView imageView = (ImageView) view.findViewById(R.id.layout_ltext_rimage_rimage);
			imageView.setBackgroundResource(selectedIndex == position ? R.drawable.single_choice_checked
					: R.drawable.single_choice_unchecked);
			return view;
		}
	}

	public WeekdayDialog(Activity activity) {
		super(activity, R.style.Theme_dialog);
		setContentView(R.layout.layout_select_weekday);
		this.ownerActivity = activity;
		setDialogSize(ownerActivity);
		initWeekdays();
	}

	private void initWeekdays() {
		String[] weekdays = ownerActivity.getResources().getStringArray(R.array.weekday);

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (String item : weekdays) {
			Map<String, Object> info = new HashMap<String, Object>();
			info.put("day", item);
			info.put("image", R.drawable.single_choice_unchecked);
			list.add(info);
		}

		adapter = new WeekdayAdapter(ownerActivity, list,
				R.layout.layout_ltext_rimage, new String[] { "day" },
				new int[] { R.id.layout_ltext_rimage_ltext });
		ListView lv = (ListView) findViewById(R.id.weekday_listview);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				WeekdayDialog.this.selectedIndex = position;
				// notifyDataSetChanged makes the list call getView again, so the new mark shows.
				WeekdayDialog.this.adapter.notifyDataSetChanged();
			}
		});
		
		Button btnOK = (Button) findViewById(R.id.positive_button);
		btnOK.setOnClickListener(new  View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores 1 for the first row of the weekday array, 2 for the second, and so on.
				AppPreferences.getInstance(ownerActivity).setScheduleScanDate(selectedIndex+1);
				dismiss();
			}
		});
		
		// Example: a stored 3 checks the third row, index 2; a stored 0 would give -1, and then no
		// row is checked.
		this.selectedIndex = AppPreferences.getInstance(ownerActivity).getScheduleScanDate() - 1;
	}
	
	/**
	 * Example: on a 1200 x 1920 screen the dialog becomes 1140 wide and 1536 tall.
	 */
	private void setDialogSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.height = (int) (0.8 * dm.heightPixels);
		lp.width = (int) (0.95 * dm.widthPixels);
		getWindow().setAttributes(lp);
	}

}
