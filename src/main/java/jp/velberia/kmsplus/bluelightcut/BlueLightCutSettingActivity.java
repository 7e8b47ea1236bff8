/*
 * Shows the blue light cut settings screen as a list with one row, which opens
 * BlueLightCutScheduleActivity. Each SettingItem inflates its row view once, hides the summary or
 * icon when none is given, and returns the same view on later calls. The adapter hands out these
 * cached views directly, and the click listener dispatches by list position.
 */
package jp.velberia.kmsplus.bluelightcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;

public class BlueLightCutSettingActivity extends BaseActivity {

    /**
     * Holds the title resource, the optional summary and the optional icon for one row. It also
     * keeps the inflated view and its child views so later calls can reuse them.
     */
    class SettingItem {

        private Context context;
        private View view;
        private int titleRes;
        private String summary;
        private int iconRes;
        protected TextView titleView;
        protected TextView summaryView;
        protected ImageView iconView;

        public SettingItem(Context context, int titleRes, String summary, int iconRes) {
            this.context = context;
            this.titleRes = titleRes;
            this.summary = summary;
            this.iconRes = iconRes;
        }

        public View createView() {

            // Inflation and binding happen only once. An empty or null summary hides the summary
            // view, and an icon resource of 0 hides the icon, so those rows show only the title.
            if (view == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.layout_safebrowser_listitem, null);
                titleView = (TextView)view.findViewById(R.id.layout_ltext_rtext_rimage_ltext);
                titleView.setText(titleRes);
                summaryView = (TextView) view.findViewById(R.id.layout_ltext_rtext_rimage_rtext);
                if (!TextUtils.isEmpty(summary)) {
                    summaryView.setText(summary);
                } else {
                    summaryView.setVisibility(View.GONE);
                }

                iconView = (ImageView)view.findViewById(R.id.layout_ltext_rtext_rimage_rimage);
                if (iconRes != 0) {
                    iconView.setBackgroundResource(iconRes);
                } else {
                    iconView.setVisibility(View.GONE);
                }

                Button shortcutBtn = (Button)view.findViewById(R.id.btn_add_shortcut);
            }

            // onClick runs each time the row view is handed out. In this class it does nothing.
            onClick();

            return view;
        }

        public void onClick() {

        }
    }

    /**
     * Like the schedule screen's adapter, this one ignores convertView and returns each item's
     * cached view, using the position as the id.
     */
    class SettingAdapter extends BaseAdapter {

        private List<SettingItem> items;

        {
            items = new ArrayList<SettingItem>();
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
            return items.get(position).createView();
        }
    }

    private SettingAdapter adapter;

    /**
     * Only one row is added, so position 0 is the schedule entry. It has an empty summary, so its
     * summary view is hidden, and it shows the right-arrow icon.
     */
    private void setupList() {
        adapter = new SettingAdapter();

        SettingItem scheduleSetting = new SettingItem(getBaseContext(), R.string.bluelightcut_schedule, "", R.drawable.arrow_right);
        adapter.addItem(scheduleSetting);

        ListView settingListView = (CornerListView)findViewById(R.id.activity_bluelight_setting_listview);
        settingListView.setAdapter(adapter);
        settingListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 opens the schedule screen. Other positions are not handled and do
                // nothing.
                switch (position) {

                    case 0: {
                        Intent intent = new Intent(BlueLightCutSettingActivity.this, BlueLightCutScheduleActivity.class);
                        startActivity(intent);
                    }
                    break;

                }
            }
        });
    }

    /**
     * The layout is inflated and the header title set before setupList, which looks up the list
     * view by id.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        inflateContent(R.layout.activity_bluelightcut_setting);
        setHeaderTitle(getString(R.string.setting));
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
