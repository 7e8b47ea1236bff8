/*
 * Runs the anti-theft main screen. It has a top entry showing whether protection is set up, a list
 * of protection features, and an entry for handling a stolen device. On Lollipop and later,
 * onCreate starts a permission chain: location, then background location on Android 10 and later,
 * usage stats, notification policy access and finally overlay. The handle entry and the feature
 * list are built only when that chain reaches its end. Any step that has to ask the user returns
 * early, and the chain resumes from onRequestPermissionsResult or onActivityResult, keyed by
 * request codes 10001 to 10005. onResume refreshes the top entry from BurglarPrefs, and a
 * background thread starts PhoneSafeService if it is not already running.
 */
package jp.velberia.kmsplus.burglar;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.PurchaseTracker;

public class BurglarMainActivity extends BaseActivity {
    /**
     * Opens BurglarSettingActivity from the header settings button; onCreate registers it before
     * super.onCreate.
     */
    private View.OnClickListener settingsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getBaseContext(), BurglarSettingActivity.class);
            startActivity(intent);
		}};
		
    /**
     * Puts titles[i] and values[i] into one map and appends that map to items. values needs at
     * least as many elements as titles, or the loop throws ArrayIndexOutOfBoundsException. If a
     * title appears twice, the later value wins.
     */
    private void addEntry(List<HashMap<String, Object>> items, 
            String[] titles, Object[] values) {
    	HashMap<String, Object> map = new HashMap<String, Object>();
    	
    	int idx = 0;
    	for (String k : titles) {
    		map.put(k, values[idx]);
    		++idx;
    	}
    	items.add(map);
    }
    
    /**
     * Last step of the chain. Without overlay permission it shows a dialog with request code 10003
     * and stops there. With the permission, it binds the handle entry and builds the feature list.
     */
    @TargetApi(23)
    private void checkOverlayPermission() {
        if (!AppUtils.canDrawOverlays(this)) {
            Log.d("BurglarMainActivity","permission denied");
            AppUtils.showOverlayPermissionDialog(this, getResources().getString(R.string.splash_overlay_auth), getPackageName(), 10003);
        } else {
            bindHandleItem();
            setupProtectionList();
        }
    }

    /**
     * Request code 10005; when AppUtils reports the permission granted, the chain moves on to
     * usage stats, and otherwise it waits for a callback.
     */
    private void checkBackgroundLocation() {
        if (AppUtils.requestPermission(getBaseContext(), this, "android.permission.ACCESS_BACKGROUND_LOCATION", getResources().getString(R.string.splash_location_auth), 10005, 10005)) {
            Log.d("BurglarMainActivity", "background_location permission granted");
            checkUsageStatsPermission();
        } else {
            return;
        }
    }
		
    /**
     * Runs on every onResume, so the top entry reflects the current BurglarPrefs.isOpened value
     * and safe phone number after the user comes back from the setup screens. The text, its style,
     * the second line and the click target all depend on that flag and on the edition checks.
     */
    private void refreshOpenItem() {
    	View item = (View)findViewById(R.id.open_burglar);
		item.setBackgroundResource(R.drawable.list_corner_round_top);
		TextView text = (TextView)item.findViewById(R.id.layout_lttext_lbtext_rimage_lttext);
		ImageView desc = (ImageView)item.findViewById(R.id.layout_lttext_lbtext_rimage_rimage);
		desc.setBackgroundResource(R.drawable.arrow_right);
		TextView text2 = (TextView)item.findViewById(R.id.layout_lttext_lbtext_rimage_lbtext);
		View.OnClickListener clickListener = null;
		if (BurglarPrefs.isOpened(getBaseContext())) {
			text.setText(AppConfig.isEdition310() ? R.string.burglar_opened_setting_text : R.string.burglar_opened_text);
			// setTextAppearance(int) exists from API 23; older releases need the overload that
			// takes a Context.
			if (Build.VERSION.SDK_INT >= 23) {
				text.setTextAppearance(R.style.myTextApprearence_medium_light);
			} else {
				text.setTextAppearance(getBaseContext(), R.style.myTextApprearence_medium_light);
			}
			
			// In group A the second line is hidden and a tap opens browser control; in other
			// editions the safe phone number is shown and a tap opens SMS control.
			if (AppConfig.isEditionGroupA()) {
			    text2.setVisibility(View.GONE);
				clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(BurglarMainActivity.this, BurglarBrowserControlActivity.class);
                        startActivity(intent);
					}};
			} else {
				text2.setText(getString(R.string.set_safephone) + ":" + BurglarPrefs.getSafePhoneNumber(getBaseContext()));
				text2.setVisibility(View.VISIBLE);
				clickListener = new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(BurglarMainActivity.this, SmsControlActivity.class);
						startActivity(intent);
					}};
			}
		} else {
			text.setText(AppConfig.isEdition310() ? R.string.burglar_opened_unsetting_text : R.string.burglar_no_opened);
			if (Build.VERSION.SDK_INT >= 23) {
				text.setTextAppearance(R.style.myTextApprearence_medium_danger);
			} else {
				text.setTextAppearance(getBaseContext(), R.style.myTextApprearence_medium_danger);
			}
			
			text2.setVisibility(View.GONE);
			
			clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = null;
					
					// Group A starts setup at BurglarOpenSet5Activity. Other editions start at
					// BurglarOpenSet1Activity, but only when SimCardUtils reports the SIM as
					// ready; otherwise a toast is shown and nothing is launched.
					if (AppConfig.isEditionGroupA()) {
						intent = new Intent(BurglarMainActivity.this, BurglarOpenSet5Activity.class);
					} else {
                        if(!SimCardUtils.isSimReady(BurglarMainActivity.this.getBaseContext())){
                            showToast(R.string.invalid_sim);
                            return;
                        }else {
                            intent = new Intent(BurglarMainActivity.this, BurglarOpenSet1Activity.class);
                        }
					}
					startActivity(intent);
				}};
		}
		
		item.setOnClickListener(clickListener);
    }

    /**
     * Requests notification policy access under code 10004, and continues to the overlay step only
     * when AppUtils reports that access is already available.
     */
    private void checkUsageStatsThenOverlay() {
        if (AppUtils.requestNotificationPolicyAccess(this, 10004)) {
            checkOverlayPermission();
        }

    }

    /**
     * First step of the chain. It asks for fine and coarse location together under code 10001.
     * Once they are granted, Android 10 and later continue to background location, and older
     * releases go straight to usage stats. A false return means a request is pending, so the chain
     * waits for a callback.
     */
    private void checkLocationPermission() {
        String[] permissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
        if (AppUtils.requestPermissions(getBaseContext(), this, permissions, getResources().getString(R.string.splash_location_auth), 10001, 10001)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                checkBackgroundLocation();
            } else {
                Log.d("BurglarMainActivity", "location permission granted");
                checkUsageStatsPermission();
            }
        } else {
            return;
        }
    }

    private void startPhoneSafeService() {
    	new Thread() {
    		  public void run() {
    		    String className = PhoneSafeService.class.getName();
    		    super.run();
    		    ActivityManager manager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
    	        // At most 30 running services are returned. PhoneSafeService counts as running
    	        // only if its full class name appears among them; otherwise the service is
    	        // started.
    	        List<RunningServiceInfo> runningServices = manager.getRunningServices(30);  
    	        boolean isServiceRunning = false;
    	        for (RunningServiceInfo runningServiceInfo : runningServices) {  
    	            ComponentName service = runningServiceInfo.service;  
    	            if (service.getClassName().equals(className)) {  
    	                isServiceRunning = true;  
    	            }  
    	        }  
    	        if (!isServiceRunning) {  
    	            Intent intent = new Intent(getBaseContext(), PhoneSafeService.class);  
    	            startService(intent);  
    	            Log.d(getClass().toString(), "service started");  
    	        }  
    		  }
    		}.start();
    }

    /**
     * Request code 10002; continues to notification policy access only once AppUtils reports that
     * usage stats access is in place.
     */
    private void checkUsageStatsPermission() {
        if (AppUtils.checkUsageStatsPermission(this, 10002, getResources().getString(R.string.burglar_usageStats_permission))) {
            checkUsageStatsThenOverlay();
        } else {
            return;
        }
    }

    /**
     * Wires the bottom entry to open BurglarHandleActivity and fills in its title, description and
     * arrow.
     */
    private void bindHandleItem() {
        View item = (View) this.findViewById(R.id.control_burglared_phone);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getBaseContext(), BurglarHandleActivity.class);
                startActivity(intent);
            }
        });

        // Rounded bottom corners, so it pairs with the top entry's rounded top.
        item.setBackgroundResource(R.drawable.list_corner_round_bottom);


        TextView text = (TextView) item.findViewById(R.id.layout_lttext_lbtext_rimage_lttext);
        text.setText(R.string.handle_burglared_phone);

        TextView descText = (TextView) item.findViewById(R.id.layout_lttext_lbtext_rimage_lbtext);
        descText.setText(R.string.handle_burglared_phone_explain);

        ImageView desc = (ImageView) item.findViewById(R.id.layout_lttext_lbtext_rimage_rimage);
        desc.setBackgroundResource(R.drawable.arrow_right);
    }

    /**
     * Builds five rows. The fifth row's label depends on the edition, but both editions launch
     * SimNotifyNavigator for it.
     */
    private void setupProtectionList() {
    	List<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        addEntry(items, new String[]{"Image", "Desc", "OnClick"},
                        new Object[]{R.drawable.protection_suoding, 
        		             getString(R.string.burglar_phone_lock),
        		             new LockPhoneNavigator(this)});
        addEntry(items, new String[]{"Image", "Desc", "OnClick"},
                        new Object[]{R.drawable.protection_baojing, 
        		             getString(R.string.burglar_phone_alarm_sound),
                             new SoundAlarmNavigator(this)});
        addEntry(items, new String[]{"Image", "Desc", "OnClick"},
                        new Object[]{R.drawable.protection_dingwei, 
        		             getString(R.string.burglar_phone_location_find),
                             new LocateAction(this)});
        addEntry(items, new String[]{"Image", "Desc", "OnClick"},
                        new Object[]{R.drawable.protection_xiaohui, 
        		             getString(R.string.burglar_phone_data_delete),
                             new DeletePhoneDataAction(this)});
        if (AppConfig.isEditionGroupA()) {
            addEntry(items, new String[]{"Image", "Desc", "OnClick"},
                            new Object[]{R.drawable.protection_huanka, 
            		             getString(R.string.burglar_sim_changed_notify),
                                 new SimNotifyNavigator(this)});	
        } else {
            addEntry(items, new String[]{"Image", "Desc", "OnClick"},
                            new Object[]{R.drawable.protection_huanka, 
            		             getString(R.string.burglar_phone_sms_notify),
                                 new SimNotifyNavigator(this)});
       }
	
        // Only Image and Desc are bound to views. The OnClick value stays in each row's map for
        // ItemClickListener to read.
        SimpleAdapter adapter = new SimpleAdapter(this, items,
                R.layout.layout_limage_mtext_rimage,
                new String[]{"Image", "Desc"},
                new int[]{R.id.layout_limage_mtext_rimage_limage,
                          R.id.layout_limage_mtext_rimage_mtext});
        
        CornerListView cornerView = (CornerListView)findViewById(R.id.listview);
        cornerView.setAdapter(adapter);
        cornerView.setSelector(R.drawable.list_corner_shape);
        cornerView.setOnItemClickListener(new ItemClickListener());
        cornerView.fitHeightToContent();
    }
    
    /**
     * Reads the tapped row's OnClick value and launches it. Every OnClick value must be a
     * Navigator, or the cast throws ClassCastException; a missing value is ignored.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			HashMap<String, Object> map = (HashMap<String, Object>) parent
            .getItemAtPosition(position);
			Navigator nav = (Navigator)map.get("OnClick");
			if (nav != null) {
				nav.launch();
			}
		}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.title_burglar);
        inflateContent(R.layout.activity_burglar_main);
        setSettingClickListener(settingsClickListener);
        super.onCreate(savedInstanceState);
        // Below Lollipop the permission chain is skipped and only the feature list is built, so
        // the handle entry is not bound in that case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            checkLocationPermission();
        } else {
            setupProtectionList();
        }

        // The service check runs whatever the permission chain decides.
        startPhoneSafeService();

        PurchaseTracker.reportLaunch(getBaseContext(), BurglarMainActivity.class.getSimpleName());
    }

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("BurglarMainActivity", "callback");
        // 10001 re-runs the location step, which checks again and asks again if needed. For 10005,
        // a still-missing background location permission (checkSelfPermission not equal to 0,
        // PERMISSION_GRANTED) shows the auth dialog, and a grant continues the chain. 10000 and
        // any other code do nothing.
        switch (requestCode) {
            case 10000:
                break;
            case 10001:
                checkLocationPermission();
                break;
            case 10005:
                if (ContextCompat.checkSelfPermission(getBaseContext(), "android.permission.ACCESS_BACKGROUND_LOCATION") != 0) {
                    AppUtils.showAuthDialog(this, this.getResources().getString(R.string.splash_location_auth), 10005);
                } else {
                    checkBackgroundLocation();
                }
                break;
        }
	}

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Each code re-runs its own step, so the chain picks up where it stopped. The decision
        // rests on the current permission state, not on responseCode. If overlay permission
        // (10003) is still missing, the activity closes.
        switch (requestCode) {
            case 10000:
                break;
            case 10001:
                checkLocationPermission();
                break;
            case 10005:
                if (ContextCompat.checkSelfPermission(getBaseContext(), "android.permission.ACCESS_BACKGROUND_LOCATION") != 0) {
                    AppUtils.showAuthDialog(this, this.getResources().getString(R.string.splash_location_auth), 10005);
                } else {
                    checkBackgroundLocation();
                }
                break;
            case 10002:
                checkUsageStatsPermission();
                break;
            case 10004:
                checkUsageStatsThenOverlay();
                break;
            case 10003:
                if (!AppUtils.canDrawOverlays(this)) {
                    finish();
                } else {
                    checkOverlayPermission();
                }
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	refreshOpenItem();
    }
}
