/*
 * Runs a four-page intro pager whose last page starts a permission and licence flow. The Next and
 * Skip buttons move the pager, and on the last page the access button stores a startup flag and
 * calls checkPermissions. checkPermissions asks for phone-state access, then contacts access; once
 * both are held it stores a device ID if none is saved, shows a loading dialog and calls
 * checkUserType. checkUserType branches on a stored user type: it may query paid status through
 * handler (what 2001), open the main screen, or call verifyAndEnter. verifyAndEnter authenticates
 * a serial in the background or, lacking one, checks saved preferences after a delay and may
 * broadcast the premium action, which premiumReceiver answers by choosing the next screen.
 * handler, the receiver and the delayed runnables share loadingDialog, waitingForPremium and
 * premiumChecked.
 */
package jp.velberia.kmsplus.startDescription;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.drarivik.duba.ibattery.dependence.AppContext;
import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.DeviceInfoStore;
import jp.velberia.kmsplus.LoadingDialog;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.NoScrollViewPager;
import jp.velberia.kmsplus.OnlineAuthActivity;
import jp.velberia.kmsplus.OnlineAuthManager;
import jp.velberia.kmsplus.error.BillingHelper;
import jp.velberia.kmsplus.error.UpgradeUserPrefs;
import jp.kms.auth.OnlineAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class StartDescriptionActivity extends Activity {
	private static String TAG = StartDescriptionActivity.class.getSimpleName();
	private StartPagerAdapter pagerAdapter;
	private List<StartPage> pages;
	private NoScrollViewPager viewPager;
	private Button nextButton, skipButton, setAccessButton;
	private List<ImageView> pointViews;
	/**
	 * Code passed to every permission request and rationale dialog; onRequestPermissionsResult and
	 * onActivityResult re-enter checkPermissions only when they see this same value.
	 */
	private int requestCode = 10000;
	ViewGroup pointContainer;
	/**
	 * Set only by the no-serial path of verifyAndEnter; the receiver acts on the premium action
	 * only after this is true.
	 */
	private boolean waitingForPremium = false;
	/**
	 * Starts true and is set false just before checkPremium is called, in onCreate or on the check
	 * action, so one activity instance calls checkPremium at most once.
	 */
	private AtomicBoolean premiumChecked = new AtomicBoolean(true);
	private Runnable authCheckTask;
	/**
	 * Created only on the branch of checkPermissions where both permissions are held; the handler,
	 * the receiver and the delayed runnables dismiss it before leaving.
	 */
	private Dialog loadingDialog;

	private Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
				// Code 2001 is the one checkUserType passes to requestPaidUser, so this case
				// handles the paid-user reply as a JSON string.
				case 2001:
					if (msg.obj instanceof String) {
						String response = (String) msg.obj;
						Log.d(TAG, "paiduser response is " + response);
						// Stays 0 if the package lookup fails, and that 0 is then stored as the
						// old version.
						int oldVersion = 0;
						try {
							PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
							oldVersion = packageInfo.versionCode;
						} catch (PackageManager.NameNotFoundException e) {
							Log.d(TAG, "PackageManager.NameNotFoundException: " + e.getMessage());
							e.printStackTrace();
						}
						try {
							JSONObject resObj = new JSONObject(response);
							int status = resObj.getInt("status");
							Log.d(TAG, "response status: " + status);
							// Status 1 marks a paid user and goes straight to the main screen;
							// status 0 stores user type 2 before verifying; any other status
							// verifies without storing a type.
							if (status == 1) {
								UpgradeUserPrefs.setUserType(StartDescriptionActivity.this, 1);
								UpgradeUserPrefs.setOldVersion(StartDescriptionActivity.this, oldVersion);
								AppPreferences prefs = AppPreferences.getInstance(getBaseContext());
								prefs.setNosnPremium(true);
								prefs.setSerialExpire(false);
								LoadingDialog.dismissIfShowing(loadingDialog);
								AppUtils.openMainActivity(StartDescriptionActivity.this);
							} else if (status == 0) {
								UpgradeUserPrefs.setUserType(StartDescriptionActivity.this, 2);
								UpgradeUserPrefs.setOldVersion(StartDescriptionActivity.this, oldVersion);
								verifyAndEnter();
							} else {
								verifyAndEnter();
							}
						} catch (JSONException e) {
							Log.d(TAG, "JSONException: " + e.getMessage());
							e.printStackTrace();
						}
					}
					break;

				// A message with what -1 falls back to serial verification.
				case -1:
					verifyAndEnter();
					break;

				default:
					break;
			}
		}
	};

	private BroadcastReceiver premiumReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && intent.getAction() != null) {
				switch (intent.getAction()) {
					case "com.ixvatra.security.main.action.premium":
						// Both conditions are needed: a premium action sent before verifyAndEnter
						// has set waitingForPremium is ignored.
						if (waitingForPremium && AppContext.getInstance().updatedPremium()) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									Log.d(TAG, "Broadcast start activity");
									LoadingDialog.dismissIfShowing(loadingDialog);
									// After a one-second delay the next screen is chosen from the
									// premium state: the main screen if premium, the online-auth
									// screen if not. CLEAR_TOP is set and this activity finishes.
									Intent nextActivity = new Intent(StartDescriptionActivity.this, AppContext.getInstance().isPremium() ? NewMainActivity.class : OnlineAuthActivity.class);
									nextActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(nextActivity);
									finish();
								}
							}, 1000);
						}
						break;
					// The check action triggers checkPremium only while premiumChecked is still
					// true, sharing the once-only guard with onCreate.
					case "com.ixvatra.security.main.action.check":
						if (premiumChecked.get()) {
							premiumChecked.set(false);
							AppContext.getInstance().checkPremium();
						}
						break;
					default:
						break;
				}
			}
		}
	};

	private void addPage(List<StartPage> page, StartPage p) {
		page.add(p);
	}

	/**
	 * Must run after setContentView, since it looks up the buttons, pager and dot container by id.
	 * pages is filled here and then copied into the adapter.
	 */
	private void initViews() {
		pages = new ArrayList<>();
		nextButton = (Button) findViewById(R.id.startup_next);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int i = viewPager.getCurrentItem();
				viewPager.setCurrentItem(i+1);
			}
		});

		skipButton = (Button) findViewById(R.id.startup_skip);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps to the last index; with four pages that is page 3, the access page.
				int i = pages.size() - 1;
				viewPager.setCurrentItem(i);
			}
		});

		setAccessButton = (Button) findViewById(R.id.startup_set_access);
		setAccessButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppPreferences.getInstance(getBaseContext()).setStartupFlag(true);
				checkPermissions();
			}
		});

		// For the "en" language code the access button shows the next-step text instead of its
		// layout text.
		String languageTag = AppUtils.getLanguageCode(getBaseContext());
		if (languageTag.equals("en")) {
			setAccessButton.setText(R.string.next_step);
		}

		viewPager = (NoScrollViewPager) findViewById(R.id.activity_start_description_viewpager);
		viewPager.setNoScroll(true);

		addPage(pages, new StartPageOne(this));
		addPage(pages, new StartPageTwo(this));
		addPage(pages, new StartPageThree(this));
		addPage(pages, new StartPageAccess(this));
		pagerAdapter = new StartPagerAdapter();
		pagerAdapter.addPages(pages);
		viewPager.setAdapter(pagerAdapter);
		// From Android N on the listener is added with addOnPageChangeListener; older versions set
		// it with setOnPageChangeListener.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			viewPager.addOnPageChangeListener(pageChangeListener);
		} else {
			viewPager.setOnPageChangeListener(pageChangeListener);
		}
		// Builds one dot fewer than the page count: four pages give three dots, indices 0 to 2.
		addPointViews(pages.size() - 1);
	}

	ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int i, float v, int i1) {
		}

		@Override
		public void onPageSelected(int i) {
			Log.d(TAG, "onPageSelected: " + i);
			// On the last page the access button replaces the Next button; every other page shows
			// Next.
			if (i == pages.size() - 1) {
				setAccessButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.GONE);
			} else {
				setAccessButton.setVisibility(View.GONE);
				nextButton.setVisibility(View.VISIBLE);
			}
			// The dot whose index equals the page is highlighted; on page 3 no dot has index 3, so
			// none is highlighted.
			for (int j = 0; j < pointViews.size(); j++) {
				pointViews.get(j).setBackgroundResource(i == j ? R.drawable.startup_page_point_selected : R.drawable.startup_page_point_normal);
			}
		}

		@Override
		public void onPageScrollStateChanged(int i) {
			Log.d(TAG, "onPageScrollStateChanged");
		}
	};

	/**
	 * Each dot is a 15 by 15 ImageView in its own padded LinearLayout; dot 0 starts selected to
	 * match the first page.
	 */
	private void addPointViews(int count) {

		pointViews = new ArrayList<ImageView>();
		pointContainer = (ViewGroup) findViewById(R.id.startup_points);
		for (int i = 0; i < count; i++) {
			LinearLayout layout = new LinearLayout(this);
			layout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout.setPadding(4, 0, 4, 0);
			ImageView view = new ImageView(this);
			view.setLayoutParams(new ViewGroup.LayoutParams(15,15));
			pointViews.add(view);
			if (i == 0) {
				pointViews.get(i).setBackgroundResource(R.drawable.startup_page_point_selected);
			} else {
				pointViews.get(i).setBackgroundResource(R.drawable.startup_page_point_normal);
			}
			layout.addView(view);
			pointContainer.addView(layout);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before initViews because initViews finds its views by id.
		setContentView(R.layout.activity_start_description);
		initViews();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ixvatra.security.main.action.premium");
		filter.addAction("com.ixvatra.security.main.action.check");
		// Not exported, so this receiver gets the premium and check actions only from this app.
		androidx.core.content.ContextCompat.registerReceiver(this, premiumReceiver, filter, androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED);
		// The first premium check runs here only if billing is already ready; otherwise the check
		// action can start it later.
		if (premiumChecked.get() && AppContext.getInstance().isBillingReady()) {
			premiumChecked.set(false);
			AppContext.getInstance().checkPremium();
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (premiumReceiver != null) {
			unregisterReceiver(premiumReceiver);
		}
	}

	/**
	 * Phone-state permission is handled before contacts. Each missing one either shows the
	 * explanation dialog or asks directly, and the result callbacks call this method again, so the
	 * device-ID step is reached only once both are granted.
	 */
	private void checkPermissions() {
		int permission = androidx.core.content.ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_PHONE_STATE);
		Log.d(TAG, "phone permission:" + permission);
		int permission1 = androidx.core.content.ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_CONTACTS);
		if(permission != PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "phone permission denied");
			if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
				AppUtils.showAuthDialog(this, getResources().getString(R.string.splash_tel_auth), requestCode);
				Log.d(TAG, "should show");
			} else {
				Log.d(TAG, "should not show");
				androidx.core.app.ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_PHONE_STATE }, requestCode);
			}
		}
		else if (permission1 != PackageManager.PERMISSION_GRANTED) {
			if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
				AppUtils.showAuthDialog(this, getResources().getString(R.string.splash_contact_auth), requestCode);
			} else {
				androidx.core.app.ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS }, requestCode);
			}
		} else {
			Log.d(TAG, "phone permission granted");

			TelephonyManager mTelephonyMgr = (TelephonyManager) this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
			// On Android Q and later the ID is the MD5 of the Android ID, or a random UUID when
			// that ID is null. An ID is written only when the saved one is the empty string.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				String savedId = DeviceInfoStore.getDeviceId(this.getBaseContext());
				if (savedId.equals("")) {
					String hwid = BillingHelper.getAndroidId(this.getBaseContext());
					String md5str = "";
					if (hwid != null) {
						md5str = AppUtils.md5(hwid);
					} else {
						md5str = UUID.randomUUID().toString();
					}
					DeviceInfoStore.setDeviceId(this.getBaseContext(), md5str);
				}
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				String savedId = DeviceInfoStore.getDeviceId(this.getBaseContext());
				if (savedId.equals("")) {
					savedId = mTelephonyMgr.getImei();
					DeviceInfoStore.setDeviceId(this.getBaseContext(), savedId);
				}

			} else {
				String savedId = DeviceInfoStore.getDeviceId(this.getBaseContext());
				if (savedId.equals("")) {
					savedId = mTelephonyMgr.getDeviceId();
					DeviceInfoStore.setDeviceId(this.getBaseContext(), savedId);
				}
			}
			// The dialog is created before checkUserType so every later branch can dismiss it
			// before leaving.
			String loadingText = getResources().getString(R.string.page_loading);
			loadingDialog = LoadingDialog.create(this, loadingText,false,true);

			checkUserType();
		}
	}


	/**
	 * Does nothing unless AppConfig.isEdition310() is true. Stored type 0 asks for paid status,
	 * type 2 verifies directly, and type 1 opens the main screen after 2.5 seconds.
	 */
	private void checkUserType() {
		if (AppConfig.isEdition310()) {
			int userType = UpgradeUserPrefs.getUserType(this);
			Log.d(TAG, "User type is " + userType);
			switch (userType) {
				case 0:
					Log.d(TAG, "TYPE_UNKNOWN USER");
					int oldVersion = UpgradeUserPrefs.getOldVersion(this);
					// isUpdate is true only when no old version is stored and the "agree" flag is
					// saved as false; a missing flag counts as true.
					boolean isUpdate = (oldVersion == 0) && !getSharedPreferences("DataSave", MODE_PRIVATE).getBoolean("agree", true);
					// The what code 2001 ties the reply to the matching case in handler; the
					// runnable falls back to verifyAndEnter.
					UpgradeUserPrefs.requestPaidUser(this, isUpdate, 2001, handler, new Runnable() {
						@Override
						public void run() {
							verifyAndEnter();
						}
					});
					break;

				case 2:
					Log.d(TAG, "TYPE_FREE USER");
					verifyAndEnter();
					break;

				case 1:
					Log.d(TAG, "TYPE_PAY USER");
					AppPreferences prefs = AppPreferences.getInstance(getBaseContext());
					prefs.setNosnPremium(true);
					prefs.setSerialExpire(false);
					// The 2.5 second delay keeps the loading dialog on screen before the main
					// activity opens.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							LoadingDialog.dismissIfShowing(loadingDialog);
							AppUtils.openMainActivity(StartDescriptionActivity.this);
						}
					}, 2500);
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Gets a serial from OnlineAuth. A real serial is checked on a background thread, and its
	 * result picks the next screen. The "NO_SERIAL" value instead schedules a check of saved
	 * preferences.
	 */
	private void verifyAndEnter() {
		final String serial = new OnlineAuth().getSN(getApplicationContext(), getIntent(), OnlineAuthManager.getHwid(getBaseContext()));
		Log.d(TAG, "project100Verify");
		if (!serial.equals("NO_SERIAL")) {
			new AsyncTask<Void, Void, Integer>() {
				@Override
				protected Integer doInBackground(Void... params) {
					Log.d(TAG, "project100Verify： start verification");
					// Runs off the main thread; the returned status is handled in onPostExecute on
					// the main thread.
					return OnlineAuthManager.authenticateSerial(getBaseContext(), serial);
				}

				@Override
				protected void onPostExecute(Integer status) {
					Intent intent = new Intent();
					boolean authed;
					Log.d(TAG, "project100Verify： result of verification is " + status);
					// Only status 1 counts as authenticated and opens the main screen; any other
					// value opens the online-auth screen.
					if (1 == (int) status) {
						authed = true;
						intent.setClass(getBaseContext(), NewMainActivity.class);
					} else {
						authed = false;
						intent.setClass(getBaseContext(), OnlineAuthActivity.class);
					}
					// The result is saved for both outcomes, before the next screen starts.
					OnlineAuthManager.saveAuthResult(getBaseContext(), serial, authed);

					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}.execute();

		} else { // no serial
			// Runs after 2.5 seconds. A saved auth code opens the main screen. With no code, the
			// other three branches set waitingForPremium and broadcast the premium action, but
			// only in edition 310.
			authCheckTask = new Runnable() {
				@Override
				public void run() {
					AppPreferences prefs = AppPreferences.getInstance(getBaseContext());
					String serialCode = prefs.getAuthCode();
					// Example: an empty code with online auth expired takes this branch even if
					// the auth-code state is set.
					if (prefs.isOnlineAuthExpired() && TextUtils.isEmpty(serialCode)) {
						Log.d(TAG, "checkNeedOnlineAuth is true and serial code is empty");
						if (AppConfig.isEdition310()) {
							waitingForPremium = true;
							sendBroadcast(new Intent("com.ixvatra.security.main.action.premium"));
						}
					} else if (!prefs.isAuthCodeState() && TextUtils.isEmpty(serialCode)) {
						Log.d(TAG, "checkNeedOnlineAuth is false and serial code is empty");
						if (AppConfig.isEdition310()) {
							waitingForPremium = true;
							sendBroadcast(new Intent("com.ixvatra.security.main.action.premium"));
						}
					} else if (!TextUtils.isEmpty(serialCode)) { // saved serial
						Log.d(TAG, "serial code is set");
						LoadingDialog.dismissIfShowing(loadingDialog);
						AppUtils.openMainActivity(StartDescriptionActivity.this);
					} else {
						Log.d(TAG, "serial code is empty");
						if (AppConfig.isEdition310()) {
							waitingForPremium = true;
							sendBroadcast(new Intent("com.ixvatra.security.main.action.premium"));
						}
					}
				}
			};
			handler.postDelayed(authCheckTask, 2500);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d(TAG, "callback");
		// Any result for this request re-runs the whole check, so the flow moves on once access is
		// granted or asks again if it is not.
		if (requestCode == this.requestCode) {
			checkPermissions();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result of a screen opened with this request code also re-runs the permission check.
		if (requestCode == this.requestCode) {
			checkPermissions();
		}
	}


	/**
	 * Holds its own copy of the page list for getCount, but instantiateItem and destroyItem read
	 * the activity's list by position. Both lists have the same order because the copy is made
	 * after all pages are added.
	 */
	class StartPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
		private List<StartPage> pages;
		public StartPagerAdapter() {
			pages = new ArrayList<>();
		}

		public void addPages(List<StartPage> p) {
			pages.addAll(p);
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Log.d(TAG, "instantiateItem; position: " + position);
			// Each page inflates its view once and caches it, so the pager re-adds the same
			// instance whenever it recreates the item.
			View view = StartDescriptionActivity.this.pages.get(position).getView();

			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d(TAG, "destroyItem");
			// The view removed is whatever the page's onDestroy returns; each page class in this
			// package returns null there.
			container.removeView(StartDescriptionActivity.this.pages.get(position).onDestroy());
		}
	}
}
