/*
 * Reads and writes rows of the privacy_contact table in block.db, turning them into BlockEntry
 * objects. Rows with state 1 and rows with state 2 are queried once and cached as the first and
 * second lists. updateContact, deleteContact and the restore methods write to the database without
 * touching those caches, so callers see the change only after reload. Each successful write also
 * notifies observers of the phone-block content URI.
 */
package jp.velberia.kmsplus.block;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.anti.AppUtils;
import jp.velberia.kmsplus.privacy.PrivacyCommon;

public class BlockContactStore {
  private Context context;
  private static BlockContactStore instance;
  private List<BlockEntry> firstList, secondList;

  AppUtils.ContactNameResolver nameResolver = new AppUtils.ContactNameResolver();

  private BlockContactStore(Context context) {
    this.context = context;
  }

  /**
   * Lazily creates one shared instance; the context from the first call is kept for all later
   * database and resolver work.
   */
  public static BlockContactStore getInstance(Context context) {
    if (instance == null)
      instance = new BlockContactStore(context);
    return instance;
  }

  public List<BlockEntry> getFirstList() {
    if (firstList == null)
      firstList = queryByState(1);
    return firstList;
  }

  /**
   * Opens the database read-only for this query and closes both cursor and database before
   * returning. A blank stored name is filled from the contact lookup, and an empty string is used
   * if that also finds nothing, so entry names are never null.
   */
  protected List<BlockEntry> queryByState(int state) {
    List<BlockEntry> whiteList = new ArrayList<>();
    SQLiteDatabase db = PrivacyCommon.openDatabase(context, "block.db", false);
    Cursor cursor = db.rawQuery("SELECT * FROM privacy_contact where state=?", new String[]{String.valueOf(state)});
    int nameIdx = cursor.getColumnIndex("contact_name");
    int numberIdx = cursor.getColumnIndex("phone_num");
    int idIdx = cursor.getColumnIndex("_id");
    int modeIdx = cursor.getColumnIndex("block_mode");

    for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

      String number = cursor.getString(numberIdx);
      String name = cursor.getString(nameIdx);
      if (TextUtils.isEmpty(name))
        name = nameResolver.getContactName(context, number);
      if (TextUtils.isEmpty(name))
        name = "";
      int id = cursor.getInt(idIdx);
      int block_mode = cursor.getInt(modeIdx);
      BlockEntry info = new BlockEntry(name, number, id, block_mode, state);
      whiteList.add(info);
    }
    cursor.close();
    db.close();
    return whiteList;
  }

  /**
   * Matches the row by id, overwrites name, number, state and mode, then notifies observers
   * whether or not a row was changed.
   */
  public void updateContact(BlockEntry info) {
    SQLiteDatabase db = PrivacyCommon.openDatabase(context, "block.db", true);
    ContentValues values = new ContentValues();
    values.put("contact_name", info.name);
    values.put("phone_num", info.number);
    values.put("state", info.state);
    values.put("block_mode", info.blockMode);
    db.update("privacy_contact", values, "_id=?", new String[]{String.valueOf(info.id)});
    db.close();
    context.getContentResolver().notifyChange(Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block"), null);
  }

  /**
   * True whenever the contact lookup returns any non-null name, even an empty one.
   */
  public boolean hasContactName(String numberToFind) {
    String name = nameResolver.getContactName(context, numberToFind);
    return name != null;
  }

  public List<BlockEntry> getSecondList() {
    if (secondList == null)
      secondList = queryByState(2);
    return secondList;
  }

  /**
   * Returns null when no row has this id; otherwise fills in the name the same way queryByState
   * does.
   */
  public BlockEntry getContact(long id) {
    SQLiteDatabase db = PrivacyCommon.openDatabase(context, "block.db", false);
    Cursor cursor = db.rawQuery("SELECT * FROM privacy_contact where _id=?", new String[]{String.valueOf(id)});
    BlockEntry info = null;
    if (cursor.moveToFirst()) {
      int nameIdx = cursor.getColumnIndex("contact_name");
      int numberIdx = cursor.getColumnIndex("phone_num");
      int modeIdx = cursor.getColumnIndex("block_mode");
      int stateIdx = cursor.getColumnIndex("state");

      String name = cursor.getString(nameIdx);
      String number = cursor.getString(numberIdx);
      int block_mode = cursor.getInt(modeIdx);
      int state = cursor.getInt(stateIdx);
      if (TextUtils.isEmpty(name))
        name = nameResolver.getContactName(context, number);
      if (TextUtils.isEmpty(name))
        name = "";
      info = new BlockEntry(name, number, id, block_mode, state);
    }
    cursor.close();
    db.close();
    return info;
  }

  /**
   * A null list is ignored; otherwise its contacts are imported with state 1, the value the first
   * list is queried by.
   */
  public void restoreAllowList(PrivacyCommon.ContactList contactList){
    if (contactList == null) {
      return;
    }
    PrivacyCommon.importContacts(context, "block.db", contactList, 1, false, true);
    context.getContentResolver().notifyChange(Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block"), null);
  }

  public void restoreBlockList(PrivacyCommon.ContactList contactList){
    if (contactList == null) {
      return;
    }
    PrivacyCommon.importContacts(context, "block.db", contactList, 2, false, true);
    context.getContentResolver().notifyChange(Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block"), null);
  }

  /**
   * Observers are notified, and true is returned, only when exactly one row was deleted.
   */
  public boolean deleteContact(long contactId) {
    SQLiteDatabase db = PrivacyCommon.openDatabase(context, "block.db", true);
    int result = db.delete("privacy_contact", "_id = ?", new String[] {String.valueOf(contactId)});
    db.close();
    if (1 == result)
      context.getContentResolver().notifyChange(Uri.parse("content://com.ikingsoftjp.onlytablet.provider.phoneBlock/phone_block"), null);
    return 1 == result;

  }

  /**
   * Queries both states again and replaces the cached lists; the queries still use the previous
   * name resolver, which is swapped for a fresh one afterwards.
   */
  public void reload() {
    firstList = queryByState(1);
    secondList = queryByState(2);
    nameResolver = new AppUtils.ContactNameResolver();
  }

}
