/*
 * Shows the schedule screen as a four-row list: an on/off switch for the schedule, the color mode
 * the schedule applies, and the start and finish times. Each row object inflates its view once and
 * caches it, and the adapter returns that cached view on every getView call. Row actions write to
 * BlueLightCutPrefs and then call BlueLightCutManager.scheduleAlarms or cancelAlarms, so the two
 * daily alarms match the stored settings. Turning the switch calls notifyDataSetChanged, which
 * rebuilds every row and so recolors the mode and time rows.
 */
package jp.velberia.kmsplus.bluelightcut;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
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

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;

public class BlueLightCutScheduleActivity extends BaseActivity {


    List<ScheduleItem> items;
    {
        items = new ArrayList<ScheduleItem>();
    }

    /**
     * Base row. Subclasses fill the shared view field in createView, and refresh passes down to
     * any child rows.
     */
    class ScheduleItem {

        protected View view;
        protected List<ScheduleItem> children = new ArrayList<ScheduleItem>();

        public View createView() {
            return view;
        }

        public void onClick() {

        }

        public void refresh() {
            for (ScheduleItem child : children) {
                child.refresh();
            }
        }


    }

    /**
     * The switch row. Mode 1 is the only mode it acts on. With any other mode isOn reports false
     * and applySwitch does nothing.
     */
    class ScheduleSwitchItem extends ScheduleItem {

        private String title;
        private ImageView switchView;
        private int mode;

        public ScheduleSwitchItem(int titleRes, int mode) {
            this.title = getString(titleRes);
            this.mode = mode;
        }

        @Override
        public View createView() {
            // The row is inflated and its views found only on the first call. Later calls reuse
            // them and only update the switch image from the stored flag.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.layout_ltext_rimage, null);
                TextView titleView = (TextView) view.findViewById(R.id.layout_ltext_rimage_ltext);
                titleView.setText(title);
                switchView = (ImageView) view.findViewById(R.id.layout_ltext_rimage_rimage);
            }

            boolean onOff = isOn();
            switchView.setBackgroundResource(onOff ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);

            return super.createView();
        }

        /**
         * The flag is saved before notifyDataSetChanged. The other rows then read the new value
         * when they are rebuilt and switch between the normal and second text colors. Turning off
         * also clears the schedule mode, so the mode row falls back to the night label.
         */
        protected void applySwitch(boolean onOff) {

            if (mode == 1) {
                BlueLightCutPrefs.setScheduleEnabled(getBaseContext(), onOff);
                adapter.notifyDataSetChanged();

                if (onOff) {
                    BlueLightCutManager.scheduleAlarms(getBaseContext());
                } else {
                    BlueLightCutManager.cancelAlarms(getBaseContext());
                    BlueLightCutPrefs.setScheduleMode(getBaseContext(), "");
                }
            }
        }

        @Override
        public void onClick() {


            // The new state is the inverse of the stored flag, not of the image. The image is then
            // set to match what applyShowSwitch wrote.
            boolean onOff = !isOn();
            applySwitch(onOff);
            switchView.setBackgroundResource(onOff ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);


            super.onClick();
        }

        protected boolean isOn() {
            boolean onOff = false;
            if (mode == 1) {
                onOff = BlueLightCutPrefs.isScheduleEnabled(getBaseContext());
            }
            return onOff;
        }
    }

    /**
     * A row that shows one stored value. Mode 1 shows the color mode the schedule applies, mode 3
     * the start time and mode 4 the finish time. Any other mode shows an empty string.
     */
    class ScheduleTimeItem extends ScheduleItem {

        private TextView titleView;
        private TextView valueView;
        private int mode;

        public ScheduleTimeItem(int mode) {
            this.mode = mode;
        }

        @Override
        public View createView() {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.layout_ltext_rtext_rimage, null);
                titleView = (TextView) view.findViewById(R.id.layout_ltext_rtext_rimage_ltext);
                valueView = (TextView) view.findViewById(R.id.layout_ltext_rtext_rimage_rtext);

                ImageView iconView = (ImageView) view.findViewById(R.id.layout_ltext_rtext_rimage_rimage);
                iconView.setBackgroundResource(R.drawable.arrow_right);
            }

            // Runs after inflation so the text and color match the current preferences every time
            // the adapter asks for the view.
            refresh();

            return super.createView();
        }

        private String formatValue() {


            String result = "";
            // For mode 1, each known mode string maps to its label resource. For modes 3 and 4,
            // the stored timestamp is shown as HH:mm, for example "01:00" for the default start.
            switch (mode) {
                case 1:
                    if (BlueLightCutPrefs.getScheduleMode(getBaseContext()).equals("NightTimeMode")) {
                        result = getString(R.string.bluelightcut_mode_night);
                    } else if (BlueLightCutPrefs.getScheduleMode(getBaseContext()).equals("DayTimeMode")) {
                        result = getString(R.string.bluelightcut_mode_day);
                    } else if (BlueLightCutPrefs.getScheduleMode(getBaseContext()).equals("TwilightMode")) {
                        result = getString(R.string.bluelightcut_mode_twilight);
                    } else if (BlueLightCutPrefs.getScheduleMode(getBaseContext()).equals("TungstenMode")) {
                        result = getString(R.string.bluelightcut_mode_tungsten);
                    } else if (BlueLightCutPrefs.getScheduleMode(getBaseContext()).equals("FluorescentMode")) {
                        result = getString(R.string.bluelightcut_mode_fluorescent);
                    } else if (BlueLightCutPrefs.getScheduleMode(getBaseContext()).equals("CandleLightMode")) {
                        result = getString(R.string.bluelightcut_mode_candlelight);
                    } else {
                        // unknown or unset mode is shown as night mode
                        result = getString(R.string.bluelightcut_mode_night);
                    }
                    break;

                case 3:
                    long start = BlueLightCutPrefs.getStartTime(getBaseContext());
                    result = BlueLightCutPrefs.formatTime(start);
                    break;

                case 4:
                    long finish = BlueLightCutPrefs.getFinishTime(getBaseContext());
                    result = BlueLightCutPrefs.formatTime(finish);
                    break;
            }

            return result;
        }

        @Override
        public void onClick() {

            // Every row is locked while the schedule is off. A toast is shown and no dialog opens.
            if (!BlueLightCutPrefs.isScheduleEnabled(getBaseContext())) {
                showToast(R.string.bluelightcut_open_schedule);
                return;
            }

            TimePickerDialog timeDialog = null;
            switch (mode) {

                // After the mode dialog closes, the row is redrawn and the alarms are rebuilt.
                // scheduleAlarms cancels both alarms before setting them again, so this repeats
                // without building up duplicates.
                case 1:
                    Dialog modeDialog = new BlueLightModeDialog(BlueLightCutScheduleActivity.this);
                    modeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            refresh();
                            BlueLightCutManager.scheduleAlarms(getBaseContext());
                        }
                    });
                    modeDialog.show();
                    break;

                // The picker opens at the stored hour and minute in 24-hour form. On confirm, the
                // new time is saved before scheduleAlarms runs, because scheduleAlarms reads the
                // time back from preferences.
                case 3:
                    long start = BlueLightCutPrefs.getStartTime(getBaseContext());
                    Calendar startCal = Calendar.getInstance();
                    startCal.setTime(new Date(start));
                    timeDialog = new TimePickerDialog(BlueLightCutScheduleActivity.this, new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            BlueLightCutPrefs.saveStartTime(getBaseContext(), hour, minute);
                            refresh();
                            BlueLightCutManager.scheduleAlarms(getBaseContext());
                        }
                    }, startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE), true);
                    timeDialog.show();
                    break;

                // Works the same as the start case, but writes the finish time.
                case 4:
                    long finish = BlueLightCutPrefs.getFinishTime(getBaseContext());
                    Calendar finishCal = Calendar.getInstance();
                    finishCal.setTime(new Date(finish));
                    timeDialog = new TimePickerDialog(BlueLightCutScheduleActivity.this, new TimePickerDialog.OnTimeSetListener() {

                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            BlueLightCutPrefs.saveFinishTime(getBaseContext(), hour, minute);
                            refresh();
                            BlueLightCutManager.scheduleAlarms(getBaseContext());
                        }
                    }, finishCal.get(Calendar.HOUR_OF_DAY), finishCal.get(Calendar.MINUTE), true);
                    timeDialog.show();
                    break;


            }

            super.onClick();
        }

        @Override
        public void refresh() {
            // refresh can run before createView has inflated the row, for example through a
            // parent's refresh. The null check skips it until the views exist.
            if (titleView == null || valueView == null) {
                return;
            }

            String value = formatValue();
            // Each mode puts its text into the title view. The color depends only on whether the
            // schedule is on: normal when on, second when off.
            if (1 == mode) {
                titleView.setText(value);
                if (BlueLightCutPrefs.isScheduleEnabled(getBaseContext())) {
                    titleView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.normal));
                } else {
                    titleView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.second));
                }
            } else if (3 == mode) {
                titleView.setText(getString(R.string.bluelightcut_schedule_start_date) + ": " + value);
                if (BlueLightCutPrefs.isScheduleEnabled(getBaseContext())) {
                    titleView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.normal));
                } else {
                    titleView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.second));
                }
            } else if (4 == mode) {
                titleView.setText(getString(R.string.bluelightcut_schedule_finish_date) + ": " + value);
                if (BlueLightCutPrefs.isScheduleEnabled(getBaseContext())) {
                    titleView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.normal));
                } else {
                    titleView.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.second));
                }
            }

            super.refresh();
        }
    }

    private ScheduleAdapter adapter;

    /**
     * getView ignores convertView and returns each item's own cached view. Each row therefore
     * keeps a single view for the life of the activity, and its position in this list is its id.
     */
    class ScheduleAdapter extends BaseAdapter {
        private List<ScheduleItem> items = new ArrayList<ScheduleItem>();

        public void addItem(ScheduleItem item) {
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

            return items.get(position).createView();

        }
    }

    /**
     * The order items are added fixes their positions: 0 is the switch, 1 the mode, 2 the start
     * time and 3 the finish time. Clicks are passed on to the item at the clicked position.
     */
    private void setupList() {

        adapter = new ScheduleAdapter();

        ScheduleSwitchItem scheduleSwitchItem = new ScheduleSwitchItem(R.string.bluelightcut_custom_schedule, 1);
        adapter.addItem(scheduleSwitchItem);
        ScheduleTimeItem scheduleTimeItem1 = new ScheduleTimeItem(1);
        adapter.addItem(scheduleTimeItem1);
        ScheduleTimeItem scheduleTimeItem3 = new ScheduleTimeItem(3);
        adapter.addItem(scheduleTimeItem3);
        ScheduleTimeItem scheduleTimeItem4 = new ScheduleTimeItem(4);
        adapter.addItem(scheduleTimeItem4);


        CornerListView mListView = (CornerListView) findViewById(R.id.activity_bluelight_schedule_listview);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("BlueLightCutSchedule", "click item");
                ScheduleItem item = (ScheduleItem) parent.getItemAtPosition(position);
                item.onClick();
            }
        });
    }


    /**
     * The content layout is inflated before setupList, because setupList finds the list view by id
     * inside it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        inflateContent(R.layout.activity_bluelightcut_schedule);
        setHeaderTitle(getString(R.string.bluelightcut_schedule));
        super.onCreate(savedInstanceState);
        setupList();
    }

    /**
     * These lifecycle overrides only call through to BaseActivity.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
