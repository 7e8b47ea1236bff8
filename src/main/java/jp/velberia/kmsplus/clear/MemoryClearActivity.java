/*
 * Scans running processes in the background, lists each one with its memory use and a checkbox,
 * and on a button press kills the checked processes and reports how many went and how much memory
 * was freed. ScanTask runs MemoryScanner on a worker thread. Its reportMemory and shouldContinue
 * callbacks post maps to the static messageHandler, which routes them to addItem and
 * updateProgress through the activity stored under the "activity" key. processList backs the
 * adapter and is shared by those callbacks, the sort in onScanFinished and killCheckedProcesses.
 * The one-key button changes role by phase: inert while scanning, kill after the scan, finish
 * after the kill.
 */
package jp.velberia.kmsplus.clear;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.LogShowScheduler;
import jp.velberia.kmsplus.PurchaseTracker;
import jp.velberia.kmsplus.anti.AppUtils;
import jp.velberia.kmsplus.anti.AppViewBinder;

public class MemoryClearActivity extends BaseActivity {

    /**
     * Being static, the handler holds no activity field, so each message carries its target
     * instance in its map. The no-argument Handler binds to the Looper of the thread that
     * initializes this class, and addItem and updateProgress run on that thread.
     */
    private static final Handler messageHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            HashMap<String,Object> object = (HashMap<String,Object>)msg.obj;
            MemoryClearActivity pthis = (MemoryClearActivity)object.get("activity");
            // What 1 is a new row posted by reportMemory and what 2 is a progress update posted by
            // sendProgress; other codes fall through to the superclass.
            switch (msg.what) {
                case 1:
                    pthis.addItem(object);
                    break;
                case 2:
                    pthis.updateProgress(object);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Written in onPause on the main thread and read by shouldContinue on the scan thread; once
     * true, the scan is told to stop.
     */
    private boolean paused = false;
    /**
     * Turns each process reported by ProcessScanner into a list row and forwards scan progress,
     * both as messages to the given handler, so the list is only touched on the handler's thread.
     */
    class MemoryScanner extends ProcessScanner {
        private List<HashMap<String, Object>> items;
        private Handler handler;

        public MemoryScanner(Handler handler, ScanTask task) {
            this.handler = handler;
            items = new ArrayList<HashMap<String, Object>>();
        }

        @Override
        protected void reportMemory(AppEntry appInfo,
                int totalMemory, int totalProcess) {
            Log.d("MemoryClearActivity", String.format(
                    "MemoryClearActivity totalMemory %d, background %d",
                    totalMemory, totalProcess));
            // Only "icon", "title" and "detail" are bound to views. "packagename" and "memsize"
            // feed killCheckedProcesses, "checked" starts true so every process is preselected,
            // and "activity" lets messageHandler find this instance.
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("icon", appInfo.icon);
            item.put("title", appInfo.label);
            item.put("packagename", appInfo.processName);
            item.put("checked", true);
            // The sort comparator and killCheckedProcesses cast this to Long, so memorySize must
            // box to Long.
            item.put("memsize", appInfo.memorySize);
            // memorySize is treated as kilobytes, so dividing by 1024 gives MB rounded to two
            // places; for example 51200 shows as 50.0MB.
            Float roundResult = AppUtils.roundFloat(appInfo.memorySize / 1024.0f, 2);
            item.put("detail", getString(R.string.phone_use_memory) + ":" + roundResult.toString() + "MB");
            item.put("activity", MemoryClearActivity.this);
            // Each report overwrites these totals with the scanner's latest figures, so
            // onScanFinished displays the values left by the last report.
            usedMemory = AppUtils.roundFloat(totalMemory / 1024.0f, 2);
            processCount = totalProcess;
            
            // The same map goes to the UI through the handler and into items; addItem is what puts
            // it into processList.
            handler.sendMessage(Message.obtain(handler, 1, item));
            items.add(item);
        }

        @Override
        protected boolean shouldContinue(int total, int progress) {
            MemoryClearActivity.this.sendProgress(handler, total, progress);
            return !paused;
        }
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around the scan, so onScanStarted and
     * onScanFinished can touch views directly, while doInBackground runs the scan on a worker
     * thread.
     */
    class ScanTask extends AsyncTask<Void, Void, Void> {
        private Context context;
        private MemoryScanner scanner;

        public ScanTask(Context context, Handler handler) {
            this.context = context;
            scanner = new MemoryScanner(handler, this);
        }

        @Override
        protected Void doInBackground(Void... params) {
            scanner.scanRunningProcesses(context);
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

    private List<HashMap<String, Object>> processList;
    private SimpleAdapter adapter;
    private ScanTask scanTask;
    private int processCount;
    private float usedMemory;

    /**
     * Shows the killed count and freed megabytes, turns the button into one that closes the
     * screen, and empties the list, so unchecked rows disappear as well.
     */
    private void showResult(int deletedProcessCount, float deletedMemory) {
        String resultString = String.format("%s:%d %s:%.2f MB",
                getString(R.string.delete_background_process), deletedProcessCount,
                getString(R.string.release_memory), deletedMemory);
        TextView tip = (TextView) findViewById(R.id.activity_memory_clear_tip);
        tip.setText(resultString);

        Button onekey = (Button) findViewById(R.id.activity_memory_clear_onekey);
        onekey.setText(R.string.phone_clear_finish);
        onekey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        processList.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Values are boxed as Integer in the map and unboxed again by updateProgress; sending through
     * the handler applies them on the handler's thread.
     */
    private void sendProgress(Handler handler, int all, int now) {
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("total", all);
        data.put("progress", now);
        data.put("activity", this);
        handler.sendMessage(Message.obtain(handler, 2, data));
    }

    /**
     * New rows go to the top, so during the scan the latest process appears first until
     * onScanFinished re-sorts by size.
     */
    private void addItem(HashMap<String, Object> item) {
        String processName = (String) item.get("title");
        TextView tip = (TextView) findViewById(R.id.activity_memory_clear_tip);
        tip.setText(String.format("%s:%s", getString(R.string.anti_scan_starting), processName));
        processList.add(0, item);
        adapter.notifyDataSetChanged();
    }

    private void removeItem(HashMap<String, Object> item) {
        String processName = (String) item.get("title");
        TextView tip = (TextView) findViewById(R.id.activity_memory_clear_tip);
        tip.setText(String.format("%s:%s", getString(R.string.anti_scan_starting), processName));
        // List.remove compares with HashMap.equals, which checks contents, so it removes the first
        // row whose entries equal this map's.
        processList.remove(item);
        adapter.notifyDataSetChanged();
    }

    /**
     * Max is set before progress so the bar's range already covers the new value; both arrive as
     * Integer from sendProgress.
     */
    private void updateProgress(HashMap<String, Object> param) {
        int all = (Integer) param.get("total");
        int now = (Integer) param.get("progress");
        ProgressBar progress = (ProgressBar) findViewById(R.id.activity_memory_clear_progressbar);
        progress.setMax(all);
        progress.setProgress(now);
    }

    /**
     * Kills each checked row's process, sums the memory of the ones that succeeded, updates the
     * counters and shows the result. It runs on the main thread from the button's click listener.
     */
    private void killCheckedProcesses() {
        resetProgress();
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        float totalClearedMemorySize = 0;
        long totalClearedMemorySizeKB = 0;
        int deletedItemCount = 0;
        // getCount equals the size of processList here. The loop walks a snapshot because
        // removeItem shrinks processList as rows are killed, and indexing the live list would skip
        // rows.
        final int total = adapter.getCount();
        List<HashMap<String, Object>> copyList = new ArrayList<HashMap<String, Object>>(processList);
        for (int i = 0; i < total; ++i) {
            HashMap<String, Object> item = copyList.get(i);
            boolean isChecked = (Boolean) item.get("checked");
            if (isChecked) {
                String packagename = (String) item.get("packagename");
                // If killBackgroundProcesses throws, the sum, removeItem and the counter are
                // skipped, so the row stays and its memory is not counted.
                try {
                    am.killBackgroundProcesses(packagename);
                    // The same kilobyte size feeds both sums: the float one becomes megabytes for
                    // display and the long one becomes bytes for LogShowScheduler.
                    totalClearedMemorySize += (Long) item.get("memsize");
                    totalClearedMemorySizeKB += (Long) item.get("memsize");
                    removeItem(item);
                    ++ deletedItemCount;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Progress is sent only for checked rows, with i as the position in the snapshot.
                sendProgress(messageHandler, total, i);
            }
        }

        // Converts kilobytes to bytes; for example 2048 KB gives 2097152.
        LogShowScheduler.addCleanedSpace(this, totalClearedMemorySizeKB * 1024);

        processCount -= deletedItemCount;
        // Converts kilobytes to megabytes; for example 3072 KB gives 3.0, which is subtracted from
        // usedMemory and shown.
        totalClearedMemorySize /= 1024;
        usedMemory -= totalClearedMemorySize;
        showResult(deletedItemCount, totalClearedMemorySize);

        hideProgress();
    }

    /**
     * Gives each row a checkbox that writes its state back into the row's "checked" entry, which
     * killCheckedProcesses and the button's check read.
     */
    class ProcessAdapter extends SimpleAdapter {

        public ProcessAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            view.setBackgroundResource(R.drawable.list_corner_shape);
            
            CheckBox item = (CheckBox) view.findViewById(R.id.layout_li_mtt_mbt_rcheckbox_checkbox);
            item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    HashMap<String, Object> data = (HashMap<String, Object>) buttonView.getTag();
                    data.put("checked", isChecked);
                }
            });
            HashMap<String, Object> data = (HashMap<String, Object>) this.getItem(position);
            // The tag is set before setChecked. When a recycled view's checkbox fires the listener
            // during setChecked, the write then lands in this row's map rather than in the row the
            // view showed before.
            item.setTag(data);
            item.setChecked((Boolean) data.get("checked"));
            return view;
        }
    }

    /**
     * Creates the list and adapter over processList, then starts the scan at once; it looks views
     * up by id, so it runs after the content is inflated.
     */
    private void initList3() {
        Log.d("MemoryClearActivity", "init");
        processList = new ArrayList<HashMap<String, Object>>();
        adapter = new ProcessAdapter(this.getBaseContext(),
                processList,
                R.layout.layout_li_mtt_mbt_rcheckbox,
                new String[]{"icon", "title", "detail"},
                new int[]{R.id.layout_li_mtt_mbt_rcheckbox_limage, R.id.layout_li_mtt_mbt_rcheckbox_mttext, R.id.layout_li_mtt_mbt_rcheckbox_mbtext}
                );
        adapter.setViewBinder(new AppViewBinder());

        ListView lvAnti = (ListView) findViewById(R.id.activity_memory_clear_apps);
        lvAnti.setAdapter(adapter);
        lvAnti.setSelector(R.drawable.list_corner_shape);

        // The static handler is passed in, so scan callbacks reach this activity only through the
        // "activity" entry in each message.
        scanTask = new ScanTask(getBaseContext(), messageHandler);
        scanTask.execute();
    }

    /**
     * Shows the final process count and used memory, sorts rows by descending memsize, and arms
     * the button to kill the checked rows.
     */
    private void onScanFinished() {
        TextView tip = (TextView) findViewById(R.id.activity_memory_clear_tip);
        tip.setText(String.format("%s:%d %s:%.2f MB",
                            getString(R.string.background_process_num), processCount,
                            getString(R.string.used_mem_size), usedMemory));
        if (!processList.isEmpty()) {
            Collections.sort(processList, new Comparator<HashMap<String, Object>>() {

                @Override
                public int compare(HashMap<String, Object> lhs,
                        HashMap<String, Object> rhs) {
                    Long leftSize = (Long) lhs.get("memsize");
                    Long rightSize = (Long) rhs.get("memsize");
                    // Comparing right to left gives descending order, so a 2048 KB row comes
                    // before a 512 KB row.
                    return rightSize.compareTo(leftSize);
                }
            });
        }
        adapter.notifyDataSetChanged();

        Button oneKey = (Button) findViewById(R.id.activity_memory_clear_onekey);
        oneKey.setText(R.string.phone_clear_onekey);
        oneKey.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<HashMap<String, Object>> copy = new ArrayList<HashMap<String, Object>>(processList);
                boolean hasSelect = false;
                // The kill runs only when at least one row is checked; otherwise a short toast is
                // shown and nothing changes.
                for(HashMap<String, Object> map : processList){
                    boolean selected = (Boolean) map.get("checked");
                    if(selected){
                        hasSelect = true;
                        break;
                    }
                }

                if(hasSelect){
                    killCheckedProcesses();
                }else{
                    Toast.makeText(MemoryClearActivity.this
                            .getBaseContext(), R.string.memoryClearEmpty, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        hideProgress();
    }

    /**
     * Shows the container, clears the button's listener so presses do nothing during the scan, and
     * resets the progress bar and list.
     */
    private void onScanStarted() {
        findViewById(R.id.activity_memory_clear).setVisibility(View.VISIBLE);
        Button oneKey = (Button) findViewById(R.id.activity_memory_clear_onekey);
        oneKey.setText(R.string.phone_clear_scanning);
        oneKey.setOnClickListener(null);
        resetProgress();
        processList.clear();
    }

    /**
     * Max 0 leaves the bar empty until the first updateProgress supplies a range.
     */
    private void resetProgress() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.activity_memory_clear_progressbar);
        progress.setMax(0);
        progress.setProgress(0);
        progress.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        ProgressBar progress = (ProgressBar) findViewById(R.id.activity_memory_clear_progressbar);
        progress.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTitleRes and inflateContent come before super.onCreate, and initList3 comes after it,
        // because initList3 finds views in the inflated content.
        setTitleRes(R.string.phone_clear_memory);
        inflateContent(R.layout.activity_memory_clear);
        super.onCreate(savedInstanceState);
        initList3();
        PurchaseTracker.reportLaunch(getBaseContext(), MemoryClearActivity.class.getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Makes shouldContinue stop a running scan.
        paused = true;
    }

}
