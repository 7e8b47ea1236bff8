/*
 * Keeps per-day mobile and wifi traffic totals and per-app traffic figures in a local SQLite
 * database, and answers queries over a monthly cycle that starts on a configured check day. Daily
 * rows are keyed by a yyyyMMdd integer, so each save adds its amount into today's row and each
 * cycle reader selects a date range. The cycle readers take the first day from
 * TrafficDefenseConfig.getMonthCheckday and walk the calendar one day at a time to list the
 * cycle's dates before querying. Every query and save method is synchronized on the helper and
 * opens and closes the database itself.
 */
package jp.velberia.kmsplus.traffic;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.LogHelper;

/**
 * 应用流量数据库类，用于存储和获取流量数据
 */
@SuppressLint("SimpleDateFormat")
public class TrafficDatabase extends SQLiteOpenHelper {

	/**
	 * Kept for reading TrafficDefenseConfig values in onUpgrade and in the cycle queries.
	 */
	private Context context;

	public TrafficDatabase(final Context context) {
		// Version 3 is the current schema; an older database on disk runs every onUpgrade step
		// above its version, so a new version number needs a matching step there.
		super(context, "traffic_db", null, 3);
		this.context = context;
	}

	/** 所有进程的流量列表*/
	private static final String tableRankList = "traffic_process_ranklist_table";
	/**
	 * These keys go into ContentValues and cursor lookups, so each must equal the column name
	 * written literally in onCreate.
	 */
	private static final String clmPackage = "packageName";
	private static final String clmName = "appName";
	private static final String clm3GTodayTraffic = "today3gtraffic";
	private static final String clm3GMonthTraffic = "month3gtraffic";
	private static final String clmLastTraffic = "lastTraffic";
	/** 记录手机3g流量表名*/
	private static final String tableMobileTotal = "traffic_total_table";
	/**
	 * Holds the date as year*10000 + month*100 + day, with month counted from 1.
	 */
	private static final String clmMobileDay = "day";
	private static final String clmMobileValue = "mobile";
	/** 记录wifi流量表名*/
	private static final String tableWifiTotal = "traffic_wifi_total_table";
	private static final String clmWifiDay = "day";
	/**
	 * The wifi table reuses the column name "mobile", so this must stay "mobile" to match its DDL.
	 */
	private static final String clmWifiValue = "mobile";


	@Override
	public void onCreate(SQLiteDatabase db) {
		// The day primary key allows only one row per date, which the save methods rely on when
		// they add into an existing row.
		String createTableTotal = "CREATE TABLE IF NOT EXISTS " + tableMobileTotal
				+ "(`day` INTEGER NOT NULL,"
				+ "`mobile` REAL,"
				+ "PRIMARY KEY(day))";
		db.execSQL(createTableTotal);
		// packageName is the key, so inserting a package that already has a row fails instead of
		// adding a second one.
		String createAppTableList = "CREATE TABLE IF NOT EXISTS " + tableRankList
				+ "(packageName varchar(128) NOT NULL, "
				+ "appName varchar(128) NOT NULL, "
				+ "today3gtraffic double, "
				+ "month3gtraffic double, "
				+ "lastTraffic double, "
				+ "PRIMARY KEY(packageName))";
		db.execSQL(createAppTableList);
		String createTableWifiTotal = "CREATE TABLE IF NOT EXISTS " + tableWifiTotal
				+ "(`day` INTEGER NOT NULL, "
				+ "`mobile` REAL, "
				+ "PRIMARY KEY(day))";
		db.execSQL(createTableWifiTotal);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int fromVersion, int toVersion) {
		// Rows from before version 2 held only the day of the month; adding year*10000 +
		// (savedMonth+1)*100 turns them into full dates, e.g. 15 with savedMonth 2 becomes
		// year*10000 + 315.
		if (fromVersion < 2) { // database change from version 2
			Calendar calendar = Calendar.getInstance();
			int savedMonth = TrafficDefenseConfig.getStoredMonth(context);
			int month = calendar.get(Calendar.MONTH);
			int year = calendar.get(Calendar.YEAR);
			// -1 means no month was ever stored, so the current month is used; a stored month
			// after the current one, e.g. 11 while now is 0, belongs to the previous year.
			if (savedMonth == -1) {
				savedMonth = month;
			} else if (savedMonth > month) {
				year -= 1;
			}
			db.execSQL("UPDATE " + tableMobileTotal + " SET day=day+" + (year * 10000 + (savedMonth + 1) * 100));
		}
		// Version-2 databases have no wifi table; steps run in order, so a version-1 database gets
		// both the date rewrite and this table.
		if (fromVersion < 3) { // database change from version 3
			String create_table_total = "CREATE TABLE IF NOT EXISTS " + tableWifiTotal
					+ "(`day` INTEGER NOT NULL, "
					+ "`mobile` REAL, "
					+ "PRIMARY KEY(day))";
			db.execSQL(create_table_total);
		}
	}

	/**
	 * 读取所有进程流量列表
	 * @return 所有进程以packageName为索引的列表HashMap
	 */
	public synchronized HashMap<String, TrafficRecord> loadProcessTraffic(long curentTime) {
		// Builds one TrafficRecord per row, keyed by package name; the primary key means no key
		// repeats.
		HashMap<String, TrafficRecord> lst = new HashMap<>();
		final SQLiteDatabase db = getReadableDatabase();
		final Cursor cursor = db.query(tableRankList, null, null, null, null, null, null);
		Log.d("traffic", "start read process traffic");
		// On an empty table moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty map is returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			TrafficRecord infoItem = new TrafficRecord();
			infoItem.packageName = cursor.getString(cursor.getColumnIndex(clmPackage));
			infoItem.todayTraffic = cursor.getDouble(cursor.getColumnIndex(clm3GTodayTraffic));
			infoItem.monthTraffic = cursor.getDouble(cursor.getColumnIndex(clm3GMonthTraffic));
			infoItem.lastCounter = cursor.getDouble(cursor.getColumnIndex(clmLastTraffic));
			infoItem.name = cursor.getString(cursor.getColumnIndex(clmName));
			lst.put(infoItem.packageName, infoItem);
			Log.d("traffic", String.format("package:%s, appName:%s, today3gtraffic:%f, month3gtraffic", infoItem.packageName, infoItem.name, infoItem.todayTraffic, infoItem.monthTraffic));
			cursor.moveToNext();
		}
		Log.d("traffic", "end read process traffic");
		cursor.close();
		// Each method closes the database when done, and the next call reopens it through
		// getReadableDatabase or getWritableDatabase.
		db.close();
		return lst;
	}

	/**
	 * 删除表tableMobileTotal中数据
	 */
	public synchronized void clearMobileTotals() {
		final SQLiteDatabase db = getWritableDatabase();
		db.delete(tableMobileTotal, null, null);
		db.close();
	}

	/**
	 * 存储今日手机流量数据
	 * @param value：今日手机流量数据
	 */
	public synchronized void saveMobileTraffic(double value) {
		double old_traffic = 0;
		final Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH counts from 0, hence the +1; month index 2 and day 15 give year*10000 +
		// 315.
		int toDay = (calendar.get(Calendar.YEAR) * 10000) + ((calendar.get(Calendar.MONTH) + 1) * 100) + (calendar.get(Calendar.DAY_OF_MONTH));
		final SQLiteDatabase db = getWritableDatabase();
		final Cursor cursor = db.query(tableMobileTotal, null, clmMobileDay + "=?", new String[]{String.valueOf(toDay)}, null, null, null);
		long result;
		cursor.moveToFirst();
		// With no row for today the value is inserted as is; otherwise it is added to the stored
		// amount, so callers pass an increment, e.g. 300 stored plus 50 saves 350.
		if (cursor.isAfterLast()) {
			cursor.close();
			final ContentValues values = new ContentValues();
			values.put(clmMobileDay, toDay);
			values.put(clmMobileValue, value);
			// Holds the new row id from insert (-1 on failure) or the number of rows changed by
			// update; it is only logged.
			result = db.insert(tableMobileTotal, null, values);
		} else {
			old_traffic = cursor.getDouble(cursor.getColumnIndex(clmMobileValue));
			cursor.close();
			final ContentValues values = new ContentValues();
			values.put(clmMobileDay, toDay);
			values.put(clmMobileValue, old_traffic + value);
			result = db.update(tableMobileTotal, values, clmMobileDay + "=?", new String[]{String.valueOf(toDay)});
		}
		LogHelper.logDebug("TrafficDBHelper", String.format("save toady traffic, old_traffic:%fkb, new_traffic:%fkb, result:%d", old_traffic, value, result));
		db.close();
    }

    /**
     * 更新表tableRankList中数据
     * @param lst：待更新的应用的列表，描述详见TrafficRecord
     */
	public synchronized void saveProcessTraffic(long t, List<TrafficRecord> lst) {
		// A null list returns before the database is opened.
		if (lst == null)
			return;
		final SQLiteDatabase db = getWritableDatabase();
		// All writes share one transaction: endTransaction in the finally block commits only if
		// setTransactionSuccessful was reached, so an exception partway through the list rolls
		// back every row.
		db.beginTransaction();
		Log.d("traffic", "start update process traffic");
		try {
			for (TrafficRecord record : lst) {
				final ContentValues values = new ContentValues();
				values.put(clmPackage, record.packageName);
				values.put(clm3GTodayTraffic, record.todayTraffic);
				values.put(clm3GMonthTraffic, record.monthTraffic);
				values.put(clmLastTraffic, record.lastCounter);
				values.put(clmName, record.name);

				// 2: update existing row, 1: insert new row
				if (record.type == 2) {
					long res = db.update(tableRankList, values, clmPackage + "=?", new String[]{record.packageName});
					Log.d("traffic", "update process traffic, result:" + res + ", packageName:" + record.packageName);
				} else if (record.type == 1) {
					long res = db.insert(tableRankList, null, values);
					Log.d("traffic", "insert process traffic, result:" + res + ", packageName:" + record.packageName);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
			Log.d("traffic", "end update process traffic");
		}
	}

	/**
	 * 存储今日wifi流量数据
	 * @param value：今日wifi流量数据
	 */
	public synchronized void saveWifiTraffic(double value) {
		// Same accumulate-or-insert steps as saveMobileTraffic, against the wifi table.
		double old_traffic = 0;
		final Calendar calendar = Calendar.getInstance();
		int toDay = (calendar.get(Calendar.YEAR) * 10000) + ((calendar.get(Calendar.MONTH) + 1) * 100) + (calendar.get(Calendar.DAY_OF_MONTH));
		final SQLiteDatabase db = getWritableDatabase();
		final Cursor cursor = db.query(tableWifiTotal, null, clmWifiDay + "=?", new String[]{String.valueOf(toDay)}, null, null, null);
		long result;
		cursor.moveToFirst();
		if (cursor.isAfterLast()) {
			cursor.close();
			final ContentValues values = new ContentValues();
			values.put(clmWifiDay, toDay);
			values.put(clmWifiValue, value);
			result = db.insert(tableWifiTotal, null, values);
		} else {
			old_traffic = cursor.getDouble(cursor.getColumnIndex(clmWifiValue));
			cursor.close();
			final ContentValues values = new ContentValues();
			values.put(clmWifiDay, toDay);
			values.put(clmWifiValue, old_traffic + value);
			result = db.update(tableWifiTotal, values, clmWifiDay + "=?", new String[]{String.valueOf(toDay)});
		}
		Log.d("TrafficDBHelper", String.format("save toady wifi traffic, old_traffic:%fkb, new_traffic:%fkb, result:%d", old_traffic, value, result));
		db.close();
    }

	/**
	 * 删除表tableWifiTotal中数据
	 */
	public synchronized void clearWifiTotals() {
		final SQLiteDatabase db = getWritableDatabase();
		db.delete(tableWifiTotal, null, null);
		db.close();
	}

	/**
	 * Starts a new month for every app: the per-app month figures go back to 0, while the day
	 * rows stay, since the cycle sums pick their days by date.
	 */
	public synchronized void resetMonthTraffic() {
		final SQLiteDatabase db = getWritableDatabase();
		final ContentValues values = new ContentValues();
		values.put(clm3GMonthTraffic, 0.0);
		db.update(tableRankList, values, null, null);
		db.close();
	}

	/**
	 * Deletes every per-app row, whereas resetMonthTraffic keeps the rows and only zeros the month
	 * column.
	 */
	public synchronized void clearProcessTraffic() {
		final SQLiteDatabase db = getWritableDatabase();
		db.delete(tableRankList, null, null);
		db.close();
	}

	/**
	 * 获取本月每日手机流量总量，日期格式（yyyyMMdd）
	 * @return 以日期为索引的流量SparseArray
	 */
	public SparseArray<Double> getMobileDailyTraffic() {
		synchronized (this) {
			int startMonth;
			Calendar endCal = Calendar.getInstance();
            SparseArray<Double> lst = new SparseArray<>();
			// A stored check day of 0 is treated as 1, which makes the cycle the calendar month.
			int from_day = TrafficDefenseConfig.getMonthCheckday(context);
			if (from_day == 0)
				from_day = 1;
			// A check day after today means the current cycle began in the previous month.
			if (from_day > endCal.get(Calendar.DAY_OF_MONTH)) {
				endCal.add(Calendar.MONTH, -1);
			}
			// Clamps the start to the length of the start month, so check day 31 in a 30-day month
			// starts on the 30th.
			int start_day = from_day > endCal.getActualMaximum(Calendar.DAY_OF_MONTH) ? endCal.getActualMaximum(Calendar.DAY_OF_MONTH) : from_day;
			// to_day is computed in the month after the start month: the day before the check day
			// if that month has it, else that month's last day; for check day 1 the cycle ends on
			// the last day of the same month.
			if (start_day != 1)
				endCal.add(Calendar.MONTH, 1);
			int to_day = from_day <= endCal.getActualMaximum(Calendar.DAY_OF_MONTH) && from_day != 1 ? from_day - 1 : endCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			if (start_day != 1)
				endCal.add(Calendar.MONTH, -1);
			endCal.set(Calendar.DATE, start_day);
			startMonth = endCal.get(Calendar.MONTH);
			int month;
			int day;
			// Trace with check day 15 and today the 20th of a 30-day month: start_day 15, to_day
			// 14, keys run from the 15th to the 30th and then the 1st to the 14th of the next
			// month, 30 entries, each set to 0.0 so days without rows still appear.
			do {
				month = endCal.get(Calendar.MONTH);
				day = endCal.get(Calendar.DAY_OF_MONTH);
				lst.put(endCal.get(Calendar.YEAR) * 10000 + (month + 1) * 100 + day, 0.0);
				endCal.add(Calendar.DATE, 1);
			} while (to_day != day || (startMonth == month && start_day != 1));
			final SQLiteDatabase db = getWritableDatabase();
			final String sql = "SELECT * FROM " + tableMobileTotal + " WHERE " + clmMobileDay + ">=? AND " + clmMobileDay + "<=?";
			// SparseArray keeps keys in ascending order, so keyAt(0) and keyAt(size-1) are the
			// first and last cycle dates used as query bounds.
			final Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(lst.keyAt(0)), String.valueOf(lst.keyAt(lst.size() - 1))});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Column 0 is day and column 1 the amount, following the CREATE TABLE order that
				// SELECT * returns.
				int date = cursor.getInt(0);
				// Divides by 1024 and rounds to two decimals: 2000 gives 1.953125, times 100
				// rounds to 195, stored as 1.95.
				long v = Math.round(cursor.getDouble(1) / 1024 * 100);
				lst.put(date, v / 100.0);
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
			return lst;
		}
	}

	/**
	 * 获取本月每日Wifi流量总量，日期格式（yyyyMMdd）
	 * @return 以日期为索引的流量SparseArray
	 */
	public SparseArray<Double> getWifiDailyTraffic() {
		// Same cycle walk and conversion as getMobileDailyTraffic, against the wifi table.
		synchronized (this) {
			int startMonth;
			Calendar endCal = Calendar.getInstance();
			SparseArray<Double> lst = new SparseArray<>();
			int from_day = TrafficDefenseConfig.getMonthCheckday(context);
			if (from_day == 0)
				from_day = 1;
			if (from_day > endCal.get(Calendar.DAY_OF_MONTH)) {
				endCal.add(Calendar.MONTH, -1);
			}
			int start_day = from_day > endCal.getActualMaximum(Calendar.DAY_OF_MONTH) ? endCal.getActualMaximum(Calendar.DAY_OF_MONTH) : from_day;
			if (start_day != 1)
				endCal.add(Calendar.MONTH, 1);
			int to_day = from_day <= endCal.getActualMaximum(Calendar.DAY_OF_MONTH) && from_day != 1 ? from_day - 1 : endCal.getActualMaximum(Calendar.DAY_OF_MONTH);
			if (start_day != 1)
				endCal.add(Calendar.MONTH, -1);
			endCal.set(Calendar.DATE, start_day);
			startMonth = endCal.get(Calendar.MONTH);
			int month;
			int day;
			do {
				month = endCal.get(Calendar.MONTH);
				day = endCal.get(Calendar.DAY_OF_MONTH);
				lst.put(endCal.get(Calendar.YEAR) * 10000 + (month + 1) * 100 + day, 0.0);
				endCal.add(Calendar.DATE, 1);
			} while (to_day != day || (startMonth == month && start_day != 1));
			final SQLiteDatabase db = getWritableDatabase();
			final String sql = "SELECT * FROM " + tableWifiTotal + " WHERE " + clmWifiDay + ">=? AND " + clmWifiDay + "<=?";
			final Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(lst.keyAt(0)), String.valueOf(lst.keyAt(lst.size() - 1))});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int date = cursor.getInt(0);
				long v = Math.round(cursor.getDouble(1) / 1024 * 100);
				lst.put(date, v / 100.0);
				cursor.moveToNext();
			}
			cursor.close();
			db.close();
			return lst;
		}
	}

	/**
	 * 获得本月手机流量总量
	 * @return TrafficRecord2
	 */
	public synchronized TrafficRecord2 getMobileTotals() {
		// Uses the same cycle walk as getMobileDailyTraffic but keeps only the date list for the
		// query bounds, and sums stored amounts without the 1024 conversion.
		TrafficRecord2 totalTraffic = new TrafficRecord2();
		Calendar endCal = Calendar.getInstance();
		int todayDate = (endCal.get(Calendar.YEAR) * 10000) + ((endCal.get(Calendar.MONTH) + 1) * 100) + (endCal.get(Calendar.DAY_OF_MONTH));
		int startMonth;
		ArrayList<Integer> itemList = new ArrayList<>();
		int from_day = TrafficDefenseConfig.getMonthCheckday(context);
		if (from_day == 0)
			from_day = 1;
		if (from_day > endCal.get(Calendar.DAY_OF_MONTH)) {
			endCal.add(Calendar.MONTH, -1);
		}
		int start_day = from_day > endCal.getActualMaximum(Calendar.DAY_OF_MONTH) ? endCal.getActualMaximum(Calendar.DAY_OF_MONTH) : from_day;
		if (start_day != 1)
			endCal.add(Calendar.MONTH, 1);
		int to_day = from_day <= endCal.getActualMaximum(Calendar.DAY_OF_MONTH) && from_day != 1 ? from_day - 1 : endCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (start_day != 1)
			endCal.add(Calendar.MONTH, -1);
		endCal.set(Calendar.DATE, start_day);
		startMonth = endCal.get(Calendar.MONTH);
		int month;
		int day;
		do {
			month = endCal.get(Calendar.MONTH);
			day = endCal.get(Calendar.DAY_OF_MONTH);
			itemList.add(endCal.get(Calendar.YEAR) * 10000 + (month + 1) * 100 + day);
			endCal.add(Calendar.DATE, 1);
		} while (to_day != day || (startMonth == month && start_day != 1));
		final SQLiteDatabase db = getReadableDatabase();
		final String sql = "SELECT * FROM " + tableMobileTotal + " WHERE " + clmMobileDay + ">=? AND " + clmMobileDay + "<=?";
		final Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(itemList.get(0)), String.valueOf(itemList.get(itemList.size() - 1))});
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// Today's row sets the today figure and, like every row in range, is also added to the
			// month sum.
			if (cursor.getInt(0) == todayDate)
				totalTraffic.todayMobileTraffic = cursor.getDouble(1);
 			totalTraffic.monthMobileTraffic += cursor.getDouble(1);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return totalTraffic;
	}

	/**
	 * 获得本月wifi流量总量
	 * @return TrafficRecord2
	 */
	public synchronized TrafficRecord2 getWifiTotals() {
		// Mirrors getMobileTotals against the wifi table, filling the wifi fields.
		TrafficRecord2 totalTraffic = new TrafficRecord2();
        Calendar endCal = Calendar.getInstance();
        int todayDate = (endCal.get(Calendar.YEAR) * 10000) + ((endCal.get(Calendar.MONTH) + 1) * 100) + (endCal.get(Calendar.DAY_OF_MONTH));
		int startMonth;
		ArrayList<Integer> itemList = new ArrayList<>();
		int from_day = TrafficDefenseConfig.getMonthCheckday(context);
		if (from_day == 0)
			from_day = 1;
		if (from_day > endCal.get(Calendar.DAY_OF_MONTH)) {
			endCal.add(Calendar.MONTH, -1);
		}
		int start_day = from_day > endCal.getActualMaximum(Calendar.DAY_OF_MONTH) ? endCal.getActualMaximum(Calendar.DAY_OF_MONTH) : from_day;
		if (start_day != 1)
			endCal.add(Calendar.MONTH, 1);
		int to_day = from_day <= endCal.getActualMaximum(Calendar.DAY_OF_MONTH) && from_day != 1 ? from_day - 1 : endCal.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (start_day != 1)
			endCal.add(Calendar.MONTH, -1);
		endCal.set(Calendar.DATE, start_day);
		startMonth = endCal.get(Calendar.MONTH);
		int month;
		int day;
		do {
			month = endCal.get(Calendar.MONTH);
			day = endCal.get(Calendar.DAY_OF_MONTH);
			itemList.add(endCal.get(Calendar.YEAR) * 10000 + (month + 1) * 100 + day);
			endCal.add(Calendar.DATE, 1);
		} while (to_day != day || (startMonth == month && start_day != 1));
		final SQLiteDatabase db = getReadableDatabase();
		final String sql = "SELECT * FROM " + tableWifiTotal + " WHERE " + clmWifiDay + ">=? AND " + clmWifiDay + "<=?";
		final Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(itemList.get(0)), String.valueOf(itemList.get(itemList.size() - 1))});
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			if (cursor.getInt(0) == todayDate)
				totalTraffic.todayWifiTraffic = cursor.getDouble(1);
			totalTraffic.monthWifiTraffic += cursor.getDouble(1);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return totalTraffic;
	}

}
