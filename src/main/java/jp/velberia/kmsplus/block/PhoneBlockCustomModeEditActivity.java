/*
 * Lets the user switch each custom blocking rule on or off for one block type, read from the
 * "type" extra. setupModeList builds ModeItem rows, each tied to a mode number from 0 to 5 that
 * selects one BlockPreferences getter and setter. ModeAdapter shows each row's own cached view. A
 * tap on a row calls toggle, which flips the checkbox and writes the new value straight to
 * BlockPreferences, so nothing needs saving on exit.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.BaseActivity;

public class PhoneBlockCustomModeEditActivity extends BaseActivity {
    private ModeAdapter adapter;
    private List<ModeItem> modes;
    private int blockType;

    private void setupModeList() {
        Resources res = this.getResources();
        String[] titles = res.getStringArray(R.array.custom_block_mode);
        modes = new ArrayList<ModeItem>();
        // Titles are taken by index from R.array.custom_block_mode and the index equals the mode
        // number, so the array needs at least six entries. The standard edition shows all six
        // rows, modes 0 to 5; other editions show modes 0, 1, 3 and 5, giving four rows.
        modes.add(new ModeItem(this.getBaseContext(), titles[0], R.string.block, 0));
        modes.add(new ModeItem(this.getBaseContext(), titles[1], R.string.allow, 1));
        if (AppConfig.isStandardEdition()) {
            modes.add(new ModeItem(this.getBaseContext(), titles[2], R.string.block, 2));
            modes.add(new ModeItem(this.getBaseContext(), titles[3], R.string.block, 3));
            modes.add(new ModeItem(this.getBaseContext(), titles[4], R.string.block, 4));
        } else {
            modes.add(new ModeItem(this.getBaseContext(), titles[3], R.string.block, 3));
        }
        modes.add(new ModeItem(this.getBaseContext(), titles[5], R.string.block, 5));
        adapter = new ModeAdapter();
        ListView listView = (ListView) findViewById(R.id.phone_block_custom_mode_listview);
        listView.setAdapter(adapter);
        listView.setSelector(R.drawable.list_corner_shape);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Rows pass taps here because getView and createView make the row and its checkbox
                // neither focusable nor clickable, so the ListView receives the click.
                ModeItem item = (ModeItem) arg0.getItemAtPosition(arg2);
                item.toggle();
            }
        });
        // Falls back to type 1 when the extra is missing; rows read blockType only when drawn or
        // tapped, which happens after onCreate returns.
        blockType = this.getIntent().getIntExtra("type", 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTitleRes(R.string.phone_block_custom_mode);
        inflateContent(R.layout.activity_phone_block_custom_mode_edit);
        super.onCreate(savedInstanceState);
        setupModeList();
    }
    class ModeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return modes.size();
        }
        @Override
        public Object getItem(int position) {
            return modes.get(position);
        }
        @Override
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is ignored: each ModeItem keeps and returns its own view, so a row's
            // view is never reused for another mode.
            ModeItem item = (ModeItem) modes.get(position);
            View view = item.createView();
            view.setFocusable(false);
            view.setClickable(false);
            return view;
        }
    }
    class ModeItem {
        private Context context;
        private int mode;
        private String label;
        private int labelRes;
        private View view;
        public ModeItem(Context context, String label, int labelRes, int mode) {
            this.context = context;
            this.label = label;
            this.mode = mode;
            this.labelRes = labelRes;
        }
        /**
         * Inflates the row only on the first call and keeps it; later calls only re-read the
         * checkbox state from BlockPreferences, so the list shows the stored values.
         */
        public View createView() {
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) this.context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.layout_ltext_rtext_checkbox, null);
                TextView text1 = (TextView) view.findViewById(R.id.layout_ltext_rtext_checkbox_text1);
                text1.setText(label);
                TextView text2 = (TextView) view.findViewById(R.id.layout_ltext_rtext_checkbox_text2);
                text2.setText(labelRes);
            }
            BlockPreferences pref = BlockPreferences.getInstance(context);
            boolean checked = false;
            // Mode numbers map to preference pairs, each looked up for blockType: 0 black list, 1
            // white list, 2 contact SMS, 3 contact call, 4 unknown SMS, 5 unknown call. Any other
            // mode leaves the box unchecked.
            switch(mode) {
            case 0:
                checked = pref.isCustomBlackEnabled(blockType);
                break;
            case 1:
                checked = pref.isCustomWhiteEnabled(blockType);
                break;
            case 2:
                checked = pref.isCustomContactSmsEnabled(blockType);
                break;
            case 3:
                checked = pref.isCustomContactCallEnabled(blockType);
                break;
            case 4:
                checked = pref.isCustomUnknownSmsEnabled(blockType);
                break;
            case 5:
                checked = pref.isCustomUnknownCallEnabled(blockType);
                break;
            }
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.layout_ltext_rtext_rcheckbox_checkbox);
            checkBox.setChecked(checked);
            checkBox.setFocusable(false);
            checkBox.setClickable(false);
            return view;
        }
        /**
         * Needs createView to have run for this item, since it reads the cached view; a tap can
         * only reach a row that was drawn. Example: tapping an unchecked mode 3 row checks the box
         * and calls setCustomContactCallEnabled(blockType, true).
         */
        public void toggle() {
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.layout_ltext_rtext_rcheckbox_checkbox);
            boolean isChecked = !checkBox.isChecked();
            checkBox.setChecked(isChecked);
            BlockPreferences pref = BlockPreferences.getInstance(context);
            switch(mode) {
            case 0:
                pref.setCustomBlackEnabled(blockType, isChecked);
                break;
            case 1:
                pref.setCustomWhiteEnabled(blockType, isChecked);
                break;
            case 2:
                pref.setCustomContactSmsEnabled(blockType, isChecked);
                break;
            case 3:
                pref.setCustomContactCallEnabled(blockType, isChecked);
                break;
            case 4:
                pref.setCustomUnknownSmsEnabled(blockType, isChecked);
                break;
            case 5:
                pref.setCustomUnknownCallEnabled(blockType, isChecked);
                break;
            }
        }
    }
}
