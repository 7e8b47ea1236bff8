/*
 * Keeps the blocked-call history in the "calls" table of block.db and moves blocked entries there
 * out of the system call log. scanCallLog reads recent call-log rows and asks BlockPolicy whether
 * each number is blocked. For a blocked number it copies the row column by column into block.db,
 * deletes it from the system log and may post a notification. A second BlockPolicy test can add
 * calls of at most 3 seconds to the contact list. deleteCallById, clearAllCalls, clearCallsBefore
 * and scanCallLog notify the phone_block URI, and PhoneBlockDbObserver.onChange then calls
 * reloadCalls to refresh the in-memory list that getCalls fills lazily through loadCalls. Below
 * Android 7.0 a scan runs only after setLastScanTime has supplied its start time.
 */
package jp.velberia.kmsplus.block;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.DialogUtils;
import jp.velberia.kmsplus.anti.AppUtils;
import jp.velberia.kmsplus.NotificationHelper;
import jp.velberia.kmsplus.privacy.PrivacyCommon;

public class PhoneBlockCallManager{

    /**
     * Cached list built by loadCalls. It stays null until getCalls or reloadCalls first runs,
     * which is why clearAllCalls treats null as empty.
     */
    private List<BlockRecord> calls;
    private Context context;
    /**
     * Lower bound, in milliseconds, for the call-log dates a scan reads; -1 means no scan is
     * pending. scanCallLog resets it to -1 after each query, so below API 24 each setLastScanTime
     * value serves a single scan.
     */
    private long lastScanTime = -1;
    private BlockContactStore contactStore;
    private static PhoneBlockCallManager instance;

    private PhoneBlockCallManager(Context context) {
        this.context = context;
        contactStore = BlockContactStore.getInstance(context);
    }

    /**
     * Only the Context from the first call is kept; later arguments are ignored.
     */
    public static PhoneBlockCallManager getInstance(Context context) {
        if(instance == null) {
            instance = new PhoneBlockCallManager(context);
        }
        return instance;
    }
    
    /**
     * The argument is matched against the _id column. loadCalls stores each row's _id in
     * BlockRecord.id, so callers pass record.id. Returns the number of rows removed.
     */
    public int deleteCallById(long id) {
    	SQLiteDatabase db = PrivacyCommon.openDatabase(context, "block.db", true);
        int nRet = db.delete("calls", "_id=?", new String[]{ String.valueOf(id)});
        db.close();
        // Notifying the phone_block URI lets content observers refresh.
        // PhoneBlockDbObserver.onChange reloads the cached list, so getCalls stops returning the
        // removed row once that reload has run.
        context.getContentResolver().notifyChange(Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block"), null);
        return nRet;
    }
    
    /**
     * Runs scanCallLog on a new background thread, so the provider queries and database writes
     * stay off the caller's thread. The method returns before the scan finishes.
     */
    public void scanCallLogAsync() {
        new Thread() {
            @Override
            public void run() {
                scanCallLog();
                super.run();
            }
        }.start();
    }

    /**
     * Decides emptiness from the cached list, not the database: if getCalls or reloadCalls has
     * never run, calls is null and the empty toast shows. The activity is cast to BaseActivity for
     * showToast, so it must be one.
     */
    public void clearAllCalls(Activity activity) {
        if(calls == null || calls.isEmpty()) {
            ((BaseActivity)activity).showToast(R.string.phone_block_call_empty);
        } else {
            DialogUtils.showTipDialogById(activity, R.drawable.danger_icon, R.string.clear_all, R.string.phone_block_clear_call, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("PhoneBlockCallManager", "clear call");
                    SQLiteDatabase db = PrivacyCommon.openDatabase(context, "block.db", true);
                    // A null where clause deletes every row and returns how many were removed. The
                    // success toast shows only when at least one row went.
                    int count = db.delete("calls", null, null);
                    db.close();
                    
                    if(count > 0){
                        Toast.makeText(context, context.getString(R.string.phone_block_calllog_delete_ok), 
                        		Toast.LENGTH_SHORT).show();
                    }
                    
                    context.getContentResolver().notifyChange(Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block"), null);
                }
            });
        }
    }
    
    /**
     * Asks for confirmation, then deletes the row whose _id is held in record.id.
     */
    public void confirmDeleteCall(Activity activity, final BlockRecord record) {

        DialogUtils.showTipDialog(activity, R.drawable.danger_icon, R.string.delete, 
        		context.getString(R.string.delete) + record.phoneNumber, 
        		new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d("PhoneBlockCallManager", "delete call" + record.phoneNumber);
                    
	                // deleteCallById returns the number of rows removed, so 0 means the row was
	                // already gone and no toast appears.
	                if( deleteCallById(record.id) > 0 ) {
	                    Toast.makeText(context, context.getString(R.string.phone_block_calllog_delete_ok), 
	                    		Toast.LENGTH_SHORT).show();
	                }
                }
            });
    }

    //发出通知
    public void notifyBlocked(String number) {
        // Returns without posting when block notifications are switched off; that preference
        // defaults to on. The number is placed into the phone_block_call_notification format
        // string, and tapping the notification opens PhoneBlockMainActivity.
        BlockPreferences preferences = BlockPreferences.getInstance(context);
        if(!preferences.isBlockNotificationEnabled()) {
            return;
        }
        String title = context.getString(R.string.title_phone_block);
        String text = String.format(context.getString(R.string.phone_block_call_notification), number);
        Intent intent = new Intent(context, PhoneBlockMainActivity.class);

        NotificationHelper.showNotificationDefault(context, title, text, intent);
    }

    //插入呼叫到呼叫记录
    public void insertCallRecord(String mName,long time) {
        // Stores a call with duration 0 and the given time as its date. The number serves both as
        // the lookup key for privacy_contact_id and as the value of the number column.
        SQLiteDatabase db = PrivacyCommon.openDatabase(context, "block.db",  true);
        int id = PrivacyCommon.findPrivacyContactIdNormalized(context,"block.db",mName);
        ContentValues contentValues = new ContentValues();
        contentValues.put("privacy_contact_id", id);
        contentValues.put("date", time);
        contentValues.put("number", mName);
        contentValues.put("duration", 0);
        db.insert("calls",null,contentValues);
        db.close();
    }
    
    public int clearCallsBefore(long time) {
    	
        SQLiteDatabase db = PrivacyCommon.openDatabase(context, "block.db", true);
        // Deletes rows whose date is strictly less than time: with time 1000, a row dated 999 is
        // removed and one dated 1000 stays. Observers are notified before the count is returned.
        int count = db.delete("calls", "date<?", new String[]{String.valueOf(time)});
        db.close();
        Log.i("tqtest", "clear call nums:" + count);
        
        context.getContentResolver().notifyChange(
        		Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block"), 
        		null);
        
        return count;
    }
    
            
    /**
     * Reads the database only on first use. Later calls return the same list object until
     * reloadCalls replaces it.
     */
    public List<BlockRecord> getCalls() {
        if(calls == null) {
            calls = loadCalls();
        }
        return calls;
    }

    /**
     * When the number already resolves to a contact name, shows a toast of the form "name(number)"
     * plus the exists text and returns false. Otherwise it opens the system contact-insert screen
     * with the number in the secondary_phone extra and returns true.
     */
    public boolean addToContacts(Activity activity,BlockRecord record) {
        AppUtils.ContactNameResolver contactNameResolver =new AppUtils.ContactNameResolver();
        String name = contactNameResolver.getContactName(context,record.phoneNumber);
        if(!TextUtils.isEmpty(name)){
        	NotificationHelper.showToast(context,String.format("%s(%s)%s",name,record.phoneNumber,context.getString(R.string.exist_contact)));
            return false;
        }else{
            Intent intent = new Intent(Intent.ACTION_INSERT, Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
            intent.setType("vnd.android.cursor.dir/person");
            intent.putExtra("secondary_phone", record.phoneNumber);
            // FLAG_ACTIVITY_NEW_TASK starts the contact editor in a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        }
    }

    public void scanCallLog() {
    	Uri PHONE_BLOCK= Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block");
        BlockPreferences preferences = BlockPreferences.getInstance(context);
        // The whole scan is skipped while blocking is switched off.
        if(!preferences.isBlockOpened()) {
            return;
        }
        // Below API 24 the start time must come from setLastScanTime, and with -1 nothing is
        // scanned. From API 24 the stored value is replaced each time: at 1,000,000 ms, for
        // example, the query reads entries dated after 990,000.
        if (Build.VERSION.SDK_INT < 24) {
	        if(lastScanTime == -1) {
	            return;
	        }
        } else {
        	// Android 7.0 and later: scan the entries of the last 10 seconds
        	lastScanTime = System.currentTimeMillis()-10*1000;
        }
        
        Uri culUri = Uri.parse("content://call_log/calls");
        ContentResolver resolver = context.getContentResolver();
        String selection = CallLog.Calls.DATE + " > ?";
        // A null projection returns every provider column, so any name in CALL_LOG_COLUMNS that
        // the provider lacks resolves to index -1 below.
        Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, null, selection, new String[]{String.valueOf(lastScanTime)}, CallLog.Calls.DEFAULT_SORT_ORDER);
        // Cleared right after the query, so a value from setLastScanTime is used for one scan
        // only.
        lastScanTime = -1;
        final int COLUMN_COUNT = CALL_LOG_COLUMNS.length;
        int[] columnIndex = new int [COLUMN_COUNT];
        // Resolves each CALL_LOG_COLUMNS name once, before the row loop.
        for(int i=0; i<COLUMN_COUNT; ++i) {
            columnIndex[i] = cursor.getColumnIndex(CALL_LOG_COLUMNS[i]);            
        }
        
        SQLiteDatabase db = PrivacyCommon.openDatabase(context, "block.db", true);
        try {
        	cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
            	String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
	            long duration = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION));
	            int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
	            String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
	
	            // A blocked row is first inserted into block.db and only then deleted from the
	            // system call log by its _id.
	            if( BlockPolicy.isBlocked(context, number) ) {
		  			int id = PrivacyCommon.findPrivacyContactIdNormalized(context,"block.db", number);
		            ContentValues contentValues = new ContentValues();
                    contentValues.put("privacy_contact_id", id);
		            
		            // Reads each listed column according to its kind in columnIsString: 0 reads a
		            // long and 1 reads a string. A column missing from the cursor is stored as -1
		            // if it is a long column and null if it is a string column.
		            for(int i=0; i<COLUMN_COUNT; ++i) {
                        if(PhoneBlockCallManager.columnIsString[i] == 0) { // isLong
                            contentValues.put(PhoneBlockCallManager.CALL_LOG_COLUMNS[i], columnIndex[i] == -1 ? -1 : cursor.getLong(columnIndex[i]));
                        } else if(PhoneBlockCallManager.columnIsString[i] == 1) { // isString
                            contentValues.put(PhoneBlockCallManager.CALL_LOG_COLUMNS[i], columnIndex[i] == -1 ? null : cursor.getString(columnIndex[i]));
                        }
                    }
		            
		            long nRet = db.insert("calls", null,contentValues);
	            	Log.d("PhoneBlockCallManager", "backupCalls, insert, nret=" + nRet);
                    // CALL_LOG_COLUMNS holds no _id, so the system row's id is read separately for
                    // the delete.
                    long idCallId = cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID));
                    resolver.delete(culUri, "_id=?", new String[]{String.valueOf(idCallId)});
		            
		            context.getContentResolver().notifyChange(PHONE_BLOCK, null);	               
		             
                    // Posts the same notification as notifyBlocked, built inline.
                    if(BlockPreferences.getInstance(context).isBlockNotificationEnabled()) {
                        String title = context.getString(R.string.title_phone_block);
                        String text = String.format(context.getString(R.string.phone_block_call_notification), number);
                        Intent intent = new Intent(context, PhoneBlockMainActivity.class);
                        NotificationHelper.showNotificationDefault(context, title, text, intent);
                    }
	            }

	            // This test is independent of the one above, so one row can be moved as blocked
	            // and also pass it. For a call of at most 3 seconds whose number gets -1 from
	            // findPrivacyContactIdNormalized, the number and cached name are added through
	            // restoreAllowList with the arguments 1 and 0. A notification then shows the
	            // number and duration.
	            if(BlockPolicy.isGloballyBlocked(context, duration, type)) {
	                    if(duration <= 3 && PrivacyCommon.findPrivacyContactIdNormalized(context, "block.db", number) == -1) {
	                        // add the number to the contact list and notify
	                        PrivacyCommon.ContactList list = new PrivacyCommon.ContactList();
	                        list.addEntryWithMode(number, name, 1, 0);
	                        BlockContactStore blockContactStore=BlockContactStore.getInstance(context);
	                        blockContactStore.restoreAllowList(list);
	
	                        String title = context.getString(R.string.title_phone_block);
	                        String text = String.format(context.getString(R.string.phone_block_add_black_from_calllog), number, duration);
	                        Intent intent = new Intent(context, PhoneBlockMainActivity.class);
	                        NotificationHelper.showNotificationDefault(context, title, text, intent);
	                    }
	            } 
	            // Advances at the end of the loop body. An exception anywhere in the body ends the
	            // whole scan, and the finally block still closes the cursor and the database.
	            cursor.moveToNext();
            }
        } catch(Exception e){
        } finally {
        	cursor.close();
        	db.close();
        }
    }

    //设置上次扫描时间
    public void setLastScanTime(long lastScanTime) {
        // Below API 24 scanCallLog runs only after this has supplied a start time, and the next
        // scan consumes the value.
        this.lastScanTime = lastScanTime;
    }

    /**
     * Columns copied from each system call-log row into block.db's calls table. A name the
     * provider lacks is handled through index -1 in scanCallLog.
     */
    public static final String[] CALL_LOG_COLUMNS = new String[] {
        "firewalltype",
        "contact_id",
        "numberlabel",
        "matched_number",
        "type",
        "date",
        "lookup_uri",
        "forwarded_call",
        "my_number",
        "name",
        "number_type",
        "mark_deleted",
        "normalized_number",
        "photo_id",
        "formatted_number",
        "sync_1",
        "source_id",
        "number",
        "geocoded_location",
        "countryiso",
        "numbertype",
        "new",
        "duration",
        "voicemail_uri",
        "is_read"
    };

    /**
     * Parallel to CALL_LOG_COLUMNS, with the same length (25) and order: 0 marks a column read
     * with getLong and 1 a column read with getString. A change to one array needs the same change
     * in the other.
     */
    public static final int[] columnIsString = new int[] {
            0, 0, 1, 1, 0, 0, 1, 0, 1, 
            1, 0, 0, 1, 0, 1, 1, 1, 1, 
            1, 1, 0, 0, 0, 1, 0 };

    /**
     * Returns rows newest first. Fields are filled as id = _id, phoneNumber = number,
     * privacyContactId = privacy_contact_id, date = date. displayName = the name column, replaced
     * by the stored contact's name when it has one.
     */
    protected List<BlockRecord> loadCalls() {
        List<BlockRecord> calls = new ArrayList<BlockRecord>();
        SQLiteDatabase db = PrivacyCommon.openDatabase(context, "block.db", false);
        Cursor cursor = db.rawQuery("SELECT _id,date,number,duration,name,privacy_contact_id FROM calls ORDER BY date DESC", null);
        final int idID = cursor.getColumnIndex("_id");
        final int dateID = cursor.getColumnIndex("date");
        final int numberID = cursor.getColumnIndex("number");
        final int durationID = cursor.getColumnIndex("duration");
        final int privacyContactIdID = cursor.getColumnIndex("privacy_contact_id");
        final int nameID = cursor.getColumnIndex("name");
    	
        cursor.moveToFirst();

        while(!cursor.isAfterLast()) {
            BlockRecord record = new BlockRecord();
            record.id = cursor.getLong(idID);
            record.phoneNumber = cursor.getString(numberID);
            // contactStore.getContact maps this id to a stored entry, if there is one.
            record.privacyContactId = cursor.getLong(privacyContactIdID);     
            record.displayName = cursor.getString(nameID);
            
            BlockEntry contact = contactStore.getContact(record.privacyContactId);
            // A stored contact with a non-empty name overrides the name from the calls row.
            // Otherwise the copied name column stays, and it may be null.
            if(contact != null && !TextUtils.isEmpty(contact.name)) {
                record.displayName = contact.name;
            }
            
            record.date = cursor.getLong(dateID);
            cursor.getLong(durationID);
            calls.add(record);
            cursor.moveToNext();
        }

        cursor.close();
        db.close();
        return calls;
    }

    /**
     * Replaces the cache with a freshly loaded list, which getCalls then returns.
     * PhoneBlockDbObserver calls this from a background thread.
     */
    public void reloadCalls() {
        this.calls = loadCalls();
    }
}
