/*
 * Builds the app-log settings screen as a single list. The rows are a master switch, a detection
 * count, an optional cleaned-space total and two schedule rows for the day and the time. Each row
 * is a SettingItem that inflates its view once and refreshes its text from AppPreferences and
 * LogShowScheduler in update(). LogItemAdapter hands each row its own cached view, and the list's
 * click listener forwards every tap to that row's onClick. The shared state is the stored
 * isAppLogOpen flag. The switch flips that flag, registers or cancels the alarm and recolours
 * every row, and the schedule rows open their dialogs only while the flag is on.
 */
package jp.velberia.kmsplus;

import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AppLogSetActivity extends BaseActivity {
    /**
     * SwitchItem.onClick walks this adapter to recolour every row, so setupList must have assigned
     * it before any click arrives.
     */
    LogItemAdapter itemAdapter;

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's getItem returns the SettingItem at that index, so this cast always
            // matches.
            SettingItem item = (SettingItem) parent.getItemAtPosition(position);
            item.onClick();
        }

    };

    private void setupListView(int id, LogItemAdapter adapter) {
        CornerListView listView = (CornerListView) findViewById(id);
        listView.setAdapter(adapter);
        listView.fitHeightToContent();
        listView.setOnItemClickListener(itemClickListener);
    }

    private void setupList() {

        itemAdapter = new LogItemAdapter();
        itemAdapter.addItem(new SwitchItem(getBaseContext()));
        itemAdapter.addItem(new DetectTimesItem(getApplicationContext()));
        // The cleaned-space row appears only on that edition and below API 23, which leaves the
        // list with either four or five rows.
        if (AppConfig.isEdition107()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                itemAdapter.addItem(new CleanSpaceItem(getApplicationContext()));
            }
        }
        // Mode 1 shows the day setting and mode 2 shows the time setting.
        itemAdapter.addItem(new ScheduleItem(getBaseContext(), 1));
        itemAdapter.addItem(new ScheduleItem(getBaseContext(), 2));

        setupListView(R.id.app_log_set_listview1, itemAdapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.app_log_title);
        inflateContent(R.layout.activity_app_log_set);
        super.onCreate(savedInstanceState);
        setupList();
    }

    /**
     * This is the base list row, with a title resource, an optional summary string and an optional
     * icon resource. Its three hooks are update, onClick and updateColor, which do nothing here
     * and are overridden by the subclasses.
     */
    class SettingItem {
        private Context context;
        private int titleRes;

        protected TextView titleView;
        protected TextView summaryView;
        protected ImageView iconView;

        private View view;

        private String summary;
        private int iconRes;

        public SettingItem(Context context, int titleResId, String summary, int iconResId) {
            this.context = context;
            this.titleRes = titleResId;
            this.summary = summary;
            this.iconRes = iconResId;
        }

        public View createView() {

            // The view and the three widget fields are created only on the first call and stay
            // null until then. Later calls reuse the same view.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.layout_ltext_rtext_rimage, null);
                titleView = (TextView) view.findViewById(R.id.layout_ltext_rtext_rimage_ltext);
                titleView.setText(titleRes);
                summaryView = (TextView) view.findViewById(R.id.layout_ltext_rtext_rimage_rtext);
                // Every subclass passes an empty summary, so the summary starts hidden and each
                // subclass's update makes it visible again.
                if (!TextUtils.isEmpty(summary)) {
                    summaryView.setText(summary);
                } else {
                    summaryView.setVisibility(View.GONE);
                }
                iconView = (ImageView) view.findViewById(R.id.layout_ltext_rtext_rimage_rimage);
                // An icon resource of 0 means no icon. Only ScheduleItem passes one; SwitchItem
                // instead sets and shows its icon in update.
                if (iconRes != 0) {
                    iconView.setBackgroundResource(iconRes);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
            // update runs on every createView call, so each time the adapter asks for a view, the
            // row's text is refreshed from the current preferences.
            update();
            return view;
        }

        public void update() {

        }

        public void onClick() {

        }

        public void updateColor() {

        }

    }

    class CleanSpaceItem extends SettingItem {

        Context context;

        public CleanSpaceItem(Context context) {
            super(context, R.string.app_log_clean_space, "", 0);
            this.context = context;
        }

        @Override
        public void update() {
            super.update();

            // formatFileSize turns the stored byte count into a readable size string with a unit
            // for the current locale.
            summaryView.setText(Formatter.formatFileSize(AppLogSetActivity.this, (LogShowScheduler.getCleanedSpace(AppLogSetActivity.this))));

            summaryView.setVisibility(View.VISIBLE);
            updateColor();
        }

        @Override
        public void updateColor() {

            // The title uses the normal colour while logging is on and the second colour while it
            // is off. DetectTimesItem and ScheduleItem apply the same rule.
            if (AppPreferences.getInstance(getBaseContext()).isAppLogOpen()) {
                titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.normal));
            } else {
                titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.second));
            }
        }

    }

    class SwitchItem extends SettingItem {

        public SwitchItem(Context context) {
            super(context, R.string.app_log_switch, "", 0);
        }

        @Override
        public void onClick() {

            // The new state is the inverse of the stored one. The icon changes first, then the
            // flag is saved.
            boolean isSwitchOpen = !AppPreferences.getInstance(getBaseContext()).isAppLogOpen();
            iconView.setBackgroundResource(isSwitchOpen ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);

            AppPreferences.getInstance(getBaseContext()).setAppLogOpen(isSwitchOpen);
            // Turning the switch on schedules the log alarm, and turning it off cancels it, so the
            // alarm always follows the saved flag.
            if (isSwitchOpen) {
                LogShowScheduler.registerLogShowAlarm(getApplicationContext());
            } else {
                LogShowScheduler.cancelLogShowAlarm(getApplicationContext());
            }
            // Every row's title colour depends on the flag, so all rows are recoloured here.
            // SwitchItem's own updateColor is the base no-op.
            for (int i = 0; i < itemAdapter.getCount(); i++) {
                SettingItem item = (SettingItem) itemAdapter.getItem(i);
                item.updateColor();
            }
        }

        @Override
        public void update() {
            // The icon reflects the stored state. It must be made visible here because the base
            // class hid it when the icon resource was 0.
            boolean isSwitchOpen = AppPreferences.getInstance(getBaseContext()).isAppLogOpen();
            iconView.setBackgroundResource(isSwitchOpen ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
            iconView.setVisibility(View.VISIBLE);
            super.update();
        }

    }

    class DetectTimesItem extends SettingItem {
        private Context context;

        public DetectTimesItem(Context context) {
            super(context, R.string.app_log_detect_times, "", 0);
            this.context = context;
        }

        @Override
        public void update() {
            super.update();
            summaryView.setText(String.format(getString(R.string.app_log_detect_times_lite), LogShowScheduler.getLogShowCount(AppLogSetActivity.this)));
            summaryView.setVisibility(View.VISIBLE);
            updateColor();
        }

        @Override
        public void updateColor() {

            if (AppPreferences.getInstance(getBaseContext()).isAppLogOpen()) {
                titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.normal));
            } else {
                titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.second));
            }
        }
    }

    class ScheduleItem extends SettingItem {
        Context context;
        /**
         * Only the value 1 selects the day behaviour; any other value behaves as mode 2 in the
         * constructor, onClick and update.
         */
        int mode; // 1:Day,2:Time

        public ScheduleItem(Context context, int mode) {
            super(context, mode == 1 ? R.string.app_log_day_set : R.string.app_log_time_set, "", R.drawable.arrow_right);
            this.mode = mode;
            this.context = context;
        }

        @Override
        public void onClick() {

            // Taps are ignored while logging is off, which matches the dimmed title colour.
            if (!AppPreferences.getInstance(getBaseContext()).isAppLogOpen()) {
                return;
            }

            if (mode == 1) {
                // The overridden onSaved re-registers the alarm and refreshes this row's summary
                // before the dialog's own onSaved runs.
                new MonthCheckdayDialog(AppLogSetActivity.this) {
                    @Override
                    protected void onSaved() {
                        LogShowScheduler.registerLogShowAlarm(AppLogSetActivity.this.getApplicationContext());
                        ScheduleItem.this.update();
                        super.onSaved();
                    }
                }.show();

            } else {
                // The stored value is read as epoch milliseconds and converted through Calendar in
                // the default time zone, so the picker opens at the saved hour and minute. The
                // final true argument selects a 24-hour picker.
                long time = AppPreferences.getInstance(getBaseContext()).getAppLogShowTime();
                Calendar calendar = Calendar.getInstance();
                Date d = new Date(time);
                calendar.setTime(d);
                TimePickerDialog picker = new TimePickerDialog(AppLogSetActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The new time is saved before the alarm is re-registered, so the alarm is
                        // scheduled from the new time, and update then shows it in the summary.
                        AppPreferences.getInstance(getBaseContext()).setAppLogShowTime(hourOfDay, minute);
                        LogShowScheduler.registerLogShowAlarm(getApplicationContext());
                        update();
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                picker.show();
            }

        }

        @Override
        public void update() {
            if (mode == 1) {

                // The stored day is narrowed to int and shown as a plain decimal number.
                int day = (int) AppPreferences.getInstance(getBaseContext()).getAppLogShowDay();
                summaryView.setText(String.format("%d", day));

            } else {
                summaryView.setText(AppPreferences.getInstance(getBaseContext()).getAppLogShowTimeText());
            }
            summaryView.setVisibility(View.VISIBLE);
            updateColor();
            super.update();
        }

        @Override
        public void updateColor() {

            if (AppPreferences.getInstance(getBaseContext()).isAppLogOpen()) {
                titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.normal));
            } else {
                titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.second));
            }
        }

    }

    class LogItemAdapter extends BaseAdapter {

        /**
         * Rows are kept in the order they were added, and that index doubles as both the position
         * and the item id.
         */
        List<SettingItem> items = new ArrayList<>();

        public LogItemAdapter() {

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
            // convertView is ignored because each row always returns its own cached view, and
            // createView refreshes it before returning.
            return items.get(position).createView();
        }

    }

}
