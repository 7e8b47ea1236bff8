/*
 * Lists the device's running app processes on two pages, one for user apps and one for system
 * apps. The user can check rows and stop them, and the screen shows the process count and
 * available memory. scanProcesses clears both lists and starts one worker thread, which posts each
 * found process, then a sort request, then CPU usage to a main-thread Handler that applies them in
 * that order. The scanning flag stays set until the last of those messages, and kill clicks and
 * settings-screen results are ignored until then. Killing, or returning from an app's settings
 * screen, calls removeStoppedProcesses, which drops items no longer running and keeps the per-page
 * checked counts and the select-all box in step.
 */
package jp.velberia.kmsplus.procesManager;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.onlytablet.R;
import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.TabBar;
import jp.velberia.kmsplus.anti.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.LogShowScheduler;
import jp.velberia.kmsplus.PurchaseTracker;

public class ProcessManageActivity extends BaseActivity {
	private ListView userListView = null;
	private ListView systemListView = null;
	private ProcessListAdapter userAdapter = null;
	private ProcessListAdapter systemAdapter = null;
	/**
	 * Backing lists of the two pages; the adapters hold these same instances, so editing a list
	 * and then calling notifyDataSetChanged is how a page updates.
	 */
	private ProcessList userProcesses = null;
	private ProcessList systemProcesses = null;
	/**
	 * Resolves a process or package name to an installed ApplicationInfo. A null result makes a
	 * process be skipped on API 21 and later, or listed with a fallback icon and name on older
	 * releases.
	 */
	private InstalledAppIndex appInfoResolver = null;
	private TabBar tabBar = null;
	/**
	 * Shell process started by requestRoot(true); requestRoot destroys any previous one before
	 * starting another.
	 */
	private Process rootProcess = null;
	/**
	 * Set by scanProcesses and cleared only when the CPU-usage message is handled; it blocks
	 * overlapping scans and list edits during a scan.
	 */
	private boolean scanning = false;
	private ViewPager viewPager = null;
	private CheckBox selectAllCheckBox = null;
	/**
	 * Holds the item whose settings screen is open; filled by row clicks and read by
	 * onActivityResult.
	 */
	private final ArrayList<ProcessItem> selectedItems = new ArrayList<ProcessItem>();

	/**
	 * Checked rows per page, compared with the list size to set the select-all box, so it has to
	 * move with every check, uncheck, select-all and removal.
	 */
	int userCheckedCount = 0;
	int systemCheckedCount = 0;
	/**
	 * Page index, 0 for user and 1 for system, updated by onPageSelected; it decides which checked
	 * count removals and checkbox clicks adjust.
	 */
	int currentTab = 0;
	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
								   int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the tab bar in step with swipes and re-derives select-all for the new page,
			// since both pages share one box. An empty page gives 0 == 0, so the box shows
			// checked.
			tabBar.setSelect(position);
			currentTab = position;
			if (position == 0) {
				selectAllCheckBox.setChecked(userCheckedCount == userProcesses
						.size());
			} else {
				selectAllCheckBox.setChecked(systemCheckedCount == systemProcesses
						.size());
			}
		}
	};
	/**
	 * Listed processes across both pages; raised once per scanned item, lowered once per removed
	 * one, and shown by updateSummary.
	 */
	int processCount = 0;
	/**
	 * When true, the next row click is swallowed and the flag is reset.
	 */
	private boolean ignoreClick = false;
	/**
	 * Available memory in bytes, taken just before a kill and reset to 0 after it. It is nonzero
	 * only while updateSummary runs inside the kill flow, so only kills are credited as cleaned
	 * space.
	 */
	long memoryBeforeKill = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs on return from an app's settings screen. Request code 0 or 1, set in
		// setListItemOnClick, selects the list that held the clicked item; other codes are
		// ignored.
		if (scanning) {
			return;
		}

		ProcessListAdapter targetAdapter = null;

		switch (requestCode) {
			case 0:
				removeStoppedProcesses(selectedItems, userProcesses);
				targetAdapter = userAdapter;
				break;
			case 1:
				removeStoppedProcesses(selectedItems, systemProcesses);
				targetAdapter = systemAdapter;
				break;
			default:
				return;
		}
		if (targetAdapter != null) {
			targetAdapter.notifyDataSetChanged();
		}
		updateSummary();

	}

	/**
	 * Drops from appList each item in killedItems that has no matching running process, and
	 * returns how many were dropped. API 21 and later compare the resolved app label of each
	 * running process with the item's process name, which on those releases is stored as that
	 * label; older releases compare raw process names. Each drop lowers processCount and the
	 * checked count of the page in currentTab.
	 */
	private int removeStoppedProcesses(ArrayList<ProcessItem> killedItems,
									   ProcessList appList) {

		ArrayList<ProcessItem> currentProcessItems = new ArrayList<ProcessItem>(killedItems);
		boolean foundInList = false;
		int numKilled = 0;

		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> mRunningProcesses = null;
		List<AndroidAppProcess> processes = null;
		// The running list is fetched once, so every item is checked against the same snapshot.
		if (Build.VERSION.SDK_INT >= 21) {
			Log.d("ProcessManageActivity", "use shell command");
			processes = AndroidProcesses.getRunningAppProcesses();
		} else {
			mRunningProcesses = activityManager.getRunningAppProcesses();
		}
		PackageManager pm = getPackageManager();

		for (int i = 0; i < currentProcessItems.size(); i++) {
			foundInList = false;

			if (Build.VERSION.SDK_INT >= 21) {
				for (AndroidAppProcess processInfo : processes) {
					ApplicationInfo appInfo = appInfoResolver
							.findApplication(processInfo.name);
					if (appInfo == null) {
						continue;
					}
					CharSequence label = appInfo.loadLabel(pm);
					if (label == null) {
						continue;
					}
					if (label.toString().equals(
							currentProcessItems.get(i).getProcessName())) {
						foundInList = true;
						break;
					}
				}

			} else {
				for (RunningAppProcessInfo processInfo : mRunningProcesses) {
					if (processInfo.processName.equals(currentProcessItems.get(i)
							.getProcessName())) {
						foundInList = true;
						break;
					}
				}
			}
			// Example: three items selected and two no longer running returns 2; the kill dialog
			// then reports 2 stopped and 1 still running.
			if (!foundInList) {
				processCount--;
				if (currentTab == 0) {
					if (currentProcessItems.get(i).isChecked()) {
						userCheckedCount--;
					}
				} else {
					if (currentProcessItems.get(i).isChecked()) {
						systemCheckedCount--;
					}
				}
				// ProcessItem does not override equals, so this removes the exact instance.
				appList.remove(currentProcessItems.get(i));
				numKilled++;
			}
		}
		// Select-all is recomputed against appList's new size; if appList ends empty and the count
		// is 0, the box shows checked.
		if (currentTab == 0) {
			selectAllCheckBox.setChecked(userCheckedCount == appList.size());
		} else {
			selectAllCheckBox.setChecked(systemCheckedCount == appList.size());
		}
		return numKilled;
	}

	/**
	 * Stops by package name rather than by process id, so every background process of that package
	 * is targeted.
	 */
	private void killProcess(int pid, String pkgName) {
		Log.d("ProcessManageActivity", "kill " + pkgName);
		ActivityManager mActivityManager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		mActivityManager.killBackgroundProcesses(pkgName);

	}

	/**
	 * Rebuilds both lists from the running processes. It returns at once if a scan is in progress.
	 * Otherwise it resets the lists, counters and select-all, then starts one worker whose
	 * messages the Handler below applies on the main thread.
	 */
	@SuppressLint("HandlerLeak")
	private synchronized void scanProcesses(final ProcessList userList,
											final ProcessList systemList, final ProcessListAdapter userAdapter,
											final ProcessListAdapter systemAdapter) {
		if (scanning) {
			return;
		}
		scanning = true;

		processCount = 0;
		userList.clear();
		systemList.clear();
		selectAllCheckBox.setChecked(false);
		userCheckedCount = 0;
		systemCheckedCount = 0;

		// Taken on the calling thread before the workers are created; only the pre-21 worker reads
		// it.
		final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		final List<RunningAppProcessInfo> runningAppProcesses = activityManager
				.getRunningAppProcesses();
		// Built on the calling thread and shared with the worker for per-pid service counts.
		final RunningServiceIndex servicesIndex = new RunningServiceIndex(this);
		// Created on the calling thread, so handleMessage runs there. Message 0 adds one item, 1
		// sorts and refreshes the summary, and 2 applies CPU usage and ends the scan. Messages
		// from one thread are handled in send order, so the sort sees every added item.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case 0:
						processCount++;
						ProcessItem item = (ProcessItem) msg.obj;

						ProcessListAdapter targetAdapter = null;

						// New items go to the front of their page's list, so until message 1 sorts
						// them the list is in reverse discovery order.
						if (item.isSystemApp()) {
							systemList.add(0, item);
							targetAdapter = systemAdapter;
						} else {
							userList.add(0, item);
							targetAdapter = userAdapter;
						}
						targetAdapter.notifyDataSetChanged();
						((TextView) findViewById(R.id.idProcessCount))
								.setText(String.format(
										getString(R.string.processManageScanning),
										item.getLabel()));
						((TextView) findViewById(R.id.idProcessMemory))
								.setText("");
						break;
					case 1:
						// Larger PSS sorts first: 5000 against 3000 returns -1, so 5000 comes
						// ahead. Equal values keep their order because Collections.sort is stable.
						Collections.sort(userList, new Comparator<ProcessItem>() {
							@Override
							public int compare(ProcessItem p1, ProcessItem p2) {
								if (p1.getPss() > p2.getPss()) {
									return -1;
								} else if (p1.getPss() < p2.getPss()) {
									return 1;
								} else {
									return 0;
								}
							}
						});
						userAdapter.notifyDataSetChanged();
						Collections.sort(systemList, new Comparator<ProcessItem>() {
							@Override
							public int compare(ProcessItem p1, ProcessItem p2) {
								if (p1.getPss() > p2.getPss()) {
									return -1;
								} else if (p1.getPss() < p2.getPss()) {
									return 1;
								} else {
									return 0;
								}
							}
						});

						systemAdapter.notifyDataSetChanged();
						updateSummary();
						break;
					case 2:
						// Maps process name to a usage string; a name missing from the map shows
						// as 0%. The text is stored under ValueIndexCpuUsage (10).
						HashMap<String, String> cpuUsage = (HashMap<String, String>) msg.obj;
						for (ProcessItem i : userList) {
							String u = cpuUsage.get(i.getValue(ProcessItem.ValueIndexProcessName));
							String m = String.format(
									getString(R.string.processManageCpuUsage),
									u != null ? u : "0%");
							if (m != null) {
								i.setValue(10, m);
							}
						}
						for (ProcessItem i : systemList) {
							String u = cpuUsage.get(i.getValue(ProcessItem.ValueIndexProcessName));
							String m = String.format(
									getString(R.string.processManageCpuUsage),
									u != null ? u : "0%");
							if (m != null) {
								i.setValue(10, m);
							}
						}
						userAdapter.notifyDataSetChanged();
						systemAdapter.notifyDataSetChanged();
						// Last message of a scan, so only from here on are kill clicks and
						// settings results accepted again.
						scanning = false;
						break;
				}
			}
		};
		// Worker for releases before API 21; it reads the running list captured above.
		Thread thread = new Thread(new Runnable() {
			@SuppressLint("DefaultLocale")
			@Override
			public void run() {

				PackageManager packageManage = getPackageManager();
				ApplicationInfo appInfo = null;

				ArrayList<ProcessItem> processes = new ArrayList<ProcessItem>();
				Message msg;
				for (RunningAppProcessInfo psInfo : runningAppProcesses) {
					appInfo = null;
					String pkgName = null;

					int numServices = servicesIndex.countServices(psInfo.pid);
					Boolean isService = false;
					if (psInfo.importance == RunningAppProcessInfo.IMPORTANCE_SERVICE) {
						isService = true;
					}

					// Service processes and this app's own process are not listed
					if (isService
							|| Arrays.asList(psInfo.pkgList).contains(
							getPackageName())) {
						continue;
					}

					// Takes the first package of the process that resolves to an installed app. If
					// none does, appInfo stays null and pkgName keeps the last package tried.
					for (int i = 0; i < psInfo.pkgList.length; i++) {
						pkgName = psInfo.pkgList[i];
						appInfo = appInfoResolver.findApplication(pkgName);
						if (appInfo != null) {
							break;
						}
					}

					// Queries memory for this single pid; getTotalPss reports kilobytes.
					Debug.MemoryInfo[] mi = activityManager
							.getProcessMemoryInfo(new int[] { psInfo.pid });
					int totalMem = mi[0].getTotalPss();

					Boolean isSystemApp = (appInfo == null) ? false
							: (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

					Drawable icon = null;
					String packageName = null;
					// Unresolved processes still appear, with the launcher icon, the raw process
					// name as label and isSystemApp false, so they land on the user page.
					if (appInfo == null) {
						icon = getResources().getDrawable(
								R.drawable.ic_launcher);
					} else {
						icon = appInfo.loadIcon(packageManage);
					}

					if (appInfo == null) {
						packageName = psInfo.processName;
					} else {
						packageName = appInfo.loadLabel(packageManage)
								.toString();
					}

					// isService is always false here, because service-importance processes were
					// skipped above.
					ProcessItem item = new ProcessItem(icon, pkgName, packageName, false,
							psInfo.pid, isSystemApp, isService, totalMem,
							psInfo.processName, numServices);
					msg = new Message();
					msg.what = 0;
					msg.obj = item;
					handler.sendMessage(msg);
					processes.add(item);
				}
				msg = new Message();
				msg.what = 1;
				msg.obj = null;
				handler.sendMessage(msg);

				HashMap<String, String> cpuUsage = AppUtils.getProcessCpuUsage();
				msg = new Message();
				msg.what = 2;
				msg.obj = cpuUsage;
				handler.sendMessage(msg);
			}
		});

		// Worker for API 21 and later. It lists processes through AndroidProcesses and keeps only
		// those that resolve to an installed app other than this one and have a label.
		Thread appThread = new Thread(new Runnable() {
			@SuppressLint("DefaultLocale")
			@Override
			public void run() {

				PackageManager packageManage = getPackageManager();
				ApplicationInfo appInfo = null;

				ArrayList<ProcessItem> processes = new ArrayList<ProcessItem>();
				Message msg;

				List<AndroidAppProcess> appList = AndroidProcesses
						.getRunningAppProcesses();
				Log.d("ProcessManageActivity", "Start to scan. app size is " + appList.size());
				for (AndroidAppProcess psInfo : appList) {
					int numServices = servicesIndex.countServices(psInfo.pid);
					appInfo = appInfoResolver.findApplication(psInfo.name);

					if (appInfo == null) {
						Log.d("ProcessManageActivity", "appinfo is null");
						continue;
					} else if (appInfo.packageName.equals(getPackageName())) {
						Log.d("ProcessManageActivity", "appinfo package name" + appInfo.packageName);
						continue;
					} else if (appInfo.loadLabel(packageManage) == null) {
						Log.d("ProcessManageActivity", "label is null");
						continue;
					}
					String packageName = appInfo.loadLabel(packageManage)
							.toString();
					if (packageName == null) {
						Log.d("ProcessManageActivity", "process name is null");
						continue;
					}
					String pkgName = psInfo.name;
					Debug.MemoryInfo[] mi = activityManager
							.getProcessMemoryInfo(new int[] { psInfo.pid });
					int totalMem = mi[0].getTotalPss();

					Boolean isSystemApp = (appInfo == null) ? false
							: (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;

					Drawable icon = null;
					if (appInfo == null && Build.VERSION.SDK_INT >= 21) {
						icon = getDrawable(R.drawable.ic_launcher);
					} else {
						icon = appInfo.loadIcon(packageManage);
					}

					// The label is stored as both label and process name, which is what
					// removeStoppedProcesses compares on these releases; isService is fixed to
					// false.
					ProcessItem item = new ProcessItem(icon, pkgName, packageName, false,
							psInfo.pid, isSystemApp, false, totalMem,
							packageName, numServices);
					msg = new Message();
					msg.what = 0;
					msg.obj = item;
					handler.sendMessage(msg);
					processes.add(item);
				}
				msg = new Message();
				msg.what = 1;
				msg.obj = null;
				handler.sendMessage(msg);

				// CPU usage is read after the sort message is queued, so rows appear sorted before
				// usage arrives.
				HashMap<String, String> cpuUsage = AppUtils.getProcessCpuUsage();
				msg = new Message();
				msg.what = 2;
				msg.obj = cpuUsage;
				handler.sendMessage(msg);
			}
		});

		// Only one worker runs. API 21 and later use the list from AndroidProcesses.getRunningAppProcesses(); older releases
		// use the running process list taken before the thread starts.
		if (Build.VERSION.SDK_INT >= 21) {
			appThread.start();
		} else {
			thread.start();
		}
	}

	/**
	 * Destroys any held su process first, then starts a new one only if needRoot is true; a failed
	 * start is logged and leaves rootProcess null. onCreate and onDestroy pass false, which only
	 * releases.
	 */
	private void requestRoot(boolean needRoot) {
		if (rootProcess != null) {
			rootProcess.destroy();
			rootProcess = null;
		}
		if (needRoot) {
			try {
				rootProcess = Runtime.getRuntime().exec("su");
				Log.d("ProcessManageActivity", "get root");
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("ProcessManageActivity", "setRoot Exception:" + e.getMessage());
			}
		}
	}

	/**
	 * Free memory in bytes, from ActivityManager.MemoryInfo.availMem.
	 */
	private long getAvailableMemory() {
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return (mi.availMem);
	}

	/**
	 * Two fixed pages: position 0 is the user list and position 1 the system list, matching the
	 * tab indexes and the request codes used for settings results. Each page's view is also its
	 * key object, which isViewFromObject checks by identity.
	 */
	private PagerAdapter createPagerAdapter() {
		final ArrayList<View> views = new ArrayList<View>();
		final ArrayList<String> titles = new ArrayList<String>();
		views.add(userListView);
		views.add(systemListView);
		titles.add(getString(R.string.strUserProcess));
		titles.add(getString(R.string.strSystemProcess));
		return new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				((ViewPager) container).addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return titles.get(position);
			}
		};
	}

	/**
	 * Content, title and the refresh action are set before super.onCreate. The later steps depend
	 * on order: initLists creates the list views the pager adapter wraps, initSelectAll must run
	 * before scanProcesses because the scan resets the box, and appInfoResolver must exist before
	 * a worker reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		inflateContent(R.layout.layout_process_main);
		setTitleRes(R.string.title_process_mgr);
		setSettingClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		setSettingIcon(R.drawable.refresh);
		// The refresh icon rescans both lists; the call is ignored while a scan is running.
		setSettingClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				scanProcesses(userProcesses, systemProcesses, userAdapter,
						systemAdapter);
			}
		});

		super.onCreate(savedInstanceState);
		appInfoResolver = new InstalledAppIndex(this);
		tabBar = (TabBar) findViewById(R.id.idTab);

		tabBar.addTab(0, getString(R.string.strUserProcess));
		tabBar.addTab(1, getString(R.string.strSystemProcess));

		// Tab clicks move the pager; the page-change listener then updates currentTab and
		// select-all.
		tabBar.setOnEventListener(new TabBar.OnTabClickListener() {
			@Override
			public void onTabClick(int type) {
				viewPager.setCurrentItem(type);
				tabBar.setSelect(type);
			}
		});

		initLists();
		setupViewPager();
		initSelectAll();
		scanProcesses(userProcesses, systemProcesses, userAdapter,
				systemAdapter);
		// Only releases a held su process; no root shell is started here.
		requestRoot(false);
		PurchaseTracker.reportLaunch(getBaseContext(), ProcessManageActivity.class.getSimpleName());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected void onDestroy() {
		// Releases any su process before the activity goes away.
		requestRoot(false);
		super.onDestroy();
	}

	/**
	 * Kill button handler. It collects the checked rows of the page selected in the tab bar and
	 * shows a toast if there are none; otherwise it asks for confirmation and then stops each
	 * selected package.
	 */
	public void onKillButtonClick(View view) {
		Log.d("ProcessManageActivity", "kill button click");
		if (scanning) {
			return;
		}

		final ProcessList appList;
		final ProcessListAdapter targetAdapter;
		if (tabBar.getSelect() == 0) {
			appList = userProcesses;
			targetAdapter = userAdapter;
		} else if (tabBar.getSelect() == 1) {

			appList = systemProcesses;
			targetAdapter = systemAdapter;
		} else {
			return;
		}

		final ArrayList<ProcessItem> selected = new ArrayList<ProcessItem>();
		for (int i = 0; i < appList.size(); i++) {
			if (appList.get(i).isChecked()) {
				selected.add(appList.get(i));
			}
		}
		if (selected.size() == 0) {
			Toast.makeText(this, getString(R.string.strProcessEmpty),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The dialog message shows how many rows are selected.
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.strKillMultiProcessTitle))
				.setMessage(
						String.format(
								getString(R.string.strKillMultiProcessContext),
								selected.size()))
				.setPositiveButton(getString(R.string.strBtnYes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
												int whichButton) {

								// Available memory before the kills, so updateSummary can credit
								// the increase.
								memoryBeforeKill = getAvailableMemory();
								for (int i = 0; i < selected.size(); i++) {
									killProcess(selected.get(i).getPid(),
											selected.get(i).getPackageName());
								}

								// Short pause on the main thread so the system can end processes
								// before the running list is read again.
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								// Items still found running stay in the list and stay checked.
								int numKilled = removeStoppedProcesses(selected,
										appList);

								targetAdapter.notifyDataSetChanged();
								updateSummary();
								// Reset so that later summary refreshes, after scans or settings
								// results, do not credit their memory changes to this kill.
								memoryBeforeKill = 0;
								String notifyString = new String(String.format(
										getString(R.string.strMultiKillResultTag),
										numKilled, selected.size() - numKilled));
								Toast.makeText(ProcessManageActivity.this,
										notifyString, Toast.LENGTH_SHORT)
										.show();

							}
						})
				.setNegativeButton(getString(R.string.strBtnNo), null).show();

	}

	/**
	 * Refreshes the count and memory lines. When called inside the kill flow and available memory
	 * rose, the gain in bytes goes to LogShowScheduler.addCleanedSpace: 1,000,000,000 before and
	 * 1,050,000,000 after adds 50,000,000.
	 */
	private void updateSummary() {
		long memTotal = AppUtils.getTotalMemory() / 1024;
		long memAvail = getAvailableMemory();

		if (memoryBeforeKill != 0 && memoryBeforeKill < memAvail) {
			LogShowScheduler.addCleanedSpace(ProcessManageActivity.this,memAvail - memoryBeforeKill);
		}

		TextView processCount = (TextView) findViewById(R.id.idProcessCount);
		TextView memory = (TextView) findViewById(R.id.idProcessMemory);

		String processCountInfo = String.format(
				getString(R.string.processManageProcessInfo), this.processCount);
		// Available bytes are shown in megabytes, so 2,147,483,648 / 1024 / 1024 = 2048; the total
		// is AppUtils.getTotalMemory() divided by 1024.
		String memoryInfo = String.format(
				getString(R.string.processManageMemoryInfo), memAvail / 1024
						/ 1024, memTotal);

		processCount.setText(processCountInfo);
		memory.setText(memoryInfo);
	}

	/**
	 * The box checks or unchecks every row of the page shown in the pager, and sets that page's
	 * checked count to the list size or to 0.
	 */
	private void initSelectAll() {
		selectAllCheckBox = (CheckBox) findViewById(R.id.idProcessMainCheckBox);
		selectAllCheckBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ProcessList currentList = null;
				ProcessListAdapter currentAdapter = null;

				// The list follows the pager position while the counter follows currentTab;
				// onPageSelected keeps the two equal.
				if (0 == viewPager.getCurrentItem()) {
					currentList = userProcesses;
					currentAdapter = userAdapter;
				} else if (1 == viewPager.getCurrentItem()) {
					currentList = systemProcesses;
					currentAdapter = systemAdapter;
				}
				for (ProcessItem item : currentList) {
					item.setValue(ProcessItem.ValueIndexIsChecked,
							selectAllCheckBox.isChecked());
				}
				currentAdapter.notifyDataSetChanged();
				if (currentTab == 0) {
					if (selectAllCheckBox.isChecked()) {
						userCheckedCount = currentList.size();
					} else {
						userCheckedCount = 0;
					}
				} else {
					if (selectAllCheckBox.isChecked()) {
						systemCheckedCount = currentList.size();
					} else {
						systemCheckedCount = 0;
					}
				}
			}
		});
	}

	/**
	 * API 24 (N) and later register through addOnPageChangeListener; older releases use
	 * setOnPageChangeListener.
	 */
	private void setupViewPager() {
		viewPager = (ViewPager) findViewById(R.id.idProcessViewPager);
		viewPager.setAdapter(createPagerAdapter());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			viewPager.addOnPageChangeListener(this.pageChangeListener);
		} else {
			viewPager.setOnPageChangeListener(this.pageChangeListener);
		}
	}

	/**
	 * The list views are created in code, tagged 0 and 1 by page, and bound to adapters that share
	 * the backing lists, so later list edits show after notifyDataSetChanged.
	 */
	private void initLists() {
		userListView = new ListView(this);
		systemListView = new ListView(this);
		userListView.setTag(0);
		systemListView.setTag(1);

		userProcesses = new ProcessList();
		systemProcesses = new ProcessList();

		userAdapter = new ProcessListAdapter(this,
				R.layout.layout_process_list_node, userProcesses);
		systemAdapter = new ProcessListAdapter(this,
				R.layout.layout_process_list_node, systemProcesses);
		userListView.setAdapter(userAdapter);
		systemListView.setAdapter(systemAdapter);

	}

	@SuppressLint("InlinedApi")
	public void setListItemOnClick(View node) {
		node.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ignoreClick) {
					ignoreClick = false;
					return;
				}
				ProcessItem item = (ProcessItem) v.getTag();
				String packageName = item.getPackageName();
				selectedItems.clear();
				selectedItems.add(item);
				Boolean isSystem = item.isSystemApp();
				Intent intent = AppSettingsIntents.forPackage(packageName);
				// Request code 1 for system apps and 0 for user apps tells onActivityResult which
				// list to update.
				startActivityForResult(intent, isSystem ? 1 : 0);
			}
		});
	}

	@SuppressWarnings("serial")
	private class ProcessList extends ArrayList<ProcessItem> {
	}

	/**
	 * One process row, kept as values in a SparseArray keyed by the ValueIndex constants. The
	 * getters cast to fixed types, so setValue must store the matching type at each key or the
	 * getter throws ClassCastException.
	 */
	private class ProcessItem {
		private final SparseArray<Object> values = new SparseArray<Object>();

		public final static int ValueIndexIcon = 0;
		public final static int ValueIndexPackageName = 1;
		public final static int ValueIndexLabel = 2;
		public final static int ValueIndexIsChecked = 3;
		public final static int ValueIndexPid = 4;
		public final static int ValueIndexIsSystem = 5;
		public final static int ValueIndexIsService = 6;
		public final static int ValueIndexPss = 7;
		public final static int ValueIndexProcessName = 8;
		public final static int ValueIndexServiceCount = 9;
		public final static int ValueIndexCpuUsage = 10;

		public ProcessItem(Drawable icon, String packageName, String label,
						   Boolean isChecked, int pid, Boolean isSystem,
						   Boolean isService, int pss, String processName,
						   int serviceCount) {
			values.put(ValueIndexIcon, icon);
			values.put(ValueIndexPackageName, packageName);
			values.put(ValueIndexLabel, label);
			values.put(ValueIndexIsChecked, isChecked);
			values.put(ValueIndexPid, pid);
			values.put(ValueIndexIsSystem, isSystem);
			values.put(ValueIndexIsService, isService);
			values.put(ValueIndexPss, pss);
			values.put(ValueIndexProcessName, processName);
			values.put(ValueIndexServiceCount, serviceCount);
			// CPU usage starts empty and is filled by the scan's last message.
			values.put(ValueIndexCpuUsage, "");
		}

		public Object getValue(int index) {
			return values.get(index);
		}

		public void setValue(int index, Object value) {
			values.put(index, value);
		}

		public Drawable getIcon() {
			return (Drawable) getValue(ValueIndexIcon);
		}

		public Boolean isSystemApp() {
			return (Boolean) getValue(ValueIndexIsSystem);
		}

		public Boolean isChecked() {
			return (Boolean) getValue(ValueIndexIsChecked);
		}

		public int getPid() {
			return (Integer) getValue(ValueIndexPid);
		}

		public String getLabel() {
			return (String) getValue(ValueIndexLabel);
		}

		public String getProcessName() {
			return (String) getValue(ValueIndexProcessName);
		}

		public String getPackageName() {
			return (String) getValue(ValueIndexPackageName);
		}

		public int getServiceCount() {
			return (Integer) getValue(ValueIndexServiceCount);
		}

		public int getPss() {
			return (Integer) getValue(ValueIndexPss);
		}
	}

	/**
	 * ArrayAdapter over a ProcessList; the same list instance is passed to super and kept in
	 * items, so both see every edit.
	 */
	private class ProcessListAdapter extends ArrayAdapter<ProcessItem> {

		ProcessList items;

		public ProcessListAdapter(Context context, int resourceId,
								  ProcessList listItems) {
			super(context, resourceId, listItems);
			items = listItems;
		}

		/**
		 * A checkbox click writes the state into the row's item and adjusts the checked count of
		 * the page in currentTab. It then sets select-all when every row of that page is checked.
		 */
		private void bindCheckBox(final CheckBox box) {
			box.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ProcessItem item = (ProcessItem) box.getTag();
					item.setValue(ProcessItem.ValueIndexIsChecked,
							box.isChecked());
					if (currentTab == 0) {
						if (box.isChecked()) {
							userCheckedCount++;
						} else {
							userCheckedCount--;
						}
						selectAllCheckBox
								.setChecked(userCheckedCount == userProcesses
										.size());
					} else {
						if (box.isChecked()) {
							systemCheckedCount++;
						} else {
							systemCheckedCount--;
						}
						selectAllCheckBox
								.setChecked(systemCheckedCount == systemProcesses
										.size());
					}
				}
			});
		}

		@SuppressLint("InlinedApi")
		@Override
		public View getView(final int position, View convertView,
							final ViewGroup parent) {
			// Reuses convertView when one is given; tags and listeners are reset on each call, so
			// a reused row never acts on its old item.
			View v = convertView;
			if (v == null) {
				LayoutInflater inflater = getLayoutInflater();
				v = inflater.inflate(R.layout.layout_process_list_node, parent,
						false);
			}

			ProcessItem item = items.get(position);
			ImageView image = (ImageView) v.findViewById(R.id.idItemImage);
			TextView info = (TextView) v.findViewById(R.id.idItemProcessName);
			CheckBox box = (CheckBox) v.findViewById(R.id.idItemCheckBox);
			TextView memuse = (TextView) v
					.findViewById(R.id.idProcessManageMemoryUsage);
			TextView servicesCount = (TextView) v
					.findViewById(R.id.idProcessManageServiceCount);
			TextView isServiceTag = (TextView) v
					.findViewById(R.id.idProcessManageIsServiceTag);

			// PSS in kilobytes is shown in megabytes: 51200 / 1024.0 = 50.0.
			String memUseInfo = String.format(
					getString(R.string.processManageProcessMemoryUsage),
					item.getPss() / 1024.0);
			memuse.setText(memUseInfo);

			String countInfo = String.format(
					getString(R.string.processManageProcessServiceCount),
					item.getServiceCount());
			servicesCount.setText(countInfo);

			// The service tag is always hidden.
			isServiceTag.setVisibility(View.INVISIBLE);

			image.setImageDrawable(item.getIcon());
			info.setText(item.getLabel());
			box.setChecked(item.isChecked());
			box.setTag(item);
			v.setTag(item);

			setListItemOnClick(v);
			bindCheckBox(box);
			return v;
		}
	}
}
