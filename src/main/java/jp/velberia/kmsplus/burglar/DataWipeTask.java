package jp.velberia.kmsplus.burglar;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import com.ikingsoftjp.onlytablet.R;

import java.io.File;

/**
 * Wipes the owner's data from a lost phone: contacts, SMS, call log and the files on the shared
 * storage. Each step tells onProgress what it is deleting; a step the system refuses is skipped.
 */
public abstract class DataWipeTask {
	private Context context;

	public DataWipeTask(Context context) {
		this.context = context;
	}

	public abstract void onProgress(String message);

	public void deleteData() {
		ContentResolver resolver = context.getContentResolver();
		onProgress(context.getString(R.string.burglar_wipe_contacts));
		deleteRows(resolver, ContactsContract.RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
		onProgress(context.getString(R.string.burglar_wipe_sms));
		deleteRows(resolver, Uri.parse("content://sms"));
		onProgress(context.getString(R.string.burglar_wipe_calls));
		deleteRows(resolver, CallLog.Calls.CONTENT_URI);
		onProgress(context.getString(R.string.burglar_wipe_files));
		File[] files = Environment.getExternalStorageDirectory().listFiles();
		if (files != null) {
			for (File file : files) {
				deleteFile(file);
			}
		}
	}

	private void deleteRows(ContentResolver resolver, Uri uri) {
		try {
			int count = resolver.delete(uri, null, null);
			Log.d("DataWipeTask", uri + " deleted " + count);
		} catch (Exception e) {
			Log.d("DataWipeTask", uri + " not deleted: " + e.getMessage());
		}
	}

	private void deleteFile(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}
}
