/*
 * Walks external storage in a background AsyncTask and reports each file above a size threshold to
 * a listener; it also deletes the files a caller has marked as checked. startScan runs ScanTask,
 * whose doInBackground calls scanFiles. scanFiles walks directories with a stack and hands each
 * qualifying FileInfo to publishFile, which reaches the listener on the UI thread as onFileFound.
 * startDelete stores the list and context and runs DeleteTask, which reports each deleted item as
 * onFileUpdated. Both tasks send state codes to the listener: 0 and 2 around a scan, 4 and 6
 * around a delete.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import jp.velberia.kmsplus.LogHelper;
import jp.velberia.kmsplus.HexUtils;

public class FileScanner {

	/**
	 * A file must be larger than this many bytes to be reported. The field is static, so scanFiles
	 * overwrites it for every instance: 10 MiB (10485760) for scan type 1 and 0 for type 2.
	 */
	public static long minFileSize = 1024 * 1024 * 10;

	/**
	 * Held weakly so that a running task does not keep the listener alive; every callback checks
	 * get() for null first.
	 */
	WeakReference<ScanListener> listener;
	HashSet<String> excludedPaths;
	List<FileInfo> fileList;
	Context context;
	
	private String tag = "FileMgr";

	int scanType;
	
	public FileScanner(ScanListener listener, int nScan) {
		this.listener = new WeakReference<FileScanner.ScanListener>(listener);
		this.scanType = nScan;
	}
	
	/**
	 * Returns the text after the last dot, or an empty string when there is no dot or the name
	 * starts with one. "movie.part1.mkv" gives "mkv"; ".nomedia" and "README" give ""; "file."
	 * also gives "".
	 */
	private static String getFileExtension(File f) {
		String ext = "";
		String fileName = f.getName();
		int i = fileName.lastIndexOf(".");

		if (i != -1 && i!=0) {
			ext = fileName.substring(i + 1);
		}

		return ext;
	}

	
	/**
	 * Uses the context set by startDelete. A path that no longer exists is skipped. Files that
	 * HexUtils.isVideoFile reports as video are removed through the MediaStore video table by
	 * matching its DATA column to the path; other existing files are deleted directly.
	 */
	private void deleteFile(String filePath) {
		File file = new File(filePath);
		if (!file.exists())
			return;
		
		if (HexUtils.isVideoFile(filePath) ) {
			Uri mUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String where = MediaStore.Video.Media.DATA + "=?";
			context.getContentResolver().delete(mUri, where, new String[]{filePath});
		} else {
			if (file.exists()) {
				file.delete();
			}
		}
	} 

	/**
	 * Applied only to directories: it rejects dot names, hidden entries and the excluded paths.
	 * The path is lowercased before lookup because excludedPaths holds lowercased entries, so a
	 * folder named Android matches base + "/android".
	 */
	private boolean isScannable(File file) {

		if (file.getName().equals(".") || file.getName().equals("..")) {
			return false;
		}
		
		if (file.getName().startsWith(".")) {
			return false;
		}
		
		if (file.isHidden()) {
			return false;
		}
		
		if (excludedPaths.contains(file.getPath().toLowerCase())) {
			return false;
		}

		return true;
	}

	private void initExcludedPaths() {
		String basePath = Environment.getExternalStorageDirectory().getPath().toLowerCase();
		excludedPaths = new HashSet<String>();
		excludedPaths.add(basePath + "/lost.dir");
		excludedPaths.add(basePath + "/android");
		excludedPaths.add(basePath + "/brut.googlemaps");
		excludedPaths.add(basePath + "/navione");
		
		excludedPaths.add(basePath + "/picstore");
	}

	ScanTask scanTask;
	DeleteTask deleteTask;

	/**
	 * Depth-first walk that uses an explicit stack instead of recursion. Type 1 starts at the
	 * external storage root and type 2 at the public Downloads folder; any other type leaves the
	 * stack empty, so nothing is reported. Cancellation is polled before each directory and each
	 * entry, because cancel(false) does not interrupt the thread.
	 */
	private void scanFiles() {
		
		Stack<String> stack = new Stack<String>();
		if (1 == scanType) {
			stack.push(Environment.getExternalStorageDirectory().getPath());
			minFileSize = 1024 * 1024 * 10;
		} else if (2 == scanType) {
			stack.push(Environment.getExternalStoragePublicDirectory(
					Environment.DIRECTORY_DOWNLOADS).getPath());
			minFileSize = 0;
		} 
		
		initExcludedPaths();
		while (!stack.isEmpty()) {
			
			if (scanTask.isScanCancelled()) {
				return;
			}
			
			String path = stack.pop();
			File f = new File(path);
			File[] files = f.listFiles();
			// listFiles returns null for unreadable paths and for paths that are not directories;
			// those are skipped.
			if (files == null) {
				continue;
			}
			try {
				for (File file : files) {

					if (scanTask.isScanCancelled()) {
						return;
					}

					if (file.isDirectory()) {
						if (isScannable(file)){
							stack.push(file.getPath());
						}
						continue;
					}

					// The test is strictly greater: with a threshold of 10485760, a file of
					// exactly 10 MiB is left out, and with a threshold of 0, empty files are left
					// out.
					if (minFileSize < file.length()){
						FileInfo info = new FileInfo();
						info.fileName = file.getName();
						info.filePath = file.getPath();
						info.fileSize = file.length();
						info.setExtension(getFileExtension(file));
						scanTask.publishFile(info);
					}
				}
			} catch(Exception ex) {
				  // An error stops only the rest of the current directory; it is logged and the
				  // loop moves on to the next stacked path.
				  LogHelper.logError(tag, "file load occurs error: "+ex.getMessage());
			}
			
			
		}
		
	}

	public void startScan() {
		scanTask = new ScanTask();
		scanTask.execute();
	}

	 public void cancelScan() {
		// startScan must have run first, because scanTask is dereferenced directly. cancel(false)
		// only sets the flag that scanFiles checks.
		scanTask.cancel(false);
	}
	 
	/**
	 * Starts a new scan unless one is still running.
	 */
	public void restartScan() {
		if (scanTask == null || scanTask.getStatus() == AsyncTask.Status.FINISHED) {
			startScan();
		}
	}

	 /**
	  * Unlike cancelScan and cancelDelete, this also works when a task was never started.
	  */
	 public void cancelTasks() {
			if (scanTask != null && !scanTask.isCancelled()) {
				scanTask.cancel(false);
			}

			if (deleteTask != null && !deleteTask.isCancelled()) {
				deleteTask.cancel(false);
			}
	}

	/**
	 * deleteFile reads the context and the task reads fileList, so both are set before the task
	 * starts.
	 */
	public void startDelete(List<FileInfo> list, Context ctx) {
		this.fileList = list;
		context = ctx;
		deleteTask = new DeleteTask();
		deleteTask.execute();
	}

	 public void cancelDelete() {
		deleteTask.cancel(false);
	}

	interface ScanListener {
		void onStateChanged(int state);

		void onFileFound(FileInfo info);

		void onFileUpdated(FileInfo info);
	}

	/**
	 * Sends state 0 when a scan starts and state 2 when it finishes or is cancelled.
	 */
	class ScanTask extends AsyncTask<Void, FileInfo, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			// When storage is not mounted, nothing is scanned, but onPostExecute still reports
			// state 2.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				scanFiles();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (listener.get() != null) {
				listener.get().onStateChanged(2);
			}
		}

		/**
		 * Exposes the protected publishProgress so that the enclosing scanFiles can push results;
		 * each call is delivered to onProgressUpdate on the UI thread.
		 */
		public void publishFile(FileInfo file) {
			this.publishProgress(file);
		}

		@Override
		protected void onProgressUpdate(FileInfo... info) {
			if (listener.get() != null) {
				listener.get().onFileFound(info[0]);
			}
		}

		public boolean isScanCancelled() {
			return isCancelled();
		}

		@Override
		protected void onCancelled() {
			if (listener.get() != null) {
				listener.get().onStateChanged(2);
			}
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			if (listener.get() != null) {
				listener.get().onStateChanged(0);
			}
			super.onPreExecute();
		}
	}

	class DeleteTask extends AsyncTask<Void, FileInfo, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			
			// Loops over a copy, so later changes to the caller's list do not affect it; the
			// FileInfo objects themselves are shared.
			ArrayList<FileInfo> clone = new ArrayList<FileInfo>();
			for ( FileInfo entry : fileList) {
				if (isCancelled()) break;
				clone.add(entry);
			}
			
			for ( int iter = 0; iter < clone.size() && !isCancelled(); iter++) { 
				FileInfo info = clone.get(iter);
				if (info.checked) {
					deleteFile(info.filePath);
					this.publishProgress(info);
					// Removing the entry and stepping iter back stops the next entry, which shifts
					// into this slot, from being skipped. With [A, B] both checked, A is removed
					// at index 0, iter goes back to 0 and B is handled next.
					clone.remove(iter);
					iter--;
				}
			}
			
			return null;
		}

		/**
		 * State 6 marks the end of a delete; it is sent both on a normal finish and from
		 * onCancelled.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (listener.get() != null) {
				listener.get().onStateChanged(6);
			}
		}

		@Override
		protected void onProgressUpdate(FileInfo... info) {
			if (listener.get() != null) {
				listener.get().onFileUpdated(info[0]);
			}
		}

		@Override
		protected void onCancelled() {
			if (listener.get() != null) {
				listener.get().onStateChanged(6);
			}
			super.onCancelled();
		}

		@Override
		protected void onPreExecute() {
			if (listener.get() != null) {
				listener.get().onStateChanged(4);
			}
			super.onPreExecute();
		}
	}
}
