/*
 * Manages the blocked SMS messages held in the sms table of block.db and the user actions on them.
 * It is a process-wide singleton, and getSmsList caches the table in memory. Delete, clear, save
 * and age-based clear each open the database writable, change it, close it and post a change on
 * the phoneBlock content URI. None of them touches the cached list, so it reflects changes only
 * after reload. Restoring to the system SMS store and adding the sender to contacts are reached
 * through showImportDialog.
 */
package jp.velberia.kmsplus.block;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.DialogUtils;
import jp.velberia.kmsplus.SmsMessage2;
import jp.velberia.kmsplus.anti.AppUtils;
import jp.velberia.kmsplus.privacy.PrivacyCommon;

public class SmsBlockManager {
    private Context context;
    private List<SmsMessage2> smsList;
    private Toast toast;
    private BlockContactStore contactCache;
    /**
     * Created once by getInstance with the first context passed in; later calls return the same
     * object whatever context they pass.
     */
    private static SmsBlockManager instance;

    private SmsBlockManager(Context ctx) {
        this.context = ctx;
        contactCache = BlockContactStore.getInstance(ctx);
    }

    public static SmsBlockManager getInstance(Context ctx) {
        if (null == instance) {
            instance = new SmsBlockManager(ctx);
        }

        return instance;
    }

    /**
     * Loads lazily on first call; later calls return the same list until reload replaces it.
     */
    public List<SmsMessage2> getSmsList() {
        if (null == smsList) {
            smsList = loadSmsList();
        }

        return smsList;
    }

    protected void showToast(int stringId) {
        String content = context.getString(stringId);
        showToast(content);
    }

    protected void deleteSms(long id) {
        SQLiteDatabase db = PrivacyCommon.openDatabase(context, "block.db", true);
        db.delete("sms", "_id=?", new String[] {
                String.valueOf(id)
        });

        db.close();
        context.getContentResolver().notifyChange(
                Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block"), null);
    }

    public void clearAllSms(final Activity activity) {
        // The prompt depends on the cached list, so a list never loaded counts as empty and shows
        // the empty toast. That branch casts activity, so it must be a BaseActivity.
        if (smsList != null && !smsList.isEmpty()) {
            DialogUtils.showTipDialogById(activity, R.drawable.danger_icon, R.string.clear_all,
                    R.string.phone_block_clear_sms, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("PhoneBlockSmsManager", "clear sms");
                            SQLiteDatabase db = PrivacyCommon.openDatabase(context, "block.db", true);
                            db.delete("sms", null, null);
                            db.close();

                            android.widget.Toast.makeText(context, context.getString(R.string.phone_block_sms_delete_ok), android.widget.Toast.LENGTH_SHORT).show();
                            context.getContentResolver().notifyChange(
                                    Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block"), null);
                        }
                    });
        } else {
            ((BaseActivity)activity).showToast(R.string.phone_block_sms_empty);
        }
    }

    public void confirmDelete(Activity activity, final SmsMessage2 sms) {
        DialogUtils.showTipDialog(activity, R.drawable.danger_icon,
                R.string.delete, context.getString(R.string.delete) + sms.address,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("PhoneBlockSmsManager", "delete " + sms.address);
                        deleteSms(sms.id);
                    }
                });
    }

    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the one
     * shown.
     */
    protected void showToast(String content) {
        if (toast == null) {
            toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        }

        toast.setText(content);
        toast.show();
    }

    protected boolean saveBlockSms(SmsMessage2 sms) {
        // The privacy contact id is looked up from the address before the database is opened. It
        // is stored both on sms and in privacy_contact_id, which toContentValues does not write.
        // Always returns true.
        sms.privacyContactId = PrivacyCommon.findPrivacyContactIdNormalized(context, "block.db", sms.address);
        SQLiteDatabase db = PrivacyCommon.openDatabase(context, "block.db", true);
        ContentValues values = SmsRecords.toContentValues(sms);
        values.put("privacy_contact_id", sms.privacyContactId);
        db.insert("sms", null, values);
        db.close();
        context.getContentResolver().notifyChange(
                Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block"), null);

        return true;
    }

    /**
     * Rows come newest first. The contact name is taken from the cached BlockContactStore entry
     * for privacyContactId when that entry has a non-empty name, otherwise from a lookup by
     * address.
     */
    protected List<SmsMessage2> loadSmsList() {
        Log.d("PhoneBlockSmsManager", "read block sms");
        List<SmsMessage2> smsList = new ArrayList<SmsMessage2>();
        SQLiteDatabase db = PrivacyCommon.openDatabase(context, "block.db", false);
        Cursor c = db.rawQuery("SELECT * FROM sms ORDER BY date DESC", null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            SmsMessage2 sms = SmsRecords.fromCursor(c);
            BlockEntry e = contactCache.getContact(sms.privacyContactId);
            if (e != null && !TextUtils.isEmpty(e.name)) {
                sms.contactName = e.name;
            }

            if (TextUtils.isEmpty(sms.contactName)) {
                sms.contactName = PrivacyCommon.findContactNameByNumber(context, sms.address);
            }

            smsList.add(sms);
            c.moveToNext();
        }

        c.close();
        db.close();
        return smsList;
    }

    public void clearSmsBefore(long fromTime) {
        SQLiteDatabase db = PrivacyCommon.openDatabase(context, "block.db", true);
        // Only strictly older rows are deleted: with fromTime 1000, a row dated 999 is deleted and
        // one dated 1000 is kept.
        int deleted = db.delete("sms", "date<?", new String[] {
            String.valueOf(fromTime)
        });

        db.close();
        Log.i("tqtest", "clear sms nums:" + deleted);
        context.getContentResolver().notifyChange(
                Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block"), null);
    }

    /**
     * When the number already resolves to a contact name, shows a toast of the form name(address)
     * followed by the exists text and returns false. Otherwise it opens the contacts insert screen
     * with the address prefilled as secondary_phone and returns true.
     */
    protected boolean addToContacts(Activity activity, SmsMessage2 sms) {
        String contactName = new AppUtils.ContactNameResolver().getContactName(context, sms.address);
        if (!TextUtils.isEmpty(contactName)) {
            showToast(String.format("%s(%s)%s", contactName, sms.address, context.getString(R.string.exist_contact)));
            return false;
        }

        Intent i = new Intent(Intent.ACTION_INSERT,
                Uri.withAppendedPath(Uri.parse("content://com.android.contacts"), "contacts"));
        i.setType("vnd.android.cursor.dir/person");
        i.putExtra("secondary_phone", sms.address);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(i);
        return true;
    }

    /**
     * Writes the message to the system SMS provider with the same columns used for block.db, with
     * no _id, then shows the success toast and returns true.
     */
    protected boolean restoreSms(SmsMessage2 sms) {
        ContentValues values = SmsRecords.toContentValues(sms);
        Uri uri = Uri.parse("content://sms/");
        context.getContentResolver().insert(uri, values);
        showToast(R.string.add_succeed);
        return true;
    }

    public void reload() {
        smsList = loadSmsList();
    }

    /**
     * Item 0 of the phone_block_sms_add array leads to restore and item 1 to add to contacts, as
     * handled in ImportDialogListener.
     */
    public void showImportDialog(Activity activity, SmsMessage2 sms) {
        DialogUtils.showListDialog(activity, 0, 0, context.getResources().getStringArray(R.array.phone_block_sms_add),
            new ImportDialogListener(this, sms, activity));
    }
}
