package jp.velberia.kmsplus.appLock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.PhoneSafeService;
import jp.velberia.kmsplus.PurchaseTracker;
import jp.velberia.kmsplus.PushNotifyDialog;
import jp.velberia.kmsplus.TabBar;
import jp.velberia.kmsplus.privacy.PrivacySettings;

public class AppLockActivity extends BaseActivity {

    private ViewPager mViewPager = null;
    private TabBar mTabBars = null;
    private SparseArray<BaseAppLockPage> mPages = new SparseArray<BaseAppLockPage>();

    private AppListPage mUnlockPage;//没有加锁
    private AppListPage mLockedPage;//已经加锁

    private ScreenOffReceiver mReceiver = new ScreenOffReceiver();

    class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                finish();
            }
        }
    }

    private View.OnClickListener listener_back = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.launchActivityClearTop(AppLockActivity.this, NewMainActivity.class);
        }
    };
    private View.OnClickListener listner_setting = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent ac = new Intent();
            ac.setClass(AppLockActivity.this.getApplicationContext(), SettingActivity.class);
            startActivity(ac);
        }
    };
    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {
            mTabBars.setSelect(arg0);
            BaseAppLockPage page = mPages.get(arg0);
            page.reload();
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    private void setLockServiceRunning(boolean en) {
        Intent i = new Intent(AppLockActivity.this.getApplicationContext(), PhoneSafeService.class);
        Bundle b = new Bundle();
        b.putBoolean("run", en);
        b.putString("action", "action_app_lock");
        i.putExtras(b);
        this.startService(i);
    }

    private androidx.viewpager.widget.PagerAdapter createPagerAdapter() {

        final ArrayList<View> adapterViews = new ArrayList<>();
        adapterViews.add(mUnlockPage.getRootView());
        adapterViews.add(mLockedPage.getRootView());

        return new androidx.viewpager.widget.PagerAdapter() {

            @Override
            public int getCount() {
                return adapterViews.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ((ViewPager) container).addView(adapterViews.get(position));
                return adapterViews.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object
                    object) {
                ((ViewPager) container).
                        removeView(adapterViews.get(position));
            }

            @Override
            public boolean isViewFromObject(View arg0, Object arg1) {
                return (arg0 == arg1);
            }
        };
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 10000) {
            Log.d("AppLockBilling", "call back, and check again");
            initAppLock();
        }
    }

    private void initAppLock() {
        Log.d("AppLockBilling", "init");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AppUtils.checkUsageStatsPermission(this, 10000, getResources().getString(R.string.app_lock_permission));
        }

        boolean needSecure = (!AppConfig.isEdition110()) && (!(new PrivacySettings(this)).getBoolean("securityquestion_flag", false));
        if (needSecure) {
            final PushNotifyDialog dialog = new PushNotifyDialog(this);
            dialog.setTitleText(getString(R.string.app_lock_title));
            dialog.setContentText(getString(R.string.applock_securityquestion_recommand_description));
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.setPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    Intent intent = new Intent(getBaseContext(), SecurityQuestionSetActivity.class);
                    startActivity(intent);
                }
            });
            dialog.setNegativeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    AppLockActivity.this.finish();
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }

        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mReceiver, theFilter);

        setLockServiceRunning(true);

        //新增一个管理applock 被包含的package的page
        mLockedPage = new AppListPage(this, 1);
        //控制未加锁的page
        mUnlockPage = new AppListPage(this, 0);

        mPages.put(1, mLockedPage);
        mPages.put(0, mUnlockPage);

        initTabs();
        initViewPager();

        mUnlockPage.reload();
    }

    private void initTabs() {
        mTabBars = (TabBar) findViewById(R.id.app_lock_tab);
        mTabBars.addTab(0, getString(R.string.app_lock_nolock));
        mTabBars.addTab(1, getString(R.string.app_lock_haslock));
        mTabBars.setOnEventListener(new TabBar.OnTabClickListener() {
            @Override
            public void onTabClick(int index) {
                mViewPager.setCurrentItem(index);
            }
        });

    }

    private void initViewPager() {

        mViewPager = (ViewPager) findViewById(R.id.app_lock_viewpager);
        mViewPager.setAdapter(createPagerAdapter());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mViewPager.addOnPageChangeListener(onPageChangeListener);
        } else {
            mViewPager.setOnPageChangeListener(onPageChangeListener);
        }



    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("AppLockBilling", "onCreate");
        setTitleRes(R.string.app_lock_title);
        inflateContent(R.layout.activity_app_lock);
        setSettingClickListener(listner_setting);
        setBackClickListener(listener_back);
        super.onCreate(savedInstanceState);

        initAppLock();

        PurchaseTracker.reportLaunch(getBaseContext(), AppLockActivity.class.getSimpleName());

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    public void onBackPressed() {
        AppUtils.launchActivityClearTop(this, NewMainActivity.class);
    }

}
