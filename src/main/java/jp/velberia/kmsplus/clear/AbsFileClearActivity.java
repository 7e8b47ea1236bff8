/*
 * Runs a file scan whose type each subclass chooses and lists the files it finds in a tree, where
 * the user can tick them for deletion. FileScanner reports found and removed files and state
 * changes; these callbacks update the adapter, the selected count and size, and one action button.
 * The latest state is stored as the button's tag, so the same button restarts, stops or deletes
 * depending on that state. The scan starts on the first onResume that has storage permission. A
 * file opened from the property dialog is remembered, and if it no longer exists when the activity
 * resumes, it is dropped from the list.
 */
package jp.velberia.kmsplus.clear;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ikingsoftjp.onlytablet.R;

import java.io.File;
import java.lang.ref.WeakReference;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;

public abstract class AbsFileClearActivity extends BaseActivity implements View.OnClickListener, FileTreeAdapter.OnCheckListener, ExpandableListView.OnChildClickListener, FilePropertyDialog.OnOpenListener, FileScanner.ScanListener {
    /**
     * File last sent to a viewer by onOpen; onResume removes it from the list if it no longer
     * exists, then sets this back to null.
     */
    FileInfo pendingItem;
    IphoneTreeView listView;
    FileTreeAdapter treeAdapter;
    FileScanner fileScanner;
    /**
     * Shared with the adapter; its WeakHandler turns messages 201 and 202 into refreshList calls.
     */
    ResultLoader thumbnailLoader;
    private String TAG = "AbsFileClearActivity";
    private View operationBar;
    private TextView countText;
    private TextView sizeText;
    private CheckBox selectAllBox;
    /**
     * Number of ticked items, compared with the adapter's total to drive the select-all box;
     * delete is refused while it is zero.
     */
    private int checkedCount;
    /**
     * Summary count and byte total for the operation bar; every found file is added here when
     * found, whether or not it is ticked.
     */
    private int selectedCount;
    private long selectedSize;
    private Button actionButton;
    /**
     * Ensures startScan runs only once, however many times the activity resumes.
     */
    private boolean started = false;

    /**
     * onResume treats a false result as not ready and skips scanning on that pass, so a later
     * resume tries again.
     */
    private boolean checkStoragePermission() {
        return AppUtils.requestPermissions(getBaseContext(), this,
                new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE },
                getResources().getString(R.string.splash_storage_auth),
                10003,
                10003
        );
    }

    @Override
    public void onStateChanged(final int state) {
        // State 0 changes no views; every state, including ones not listed, still ends up as the
        // button's tag.
        switch (state) {
            case 0:
                break;
            // While scanning the select-all box is hidden but still takes up its space.
            case 4:
                // scanning: the button stops the scan
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(getString(R.string.taskmgr_btn_op_stop));
                selectAllBox.setVisibility(View.INVISIBLE);
                break;
            // States 2 and 6 both leave the list ready for cleaning; only 6 also shows the review
            // dialog, and only if the activity is not finishing.
            case 2:
            case 6:
                actionButton.setText(getString(R.string.taskmgr_btn_op_clean));
                listView.setEmptyView(findViewById(R.id.file_tv_tip));
                selectAllBox.setVisibility(View.VISIBLE);
                if (treeAdapter.isEmpty()) {
                    operationBar.setVisibility(View.GONE);
                }
                if (state == 6 && !isFinishing()) {
                    AppUtils.showReviewDialog(this);
                }
                break;
        }
        // onClick reads this tag to choose the action; for example, after state 4 a tap calls
        // cancelScan.
        actionButton.setTag(state);
    }

    protected void showOperationDialog(int groupIndex, int childIndex) {
        FileInfo fileInfo = (FileInfo) treeAdapter.getChild(groupIndex, childIndex);
        FilePropertyDialog dialog = new FilePropertyDialog(this, fileInfo);
        dialog.setOpenListener(this);
        dialog.show();
    }

    @Override
    public void onOpen(FileInfo fileInfo) {
        // check file existence
        File file = new File(fileInfo.filePath);
        if (!file.exists()) {
            Toast.makeText(this, R.string.apk_file_not_exist, Toast.LENGTH_SHORT).show();
            return;
        }

        // Set only once the file is known to exist, so onResume can check whether the viewer
        // removed it.
        pendingItem = fileInfo;
        Intent intent = new Intent();
        Uri uri;
        intent.setAction(Intent.ACTION_VIEW);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(this, "com.ikingsoftjp.onlytablet.provider", new File(fileInfo.filePath));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(fileInfo.filePath));
        }
        intent.setDataAndType(uri, FileUtils.getMimeType(fileInfo.fileName));

        if (FileUtils.canHandleIntent(this, intent)) {
            startActivity(intent);
        } else {
            // open with any
            try {
                Intent any = new Intent();
                any.setAction(Intent.ACTION_VIEW);
                any.setDataAndType(uri, "*/*");
                any.setFlags(intent.getFlags());
                startActivity(any);
            } catch (Exception e) {
                Toast.makeText(this, R.string.file_can_not_open, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCheckChanged(boolean checked) {
        if (checked) {
            checkedCount++;
        } else {
            checkedCount--;
        }
        // The box is ticked exactly when every item is ticked, e.g. 3 of 3; unticking one item
        // unticks the box, which calls the listener set up in onCreate.
        selectAllBox.setChecked(checkedCount == treeAdapter.getTotalCount());
    }

    /**
     * true adds the file to the summary, false takes it away: finding files of 1,000 and 2,500
     * bytes shows 2 and 3,500 bytes; removing the first then shows 1 and 2,500 bytes.
     */
    public void updateSummary(boolean notify, FileInfo fileInfo) {
        if (notify) {
            selectedCount++;
            selectedSize += fileInfo.fileSize;
        } else {
            selectedCount--;
            selectedSize -= fileInfo.fileSize;
        }
        countText.setText(selectedCount + "");
        sizeText.setText(Formatter.formatFileSize(this, selectedSize));
    }

    @Override
    public void onFileFound(FileInfo item) {
        updateSummary(true, item);
        treeAdapter.addItem(item);
    }

    @Override
    public void onFileUpdated(FileInfo info) {
        checkedCount--;
        updateSummary(false, info);
        treeAdapter.removeItem(info);
    }

    /**
     * Passed to the FileScanner built in onCreate.
     */
    protected abstract int getScanType();

    public void refreshList() {
        treeAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupIndex, int childIndex, long id) {
        Log.d(TAG, "onChildClick");
        showOperationDialog(groupIndex, childIndex);
        // Returning false does not consume the click, so the list's default child-click handling
        // still runs after the dialog is shown.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.big_file_clear_btn) {
            Integer tag = (Integer) v.getTag();
            // The tag is null until the first onStateChanged, so early taps do nothing.
            if (tag == null) {
                return;
            }
            if (tag == 0) {
                fileScanner.restartScan();
            } else if (tag == 4) {
                fileScanner.cancelScan();
            } else if (tag == 2 || tag == 6) {
                if (checkedCount == 0) {
                    Toast.makeText(this, R.string.sms_tip_no_select, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The whole item list is passed, not only the ticked items.
                fileScanner.startDelete(treeAdapter.getAllItems(), getBaseContext());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The handler holds the activity only weakly, so queued thumbnail messages do not keep a
        // destroyed activity alive.
        thumbnailLoader = new ResultLoader(this, new WeakHandler(this));
        listView = findViewById(R.id.file_lv_result);
        // Inflated against the list for its layout params but not attached; setHeaderView takes
        // it.
        View headerView = getLayoutInflater().inflate(R.layout.tree_list_head_view, listView, false);
        listView.setHeaderView(headerView);
        listView.setGroupIndicator(null);
        treeAdapter = new FileTreeAdapter(this, listView, thumbnailLoader);
        treeAdapter.setCheckListener(this);
        listView.setAdapter(treeAdapter);
        listView.setOnChildClickListener(this);
        operationBar = findViewById(R.id.file_ctn_opration);
        countText = (TextView) findViewById(R.id.file_tv_conversation_count);
        selectAllBox = (CheckBox) findViewById(R.id.big_file_clear_checkbox);
        sizeText = (TextView) findViewById(R.id.file_tv_file_size);
        actionButton = (Button) findViewById(R.id.big_file_clear_btn);
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "check status: " + isChecked);
                // Ticking the box ticks everything. Unticking clears everything only if the
                // adapter still reports all items ticked. When onCheckChanged unticks the box
                // after one item is unticked, the other items stay ticked as long as the adapter
                // no longer reports all ticked.
                if (isChecked) {
                    treeAdapter.setAllChecked(isChecked);
                    checkedCount = isChecked ? treeAdapter.getTotalCount() : 0;
                } else if (treeAdapter.isAllChecked()) {
                    treeAdapter.setAllChecked(isChecked);
                    checkedCount = isChecked ? treeAdapter.getTotalCount() : 0;
                }
            }
        });
        actionButton.setOnClickListener(this);
        // Created last with the subclass's scan type; nothing scans until onResume.
        fileScanner = new FileScanner(this, getScanType());
    }

    @Override
    protected void onDestroy() {
        thumbnailLoader.release();
        // Stops loader and scanner work before the activity is torn down, so callbacks do not
        // reach released views.
        fileScanner.cancelTasks();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // started stays false here, so the scan still begins on the first resume after permission
        // is granted.
        if (!checkStoragePermission()) {
            return;
        }
        if (!started) {
            started = true;
            fileScanner.startScan();
        }
        if (pendingItem != null) {
            if (!new File(pendingItem.filePath).exists()) {
                onFileUpdated(pendingItem);
            }
        }
        pendingItem = null;
    }

    /**
     * Keeps only a weak reference, so messages arriving after the activity is collected are
     * dropped; any message other than 201 or 202 is ignored.
     */
    public static class WeakHandler extends Handler {
        private final WeakReference<AbsFileClearActivity> activityRef;

        public WeakHandler(AbsFileClearActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 201:
                case 202:
                    if (activityRef.get() != null) {
                        activityRef.get().refreshList();
                    }
                    break;
            }
        }
    }
}
