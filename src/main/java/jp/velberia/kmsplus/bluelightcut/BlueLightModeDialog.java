/*
 * Lets the user pick one of six colour modes for the blue-light tint and saves the choice. The
 * constructor sizes the window, fills a ListView from the bluelightcut_mode string array and reads
 * the saved mode to preselect a row. selectedIndex is shared by three parts: the click listener
 * sets it, ModeAdapter draws the checked icon on that row, and the positive button turns it into a
 * mode name for BlueLightCutPrefs before closing. The order of the string array must match the
 * index-to-name mapping.
 */
package jp.velberia.kmsplus.bluelightcut;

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

public class BlueLightModeDialog extends Dialog{

	private Activity activity;
	private SimpleAdapter adapter;
	/**
	 * Holds a row from 0 to 5, and ModeAdapter reads it on every redraw.
	 */
	private int selectedIndex;  //the current selectItem's index

	public BlueLightModeDialog(Activity activity) {
		super(activity, R.style.Theme_dialog);
		setContentView(R.layout.layout_select_weekday);
		this.activity = activity;
		setDialogSize(activity);
		initList();
	}

	private void initList(){
		String[] modeArray = activity.getResources().getStringArray(R.array.bluelightcut_mode);

		List<Map<String, Object>> data = new ArrayList<>();
		for (String i : modeArray) {
			Map<String, Object> item = new HashMap<>();
			// Only "day" is in the adapter's from list, so only the text is bound; the "image"
			// entry is not bound, and ModeAdapter sets the icon itself.
			item.put("day", i);
			item.put("image", R.drawable.single_choice_unchecked);
			data.add(item);
		}

		adapter = new ModeAdapter(activity, data, R.layout.layout_ltext_rimage, new String[] {
				"day"
		}, new int[] {
				R.id.layout_ltext_rimage_ltext
		});

		ListView listview = (ListView) findViewById(R.id.weekday_listview);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Redrawing the list moves the checked icon to the tapped row. Nothing is saved
				// until the positive button is pressed.
				selectedIndex = position;
				adapter.notifyDataSetChanged();
			}
		});

		Button positiveButton;
		positiveButton = (Button) findViewById(R.id.positive_button);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Index order must match both the string array and the mode names
				// BlueLightCutView.applyMode accepts. An index above 5 saves nothing but still
				// dismisses.
				if (selectedIndex == 0) {
					BlueLightCutPrefs.setScheduleMode(getContext(), "NightTimeMode");
				} else if(selectedIndex == 1) {
					BlueLightCutPrefs.setScheduleMode(getContext(), "DayTimeMode");
				} else if(selectedIndex == 2) {
					BlueLightCutPrefs.setScheduleMode(getContext(), "TwilightMode");
				} else if(selectedIndex == 3) {
					BlueLightCutPrefs.setScheduleMode(getContext(), "TungstenMode");
				} else if(selectedIndex == 4) {
					BlueLightCutPrefs.setScheduleMode(getContext(), "FluorescentMode");
				} else if(selectedIndex == 5) {
					BlueLightCutPrefs.setScheduleMode(getContext(), "CandleLightMode");
				}

				dismiss();
			}
		});

		// Preselects the saved mode, and a saved value that matches no name leaves row 0.
		// getScheduleMode is read again for each comparison.
		selectedIndex = 0;
		if (BlueLightCutPrefs.getScheduleMode(getContext()).equals("NightTimeMode")) {
			selectedIndex = 0;
		} else {
			if (BlueLightCutPrefs.getScheduleMode(getContext()).equals("DayTimeMode")) {
				selectedIndex = 1;
			} else if (BlueLightCutPrefs.getScheduleMode(getContext()).equals("TwilightMode")) {
				selectedIndex = 2;
			} else if (BlueLightCutPrefs.getScheduleMode(getContext()).equals("TungstenMode")) {
				selectedIndex = 3;
			} else if (BlueLightCutPrefs.getScheduleMode(getContext()).equals("FluorescentMode")) {
				selectedIndex = 4;
			} else if (BlueLightCutPrefs.getScheduleMode(getContext()).equals("CandleLightMode")) {
				selectedIndex = 5;
			}
		}
	}

	protected void setDialogSize(Activity context) {
		DisplayMetrics metric = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metric);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Example: on a display 1920 px tall and 1200 px wide, height is (int)(1920*0.53)=1017 and
		// width is (int)(1200*0.95)=1140, since the casts truncate.
		params.height = (int)((double)metric.heightPixels * 0.53);
		params.width = (int)((double)metric.widthPixels * 0.95);
		getWindow().setAttributes(params);
	}

	/**
	 * Keeps SimpleAdapter's text binding, then overrides the row background and the right-hand
	 * icon so that the row at selectedIndex shows as checked and every other row as unchecked.
	 */
	class ModeAdapter extends SimpleAdapter {

		public ModeAdapter(Context context, List<? extends Map<String, ?>> data,
						   int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			view.setBackgroundResource(R.drawable.list_corner_shape);

			ImageView imageview = (ImageView) view
					.findViewById(R.id.layout_ltext_rimage_rimage);
			// Both branches set the icon because recycled row views can carry the other state.
			if (selectedIndex == position) {
				imageview
						.setBackgroundResource(R.drawable.single_choice_checked);
			} else {
				imageview
						.setBackgroundResource(R.drawable.single_choice_unchecked);
			}
			return view;
		}
	}
}
