/*
 * Checks a remote server for a newer app version and, if one exists, offers and performs the
 * update. checkForUpdate starts CheckVersionTask, which downloads an XML reply into memory, parses
 * it into a VersionInfo, stores the server version and reports the result by dialog, notification
 * or toast. Choosing to update either opens a website or starts DownloadTask, which writes the
 * package to a cache file and, on success, posts message 4 to handler so installDownloadedApk
 * runs. The fields checkCancelled, downloadCancelled, downloadFinished and suppressDialogs are
 * shared by both tasks and the public methods.
 */
package jp.velberia.kmsplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jp.velberia.kmsplus.anti.AntiLog;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class UpdateManager
{
	/**
	 * Every field but status is filled from the server's XML by parseVersionXml and stays 0 or
	 * null when its tag is absent; status holds the outcome code set at the end of
	 * CheckVersionTask.doInBackground.
	 */
	class VersionInfo
	{
		int versionCode;
		int updateType;
		int downloadFlag;
		String downloadUrl;
		String website;
		int status;
	};

	class CheckVersionTask extends AsyncTask<Void, Void, Void>
	{
		private Activity activity;
		private Dialog dialog;
		private VersionInfo versionInfo = new VersionInfo();
		private boolean updateAvailable = false;

		public CheckVersionTask(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Outcome codes: 0 parsed, 1 no network, 2 fetch failed or empty reply, 3 unparsable
			// reply, 6 cancelled by cancelCheck; 2 remains when the fetch fails without a cancel.
			int resultCode = 2;
			if (jp.velberia.kmsplus.anti.AppUtils.isNetworkAvailable(activity)) {

				OutputStream stream = new ByteArrayOutputStream();
				Downloader downloader = new Downloader() {
					@Override
					public boolean shouldContinue(long downloaded, long total) {
						// サーバになんか投げている時間帯だったらキャンセル可
						AntiLog.log("CheckThread----onProgress");
						// Reads the flag that cancelCheck sets from the UI thread; returning false
						// tells the Downloader not to continue.
						return !checkCancelled;
					}
				};

				int versionCode;
				try {
					versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					throw new RuntimeException("パッケージ名が見つかりません : " + e);
				}
				// The query carries the edition, version name, Android API level and installed
				// version code; e.g. major version 2, name 3.1, API 28 and code 45 append
				// "2_3.1?osVersion=28&versionCode=45".
				String url = updateUrl +
						AppConfig.VersionInfo.getMajorVersion() + "_" +
						AppConfig.VersionInfo.getVersionName() +
						"?osVersion=" + android.os.Build.VERSION.SDK_INT +
						"&versionCode=" + versionCode;
				Log.d("PhoneSafeUpdate", url);
				boolean downloadSucceeded = downloader.download(url, 3000, stream);
				String xmlString = stream.toString();
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// A cancel yields code 6 only when the fetch also failed; a reply that arrived in
				// full is still parsed.
				if (downloadSucceeded && !TextUtils.isEmpty(xmlString)) {
					boolean parsingSucceeded = parseVersionXml(xmlString, versionInfo);
					if (parsingSucceeded) {
						// This also stores the server's version code, whether or not it is newer.
						updateAvailable = saveAndCheckVersion(versionInfo);
						resultCode = 0;
					} else {
						resultCode = 3;
					}
				} else if (checkCancelled) {
					resultCode = 6;
				}
			} else {
				resultCode = 1;
			}

			// The outcome is kept on versionInfo because doInBackground returns nothing;
			// onPostExecute reads it on the UI thread.
			versionInfo.status = resultCode;
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (dialog != null) {
				dialog.cancel();
			}

			if (versionInfo.status == 0) {
				if (updateAvailable) {
					// Without an activity, or with dialogs suppressed, an available update is
					// announced by a notification that opens PhoneSafeSetActivity instead.
					if (activity != null && !suppressDialogs) {
						// アップデートお知らせ用のアラートを表示
						DialogUtils.showTipDialogById(
								activity,
								0,
								R.string.manuel_check_version,
								R.string.notify_update,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Flag 0 downloads the package at once; any other flag
										// opens the website with the same osVersion and
										// versionCode query, falling back to the download when no
										// website was sent.
										if (versionInfo.downloadFlag == 0) {
											// プログレスダイアログを出して、APKをダウンロード開始
											downloadFinished = false;
											new DownloadTask(activity, versionInfo).execute();
										} else {
											// Version確認サーバから website が返されたら、Webサイトに遷移
											if (versionInfo.website != null) {
												Intent intent = new Intent();
												intent.setAction(Intent.ACTION_VIEW);
												int versionCode;
												try {
													versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
												} catch (PackageManager.NameNotFoundException e) {
													throw new RuntimeException("パッケージ名が見つかりません : " + e);
												}
												intent.setData(Uri.parse(versionInfo.website +
														"?osVersion=" + android.os.Build.VERSION.SDK_INT +
														"&versionCode=" + versionCode));
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												context.startActivity(intent);
											}
											// website が返されなければ、普通にAPKをダウンロードする
											else {
												// プログレスダイアログを出して、APKをダウンロード開始
												downloadFinished = false;
												new DownloadTask(activity, versionInfo).execute();
											}
										}
									}
								}
						);
					} else {
						// アップデートお知らせ用の通知を表示
						Intent intent = new Intent();
						intent.setClass(context, PhoneSafeSetActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						NotificationHelper.showNotificationDefault(context,
								context.getString(R.string.app_name),
								context.getString(R.string.notify_update), intent);
					}
				} else {
					if (activity != null && !suppressDialogs) {
						DialogUtils.showSingleButtonTipDialogById(activity, 0, R.string.manuel_check_version,
								R.string.no_need_update, null);
					}
				}
			} else {
				// With dialogs suppressed a failed check reports nothing and returns before
				// downloadFinished is set.
				if (suppressDialogs) {
					return;
				}

				Log.e("PhoneSafeUpdate", "update failed, code " + versionInfo.status);
				switch (versionInfo.status) {
					case 1:
						/* 通信できんため更新できません */
						Toast.makeText(context, R.string.update_failed_net_bad, Toast.LENGTH_SHORT).show();
						break;
					case 6:
						/* ユーザーに中止された更新 */
						Toast.makeText(context, R.string.manual_stop_update, Toast.LENGTH_SHORT).show();
						break;
					case 2:
					case 3:
					case 4:
						Toast.makeText(context, R.string.no_need_update, Toast.LENGTH_SHORT).show();
						break;
				}
			}
			downloadFinished = true;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			if (activity != null && !suppressDialogs) {
				dialog = DialogUtils.createProgressDialog(
						activity,
						R.string.checking_app_version,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// cancelCheck stops the Downloader through its callback and
								// cancel(true) interrupts the worker; a cancelled AsyncTask calls
								// onCancelled instead of onPostExecute, so the dialog must be
								// dismissed here.
								cancelCheck();
								cancel(true);
								dialog.dismiss();
							}
						});
				dialog.show();
			}
			super.onPreExecute();
		}

	}

	/**
	 * Downloads the package at the VersionInfo's downloadUrl to the cache file update.apk under a
	 * progress dialog, then hands it on for installation; result 0 means success or a cancel
	 * before start, 5 a failed download or file setup, 6 a user cancel.
	 */
	class DownloadTask extends AsyncTask<Void, Void, Integer>
	{
		private Activity activity;
		private VersionInfo info;
		private ProgressDialog progressDialog;
		private int progress;

		public DownloadTask(Activity activity, VersionInfo info)
		{
			// Clears a cancel left over from an earlier download, since the flag belongs to the
			// whole UpdateManager.
			downloadCancelled = false;
			this.info = info;
			this.activity = activity;
		}

		@Override
		protected Integer doInBackground(Void... params)
		{
			if (isCancelled()) {
				return 0;
			}

			Integer resultCode = 0;
			FileOutputStream fos = null;
			try {
				File file = AppPreferences.getInstance(context).getCacheFile("update.apk");
				if (file.exists()) {
					file.delete();
				}
				fos = new FileOutputStream(file);
				
				// apkパーミッション変更
		        try {
		            // Mode 644 gives the owner read and write and everyone else read only, so
		            // processes outside the app can read the cached file.
		            String []data = {"chmod", "644", file.getPath()};
		            java.lang.ProcessBuilder pr = new java.lang.ProcessBuilder(data);
		            java.lang.Process process = pr.start();
		            try {
		                process.waitFor();
		            } catch (InterruptedException e) {
		                Thread.currentThread().interrupt();
		            } finally {
		                process.destroy();
		            }
		        } catch (IOException e) {
		            e.printStackTrace();
		    		resultCode = 5;
		    		return resultCode;
		        }

				Downloader downloader = new Downloader() {
					@Override
					public boolean shouldContinue(long downloaded, long total) {
						// サーバになんか投げている時間帯だったらキャンセル可
						AntiLog.log("UpdateThread----onProgress");
						// Percent done, e.g. 512000 of 2048000 bytes gives 25; a total of 0 makes
						// the result Infinity or NaN, which casts to Integer.MAX_VALUE or 0.
						progress = (int) ((float) (downloaded) * 100.0 / total);
						publishProgress();
						super.shouldContinue(downloaded, total);
						return !downloadCancelled;
					}
				};
				boolean downloadSucceeded = downloader.download(info.downloadUrl, 600000, fos);

				if (downloadSucceeded) {
					// On API 26 and later, when started from PhoneSafeSetActivity, the next step
					// is left to that activity's requestInstallPermission; otherwise message 4
					// makes handler run installDownloadedApk on its own thread.
					if (Build.VERSION.SDK_INT >= 26 && activity instanceof PhoneSafeSetActivity) {
						((PhoneSafeSetActivity)activity).requestInstallPermission();
					} else {
						handler.sendEmptyMessage(4);
					}
				} else {
					if (downloadCancelled) {
						resultCode = 6;
					} else {
						// APKファイルのダウンロードが失敗した場合
						resultCode = 5;
					}
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				resultCode = 5;
			}finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			return resultCode;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			if (progressDialog != null) {
				progressDialog.cancel();
			}

			switch (result) {
				case 5:
					Toast.makeText(context, R.string.download_update_apk_failed, Toast.LENGTH_SHORT).show();
					break;
				case 6:
					Toast.makeText(context, R.string.manual_stop_update, Toast.LENGTH_SHORT).show();
					break;
			}
			downloadFinished = true;
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			if (activity != null) {
				progressDialog = new ProgressDialog(activity);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setMessage(activity.getString(R.string.download_new_app));
				progressDialog.setIndeterminate(false);
				// The dialog cannot be closed by back or by touches outside it; only the negative
				// button cancels, which sets downloadCancelled and cancels the task.
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setProgress(0);
				progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancer), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelDownload();
						cancel(true);
						dialog.dismiss();
					}
				});
				progressDialog.show();
			}

			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Void... values)
		{
			if (progressDialog != null) {
				progressDialog.setProgress(progress);
			}
			super.onProgressUpdate(values);
		}
	}

	/**
	 * The update server; the edition, version and device are appended.
	 */
	static String updateUrl = "http://update.example/update/u_";

	private Context context;
	private boolean checkCancelled;
	private boolean downloadCancelled;
	private boolean downloadFinished; // ダウンロードのスレッドが終了したか

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this
	 * UpdateManager, so construction needs a thread with a Looper, normally the UI thread, and
	 * installs then run there.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
				case 4:
					installDownloadedApk();
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * When true, a check shows no progress or result dialog: an available update becomes a
	 * notification and every other outcome is silent.
	 */
	boolean suppressDialogs = false;

	public UpdateManager(Context context)
	{
		this.context = context;
		checkCancelled = false;
	}

	/**
	 * Reads only the direct child elements of the root (v, c, f, url, website); other tags are
	 * skipped and absent ones leave info unchanged. E.g. a root holding <v>46</v><f>1</f> sets
	 * versionCode 46 and downloadFlag 1. Any parse or number error returns false, keeping the
	 * fields set before it.
	 */
	private boolean parseVersionXml(String xmlString, VersionInfo info)
	{
		boolean result = true;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(new ByteArrayInputStream(xmlString.getBytes()));
			Element root = document.getDocumentElement();
			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element childNode = (Element) node;
					if ("v".equals(childNode.getNodeName())) {
						// An empty element yields null here, and Integer.valueOf(null) throws
						// NumberFormatException, so the whole parse reports failure.
						info.versionCode = Integer.valueOf(firstChildValue(childNode)).intValue();
					} else if ("c".equals(childNode.getNodeName())) {
						info.updateType = Integer.valueOf(firstChildValue(childNode)).intValue();
					} else if ("url".equals(childNode.getNodeName())) {
						info.downloadUrl = firstChildValue(childNode);
					} else if ("f".equals(childNode.getNodeName())) {
						info.downloadFlag = Integer.valueOf(firstChildValue(childNode)).intValue();
					} else if ("website".equals(childNode.getNodeName())) {
						info.website = firstChildValue(childNode);
					}
				}
			}
		} catch (NumberFormatException e) {
			result = false;
			e.printStackTrace();
		} catch (DOMException e) {
			result = false;
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			result = false;
			e.printStackTrace();
		} catch (SAXException e) {
			result = false;
			e.printStackTrace();
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the value of the first child only: for <v>46</v> that is "46", while an element as
	 * the first child gives null.
	 */
	private static String firstChildValue(Element element)
	{
		Node child = element.getFirstChild();
		return child != null ? child.getNodeValue() : null;
	}

	/**
	 * Compares with the version code kept in AppPreferences; only a strictly higher server code
	 * counts, e.g. 46 against 45 is true and 45 against 45 is false.
	 */
	private boolean saveAndCheckVersion(VersionInfo info)
	{
		int currentVersion = AppPreferences.getInstance(context).getAppVersionCode();
		AppPreferences.getInstance(context).setSavedVersionCode(info.versionCode);
		return info.versionCode > currentVersion;
	}

	/**
	 * Does nothing if the cached package file is missing.
	 */
	private void installDownloadedApk()
	{
		File file = AppPreferences.getInstance(context).getCacheFile("update.apk");
		if (!file.exists()) {
			return;
		}
		AppUtils.installApk(context, file.getPath(), 10010);
	}

	public void cancelCheck()
	{
		checkCancelled = true;
	}

	/**
	 * Clears an earlier cancel, then runs the check; from Honeycomb on, the thread pool executor
	 * lets it run alongside other AsyncTasks instead of queueing behind them.
	 */
	public void checkForUpdate(Activity activity)
	{
		checkCancelled = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new CheckVersionTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new CheckVersionTask(activity).execute();
		}
	}

	public void cancelDownload()
	{
		downloadCancelled = true;
	}

	/**
	 * Nothing in this class clears the flag, so it holds for every later check by this instance.
	 */
	public void suppressDialogs()
	{
		this.suppressDialogs = true;
	}
}
