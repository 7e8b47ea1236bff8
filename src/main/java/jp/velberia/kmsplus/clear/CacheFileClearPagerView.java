/*
 * Builds a page view that measures the cache size of each installed app on a background thread and
 * lists the apps whose cache is large enough to show. The scanner subclass posts each scanned app
 * and each progress step to a static main-thread handler; the message carries this page under the
 * key "tag". When the scan ends, the list is sorted and the button becomes a one-tap clear. That
 * clear runs ProcessScanner.scanCache in the background, then reports the summed size as freed.
 * The scan starts from the constructor, and a volatile flag set by cancelScan is read on the
 * scanning thread.
 */
package jp.velberia.kmsplus.clear;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.LogShowScheduler;
import jp.velberia.kmsplus.anti.AppViewBinder;

public class CacheFileClearPagerView extends ClearTaskBase {
    private Activity activity;
    private CacheFileClearPagerView.ScanTask scanTask;
    /**
     * Each row is a map: icon, title and detail are bound to the row views, checked is stored as
     * true, and cachesize is used for sorting.
     */
    private ArrayList<HashMap<String, Object>> items;
    private SimpleAdapter adapter;
    private Context context;
    /**
     * Sum of the cache sizes of the listed apps; shown after the scan and reported as cleaned
     * space after the one-tap clear.
     */
    private long totalSize;
    private View rootView;
    /**
     * Written on the main thread by cancelScan and read on the scan thread in shouldContinue,
     * hence volatile.
     */
    private volatile boolean cancelled = false;

    public CacheFileClearPagerView(Activity context) {
        this.activity = context;
        this.context = context.getBaseContext();
        // Inflated without a parent; the caller attaches it through getRootView.
        rootView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(R.layout.cache_file_clear_pagerview, null);
        initAdapter();
    }

    /**
     * From API 17, sizes up to 12,288 bytes count as empty; below 17 only zero or negative sizes
     * do. For example, an app with 12,288 bytes of cache is listed on API 16 but not on API 17.
     */
    private boolean isSizeSignificant(long size) {
        if (Build.VERSION.SDK_INT >= 17) {
            if (size <= 12288L) {
                return false;
            }
        } else {
            if (size <= 0)
                return false;
        }
        return true;
    }

    /**
     * The list and adapter must exist before startScan, because scan callbacks add rows to them.
     */
    private void initAdapter() {
        items = new ArrayList();
        adapter = new CacheFileClearPagerView.CornerAdapter(context, items,
                R.layout.layout_li_mtt_mbt_no_rcheckbox,
                new String[] { "icon", "title", "detail" },
                new int[] { R.id.layout_li_mtt_mbt_rcheckbox_limage, R.id.layout_li_mtt_mbt_rcheckbox_mttext, R.id.layout_li_mtt_mbt_rcheckbox_mbtext });
        adapter.setViewBinder(new AppViewBinder());
        ListView listview = rootView.findViewById(R.id.activity_cache_file_clear_apps);
        listview.setAdapter(adapter);
        startScan();
    }

    /**
     * Sizes above 1,048,576 bytes show as MB and others as KB, both with two decimals: 3,145,728
     * becomes 3.00 MB, while exactly 1,048,576 becomes 1024.00 KB. The default locale sets the
     * decimal mark.
     */
    protected String formatSize(long size) {
        if (size > 1048576L) {
            float size_mb = (float)size / 1048576L;
            return String.format("%.2f MB", size_mb);
        }
        float size_kb = (float)size / 1024L;
        return String.format("%.2f KB", size_kb);
    }

    protected void startOneTapClear() {
        Log.d("CacheFileClearPagerView", "start one tap clear");
        new CacheFileClearPagerView.OneTapClearTask(context).execute(new Void[0]);
    }

    /**
     * Runs on the main thread with the map built in shouldContinue; both the maximum and the
     * position are set on every step.
     */
    protected void updateProgress(HashMap<String, Object> data) {
        int total = ((Integer)data.get("total")).intValue();
        int progress = ((Integer)data.get("progress")).intValue();
        ProgressBar progressBar = rootView.findViewById(R.id.activity_cache_file_clear_progressbar);
        progressBar.setMax(total);
        progressBar.setProgress(progress);
    }

    /**
     * Delivered through uiHandler message 1; the tip names every scanned app, but only apps with a
     * significant cache are added to the list and to totalSize.
     */
    protected void onAppScanned(ProcessScanner.AppEntry info) {
        TextView tipView = rootView.findViewById(R.id.activity_cache_file_clear_tip);
        tipView.setText(context.getString(R.string.phone_clear_scanning) + ":" + info.label);
        boolean isSigni = isSizeSignificant(info.cacheSize);
        if (isSigni) {
            totalSize += info.cacheSize;
            HashMap<String, Object> item = new HashMap<String,Object>();
            item.put("icon", info.icon);
            item.put("title", info.label);
            item.put("checked", true);
            item.put("detail", String.format("%s:%s", context.getString(R.string.app_cache_size), formatSize(info.cacheSize)));
            item.put("cachesize", info.cacheSize);
            items.add(item);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * After the clear, the tip reports totalSize as freed, the button switches to finish and
     * closes the activity, and the list is emptied.
     */
    protected void onClearFinished() {
	TextView tipView= rootView.findViewById(R.id.activity_cache_file_clear_tip);
	tipView.setText(context.getString(R.string.app_clear_finish) + formatSize(totalSize));
        LogShowScheduler.addCleanedSpace(activity, totalSize);
        Button btn= rootView.findViewById(R.id.activity_cache_file_clear_onekey);
        btn.setText(R.string.phone_clear_finish);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(context, R.string.no_cache_release, Toast.LENGTH_SHORT).show();
                activity.finish();
            }
        });
        items.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Sorts the rows by cache size, smallest first. The button's action depends on whether
     * anything was found. Clearing scanTask lets startScan run again.
     */
    protected void onScanFinished() {
        TextView summary = rootView.findViewById(R.id.activity_cache_file_clear_tip);
        summary.setText(context.getString(R.string.exist_cache_app) + ":" + items.size() + " " + context.getString(R.string.can_release_size) + ":" + this.formatSize(totalSize));
        if (!items.isEmpty()) {
            Collections.sort(items, new Comparator<HashMap<String, Object>>() {
                @Override
                public int compare(HashMap<String, Object> a, HashMap<String, Object> b) {
                    return ((Long)a.get("cachesize")).compareTo((Long)b.get("cachesize"));
                }
            });
            adapter.notifyDataSetChanged();
        }
        Button btn = rootView.findViewById(R.id.activity_cache_file_clear_onekey);
        View.OnClickListener listener;
        if (items.isEmpty()) {
            btn.setText(R.string.phone_clear_finish);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(context, R.string.no_cache_release, Toast.LENGTH_SHORT).show();
                }
            };
        } else {
            btn.setText(R.string.phone_clear_onekey);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startOneTapClear();
                }
            };
        }
        btn.setOnClickListener(listener);
        rootView.findViewById(R.id.activity_cache_file_clear_progressbar).setVisibility(View.GONE);
        scanTask = null;
    }

    public View getRootView() {
        return rootView;
    }

    public void startScan() {
        // A non-null scanTask means a scan is running, so a second call does nothing until
        // onScanFinished resets it.
        if (scanTask == null) {
            cancelled = false;
            scanTask = new CacheFileClearPagerView.ScanTask(context, uiHandler);
            items.clear();
            adapter.notifyDataSetChanged();
            scanTask.execute(new Void[0]);
        }
    }

    /**
     * Only sets the flag; the scanner sees it the next time it calls shouldContinue.
     */
    public void cancelScan() {
        cancelled = true;
    }

    protected void onScanStarted() {
        Button btn = rootView.findViewById(R.id.activity_cache_file_clear_onekey);
        btn.setText(R.string.phone_clear_scanning);
        btn.setOnClickListener(null);
        ProgressBar progress = rootView.findViewById(R.id.activity_cache_file_clear_progressbar);
        progress.setVisibility(View.VISIBLE);
        // A maximum of 0 leaves the bar empty until the first progress message sets the real
        // total.
        progress.setMax(0);
        progress.setProgress(0);
    }

    // what 1: an app was scanned, what 2: progress update; "tag" carries the target view
    private static final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            HashMap data = (HashMap) msg.obj;
            // The handler is static and holds no page; each message names its page under "tag".
            CacheFileClearPagerView pager = (CacheFileClearPagerView) data.get("tag");
            switch(msg.what) {
                case 1:
                    pager.onAppScanned((ProcessScanner.AppEntry)data.get("processInfo"));
                    break;
                case 2:
                    pager.updateProgress(data);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Calls ProcessScanner.scanCache off the main thread, then onClearFinished on it.
     */
    class OneTapClearTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public OneTapClearTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void ... voids) {
            (new ProcessScanner()).scanCache(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onClearFinished();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Runs on the scan thread and forwards each callback to the handler as a message map tagged
     * with the enclosing page. shouldContinue both reports progress and checks for cancellation.
     */
    class CacheScanListener extends ProcessScanner {
        private Handler handler;

        public CacheScanListener(Handler handler) {
            this.handler = handler;
        }

        @Override
        protected void onAppScanned(ProcessScanner.AppEntry info) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("processInfo", info);
            data.put("tag", CacheFileClearPagerView.this);
            handler.sendMessage(Message.obtain(handler, 1, data));
        }

        @Override
        protected boolean shouldContinue(int total, int progress) {
            HashMap<String, Object> data = new HashMap<>();
            data.put("total", total);
            data.put("progress", progress);
            data.put("tag", CacheFileClearPagerView.this);
            handler.sendMessage(Message.obtain(handler, 2, data));
            // Returns false once cancelScan has set the flag.
            return !cancelled;
        }
    }

    /**
     * onPreExecute prepares the UI on the main thread, the background step scans, and
     * onPostExecute finishes on the main thread; the scanner is built with the handler it posts
     * to.
     */
    class ScanTask extends AsyncTask<Void, Void, Void> {
        private CacheFileClearPagerView.CacheScanListener scanner;
        private Context context;

        public ScanTask(Context context, Handler handler) {
            this.context = context;
            this.scanner = new CacheFileClearPagerView.CacheScanListener(handler);
        }

        @Override
        protected Void doInBackground(Void ... voids) {
            scanner.scanInstalledApps(context);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onScanFinished();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            onScanStarted();
            super.onPreExecute();
        }
    }

    /**
     * Gives every row, recycled or new, the rounded list background.
     */
    class CornerAdapter extends SimpleAdapter {
        public CornerAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            view.setBackgroundResource(R.drawable.list_corner_shape);
            return view;
        }
    }
}
