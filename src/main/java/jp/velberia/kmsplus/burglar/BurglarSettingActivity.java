/*
 * Shows the burglar settings as a list in which each item supplies its own row view and click
 * handling through SettingItem, and ItemAdapter renders whatever settingItems holds. Switch rows
 * read and write BurglarPrefs according to a numeric type, and the last row opens a setup screen
 * for changing the password and phone number. initItems rebuilds the whole list each time the
 * window gains focus, so the rows show current preferences after a dialog or another screen
 * closes. Edition checks decide which setup screen opens and whether a password dialog guards a
 * change.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;

public class BurglarSettingActivity extends BaseActivity {

	/**
	 * Replaced wholesale by initItems; it stays null until the window first gains focus.
	 */
	private List<SettingItem> settingItems;
	private ItemAdapter adapter;

	private void refreshList(){
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows the password dialog and passes it to callback on dismissal; callers act only when
	 * isVerified() returns true.
	 */
	protected void verifyPassword(final PasswordDialog.DismissCallback callback) {
		PasswordDialog dialog = new PasswordDialog(this, R.layout.layout_enter_password_dialog);
		dialog.setDismissCallback(callback);
		dialog.show();
	}
	
	/**
	 * Every row view comes from its item and convertView is ignored, so each item keeps and reuses
	 * its own single view.
	 */
	class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return settingItems.size();
		}

		@Override
		public Object getItem(int position) {
			return settingItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return ((SettingItem) settingItems.get(position)).getItemView();
		}
	}

	/**
	 * Base row with a no-op click and no view; SwitchItem and ChangePhoneItem override both.
	 */
	class SettingItem {
		public void onClick() {
		}

		public View getItemView() {
			return null;
		}
	}

	class SwitchItem extends SettingItem {
		private String title;
		private View view;
		private ImageView icon;
		/**
		 * As the onClick comments mark, 1 is the main switch, 2 is SIM-change SMS notification and
		 * 3 is SIM-change lock screen; any other value reads as off.
		 */
		private int type;
		private Context context;

		public SwitchItem(Context context, int titleRes, int type) {
			this.context = context;
			this.type = type;
			title = context.getString(titleRes);
		}

		/**
		 * Reads the preference on every call instead of caching it.
		 */
		private boolean isEnabled() {
			boolean on;
			switch (type) {
			case 1:
				on = BurglarPrefs.isOpened(getBaseContext());
				break;
			case 2:
				on = BurglarPrefs
						.isSimChangeSmsNotification(getBaseContext());
				break;
			case 3:
				on = BurglarPrefs
						.isSimChangeLockScreen(getBaseContext());
				break;
			default:
				on = false;
			}
			return on;
		}
		
		public View getItemView() {
			// Inflated once per item and then reused; the icon is refreshed on every call so it
			// follows the stored preference.
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.layout_ltext_rimage, null);
				((TextView) view.findViewById(R.id.layout_ltext_rimage_ltext))
						.setText(this.title);
				icon = (ImageView) view
						.findViewById(R.id.layout_ltext_rimage_rimage);
			}

			// Update icon
			boolean on = isEnabled();
			icon.setBackgroundResource(on ? R.drawable.switch_on_normal
					: R.drawable.switch_off_normal);
			return view;
		}

		public void onClick() {
			boolean on = isEnabled();
			switch (type) {
			case 1://burglar main switch
				// Turning the switch on opens a setup screen instead of setting the flag. Edition
				// 310 goes straight to BurglarOpenSet5Activity; other editions need a SIM card and
				// start at BurglarOpenSet1Activity. This activity finishes in both cases.
				if (!on) {
					Intent intent;
					if (AppConfig.isEdition310()) {
						intent = new Intent(getBaseContext(),
								BurglarOpenSet5Activity.class);
					} else {
						if (!SimCardUtils.hasSimCard(getBaseContext())) {
							showToast(R.string.invalid_sim);
							// This break leaves the switch statement, so startActivity and finish
							// are skipped.
							break;
						}
						intent = new Intent(getBaseContext(),
								BurglarOpenSet1Activity.class);
					}
					startActivity(intent);
					finish();
				} else {
					// Change to off
					if (AppConfig.isEdition310()) {
						// No password required to turn burglar switch off
						BurglarPrefs.setOpened(getBaseContext(), false);
						BurglarPrefs.setSimChangeLockScreen(getBaseContext(),
								false);
						BurglarPrefs.setSimChangeSmsNotification(
								getBaseContext(), false);
						
						// Rebuilds the list so the switches show as off straight away.
						initItems();
					} else {
						// On other editions the three flags are cleared only when the password
						// dialog verifies. There is no refresh here; the rows update when
						// initItems next runs on a focus gain.
						verifyPassword(new PasswordDialog.DismissCallback() {
							@Override
							public void onDismissed(PasswordDialog dialog) {
								if (dialog.isVerified()) {
									BurglarPrefs.setOpened(getBaseContext(), false);
									BurglarPrefs.setSimChangeLockScreen(getBaseContext(), false);
									BurglarPrefs.setSimChangeSmsNotification(getBaseContext(), false);
								}
							}
						});
					}
				}
				break;
			case 2: // Sim Change SMS Notification
				// The SIM-change options can be toggled only while the feature is opened. The icon
				// is updated in place rather than by rebuilding the list.
				if (!BurglarPrefs.isOpened(getBaseContext())) {
					showToast(R.string.please_open_burglar);
				} else {
					on = !on;
					BurglarPrefs.setSimChangeSmsNotification(getBaseContext(),
							on);
					icon.setBackgroundResource(on ? R.drawable.switch_on_normal
							: R.drawable.switch_off_normal);
				}
				break;
			case 3: // Sim Change Lock Screen
				if (!BurglarPrefs.isOpened(getBaseContext())) {
					showToast(R.string.please_open_burglar);
				} else {
					on = !on;
					BurglarPrefs.setSimChangeLockScreen(getBaseContext(), on);
					icon.setBackgroundResource(on ? R.drawable.switch_on_normal
							: R.drawable.switch_off_normal);
				}
				break;
			}
		}
	}

	/**
	 * Change phone SettingItem
	 *
	 */
	class ChangePhoneItem extends SettingItem {
		private Context context;
		private View view;

		public ChangePhoneItem(Context context) {
			this.context = context;
		}

		private void refreshIcon() {
			ImageView icon = (ImageView) view
					.findViewById(R.id.layout_ltext_rimage_rimage);
			// The arrow shows as enabled only while the feature is opened.
			Boolean opened = BurglarPrefs.isOpened(getBaseContext());
			icon.setBackgroundResource(opened ? R.drawable.arrow_right
					: R.drawable.arrow_right_disabled);
		}

		public View getItemView() {
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) this.context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.layout_ltext_rimage, null);
				((TextView) view.findViewById(R.id.layout_ltext_rimage_ltext))
						.setText(this.context
								.getString(R.string.change_burglar_password_phonenum));
			}
			refreshIcon();
			return view;
		}

		public void onClick() {
			Boolean opened = BurglarPrefs.isOpened(getBaseContext());
			if (!opened) {
				showToast(R.string.please_open_burglar);
			} else {
				// Group A editions open BurglarOpenSet5Activity directly, where the old password
				// is checked. Other editions must pass the password dialog before
				// BurglarOpenSet1Activity opens.
				if (!AppConfig.isEditionGroupA()) {
					verifyPassword(new PasswordDialog.DismissCallback() {
						@Override
						public void onDismissed(PasswordDialog dialog) {
							if (dialog.isVerified()) {
								Intent intent = new Intent(getBaseContext(),
										BurglarOpenSet1Activity.class);
								startActivity(intent);
							}
						}
					});
				} else {
					Intent intent = new Intent(getBaseContext(),
							BurglarOpenSet5Activity.class);
					startActivity(intent);
				}
			}
		}
	}

	public void initItems() {
		settingItems = new ArrayList<SettingItem>();
		
		// Group A editions get no main switch, so their list has three rows while the others have
		// four.
		if (!AppConfig.isEditionGroupA()) {
			settingItems.add(new SwitchItem(getBaseContext(),
					R.string.burglar_service, 1));
		}
		settingItems.add(new SwitchItem(getBaseContext(),
				R.string.sim_change_sms_notification, 2));
		settingItems.add(new SwitchItem(getBaseContext(),
				R.string.sim_change_lock_screen, 3));
		settingItems.add(new ChangePhoneItem(getBaseContext()));

		adapter = new ItemAdapter();
		CornerListView listView = (CornerListView) findViewById(R.id.listview1);
		listView.setAdapter(adapter);
		// Passes each click to the item's own onClick, fetched through the adapter.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent,
					View view, int position,
					long id) {
				((BurglarSettingActivity.SettingItem) parent
						.getItemAtPosition(position)).onClick();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Redraws the rows so their icons reread preferences when a started screen returns.
		refreshList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.phone_burglar_setting);
		inflateContent(R.layout.activity_anti_scan_setting);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPause() {
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
		super.onPause();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			// Rebuilds the items and sets a new adapter on every focus gain; the first gain is
			// when the list is first filled.
			initItems();
		}
	}

}
