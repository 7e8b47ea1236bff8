/*
 * Lists the stored push notices, opens the target of a tapped notice, and deletes a notice after a
 * long press and confirmation. onCreate builds the list and adapter, then LoadNotificationsTask
 * reads PushDatabase off the main thread. onProgressUpdate adds each row to the shared
 * notifications list and refreshes the adapter each time. When loading ends with an empty list, a
 * dialog says there are no notices. Row maps keep the database id under _id, which the delete path
 * passes back to PushDatabase.
 */
package jp.velberia.kmsplus.push;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.LogHelper;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.PhoneSafeSetActivity;

public class ViewNotificationActivity extends BaseActivity{

	private static final String TAG = "ViewNotification";

	private ListView notificationList = null;
	private SimpleAdapter adapter = null;
	/**
	 * Backs the adapter and is changed only on the main thread: by loadNotifications, progress
	 * updates and the delete confirmation.
	 */
	private List<HashMap<String, Object>> notifications = new ArrayList<HashMap<String,Object>>();

	/**
	 * 显示对话框
	 *
	 * @param message
	 */
	private void showMessageDialog(String message) {
		try {
			// No dialog is shown once the Activity is finishing, and any exception while showing
			// is only logged.
			if (this.isFinishing()) {
				return;
			}
			Log.d(TAG, "showDialog: activity unfinished ");
			new AlertDialog.Builder(this)
					.setMessage(message)
					.setNeutralButton(
							this.getString(R.string.notification_del_dialog_btn_ok),
							null).show();
		} catch (Exception e) {
			LogHelper.logDebug(TAG, "showDialog exception: " + e.getMessage());
		}
	}

	private void setupList(){
		notificationList = (ListView)findViewById(R.id.show_notification_list);
		// The map keys title, content and time fill the three text views of each row, in that
		// order.
		String[] from = {"title","content", "time"};
		int[] to = {R.id.show_notification_title, R.id.show_notification_content, R.id.show_notification_time};
		adapter = new SimpleAdapter(this, notifications, R.layout.layout_show_notification_node, from, to) {

			@Override
			public View getView(final int position, final View convertView,
					final ViewGroup parent) {
				return super.getView(position, convertView, parent);
			}
		};
		notificationList.setAdapter(adapter);
		notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position,
					final long id) {
				// Type 2 opens the destination as a URI with a view intent. Type 1 treats it as an
				// in-app target: dest:set and dest:main open their screens with CLEAR_TOP, and any
				// other value does nothing.
				int type = Integer.parseInt((String)notifications.get(position).get("type"));
				String desData = (String) notifications.get(position).get("destination");
				try {
					if(2 == type){
						Uri uri = Uri.parse(desData);
						startActivity(new Intent(Intent.ACTION_VIEW,uri));
					}else if(1 == type){
						Intent target = null;
						if("dest:set".equals(desData)){
							target = new Intent(getBaseContext(), PhoneSafeSetActivity.class);
							target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(target);
						}else if("dest:main".equals(desData)){
							target = new Intent(getBaseContext(), NewMainActivity.class);
							target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(target);
						}
					}
				}catch(Exception e){
					Log.d(TAG, "Exception:"+e.getMessage());
				}

			}
		});

		notificationList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position,
					final long id) {
				confirmDelete(position);
				// Returning true consumes the long press so the tap listener does not also run.
				return true;
			}
		});
	}

	private void loadNotifications(){
		// Cleared first so a reload does not append duplicates of rows already shown.
		notifications.clear();
		Log.d(TAG,"execute");
		new LoadNotificationsTask().execute();
	}

	private void confirmDelete(final int position){
		new AlertDialog.Builder(this)
		.setMessage(R.string.notification_del_dialog_content)
		.setPositiveButton(getString(R.string.notification_del_dialog_btn_ok),new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The database row is deleted first, then the same position leaves the list; the
				// position is the one captured at the long press.
				PushDatabase.deleteNotification(ViewNotificationActivity.this,String.valueOf(notifications.get(position).get("_id")));
				notifications.remove(position);
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		}).setNegativeButton(getString(R.string.notification_del_dialog_btn_cancel), null).show();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setTitleRes(R.string.menu_item_notification);
		inflateContent(R.layout.activity_show_notification);
		super.onCreate(savedInstanceState);
		// setupList must run before loading because every progress update calls
		// adapter.notifyDataSetChanged.
		setupList();
		loadNotifications();
		Log.d(TAG,"onCreate");
	}

	/**
	 * publishProgress carries each row from the worker thread to the main thread, where
	 * onProgressUpdate can safely touch notifications and the adapter.
	 */
	class LoadNotificationsTask extends AsyncTask<Void, HashMap<String, String>, Void>{

		@Override
		protected Void doInBackground(final Void... params) {
			Log.d(TAG, "doInBackground");
			final List<HashMap<String, String>> list = PushDatabase.loadNotifications(ViewNotificationActivity.this);
			// A null list means the table was empty; nothing is published, so onPostExecute sees
			// an empty list.
			if(list == null) {
				return null;
			}
			for(final HashMap<String, String> map:list){
				publishProgress(map);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			// Runs on the main thread after loading; an empty list brings up the no-notice message
			// unless the Activity is finishing.
			if(notifications == null || notifications.size() == 0){
				if (!ViewNotificationActivity.this.isFinishing()) {
					showMessageDialog(getResources().getString(R.string.no_item_notification));
				}
			}
		}

		@Override
		protected void onProgressUpdate(final HashMap<String, String>... values) {
			Log.d(TAG, "onProgressUpdate");
			super.onProgressUpdate(values);
			final HashMap<String, Object> map = new HashMap<String, Object>();
			// The database id is stored as _id and date as time, matching the keys used by
			// confirmDelete and the adapter.
			map.put("_id", values[0].get("id"));
			map.put("title", values[0].get("title"));
			map.put("content", values[0].get("content"));
			map.put("time", values[0].get("date"));
			map.put("destination", values[0].get("destination"));
			map.put("type", values[0].get("type"));
			notifications.add(map);
			adapter.notifyDataSetChanged();
		}
	}

}
