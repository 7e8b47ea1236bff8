/*
 * Shows anti-scan settings as two lists: on/off switches and a scheduled-scan section. Every row
 * is a SettingItem that inflates and caches its own view, and ItemListAdapter hands back that
 * cached view. Switch rows read and write AppPreferences flags chosen by a numeric type. Schedule
 * rows open dialogs that store new values, refresh the rows and call AntiScanManager.scheduleScan.
 * The schedule header holds the other two schedule rows as children, so refreshing the header also
 * redraws them.
 */
package jp.velberia.kmsplus.anti;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;

public class AntiScanSettingActivity extends BaseActivity {
	CornerListView cornerListView;
	ItemListAdapter adapter;
	/**
	 * Passed to startActivityForResult when the accessibility settings are opened, so
	 * onActivityResult can recognise the return and redraw the switch rows.
	 */
	private int requestCode = 10001;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the switch list is notified; its rows re-read their state from preferences when
		// getView runs again.
		if (requestCode == this.requestCode) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.anti_scan_setting);
		inflateContent(R.layout.activity_anti_scan_setting);

		// setupLists runs after the content is inflated because it looks up both list views from
		// that layout.
		super.onCreate(savedInstanceState);
		setupLists();
	}
	private void setupLists() {
		adapter = new ItemListAdapter();
		// The second argument selects which preference flag applySwitch writes and isOn reads.
		adapter.addItem(new SwitchItem(R.string.open_defense, 1));
		adapter.addItem(new SwitchItem(R.string.scan_all_file, 2));
		cornerListView = findViewById(R.id.listview1);
		cornerListView.setAdapter(adapter);
		cornerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter holds the SettingItem objects themselves, so the clicked row handles
				// its own click.
				SettingItem item = (SettingItem) parent.getItemAtPosition(position);
				item.onClick();
			}
		});

		ItemListAdapter scheduleAdapter = new ItemListAdapter();
		// The weekday and time rows are added as children of the header, so the header's refresh
		// after its dialog closes also recolours them for the new mode.
		SettingItem header = new ScheduleItem(1);
		scheduleAdapter.addItem(header);
		ScheduleItem sceduleItem1 = new ScheduleItem(2);
		header.addChild(sceduleItem1);
		scheduleAdapter.addItem(sceduleItem1);
		ScheduleItem sceduleItem2 = new ScheduleItem(3);
		header.addChild(sceduleItem2);

		scheduleAdapter.addItem(sceduleItem2);
		CornerListView listView2 = findViewById(R.id.listview2);
		listView2.setAdapter(scheduleAdapter);
		listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				SettingItem item = (SettingItem) parent.getItemAtPosition(position);
				item.onClick();
			}
		});
	}

	/**
	 * convertView is ignored because each item owns one view that it inflates once and keeps for
	 * every later call.
	 */
	class ItemListAdapter extends BaseAdapter {
		private List<SettingItem> items;
		public ItemListAdapter() {
			this.items = new ArrayList<SettingItem>();
		}

		public void addItem(SettingItem item) {
			items.add(item);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return items.get(position).getView();
		}
	}
	/**
	 * Base row. It never creates a view, so a subclass must inflate one in getView. refresh
	 * cascades to the children, so an item must never be its own descendant.
	 */
	class SettingItem {
		/**
		 * Stays null until a subclass's getView inflates it; base getView just returns this cached
		 * value.
		 */
		protected View view;
		protected List<SettingItem> children;
		public SettingItem() {
			children = new ArrayList<SettingItem>();
		}

		public View getView() {
			return view;
		}

		public void addChild(SettingItem item) {
			children.add(item);
		}

		public void onClick() {
		}

		public void refresh() {
			for (SettingItem item : children) {
				item.refresh();
			}
		}
	}

	class SwitchItem extends SettingItem {
		private String title;
		private int type;
		private ImageView switchView;
		public SwitchItem(int titleId, int type) {
			super();
			this.title = getString(titleId);
			this.type = type;
		}

		@Override
		public View getView() {
			// The layout is inflated only on the first call; later calls only reapply the switch
			// image.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.layout_ltext_rimage, null);
				TextView textView = (TextView) view.findViewById(R.id.layout_ltext_rimage_ltext);
				textView.setText(title);
				switchView = (ImageView) view.findViewById(R.id.layout_ltext_rimage_rimage);
			}
			// The state is read from preferences on every call, so notifyDataSetChanged picks up
			// changes made elsewhere.
			boolean isOn = this.isOn();
			this.switchView.setBackgroundResource(
					isOn ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
			return super.getView();
		}

		protected void applySwitch(boolean isOn) {
			AppPreferences pref = AppPreferences.getInstance(getBaseContext());
			switch (this.type) {
				case 1:
					pref.setAppInstallDefense(isOn);
					break;

				case 2:
					pref.setDeepScan(isOn);
					break;
				case 3:
					// Opens the system accessibility settings under requestCode only when the
					// service is off; the preference is written whether or not the user enables
					// it.
					if (!AppUtils.isAccessibilityServiceEnabled(getBaseContext())) {
						Intent intent = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
						startActivityForResult(intent, requestCode);
					}
					pref.setBrowserPhishingCheck(isOn);
					break;
				default:
					break;
			}
		}

		@Override
		public void onClick() {
			// The new state is the stored preference inverted, not the image. Example: defense
			// stored off gives isOn true, setAppInstallDefense(true), then the switch_on_normal
			// image.
			boolean isOn = !this.isOn();
			applySwitch(isOn);
			switchView.setBackgroundResource(isOn ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
			super.onClick();
		}

		protected boolean isOn() {
			AppPreferences pref = AppPreferences.getInstance(getBaseContext());
			switch (this.type) {
				case 1: return pref.isAppInstallDefense();
				case 2: return pref.isDeepScan();
				// Any type other than 1 or 2 reads as off.
				default: return false;
			}
		}
	}

	class ScheduleItem extends SettingItem {
		private int type;
		private TextView titleView;
		private TextView valueView;

		public ScheduleItem(int type) {
			super();
			this.type = type;
		}

		/**
		 * The header has a fixed title, while the weekday and time rows show the stored weekday
		 * name and time text.
		 */
		private String getTitle() {
			AppPreferences pref = AppPreferences.getInstance(getBaseContext());
			switch(this.type) {
				case 1: return getString(R.string.schedule_scan);
				case 2: return pref.getWeekdayName(getBaseContext());
				case 3: return pref.getScheduleScanTimeText();
				default: return "";
			}
		}

		@Override
		public View getView() {
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.layout_ltext_rtext_rimage, null);
				titleView = (TextView) view.findViewById(R.id.layout_ltext_rtext_rimage_ltext);

				valueView = (TextView) view.findViewById(R.id.layout_ltext_rtext_rimage_rtext);
				ImageView imageView = (ImageView) view.findViewById(R.id.layout_ltext_rtext_rimage_rimage);
				int imageResource = R.drawable.arrow_right;
				imageView.setBackgroundResource(imageResource);
			}
			// refresh runs on every getView so the texts and colours follow the current
			// preferences.
			refresh();
			return super.getView();
		}

		@Override
		public void onClick() {
			AppPreferences pref = AppPreferences.getInstance(getBaseContext());
			int state = pref.getScheduleScanMode();
			// In mode 2 only the header opens a dialog and the other rows show a toast. In mode 1
			// the weekday row does nothing, but the time row still opens its picker.
			if (2 == state && this.type != 1) {
				showToast(R.string.please_open_schedule_scan);
			} else if (1 == state && this.type == 2) {
				return;
			} else {
				// Every dialog path refreshes this row and reschedules through AntiScanManager
				// once a value is set, so a change applies at once.
				Dialog dialog = null;
				switch (this.type) {
					case 1:
						dialog = new WeekdayDialog2(AntiScanSettingActivity.this);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								refresh();
								//随时设置随时生效
								AntiScanManager.scheduleScan(getBaseContext());
							}
						});
						dialog.show();
						break;
					case 2:
						dialog = new WeekdayDialog(AntiScanSettingActivity.this);
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								refresh();
								//随时设置随时生效
								AntiScanManager.scheduleScan(getBaseContext());
							}
						});
						dialog.show();
						break;
					case 3:
						// The stored time in milliseconds becomes the picker's starting hour and
						// minute through a Calendar in the local time zone; the final true selects
						// the 24-hour view.
						long nowTime = pref.getScheduleScanTime();
						Calendar now = Calendar.getInstance();
						now.setTime(new Date(nowTime));
						dialog = new TimePickerDialog(AntiScanSettingActivity.this,
								new TimePickerDialog.OnTimeSetListener() {
									@Override
									public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
										AppPreferences pre = AppPreferences.getInstance(getBaseContext());
										pre.setScheduleScanTime(hourOfDay, minute);
										refresh();
										// 随时设置随时生效
										AntiScanManager.scheduleScan(getBaseContext());
									}
								}
								, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true);
						((TimePickerDialog)dialog).show();
						break;
				}
				super.onClick();
			}
		}

		@Override
		public void refresh() {
			// Before getView has inflated the views, refresh does nothing and does not reach the
			// children.
			if (titleView == null || valueView == null) {
				return;
			}
			String title = getTitle();
			titleView.setText(title);
			AppPreferences pref = AppPreferences.getInstance(getBaseContext());
			int state = pref.getScheduleScanMode();

			// The weekday row title uses the second colour in modes 1 and 2, and the time row uses
			// it only in mode 2; otherwise both use the normal colour.
			if (2 == this.type) {
				if (2 == state || 1 == state) {
					titleView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.second));
				} else {
					titleView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.normal));
				}
			} else if (3 == this.type) {
				if (2 == state) {
					titleView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.second));
				} else {
					titleView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.normal));
				}
			}
			// Only the header fills the value text, with the name of the current scan mode.
			if (type == 1) {
				String value =AppPreferences.getInstance(getBaseContext()).getScanModeName(getBaseContext(), state);
				valueView.setText(value);
			}
			super.refresh();
		}
	}
}
