/*
 * Walks a directory tree on the calling thread, passing every entry's name to onFileName and, for
 * each file whose extension is apk in any letter case, app info built with the stored Context to
 * onApkFound.
 */
package jp.velberia.kmsplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import jp.velberia.kmsplus.anti.AppUtils;

public abstract class ApkFileSearcher {

	private Context context = null;
	private static String TAG = "SearchApkFromPath";
	
	public ApkFileSearcher(Context context)
	{
		this.context = context;
	}
	
	public abstract void onFileName(String fileName);
	public abstract void onApkFound(AppUtils.AppInfo apkFileName);
	/**
	 * A depthLimit of -1 means no limit; e.g. searchDirectory(root, 1, 0) scans root and its
	 * direct subfolders, since depth becomes 2 inside a subfolder and 2 > 1 stops any further
	 * descent.
	 */
	@SuppressLint("DefaultLocale")
	public void searchDirectory(String dir, int depthLimit, int depth){
		File folder = new File(dir);
		depth++;
		if(folder.exists() && folder.isDirectory()){
			File[] files = folder.listFiles();
			// listFiles returns null when the folder cannot be read, and such a folder is skipped.
			if (files == null)
				return;
			for(File f : files){
				onFileName(f.getName());
				if(f.isDirectory()){
					if (depthLimit == -1 || depth <= depthLimit)
					{
						searchDirectory(f.getPath(), depthLimit, depth);
						Log.d(TAG, f.getPath());
					}
				}else{
					String ext = AppUtils.getFileExtension(f.getPath());
					Log.d(TAG, "ExtensionName: " + ext);
					if (!TextUtils.isEmpty(ext) && ext.toLowerCase().equals("apk"))
					{
						onApkFound(AppUtils.getApkInfo(context, f.getPath()));
					}
				}
			}
		}
	}
}
