/*
 * Lets the user pick one of five blocking modes for the block type given by the "type" extra, and
 * saves the choice. setupModeList reads the stored mode and builds one map per mode for
 * ModeAdapter. It wires the list so that a tap moves selectedMode, redraws the radio images and
 * shows the custom-mode edit row only for mode 4. The choice is written to BlockPreferences only
 * in onPause, by looking up the item at selectedMode.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.view.View.OnClickListener;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.AppConfig;

public class PhoneBlockModeSelectorActivity extends BaseActivity {
    /**
     * Each entry holds "title" and "subtitle" text for the adapter, plus a "click" callback and
     * the stored "mode" value. List position equals mode because setupModeList adds modes 0 to 4
     * in that order.
     */
    private List<HashMap<String, Object>> modes = new ArrayList<HashMap<String, Object>>();
    private SimpleAdapter adapter;
    private int selectedMode = 0;
    private int type;

    private void addMode(int titleId, int descId, Callback click, int value) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("title", getString(titleId));
        // Outside the standard edition, the literal substring shown is removed from the
        // description before display.
        item.put("subtitle", AppConfig.isStandardEdition() ? getString(descId) :
                getString(descId).replace("とSMS", ""));
        item.put("click", click);
        item.put("mode", value);
        modes.add(item);
    }

    private void setupModeList() {
        // Without a "type" extra the screen edits type 1; the night do-not-disturb screen passes
        // 2.
        type = getIntent().getIntExtra("type", 1);
        // The stored mode is used directly as a list position, which relies on position equalling
        // mode value.
        selectedMode = BlockPreferences.getInstance(getBaseContext()).getBlockMode(type);
        addMode(R.string.phone_block_black_mode, R.string.phone_block_black_mode_desc, null, 0);
        addMode(R.string.phone_block_white_mode, R.string.phone_block_white_mode_desc, null, 1);
        addMode(R.string.phone_block_dnd_mode, R.string.phone_block_dnd_mode_desc, null, 2);
        addMode(R.string.phone_block_reject_mode, R.string.phone_block_reject_mode_desc, null, 3);
        addMode(R.string.phone_block_custom_mode, R.string.phone_block_custom_mode_desc, null, 4);
        adapter = new ModeAdapter(getBaseContext(), modes, R.layout.layout_lttext_lbtext_rimage,
                new String[]{"title", "subtitle"},
                new int[]{R.id.layout_lttext_lbtext_rimage_lttext, R.id.layout_lttext_lbtext_rimage_lbtext}
        );
        ListView modeList = (ListView)findViewById(R.id.phone_block_mode_listview);
        modeList.setAdapter(adapter);
        modeList.setSelector(R.drawable.list_corner_shape);
        modeList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the in-memory selection changes here; saving waits for onPause.
                selectedMode = position;
                Callback onClick = (Callback)((HashMap<String, Object>)parent.getItemAtPosition(position)).get("click");
                if(onClick != null)
                    onClick.invoke();
                // Redraws the rows so ModeAdapter.getView moves the checked image to the new
                // position.
                adapter.notifyDataSetChanged();
                // Mode 4 is the custom mode, whose rules are edited on a separate screen, so its
                // edit row shows only while it is selected.
                findViewById(R.id.phone_block_mode_custom_edit).setVisibility(4 == selectedMode? View.VISIBLE : View.GONE);
            }
        });
        View customEdit = findViewById(R.id.phone_block_mode_custom_edit);
        customEdit.setBackgroundResource(R.drawable.list_corner_shape);
        customEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Passing the same type on means custom rules are edited for the block type this
                // screen was opened with.
                Intent intent = new Intent(getBaseContext(), PhoneBlockCustomModeEditActivity.class);
                intent.putExtra("type", type);
                startActivity(intent);
            }
        });
        ((TextView)customEdit.findViewById(R.id.layout_ltext_rimage_ltext)).setText(R.string.phone_block_custom_mode_edit);
        ((ImageView)customEdit.findViewById(R.id.layout_ltext_rimage_rimage)).setBackgroundResource(R.drawable.arrow_right);
        // Sets the initial visibility from the stored mode, matching what the click listener does
        // on later taps.
        customEdit.setVisibility(4 == selectedMode? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.phone_block_mode_selector);
        inflateContent(R.layout.activity_phone_block_mode_selector);
        super.onCreate(savedInstanceState);
        // setupModeList looks up views from the inflated layout, so it must run after
        // inflateContent and super.onCreate.
        setupModeList();
    }

    @Override
    protected void onPause() {
        // modes is empty only if setupModeList never ran, and then nothing is saved.
        if(!modes.isEmpty()) {
            // For example, tapping the third row sets selectedMode to 2, so mode value 2 is saved.
            HashMap<String, Object> item = modes.get(selectedMode);
            BlockPreferences.getInstance(getBaseContext()).setBlockMode(type, (Integer)item.get("mode"));
        }
        super.onPause();
    }

    /**
     * Adds the single-choice indicator that SimpleAdapter's text binding cannot express. The row
     * at selectedMode gets the checked image and every other row the unchecked one. This is
     * reapplied each time a row is bound, so recycled rows never keep a stale check.
     */
    class ModeAdapter extends SimpleAdapter {
        public ModeAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            ((ImageView)row.findViewById(R.id.layout_lttext_lbtext_rimage_rimage)).setBackgroundResource(selectedMode == position? R.drawable.single_choice_checked : R.drawable.single_choice_unchecked);
            return row;
        }
    }
}
