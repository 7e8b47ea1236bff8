/*
 * Builds the app lock settings screen from two rounded lists of ViewProvider rows served by
 * ItemAdapter. Outside edition 110, the first list holds an invader camera switch and the password
 * error count row. The switch is forced off when the device lacks multiple cameras or camera
 * permission, and without multiple cameras both lists are also disabled and greyed. The second
 * list always holds one row that opens CheckAppLockPwdActivity to change the password. A
 * ScreenOffFinisher is registered in initViews and unregistered in onDestroy, and back navigation
 * returns to AppLockActivity with clear-top.
 */
package jp.velberia.kmsplus.appLock;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.ListItemView;
import jp.velberia.kmsplus.ScreenOffFinisher;
import jp.velberia.kmsplus.SwitchTextItem;
import jp.velberia.kmsplus.ViewProvider;

public class SettingActivity extends BaseActivity {
    class ItemAdapter extends BaseAdapter {
        private List<ViewProvider> items;

        public ItemAdapter(List<ViewProvider> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Ignores convertView and returns the view each provider holds, so each position
            // always shows its own provider's view and no row is recycled.
            return items.get(position).getView();
        }
    }

    ArrayList<ViewProvider> items = new ArrayList<>();
    ItemAdapter adapter;
    final AppPreferences settings = AppPreferences.getInstance(this);
    private boolean invaderEnabled;
    private ScreenOffFinisher manager;
    View.OnClickListener backClickListener3 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.launchActivityClearTop(SettingActivity.this, AppLockActivity.class);
        }
    };

    private boolean requestCameraPermission() {
        if (!AppUtils.requestPermission(getBaseContext(), SettingActivity.this, Manifest.permission.CAMERA,
                getResources().getString(R.string.splash_camera_auth),
                10000, 10000)) {
            return false;
        }
        return true;
    }

    private void initViews() {
        Log.d("SettingActivity", "init");
        manager = new ScreenOffFinisher(this);
        // Paired with unregister in onDestroy.
        manager.register();
        final ListView tabletModeSettings = (CornerListView) findViewById(R.id.cl_applock_setting);
        ListView pwdModeSettings = (CornerListView) findViewById(R.id.cl_applock_pwd_setting);

        if (!AppConfig.isEdition110()) {
            if (!AppUtils.hasMultipleCameras(this)) {
                Log.d("SettingActivity", "front camera is not available");
                // Turning the switch off here, before invaderEnabled is read below, makes the
                // camera row start unchecked on devices without multiple cameras.
                settings.setInvaderSwitch(false);
                tabletModeSettings.setEnabled(false);
                tabletModeSettings.setBackgroundResource(R.drawable.circle_corner_gray);
                pwdModeSettings.setEnabled(false);
                pwdModeSettings.setBackgroundResource(R.drawable.circle_corner_gray);
            } else {
                Log.d("SettingActivity", "front camera is available");
                tabletModeSettings.setBackgroundResource(R.drawable.circle_corner);
                pwdModeSettings.setBackgroundResource(R.drawable.circle_corner);
            }
            // A missing camera permission also turns the switch off, so a switch left on after a
            // denied request is reset the next time this screen is built.
            if(ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.d("SettingActivity","no access camera");
                settings.setInvaderSwitch(false);
            }
            invaderEnabled = settings.isInvaderSwitchOn();
            items.add(new SwitchTextItem(this,
                    getString(R.string.applock_setting_camera),
                    getString(R.string.applock_setting_camera_desc),
                    invaderEnabled) {
                @Override
                public void onClick() {
                    super.onClick();
                    Log.d("SettingActivity", "invader switch button is " + String.valueOf(settings.isInvaderSwitchOn()));
                    // The toggle reads the stored value rather than invaderEnabled, which holds
                    // only the initial state; turning the switch on stores true before the
                    // permission request is answered.
                    if (settings.isInvaderSwitchOn()) {
                        settings.setInvaderSwitch(false);
                    } else {
                        settings.setInvaderSwitch(true);
                        requestCameraPermission();
                    }
                }
            });

            String[] options = getResources().getStringArray(R.array.pwd_error_count);
            // The stored value is an index into options, the same value ErrorCountClickListener
            // writes, and it must lie within the array; for example, index 2 shows options[2] as
            // the right-hand text.
            int optionsIndex = settings.getInvaderPwdError();
            items.add(new ErrorCountItem(this,
                    this,
                    getString(R.string.applock_setting_pwd_error_count),
                    null,
                    options[optionsIndex],
                    options));

            adapter = new ItemAdapter(items);
            tabletModeSettings.setAdapter(adapter);
            tabletModeSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ((ViewProvider)parent.getItemAtPosition(position)).onClick();
                }
            });
        } else {
            // In edition 110 the first list gets no adapter, so it stays empty and only its
            // background is set.
            tabletModeSettings.setBackgroundResource(R.drawable.circle_corner);
            pwdModeSettings.setBackgroundResource(R.drawable.circle_corner);
        }
        // A new list is made instead of clearing the old one, because the first adapter keeps a
        // reference to the old list and clearing it would empty the camera list too.
        items = new ArrayList<>();
        items.add(new ListItemView(this,
                getString(R.string.strPrivacySettingsItemChangePrivacyPassword),null,null) {
            @Override
            public void onClick() {
                super.onClick();
                Intent intent = new Intent(getBaseContext(), CheckAppLockPwdActivity.class);
                intent.putExtra("show_type", 1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        adapter = new ItemAdapter(items);
        pwdModeSettings.setAdapter(adapter);
        pwdModeSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("SettingActivity", "click item");
                ((ViewProvider)parent.getItemAtPosition(position)).onClick();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Log.d("SettingActivity", "backpressed");
        // Overrides the default back handling to go to AppLockActivity with clear-top.
        AppUtils.launchActivityClearTop(SettingActivity.this, AppLockActivity.class);
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        setTitleRes(R.string.applock_setting);
        inflateContent(R.layout.activity_applock_setting);
        setBackClickListener(backClickListener3);
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("SettingActivity","onDestory");
        // manager is still null if the activity is destroyed before initViews has run.
        if (manager != null) {
            manager.unregister();
        }
    }
}
