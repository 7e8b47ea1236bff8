/*
 * Runs the phone exam screen: a list of check items that are checked in the background, then
 * optimized on demand. The first time the window gains focus, a ScanTask calls reset and runCheck
 * on each item off the main thread and hands it the ExamHandler, so progress messages come back to
 * the main thread. showScanResult then turns the single handle button into optimize or finish. The
 * optimize role starts an OptimizeTask, whose items may open other screens and wait, and
 * onActivityResult routes those results back by request code and wakes the waiting item. After
 * each pass, notifyStatus stores an overall level through ExamStateStore.
 */
package jp.velberia.kmsplus.exam;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ikingsoftjp.onlytablet.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.anti.AppUtils;
import jp.velberia.kmsplus.anti.NoNetworkDialog;
import jp.velberia.kmsplus.anti.ScanItem;
import jp.velberia.kmsplus.burglar.BurglarOpenSet2Activity;
import jp.velberia.kmsplus.burglar.BurglarOpenSet3Activity;
import jp.velberia.kmsplus.burglar.BurglarOpenSet4Activity;

public class PhoneExamMainActivity extends BaseActivity {

    /**
     * Items in check order; the same list is given to the adapter and walked by both tasks.
     */
    private ArrayList<ExamItem> mItems = new ArrayList<ExamItem>();
    private ListView mList;
    private ExamAdapter mListAdapter;
    private ScanTask mScanTask;

    /**
     * Runs after a scan. It reads mNeedsOpt as the scan left it and clears mScanTask, so a later
     * stop press has no scan to cancel.
     */
    private void showScanResult() {
        Button button = (Button) findViewById(R.id.phone_exam_handle_button);
        // Red optimize when any item scored 2 or 3, blue finish otherwise; the tag is what the
        // button's click handler switches on.
        if (mNeedsOpt) {
            button.setText(R.string.phone_exam_optimize);
            button.setTag("optimize");
            button.setBackgroundResource(R.drawable.circle_button_background_red);
        } else {
            button.setText(R.string.phone_exam_finish);
            button.setTag("health");
            button.setBackgroundResource(R.drawable.circle_button_background_blue);
        }
        // reset ScanTask
        mScanTask = null;
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Written on the ScanTask background thread and read on the main thread in showScanResult. A scan
     * only ever sets it to true; refreshHandleButton recomputes it from the item states.
     */
    private boolean mNeedsOpt = false; // need optimization

    /**
     * update the scan progress of the last item (danger app scan)
     */
    private void updateLastItem(String appName, int max, int progress) {
        // Relies on setupViews adding the danger scan item last; any other type in that position
        // fails this cast.
        DangerAppScanItem item = (DangerAppScanItem) mItems.get(mItems.size() - 1);
        item.maxProgress = max;
        item.progress = progress;
        // update writes the name into the item's subtitle and recomputes its state.
        item.update(appName);

    }

    private void setupViews() {
        ExamItem item;

        // The order here is the order in which items are checked and optimized.
        item = new AppInstallItem(getBaseContext());
        mItems.add(item);

        // The background process check is added only below Android 6.0 (API 23) and only when
        // AppConfig does not disable it, so the list has three or four items.
        if (!AppConfig.isBackgroundAppCheckDisabled() && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            item = new BackgroundAppItem(getBaseContext());
            mItems.add(item);
        }
        // The burglar and danger items get the activity itself, because their optimize starts
        // activities for a result that come back to onActivityResult below.
        item = new BurglarCheckItem(this);
        mItems.add(item);

        item = new DangerAppScanItem(this);
        mItems.add(item);

        // onActivityResult uses the adapter's findByTag to find an item again.
        mListAdapter = new ExamAdapter(getBaseContext());
        mListAdapter.addItems(mItems);

        mList = (ListView) findViewById(R.id.phone_exam_list);
        mList.setAdapter(mListAdapter);
        mList.setSelector(R.drawable.list_corner_shape);

        ((Button) findViewById(R.id.phone_exam_handle_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag encodes the button's current role. It is set by showScanResult,
                // refreshHandleButton and the showStopButton methods.
                String tag = (String) v.getTag();
                // cancel() only raises a flag, so the item currently being checked or optimized
                // finishes before the loop stops.
                if (tag.equals("stop")) {
                    Log.d("phone_exam", "stop");
                    // Both tasks are dropped, so a later optimize press creates a fresh task.
                    if (mScanTask != null) {
                        mScanTask.cancel();
                        mScanTask = null;
                    }
                    if (mOptTask != null) {
                        mOptTask.cancel();
                        mOptTask = null;
                    }
                } else if (tag.equals("optimize")) {
                    Log.d("phone_exam", "optimize");
                    // A press while a task is held is ignored, so only one optimize pass runs at a
                    // time.
                    if (mOptTask == null) {
                        mOptTask = new OptimizeTask();
                        mOptTask.execute();
                    }
                } else if (tag.equals("health")) {
                    // Finish appears only when no item needs optimization.
                    PhoneExamMainActivity.this.finish();
                }
            }
        });
    }

    /**
     * Set on the first focus gain and never cleared, so the scan runs once per activity instance,
     * even if onStop cancelled it.
     */
    private boolean mStarted = false;

    /**
     * Calls optimize() on the background thread for every item in state 2 or 3. A call can wait
     * for another activity's result, so it must stay off the main thread.
     */
    class OptimizeTask extends AsyncTask<Void, Object, Void> {

        /**
         * Read on the background thread and written from the main thread by cancel.
         */
        private boolean mCancel = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlike the scan's stop button, this also sets mScanning, which onStop checks.
            showStopButtonScanning();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Void... arg0) {

            for (ExamItem item : mItems) {
                if (mCancel) {
                    break;
                }
                // Every item the loop reaches is marked pending, whether or not it is optimized.
                item.markPending();
                // only items in state 2 or 3 need optimization
                if (item.getState() == 2
                        || item.getState() == 3) {
                    publishProgress("start", item);
                    try {
                        // Leaves 100 ms between the "start" event, which shows loading, and the
                        // optimize work.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Can block this thread for a long time, e.g. while the burglar setup screens
                    // are open.
                    item.optimize();
                    // The end event lets the item show its new state on the main thread.
                    publishProgress("end", item);
                }
            }
            return null;
        }

        /**
         * The flag is checked only before each item; an optimize() already running is not interrupted.
         */
        public void cancel() {
            mCancel = true;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Recomputes the button from the states left after optimizing, and releases mOptTask
            // and mScanning.
            refreshHandleButton();
            notifyStatus();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            String event = (String) values[0];
            ExamItem item = (ExamItem) values[1];
            if (event.equals("start")) {
                // Runs on the main thread, so views may be touched here.
                item.showLoading();
            } else if (event.equals("end")) {
                item.showResult();
            }
        }

    }

    /**
     * True only while OptimizeTask runs. onStop then leaves that task alive, because its optimize
     * step may open another activity, and that stops this one.
     */
    private boolean mScanning = false;

    /**
     * Example: states 1, 3, 1, 2 stop the loop at the 3 and give the optimize button; states 1, 1,
     * 1 give finish.
     */
    private void refreshHandleButton() {
        mNeedsOpt = false; // need optimization
        Button button = (Button) findViewById(R.id.phone_exam_handle_button);
        for (ExamItem item : mItems) {
            if (item.getState() == 2 || item.getState() == 3) {
                mNeedsOpt = true;
                break;
            }
        }

        if (mNeedsOpt) {
            button.setText(R.string.phone_exam_optimize);
            button.setTag("optimize");
            button.setBackgroundResource(R.drawable.circle_button_background_red);
        } else {
            button.setText(R.string.phone_exam_finish);
            button.setTag("health");
            button.setBackgroundResource(R.drawable.circle_button_background_blue);
        }
        // Clearing these lets a later press start a new optimize pass.
        mOptTask = null;
        mScanning = false;
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Used for the scan; it leaves mScanning alone.
     */
    private void showStopButton() {
        Button button = (Button) findViewById(R.id.phone_exam_handle_button);
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.stop);
        button.setTag("stop");
    }

    private void showStopButtonScanning() {
        Button button = (Button) findViewById(R.id.phone_exam_handle_button);
        button.setVisibility(View.VISIBLE);
        button.setText(R.string.stop);
        button.setTag("stop");
        mScanning = true;
    }

    /**
     * The Handler argument is the ExamHandler. Each item gets it in runCheck so progress
     * messages reach the main thread.
     */
    class ScanTask extends AsyncTask<Handler, Object, Void> {
        private boolean mCancel = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showStopButton();
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Handler... arg0) {
            for (ExamItem item : mItems) {
                if (mCancel) {
                    break;
                }
                // Each item is reset just before its own check, not all at once up front, so a
                // cancelled scan leaves the later items as they were.
                item.reset();
                publishProgress("start", item);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // arg0[0] is the ExamHandler passed to execute; items use it to post message 11
                // during the check.
                item.runCheck(arg0[0]);
                publishProgress("end", item);
                // The flag is only raised here, never cleared, using the same rule of states 2 or
                // 3 as refreshHandleButton.
                if (item.getState() == 2
                        || item.getState() == 3) {
                    if (!mNeedsOpt) {
                        mNeedsOpt = true; // some item needs optimization
                    }
                }

            }
            return null;
        }

        /**
         * Every item is marked done, not only the running one, so a check in progress can stop at
         * its next done test.
         */
        public void cancel() {
            mCancel = true;
            for (ExamItem item : mItems) {
                item.markDone();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // This cancel only sets a flag, so onPostExecute still runs after a stop and shows the
            // partial result.
            showScanResult();
            notifyStatus();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            String event = (String) values[0];
            ExamItem item = (ExamItem) values[1];
            if (event.equals("start")) {
                item.showLoading();
            } else if (event.equals("end")) {
                item.showResult();
            }
        }

    }

    /**
     * Example: states 1, 3, 2, 1 move the level to 3 at the second item and to 2 at the third,
     * where the loop stops; states 3, 1, 1 give 3; all 1 gives 1.
     */
    private void notifyStatus() {
        // overall level: 2 as soon as any item is in state 2, otherwise 3 if any item is in state 3
        int state = 1;
        for (ExamItem item : mItems) {
            int st = item.getState();
            if (st == 2) {
                state = 2;
                break;
            }
            if (st == 3) {
                state = 3;
            }
        }
        ExamStateStore.setExamState(getBaseContext(), state);
    }

    private OptimizeTask mOptTask;

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // An AsyncTask can execute only once, so mStarted keeps later focus gains from
            // starting it again.
            if (!mStarted) {
                mStarted = true;
                if (mScanTask == null) {
                    mScanTask = new ScanTask();
                }
                // mHandler was built in onCreate and reaches each item's runCheck.
                mScanTask.execute(mHandler);
            }

        }
    }

    private ExamHandler mHandler;

    private void showPermissionDialog() {
        new NoNetworkDialog(this, this, false).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, so the dialog can appear again after returning from other
        // screens.
        if (!AppUtils.isNetworkAvailable(this)) {
            showPermissionDialog();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen cancels a running scan; because mStarted stays true, the scan is not
        // restarted on return.
        if (mScanTask != null) {
            mScanTask.cancel();
            mScanTask = null;
        }
        if (mOptTask != null) {
            // While mScanning is true, the optimize task keeps running through the stop.
            if (!mScanning) {
                mOptTask.cancel();
                mOptTask = null;
            }
        }
    }

    public static class ExamHandler extends Handler {
        /**
         * A weak reference, so a pending message does not keep a finished activity reachable.
         */
        WeakReference<Context> mActivity;

        public ExamHandler(Context activity) {
            mActivity = new WeakReference<Context>(activity);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 is the maximum and arg2 the progress, both passed on to the danger scan
                // item.
                case 3: // scan progress
                    ScanItem item = (ScanItem) msg.obj;
                    ((PhoneExamMainActivity) mActivity.get()).updateLastItem(item.appName, msg.arg1,
                            msg.arg2);
                    break;
                case 6: // network not available
                    ((PhoneExamMainActivity) mActivity.get()).showPermissionDialog();
                    break;
                case 11: // item is loading
                    HashMap<String, Object> extra = (HashMap<String, Object>) msg.obj;
                    ExamItem examItem = (ExamItem) extra.get("item");
                    // Item-level progress from runCheck; it then falls into default, which only
                    // breaks.
                    examItem.update((String) extra.get("arg1"));
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Request codes: 1 means the danger list was viewed; 2 means DangerAppActivity was opened from
     * optimize. Codes 3 to 6 chain the burglar setup screens. Results without data are ignored for
     * codes 1 and 2.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 1 and 2 read data below, so a result without data is dropped and notifyStatus is
        // skipped.
        if (data == null && (requestCode == 1 || requestCode == 2)) {
            return;
        }
        switch (requestCode) {
            case 1: // danger app list viewed
                String tag = data.getStringExtra("item_tag");
                if (!TextUtils.isEmpty(tag)) {
                    // showResult refreshes the row, which for the danger scan item also resets its
                    // click listener.
                    ExamItem item = mListAdapter.findByTag(tag);
                    if (item != null) {
                        item.showResult();
                        mListAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case 2: // danger app operation finished
                tag = data.getStringExtra("item_tag");
                if (!TextUtils.isEmpty(tag)) {
                    ExamItem item = mListAdapter.findByTag(tag);
                    if (item != null) {
                        // Lets the OptimizeTask thread waiting in DangerAppScanItem.optimize
                        // continue.
                        item.wakeWaiters();
                    }
                }
                break;
            case 3: // burglar setup step 1
                if (resultCode == RESULT_OK) {
                    Intent intent2 = new Intent(getBaseContext(), BurglarOpenSet2Activity.class);
                    intent2.putExtra("from", "PhoneExamMainActivity");
                    // Returning here skips notifyStatus while the next setup step is open, and the
                    // optimize thread keeps waiting.
                    startActivityForResult(intent2, 4);
                    return;
                } else {
                    ExamItem item = mListAdapter.findByTag(BurglarCheckItem.getName());
                    // Any result other than OK ends the chain and wakes the waiting burglar item,
                    // which then rechecks its state.
                    item.wakeWaiters();
                }
                break;
            case 4: // burglar setup step 2
                if (resultCode == RESULT_OK) {
                    Intent intent3 = new Intent(getBaseContext(), BurglarOpenSet3Activity.class);
                    intent3.putExtra("from", "PhoneExamMainActivity");
                    startActivityForResult(intent3, 5);
                    return;
                } else {
                    ExamItem item = mListAdapter.findByTag(BurglarCheckItem.getName());
                    item.wakeWaiters();
                }
                break;
            case 5: // burglar setup step 3
                if (resultCode == RESULT_OK) {
                    Intent intent4 = new Intent(getBaseContext(), BurglarOpenSet4Activity.class);
                    intent4.putExtra("from", "PhoneExamMainActivity");
                    // Only the last step gets the item tag.
                    intent4.putExtra("item_tag", BurglarCheckItem.getName());
                    startActivityForResult(intent4, 6);
                    return;
                } else {
                    ExamItem item = mListAdapter.findByTag(BurglarCheckItem.getName());
                    item.wakeWaiters();
                }
                break;
            case 6: // burglar setup step 4
                // Step 4 ends the chain whatever its result: the row is refreshed and the waiting
                // optimize thread is released.
                ExamItem item = mListAdapter.findByTag(BurglarCheckItem.getName());
                item.showResult();
                item.wakeWaiters();
                break;
            default:
                // Unknown request codes return without touching the stored level.
                return;
        }
        // Reached after codes 1 and 2 and at each end of the burglar chain.
        notifyStatus();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.title_phone_exam);
        inflateContent(R.layout.activity_phone_exam_main);
        super.onCreate(savedInstanceState);

        // Must exist before the first focus gain, when it is handed to the scan.
        mHandler = new ExamHandler(PhoneExamMainActivity.this);

        setupViews();
    }
}
