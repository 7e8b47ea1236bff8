/*
 * Runs DataWipeTask.deleteData on a background thread and reports it as toasts on the UI thread:
 * one at the start, one per progress message, and one at the end. Progress text is passed through
 * the lastMessage field because publishProgress here carries no values. In edition group A no
 * toast is created, and every toast step is skipped.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppConfig;

public class BurglarDeleteDataTask extends AsyncTask<Void, Void, Void> {
	private Toast toast = null;
	private String lastMessage = "";
	private DataWipeTask deleteTask = null;
	
	public BurglarDeleteDataTask(Context context) {
		if (!AppConfig.isEditionGroupA()) {
			toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		}
		
		deleteTask = new DataWipeTask(context) {
			@Override
			public void onProgress(String message) {
				// If a newer message arrives before onProgressUpdate runs, it overwrites this one,
				// and the older message is never shown.
				lastMessage = message;
				BurglarDeleteDataTask.this.publishProgress();
			}
		};
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		deleteTask.deleteData();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if (!AppConfig.isEditionGroupA()) {
			toast.setText(R.string.finish_delete_phone_data);
			toast.show();
		}
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		
		if (!AppConfig.isEditionGroupA()) {
			toast.setText(lastMessage);
			toast.show();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		if (!AppConfig.isEditionGroupA()) {
			toast.setText(R.string.start_delete_phone_data);
			toast.show();
		}
	}
	
}
