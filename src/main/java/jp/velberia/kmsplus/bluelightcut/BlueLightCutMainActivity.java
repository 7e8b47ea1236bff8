/*
 * Drives a blue-light filter screen: a fixed grid of six colour modes, an on/off switch and an
 * intensity seek bar, all kept in step with BlueLightCutPrefs and with BlueLightCutService, which
 * is started or stopped as the filter turns on or off. The stored mode string is the main state:
 * an empty mode means the filter is off, and a mode name means it is on. Each onResume rebuilds
 * the views from prefs, lets the grid bind its items, and may turn the filter off when the
 * activity was opened from the notification. Every state change ends by rebuilding the ongoing
 * notification, whose switch image and tap intent reflect the current switcher flag.
 */
package jp.velberia.kmsplus.bluelightcut;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;

/**
 * Holds the screen's views and the list of bound grid holders, and routes switch, grid and
 * seek-bar events into prefs, the service and the notification.
 */
public class BlueLightCutMainActivity extends BaseActivity {
	private RecyclerView recyclerView;
	private SeekBar intensitySeekBar;
	private TextView colorTemperatureText;
	private TextView intensityText;
	private ColorAdapter adapter;
	/**
	 * Filled by ColorAdapter.onBindViewHolder and read by index in refreshModeImages and
	 * resetModeImages, where index i is treated as grid position i; it is replaced with an empty
	 * list on each setupViews call.
	 */
	private ArrayList<ColorViewHolder> colorHolders;
	private ImageView switcher;
	/**
	 * Divisor and multiplier between seek-bar progress and the stored alpha fraction, e.g.
	 * progress 100 / 200 = 0.5 and alpha 0.5 * 200 = progress 100.
	 */
	private int maxIntensity = 200;
	/**
	 * Rebuilt from scratch by buildNotificationViews on every updateNotification call.
	 */
	RemoteViews notificationViews;
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The header title, content layout and settings listener are handed to BaseActivity before
		// super.onCreate runs.
		setHeaderTitle(getString(R.string.bluelightcut_title));
		inflateContent(R.layout.activity_bluelightcut);
		setSettingClickListener(settingsClickListener);
		super.onCreate(savedInstanceState);

	}

	/**
	 * Built by a field initializer, so it already exists when onCreate passes it to
	 * setSettingClickListener; it opens BlueLightCutSettingActivity.
	 */
	private View.OnClickListener settingsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent settingsIntent = new Intent();
			settingsIntent.setClass(getApplicationContext(), BlueLightCutSettingActivity.class);
			startActivity(settingsIntent);
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
			// Views and the grid are rebuilt on every resume, so prefs changed elsewhere, such as
			// in the settings screen or by the service, show up here.
			setupViews();
			setupRecyclerView();
		// The extra is true only when the activity was opened from the notification while the
		// switcher was on (see buildNotificationViews), so tapping the notification in that state
		// turns the filter fully off.
		if(getIntent().getBooleanExtra("bluelight_switcher_state", false)){
			BlueLightCutPrefs.setMode(getBaseContext(), "");
			BlueLightCutPrefs.setSwitcher(getBaseContext(),false);
			switcher.setBackgroundResource(R.drawable.switch_off_normal);
			stopNightService();
			resetModeImages();
			BlueLightCutPrefs.setMode(getBaseContext(), "");
			BlueLightCutPrefs.setAlpha(getBaseContext(), -1.0f);
			// The extra is removed so a later resume of the same intent does not switch the filter
			// off again.
			getIntent().removeExtra("bluelight_switcher_state");
		}
		// Refreshes the notification so its switch image matches the state just restored or
		// cleared.
		updateNotification();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the intensity only while the filter is on, e.g. progress 150 is stored as 150 /
		// 200 = 0.75; when off, the alpha stays at whatever the off paths last stored.
		if(BlueLightCutPrefs.isSwitcherOn(getBaseContext())){
			float progress = (float)intensitySeekBar.getProgress()/maxIntensity;
			BlueLightCutPrefs.setAlpha(getBaseContext(), progress);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// 10001 is the request code passed to showOverlayPermissionDialog in setupViews; if
		// overlay permission is still missing after that screen returns, the activity closes.
		if (10001==requestCode) {
			if (!AppUtils.canDrawOverlays(this)) {
				finish();
			}
		}
	}

	/**
	 * Reads prefs and wires the temperature text, seek bar and switch, then restarts the service
	 * when a mode is stored; it runs before setupRecyclerView, so colorHolders is still empty
	 * here.
	 */
	private void setupViews() {

		// Without overlay permission the filter cannot be drawn, so the permission dialog is
		// shown, but setup still continues below.
		if (!AppUtils.canDrawOverlays(this)) {
			Log.d("BlueLightCut", "permission denied");
			AppUtils.showOverlayPermissionDialog(BlueLightCutMainActivity.this,
					getResources().getString(R.string.splash_overlay_auth),
					getPackageName(),
					10001);
		}

		// A fresh list drops holders from the previous resume; the new adapter refills it as it
		// binds items.
		colorHolders = new ArrayList<>();
		colorTemperatureText = (TextView) findViewById(R.id.bluelight_color_temperature);
		colorTemperatureText.setText("3200K");
		recyclerView = (RecyclerView) findViewById(R.id.bluelight_recycler_view);
		intensitySeekBar = (SeekBar) findViewById(R.id.intensity_seekBar);
		intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			// Updates only the visible label and the live overlay; the value reaches prefs later,
			// in onStop, onModeSelected or when the switch turns on.
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				intensityText.setText(progress +"%");
				// peekInstance may return null when no overlay view exists, for example while the
				// filter is off, and then only the label changes.
				BlueLightCutView blueLightCutView = BlueLightCutView.peekInstance();

				if (null != blueLightCutView) {
					// Converts progress to an alpha fraction, e.g. progress 60 gives 60 / 200 =
					// 0.3.
					float alpha = progress / 200.0f;
					Log.d("BlueLightCut", "progress: " + alpha);
					blueLightCutView.setAlpha(alpha);
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		intensityText = (TextView) findViewById(R.id.bluelight_color_intensity);
		// With no stored mode the seek bar keeps its current progress; otherwise progress is
		// restored from the stored alpha, truncated, e.g. 0.337 * 200 = 67.4 shows as 67%.
		if (BlueLightCutPrefs.getMode(getBaseContext()).equals("")) {
			intensityText.setText(intensitySeekBar.getProgress()+"%");
		}else {
			float progress = BlueLightCutPrefs.getAlpha(getBaseContext())*maxIntensity;
			intensityText.setText(Float.valueOf(progress).intValue()+"%");
			intensitySeekBar.setProgress(Float.valueOf(progress).intValue());
		}
		switcher = (ImageView) findViewById(R.id.bluelight_switcher);
		// Derives the switcher flag from the mode so the two prefs agree on every resume: an empty
		// mode means off, any mode name means on.
		if (BlueLightCutPrefs.getMode(getBaseContext()).equals("")) {
			BlueLightCutPrefs.setSwitcher(getBaseContext(),false);
			switcher.setBackgroundResource(R.drawable.switch_off_normal);
		}else {
			BlueLightCutPrefs.setSwitcher(getBaseContext(),true);
			switcher.setBackgroundResource(R.drawable.switch_on_normal);
		}
		switcher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean mode= BlueLightCutPrefs.isSwitcherOn(getBaseContext());
				BlueLightCutPrefs.setSwitcher(getBaseContext(), !mode);
				mode = BlueLightCutPrefs.isSwitcherOn(getBaseContext());
				switcher.setBackgroundResource(mode? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
				// Turning off stops the service, clears every grid highlight and stores an empty
				// mode with alpha -1.0.
				if(!mode) {
					stopNightService();
					resetModeImages();
					BlueLightCutPrefs.setMode(getBaseContext(), "");
					BlueLightCutPrefs.setAlpha(getBaseContext(), -1.0f);
				}else {
					// Turning on with no stored mode defaults to NightTimeMode with the current
					// seek-bar alpha; with a stored mode the service is simply started again.
					if (TextUtils.isEmpty(BlueLightCutPrefs.getMode(getBaseContext()))) {
						float progress = (float) intensitySeekBar.getProgress()/maxIntensity;
						BlueLightCutPrefs.setAlpha(getBaseContext(), progress);
						BlueLightCutPrefs.setMode(getBaseContext(), "NightTimeMode");
						Intent intent = new Intent(BlueLightCutMainActivity.this, BlueLightCutService.class);
						startService(intent);
						colorTemperatureText.setText("3200K");
					}else {
						Intent intent = new Intent(BlueLightCutMainActivity.this, BlueLightCutService.class);
						startService(intent);
					}
					// Highlights the grid item that matches the stored mode and sets its colour
					// temperature label.
					refreshModeImages();
				}
				updateNotification();
			}
		});

		// A stored mode with the switcher on restarts the service on resume; refreshModeImages
		// does nothing here because colorHolders is still empty, so bindModeItem draws the
		// highlight instead.
		if(!TextUtils.isEmpty(BlueLightCutPrefs.getMode(getBaseContext())) && BlueLightCutPrefs.isSwitcherOn(getBaseContext())){
			Intent intent = new Intent(BlueLightCutMainActivity.this, BlueLightCutService.class);
			startService(intent);
			refreshModeImages();
		}
	}

	/**
	 * Lays the six modes out in a three-column grid, i.e. two rows.
	 */
	private void setupRecyclerView() {
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		GridLayoutManager gridLayoutManager = new GridLayoutManager(getBaseContext(), 3);
		recyclerView.setLayoutManager(gridLayoutManager);
		adapter = new ColorAdapter(this);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * For each bound holder, shows the selected image if its position's mode equals the stored
	 * mode and the plain image otherwise; only the selected position changes the temperature text.
	 */
	private void refreshModeImages() {
		for (int position = 0; position < colorHolders.size(); position++) {
			ImageView imageView;
			// Positions map to modes in the same order as bindModeItem and onModeSelected: 0
			// Night, 1 Day, 2 Twilight, 3 Tungsten, 4 Fluorescent, 5 Candle.
			if (position ==0) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("NightTimeMode")) {
					colorTemperatureText.setText("3200K");
					imageView = colorHolders.get(position).image;
					imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_night_mode_selected));
				}else{
					imageView = colorHolders.get(position).image;
					imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_night_mode));
				}
			}else if (position==1) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("DayTimeMode")) {
					colorTemperatureText.setText("3600K");
					imageView = colorHolders.get(position).image;
					imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_day_mode_selected));
				}else{
					imageView = colorHolders.get(position).image;
					imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_day_mode));
				}
			}else if (position==2) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("TwilightMode")) {
					colorTemperatureText.setText("2000K");
					imageView = colorHolders.get(position).image;
					imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_twilight_mode_selected));
				}else{
					imageView = colorHolders.get(position).image;
					imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_twilight_mode));
				}
			}else if (position==3) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("TungstenMode")) {
					colorTemperatureText.setText("2700K");
					imageView = colorHolders.get(position).image;
					imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_tungsten_mode_selected));
				}else{
					imageView = colorHolders.get(position).image;
					imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_tungsten_mode));
				}
			}else if (position==4) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("FluorescentMode")) {
					colorTemperatureText.setText("3400K");
					imageView = colorHolders.get(position).image;
					imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_fluorescent_mode_selected));
				}else{
					imageView = colorHolders.get(position).image;
					imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_fluorescent_mode));
				}
			}else if (position==5) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("CandleLightMode")) {
					colorTemperatureText.setText("1800K");
					imageView = colorHolders.get(position).image;
					imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_candle_mode_selected));
				}else{
					imageView = colorHolders.get(position).image;
					imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_candle_mode));
				}
			}
		}
	}

	private void stopNightService() {
		Intent intent = new Intent(BlueLightCutMainActivity.this, BlueLightCutService.class);
		stopService(intent);
	}

	/**
	 * Puts the temperature label back to 3200K and every bound holder back to its unselected
	 * image; prefs are left unchanged.
	 */
	private void resetModeImages() {
		colorTemperatureText.setText("3200K");
		for (int position = 0; position < colorHolders.size(); position++) {
			ImageView imageView;
			if (position == 0) {
				imageView = colorHolders.get(position).image;
				imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_night_mode));
			} else if (position == 1) {
				imageView = colorHolders.get(position).image;
				imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_day_mode));
			} else if (position == 2) {
				imageView = colorHolders.get(position).image;
				imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_twilight_mode));
			} else if (position == 3) {
				imageView = colorHolders.get(position).image;
				imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_tungsten_mode));
			} else if (position == 4) {
				imageView = colorHolders.get(position).image;
				imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_fluorescent_mode));
			} else if (position == 5) {
				imageView = colorHolders.get(position).image;
				imageView.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_candle_mode));
			}
		}
	}

	/**
	 * Supplies the fixed six-item mode grid; each bind draws the item from prefs, records the
	 * holder for later redraws and routes taps to onModeSelected.
	 */
	class ColorAdapter extends RecyclerView.Adapter {
		private Context context;

		public ColorAdapter(Context context) {
			this.context = context;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View convertView = LayoutInflater.from(context).inflate(R.layout.layout_bluelightcut_item, parent, false);
			return new ColorViewHolder(convertView);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			final ColorViewHolder colorHolder = (ColorViewHolder) holder;
			// Draws the item from current prefs before it is recorded, so a holder bound while the
			// filter is on appears selected right away.
			bindModeItem(position, colorHolder);
			colorHolders.add(colorHolder);
			// The click captures the bind-time position, which onModeSelected maps to a mode name.
			colorHolder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("BlueLightCut", "position:" + position);
					onModeSelected(position, colorHolder);
				}
			});

		}

		@Override
		public int getItemCount() {
			// Fixed to six, matching the six branches in bindModeItem, refreshModeImages and
			// onModeSelected.
			return 6;
		}
	}

	/**
	 * Clears all highlights and saves the seek-bar alpha first, then toggles: tapping the mode
	 * that is already stored turns the filter off, and any other mode starts it.
	 */
	private void onModeSelected(int position, final ColorViewHolder colorHolder) {

		resetModeImages();
		// Stored before the mode changes, e.g. progress 80 is saved as 0.4, so the newly chosen
		// mode starts with the current intensity.
		float progress = (float) intensitySeekBar.getProgress() / maxIntensity;
		BlueLightCutPrefs.setAlpha(getBaseContext(), progress);
		String modeName;
			switch (position) {
			case 0:
				modeName = "NightTimeMode";
				// The comparison uses the mode stored before this tap, which is what makes a
				// second tap on the same item act as a switch-off.
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("NightTimeMode")) {
					setModeSwitchedOff(modeName, colorHolder);
					break;
				}
				startModeService(modeName, colorHolder);
				break;
			case 1:
				modeName = "DayTimeMode";
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("DayTimeMode")) {
					setModeSwitchedOff(modeName, colorHolder);
					break;
				}
				startModeService(modeName,colorHolder);
				break;
			case 2:
				modeName = "TwilightMode";
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("TwilightMode")) {
					setModeSwitchedOff(modeName, colorHolder);
					break;
				}
				startModeService(modeName,colorHolder);
				break;
			case 3:
				modeName = "TungstenMode";
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("TungstenMode")) {
					setModeSwitchedOff(modeName, colorHolder);
					break;
				}
				startModeService(modeName,colorHolder);
				break;
			case 4:
				modeName = "FluorescentMode";
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("FluorescentMode")) {
					setModeSwitchedOff(modeName, colorHolder);
					break;
				}
				startModeService(modeName,colorHolder);
				break;
			case 5:
				modeName = "CandleLightMode";
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals("CandleLightMode")) {
					setModeSwitchedOff(modeName, colorHolder);
					break;
				}
				startModeService(modeName,colorHolder);
				break;
			// Any position outside 0 to 5 does nothing after the reset and alpha save above.
			default:
				break;
		}

	}

	/**
	 * Stops the service, clears the mode and switcher, updates the switch image and notification,
	 * then draws the tapped item unselected; each branch puts the label back to 3200K.
	 */
	private void setModeSwitchedOff(String modeName, ColorViewHolder colorHolder) {
		stopNightService();
		// Unlike the switch-off path in setupViews, the stored alpha is left as it was set in
		// onModeSelected.
		BlueLightCutPrefs.setMode(getBaseContext(), "");
		BlueLightCutPrefs.setSwitcher(getBaseContext(), false);
		switcher.setBackgroundResource(R.drawable.switch_off_normal);
		updateNotification();

		if (modeName.equals("NightTimeMode")) {
			colorTemperatureText.setText("3200K");
			colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_night_mode));
		} else if (modeName.equals("DayTimeMode")) {
			colorTemperatureText.setText("3200K");
			colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_day_mode));
		} else if (modeName.equals("TwilightMode")) {
			colorTemperatureText.setText("3200K");
			colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_twilight_mode));
		} else if (modeName.equals("TungstenMode")) {
			colorTemperatureText.setText("3200K");
			colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_tungsten_mode));
		} else if (modeName.equals("FluorescentMode")) {
			colorTemperatureText.setText("3200K");
			colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_fluorescent_mode));
		} else if (modeName.equals("CandleLightMode")) {
			colorTemperatureText.setText("3200K");
			colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_candle_mode));
		}
	}

	/**
	 * Marks the switcher on and refreshes the notification before starting the service; the mode
	 * is stored only at the end.
	 */
	private void startModeService(String mode, ColorViewHolder colorHolder) { // method to start service
		BlueLightCutPrefs.setSwitcher(getBaseContext(), true);
		switcher.setBackgroundResource(R.drawable.switch_on_normal);
		updateNotification();
		Intent intent = new Intent(BlueLightCutMainActivity.this, BlueLightCutService.class);
		// Each known mode starts the service, sets its temperature label and draws the tapped item
		// selected.
		if (mode.equals("NightTimeMode")) {
			startService(intent);
			colorTemperatureText.setText("3200K");
			colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_night_mode_selected));
		} else if (mode.equals("DayTimeMode")) {
			startService(intent);
			colorTemperatureText.setText("3600K");
			colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_day_mode_selected));
		} else if (mode.equals("TwilightMode")) {
			startService(intent);
			colorTemperatureText.setText("2000K");
			colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_twilight_mode_selected));
		} else if (mode.equals("TungstenMode")) {
			startService(intent);
			colorTemperatureText.setText("2700K");
			colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_tungsten_mode_selected));
		} else if (mode.equals("FluorescentMode")) {
			startService(intent);
			colorTemperatureText.setText("3400K");
			colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_fluorescent_mode_selected));
		} else if (mode.equals("CandleLightMode")) {
			startService(intent);
			colorTemperatureText.setText("1800K");
			colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_candle_mode_selected));
		} else {
			// An unknown mode returns before any mode is stored, leaving the switcher flag already
			// set to on.
			return;
		}
		// The mode pref is written after startService is called, so setupViews and bindModeItem
		// see it on the next resume.
		BlueLightCutPrefs.setMode(this.getBaseContext(), mode);

	}

	/**
	 * Sets each grid item's label and mode name, and draws it selected only when the switcher is
	 * on and its mode equals the stored one; that case also sets the temperature text.
	 */
	private void bindModeItem(int position, ColorViewHolder colorHolder) {
		if (position == 0) {
			String modeName = "NightTimeMode";
			if (BlueLightCutPrefs.isSwitcherOn(this.getBaseContext())) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals(modeName)) {
					colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_night_mode_selected));
					colorTemperatureText.setText("3200K");
				} else {
					colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_night_mode));
				}
			} else {
				colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_night_mode));
			}
			colorHolder.name.setText(R.string.bluelightcut_mode_night);
			colorHolder.mode = modeName;
		} else if (position == 1) {
			String modeName = "DayTimeMode";
			if (BlueLightCutPrefs.isSwitcherOn(this.getBaseContext())) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals(modeName)) {
					colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_day_mode_selected));
					colorTemperatureText.setText("3600K");
				} else {
					colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_day_mode));
				}
			} else {
				colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_day_mode));
			}
			colorHolder.name.setText(R.string.bluelightcut_mode_day);
			colorHolder.mode = modeName;
		} else if (position == 2) {
			String modeName = "TwilightMode";
			if (BlueLightCutPrefs.isSwitcherOn(this.getBaseContext())) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals(modeName)) {
					colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_twilight_mode_selected));
					colorTemperatureText.setText("2000K");
				} else {
					colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_twilight_mode));
				}
			} else {
				colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_twilight_mode));
			}
			colorHolder.name.setText(R.string.bluelightcut_mode_twilight);
			colorHolder.mode = modeName;
		} else if (position == 3) {
			String modeName = "TungstenMode";
			if (BlueLightCutPrefs.isSwitcherOn(this.getBaseContext())) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals(modeName)) {
					colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_tungsten_mode_selected));
					colorTemperatureText.setText("2700K");
				} else {
					colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_tungsten_mode));
				}
			} else {
				colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_tungsten_mode));
			}
			colorHolder.name.setText(R.string.bluelightcut_mode_tungsten);
			colorHolder.mode = modeName;
		} else if (position == 4) {
			String modeName = "FluorescentMode";
			if (BlueLightCutPrefs.isSwitcherOn(this.getBaseContext())) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals(modeName)) {
					colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_fluorescent_mode_selected));
					colorTemperatureText.setText("3400K");
				} else {
					colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_fluorescent_mode));
				}
			} else {
				colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_fluorescent_mode));
			}
			colorHolder.name.setText(R.string.bluelightcut_mode_fluorescent);
			colorHolder.mode = modeName;
		} else if (position == 5) {
			String modeName = "CandleLightMode";
			if (BlueLightCutPrefs.isSwitcherOn(this.getBaseContext())) {
				if (BlueLightCutPrefs.getMode(getBaseContext()).equals(modeName)) {
					colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_candle_mode_selected));
					colorTemperatureText.setText("1800K");
				} else {
					colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_candle_mode));
				}
			} else {
				colorHolder.image.setImageDrawable(ContextCompat.getDrawable(getBaseContext(), R.drawable.bluelight_candle_mode));
			}
			colorHolder.name.setText(R.string.bluelightcut_mode_candlelight);
			colorHolder.mode = modeName;
		}

	}

	/**
	 * Holds the image and name views of one grid item, looked up once from the item layout.
	 */
	class ColorViewHolder extends RecyclerView.ViewHolder {
		private ImageView image;
		private TextView name;
		/**
		 * Set by bindModeItem to the item's mode name.
		 */
		private String mode;

		public ColorViewHolder(View itemView) {
			super(itemView);
			image = (ImageView) itemView.findViewById(R.id.bluelight_color_Image);
			name = (TextView) itemView.findViewById(R.id.bluelight_color_name);
		}
	}

	/**
	 * Builds the custom notification layout: app icon and title, a subtitle of up to two lines,
	 * the connected-info row hidden, and a switch image and subtitle chosen by the switcher flag.
	 */
	private RemoteViews buildNotificationViews() {
		notificationViews = new RemoteViews(getPackageName(), R.layout.layout_bluelight_notification_new);
		notificationViews.setImageViewResource(R.id.noti_icon, R.drawable.main_icon);
		notificationViews.setBoolean(R.id.noti_subtitle, "setSingleLine", false);
		notificationViews.setInt(R.id.noti_subtitle, "setMaxLines", 2);
		notificationViews.setTextViewText(R.id.noti_title, getString(R.string.app_name));
		notificationViews.setViewVisibility(R.id.noti_subtitle, View.VISIBLE);
		notificationViews.setViewVisibility(R.id.noti_sub_connected_info, View.GONE);
		if (BlueLightCutPrefs.isSwitcherOn(getBaseContext()))
		{
			notificationViews.setTextViewText(R.id.noti_subtitle, getString(R.string.bluelightcut_notifiction_off_subtitle));
			notificationViews.setImageViewResource(R.id.notification_switch, R.drawable.switch_on_normal);
		}
		else
		{
			notificationViews.setTextViewText(R.id.noti_subtitle, getString(R.string.bluelightcut_notifiction_on_subtitle));
			notificationViews.setImageViewResource(R.id.notification_switch, R.drawable.switch_off_normal);
		}
		// NEW_TASK lets the notification start the activity from outside it, and CLEAR_TOP removes
		// activities above an existing instance of this activity in its task.
		Intent intent = new Intent();
		intent.setClass(getBaseContext(),BlueLightCutMainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Records the switcher state at build time; onResume reads this extra and turns the filter
		// off when it is true.
		if (BlueLightCutPrefs.isSwitcherOn(getBaseContext()))
		{
			intent.putExtra("bluelight_switcher_state",true);
		}else {
			intent.putExtra("bluelight_switcher_state",false);
		}
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 1, so the
		// extra always reflects the latest state.
		PendingIntent contentIntent = PendingIntent
				.getActivity(getBaseContext(), 1, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);
		notificationViews.setOnClickPendingIntent(R.id.content, contentIntent);
		return notificationViews;
	}

	/**
	 * Called after every state change; it rebuilds the views and posts them under one fixed id, so
	 * each call replaces the previous notification rather than adding another.
	 */
	private void updateNotification() {
		RemoteViews view = buildNotificationViews();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NotificationCompat.Builder notificationBuilder = null;
		// From Android O a channel is required, and its id reuses the notification number as the
		// string "100100"; creating a channel that already exists is allowed, so repeated calls
		// are fine.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(String.valueOf(100100), "bluelight_channel", NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
			notificationBuilder = new NotificationCompat.Builder(this, String.valueOf(100100));
		}
		else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O))
		{
			notificationBuilder = new NotificationCompat.Builder(getBaseContext());
		}
		else{
			notificationBuilder = new NotificationCompat.Builder(getBaseContext());
		}
		notificationBuilder.setSmallIcon(R.drawable.main_icon_5plus);
		notificationBuilder.setContent(view);
		// Ongoing keeps the notification from being swiped away, so it stays as the way back into
		// this screen.
		notificationBuilder.setOngoing(true);
		notificationManager.notify(100100, notificationBuilder.build());
	}
}
