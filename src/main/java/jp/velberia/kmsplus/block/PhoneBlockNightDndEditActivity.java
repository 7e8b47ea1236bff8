/*
 * Edits the start and end of the night do-not-disturb period and shows the block mode used for
 * type 2. Both time fields are read-only and open a 24-hour TimePickerDialog whose result is
 * written straight to BlockPreferences. refreshTimes then re-reads preferences into the fields and
 * the mode label. Leaving by the back key or the title back button is refused while both fields
 * show the same time. The mode row opens PhoneBlockModeSelectorActivity for type 2, and the label
 * is refreshed on return.
 */
package jp.velberia.kmsplus.block;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.BaseActivity;

public class PhoneBlockNightDndEditActivity extends BaseActivity {
    // Times as loaded on open; restored on pause when start and end are equal
    private int startHour;
    private int startMinute;
    private int endHour;
    private int endMinute;

    /**
     * which selects the preference to update: 1 for start, 2 for end. Any other value saves
     * nothing but still refreshes. The picker opens at the given time in 24-hour format.
     */
    private void showTimePicker(TimeOfDay time, final int which) {
        Dialog timePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker arg0, int hour, int minute) {
                switch(which) {
                case 1:
                    BlockPreferences.getInstance(getBaseContext()).setNightDndStartTime(new TimeOfDay(hour, minute));
                    break;
                case 2:
                    BlockPreferences.getInstance(getBaseContext()).setNightDndEndTime(new TimeOfDay(hour, minute));
                    break;
                }
                // The fields show preferences rather than picker values, so this reads back what
                // was just saved.
                refreshTimes();
            }
        }, time.hour, time.minute, true);
        timePicker.show();
    }

    private void setupTimeEdits() {
        TimeOfDay startTime = BlockPreferences.getInstance(getBaseContext()).getNightDndStartTime();
        startHour = startTime.hour;
        startMinute = startTime.minute;
        EditText startTimeEdit = (EditText)findViewById(R.id.phone_block_night_dnd_start_time_edit);
        startTimeEdit.setText(startTime.toString());
        // With no key listener the keyboard cannot edit the field, so it changes only through the
        // picker.
        startTimeEdit.setKeyListener(null);
        // The click listener handles a tap on a field that already has focus. The focus listener
        // below handles the first tap, which gives focus.
        startTimeEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The stored time is re-read on every open, so the picker starts at the latest
                // saved value rather than the value from when the screen opened.
                TimeOfDay time = BlockPreferences.getInstance(getBaseContext()).getNightDndStartTime();
                showTimePicker(time, 1);
            }
        });
        startTimeEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean arg1) {
                // Losing focus (arg1 false) must not open a picker.
                if(!arg1)
                    return;
                TimeOfDay time = BlockPreferences.getInstance(getBaseContext()).getNightDndStartTime();
                showTimePicker(time, 1);
            }
        });
        TimeOfDay endTime = BlockPreferences.getInstance(getBaseContext()).getNightDndEndTime();
        endHour = endTime.hour;
        endMinute = endTime.minute;
        EditText endTimeEdit = (EditText)findViewById(R.id.phone_block_night_dnd_end_time_edit);
        endTimeEdit.setText(endTime.toString());
        endTimeEdit.setKeyListener(null);
        endTimeEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                TimeOfDay time = BlockPreferences.getInstance(getBaseContext()).getNightDndEndTime();
                showTimePicker(time, 2);
            }
        });
        endTimeEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean arg1) {
                if(!arg1)
                    return;
                TimeOfDay time = BlockPreferences.getInstance(getBaseContext()).getNightDndEndTime();
                showTimePicker(time, 2);
            }
        });
        View totalMode = findViewById(R.id.night_dnd_mode_set);
        ((TextView)totalMode.findViewById(R.id.layout_lttext_lbtext_rimage_lttext)).setText(R.string.phone_block_mode);

        // This is the mode for block type 2, the same type passed to the selector below.
        int mode = BlockPreferences.getInstance(getBaseContext()).getBlockMode(2);
        String modeString = BlockPreferences.getInstance(getBaseContext()).getBlockModeLabel(mode);

        ((TextView)totalMode.findViewById(R.id.layout_lttext_lbtext_rimage_lbtext)).setText(modeString);
        ((ImageView)totalMode.findViewById(R.id.layout_lttext_lbtext_rimage_rimage)).setBackgroundResource(R.drawable.arrow_right);
        totalMode.setBackgroundResource(R.drawable.list_corner_round);

        totalMode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), PhoneBlockModeSelectorActivity.class);
                intent.putExtra("type", 2);
                // onActivityResult does not check this request code or the result code.
                startActivityForResult(intent, 0);
            }
        });
    }

    /**
     * Compares the displayed text, so two times count as equal when TimeOfDay.toString gives the
     * same string. On a match it shows a toast and returns true, meaning the caller should stay on
     * the screen.
     */
    private boolean rejectIdenticalTimes() {
        EditText edit1 = (EditText)findViewById(R.id.phone_block_night_dnd_end_time_edit);
        EditText edit2 = (EditText)findViewById(R.id.phone_block_night_dnd_start_time_edit);
        CharSequence s1 = edit2.getText().toString().trim();
        CharSequence s2 = edit1.getText().toString().trim();
        if(s1.equals(s2)) {
            Toast.makeText(getBaseContext(), R.string.phone_block_time_same, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    private void refreshTimes() {
        TimeOfDay startTime = BlockPreferences.getInstance(getBaseContext()).getNightDndStartTime();
        EditText startTimeEdit = (EditText)findViewById(R.id.phone_block_night_dnd_start_time_edit);
        startTimeEdit.setText(startTime.toString());
        TimeOfDay endTime = BlockPreferences.getInstance(getBaseContext()).getNightDndEndTime();
        EditText endTimeEdit = (EditText)findViewById(R.id.phone_block_night_dnd_end_time_edit);
        endTimeEdit.setText(endTime.toString());

        View totalMode = findViewById(R.id.night_dnd_mode_set);

        int mode = BlockPreferences.getInstance(getBaseContext()).getBlockMode(2);
        String modeString = BlockPreferences.getInstance(getBaseContext()).getBlockModeLabel(mode);

        ((TextView)totalMode.findViewById(R.id.layout_lttext_lbtext_rimage_lbtext)).setText(modeString);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes for any result, because the selector saves its choice in its own onPause
        // rather than returning it in the result Intent.
        refreshTimes();
    }

    @Override
    public void onBackPressed() {
        // Blocks the system back key while start and end are equal; the toast tells the user why.
        if(rejectIdenticalTimes())
            return;
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.phone_block_night_dnd_edit);
        inflateContent(R.layout.activity_phone_block_night_dnd_edit);
        // Applies the same check to the title-bar back button, which calls finish when the times
        // differ.
        setBackClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if(rejectIdenticalTimes())
                    return;
                finish();
            }
        });
        super.onCreate(savedInstanceState);
        // Runs after the layout is inflated and the base onCreate has run, because it looks up
        // views by id.
        setupTimeEdits();
    }

    @Override
    protected void onPause() {
        // If start and end are still equal when the screen is left, the times loaded in
        // setupTimeEdits are written back. An equal pair never stays saved, though the toast still
        // appears.
        if(rejectIdenticalTimes()) {
            BlockPreferences.getInstance(getBaseContext()).setNightDndStartTime(new TimeOfDay(startHour, startMinute));
            BlockPreferences.getInstance(getBaseContext()).setNightDndEndTime(new TimeOfDay(endHour, endMinute));
        }
        super.onPause();
    }
}
