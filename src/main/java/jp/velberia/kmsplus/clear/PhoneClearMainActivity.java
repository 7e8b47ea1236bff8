/*
 * Builds a menu of cleaning screens whose rows depend on AppConfig edition flags and the OS
 * version, and opens the screen a row points to when it is tapped. Each row is a map holding an
 * icon, title, detail, arrow and target Intent, plus a ProgressValue that ProgressAdapter draws
 * into a per-row bar. updateDetail and updateProgress change a row found by its adapter index, and
 * only below API 24. onPause cancels pendingTask when one is set.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.PurchaseTracker;

public class PhoneClearMainActivity extends BaseActivity {

    static {
        // Messages carry a map whose "activity" entry is the target instance. What 1 updates a
        // row's detail, 2 updates its progress, 3 clears the clipboard through ClipboardHelper and
        // 4 calls prepareResolver on a ResolverHelper.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                HashMap<String, Object> object = (HashMap<String, Object>) msg.obj;
                PhoneClearMainActivity pthis = (PhoneClearMainActivity) object
                        .get("activity");
                switch (msg.what) {
                case 1:
                    pthis.updateDetail(object);
                    break;
                case 2:
                    pthis.updateProgress(object);
                    break;
                case 3:
                    new ClipboardHelper(pthis).clearClipboard();
                    break;
                case 4:
                    new ResolverHelper(pthis).prepareResolver();
                    break;
                }
                super.handleMessage(msg);
            }
        };
    }

    /**
     * Holds the bar's range and position for one row, so the value survives view recycling and is
     * restored in getView.
     */
    class ProgressValue {
        int max, progress;

        public ProgressValue(int max, int progress) {
            this.max = max;
            this.progress = progress;
        }
    }

    class ProgressAdapter extends SimpleAdapter {

        public ProgressAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            HashMap<String, Object> data = (HashMap<String, Object>) this
                    .getItem(position);
            // Each bind sets the row's bar from its stored value; a recycled view would otherwise
            // keep the previous row's bar state.
            ProgressValue progressValue = (ProgressValue) data.get("progress");
            ProgressBar progress = (ProgressBar) view.findViewById(R.id.layout_progressbar);
            progress.setMax(progressValue.max);
            progress.setProgress(progressValue.progress);
            return view;
        }
    }

    class BackgroundTask extends AsyncTask<Void, Void, Void> {
    	
    	public void cancel() {
    		throw null;
    	}

        @Override
        protected Void doInBackground(Void... params) {
            throw new AbstractMethodError();
        }
    }

    private SimpleAdapter adapter;
    private BackgroundTask pendingTask;

    /**
     * Every row starts with an empty 0 of 0 bar and the right-arrow drawable; the title and detail
     * resource ids are resolved to strings here.
     */
    private void addItem(ArrayList<HashMap<String, Object>> target, int icon, int title, int desc, Intent intent) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("progress", new ProgressValue(0, 0));
        item.put("icon", icon);
        item.put("title", getString(title));
        item.put("detail", getString(desc));
        item.put("right", R.drawable.arrow_right);
        item.put("intent", intent);
        target.add(item);
    }

    /**
     * The "item" entry is the row's position in the adapter, which depends on which rows
     * setupItemList added; from API 24 on the update is ignored.
     */
    private void updateDetail(HashMap<String, Object> object) {
        if (Build.VERSION.SDK_INT < 24) {
            int index = (Integer) object.get("item");
            HashMap<String, Object> item = (HashMap<String, Object>) adapter
                    .getItem(index);
            item.put("detail", (String) object.get("detail"));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the row's ProgressValue with a new one, then notifies the adapter so getView
     * redraws the bar; from API 24 on the update is ignored.
     */
    private void updateProgress(HashMap<String, Object> object) {
        if (Build.VERSION.SDK_INT < 24) {
            int index = (Integer) object.get("item");
            int all = (Integer) object.get("maxProgress");
            int now = (Integer) object.get("curProgress");
            HashMap<String, Object> item = (HashMap<String, Object>) adapter
                    .getItem(index);
            item.put("progress", new ProgressValue(all, now));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Row order is memory clear (below N), cache clear (up to LOLLIPOP), then big-file and
     * download-file clear (above ICE_CREAM_SANDWICH_MR1), and last history clear. In edition
     * group A, only edition 310 gets the first two.
     */
    private void setupItemList() {
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
        Intent intent;
        // In group A, an edition other than 310 gets neither of the first two rows, only the
        // version-dependent rows below and history.
        if (AppConfig.isEditionGroupA()) {
            if (AppConfig.isEdition310()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    intent = new Intent(this.getBaseContext(), MemoryClearActivity.class);
                    this.addItem(data, R.drawable.clean_cache_icon_pressed, 
                            R.string.phone_clear_memory, R.string.phone_clear_memory_explain, intent);
                }
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    intent = new Intent(this.getBaseContext(), ShitFileClearActivity.class);
                    this.addItem(data, R.drawable.clean_sdcard_icon_pressed, 
                            R.string.app_cache_clear, R.string.phone_clear_cache_explain, intent);
                }
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                intent = new Intent(this.getBaseContext(), MemoryClearActivity.class);
                this.addItem(data, R.drawable.clean_cache_icon_pressed, 
                        R.string.phone_clear_memory, R.string.phone_clear_memory_explain, intent);
            }
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                intent = new Intent(this.getBaseContext(), ShitFileClearActivity.class);
                this.addItem(data, R.drawable.clean_sdcard_icon_pressed, 
                        R.string.app_cache_clear, R.string.phone_clear_cache_explain, intent);
            }
        }
        // For example, API 21 outside group A yields all five rows, API 24 yields only big-file,
        // download-file and history, and API 15 yields memory, cache and history.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
            this.addItem(data, R.drawable.clean_sdcard_icon_pressed, R.string.clear_big_file,
                    R.string.phone_clear_bigfile_explain, new Intent(this.getBaseContext(), BigFileClearActivity.class));
            this.addItem(data, R.drawable.clean_history_icon_pressed, R.string.clear_download_file,
                    R.string.phone_clear_downloadfile_explain, new Intent(this.getBaseContext(), DownloadFileClearActivity.class));
        }
        this.addItem(data, R.drawable.clean_history_icon_pressed, R.string.phone_clear_history,
                R.string.phone_clear_history_explain, new Intent(this.getBaseContext(), HistoryShitClearActivity.class));
        // The four keys bind icon, title, detail and arrow to the row layout's views; "progress"
        // is applied by ProgressAdapter itself and "intent" is read by the click listener.
        adapter = new ProgressAdapter(getBaseContext(),
                data,
                R.layout.layout_li_mtt_mbt_ri,
                new String[] { "icon", "title", "detail", "right" },
                new int[] { R.id.layout_li_mtt_mbt_ri_limage,
                        R.id.layout_li_mtt_mbt_ri_mttext,
                        R.id.layout_li_mtt_mbt_ri_mbtext,
                        R.id.layout_li_mtt_mbt_ri_rimage });

        ListView listView = (ListView) findViewById(R.id.activity_phone_clear_main_listview);
        listView.setAdapter(adapter);
        listView.setSelector(R.drawable.list_corner_shape);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // The clicked row's own map supplies the Intent, so the launched screen matches
                // that row however many rows were skipped above it.
                HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);
                Intent intent = (Intent) item.get("intent");
                if (intent != null) {
                    PhoneClearMainActivity.this.startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupItemList runs after inflateContent and super.onCreate because it looks up the list
        // view by id.
        setTitleRes(R.string.title_activity_phone_clear_main);
        inflateContent(R.layout.activity_phone_clear_main);
        super.onCreate(savedInstanceState);
        this.setupItemList();
        PurchaseTracker.reportLaunch(getBaseContext(), PhoneClearMainActivity.class.getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // pendingTask is cancelled only when it has been set.
        if (pendingTask != null) {
        	pendingTask.cancel();
        }
    }

}
