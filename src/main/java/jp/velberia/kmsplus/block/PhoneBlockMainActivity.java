/*
 * Builds the tabbed block screen and keeps its data current. onCreate trims old call and SMS
 * records. setupTabs then creates the pages, wires the TabBar and ViewPager so each follows the
 * other, and registers the update receiver that onDestroy removes. Every onResume asks for phone
 * permissions and then contact permissions; only when both are granted are old records trimmed
 * again and all pages refreshed. Results for request codes 1 and 2 carry contact lists that are
 * restored into BlockContactStore's allow and block lists.
 */
package jp.velberia.kmsplus.block;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.PurchaseTracker;
import jp.velberia.kmsplus.TabBar;
import jp.velberia.kmsplus.privacy.PrivacyCommon;

/**
 * Tabbed screen of blocked SMS and call logs plus block and allow lists. All pages refresh on the
 * "jp.velberia.kmsplus.block_message" broadcast.
 */
public class PhoneBlockMainActivity extends BaseActivity{
    private TabBar tabBar;
    private ViewPager viewPager;
    private BlockPagerAdapter pagerAdapter;
    private List<BlockItemView> pages;
    private UpdateReceiver updateReceiver = new UpdateReceiver();
    private int smsCount;
    private int callCount;

    /**
     * Shared by all pages, which get it in their constructors. A message with what 1 must carry a
     * HashMap whose "view" entry is a BlockItemView and whose "data" entry is the list to bind to
     * it.
     */
    private static final Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what == 1)
            {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
                ((BlockItemView)map.get("view"))
                    .bind((List)map.get("data"));
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Adds the label and the page in one call so that tab numbers and page indexes stay aligned.
     */
    private void addTab(TabBar bar, List<BlockItemView> views, int tabNo, int resId, BlockItemView view) {
        bar.addTab(tabNo, this.getString(resId));
        views.add(view);
    }
    private void requestPhonePermissions(){
        boolean permissionGranted = AppUtils.requestPermissions(getBaseContext(),this, new String[] {
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE,
                // TelecomManager.endCall, which ends blocked calls, needs this one
                Manifest.permission.ANSWER_PHONE_CALLS

        }, getResources().getString(R.string.splash_tel_auth), 10000, 10000);
        // The contact request and the page refresh follow only when AppUtils.requestPermissions
        // reports true; otherwise the chain stops and onResume asks again next time.
        if(permissionGranted){
            Log.d("PhoneBlockMain", "provider permission granted");
        } else {
            return;
        }
        requestContactPermissions();
    }

    private void requestContactPermissions() {
        boolean permissionGranted = AppUtils.requestPermissions(getBaseContext(), this,
                new String[] {
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS
                }, getResources().getString(R.string.splash_contact_auth), 10002, 10002);
        if (permissionGranted) {
            Log.d("PhoneBlockMain", "provider permission granted");
        } else {
            return;
        }
        // Trimming comes before the refresh so the pages do not show entries that are being
        // removed.
        cleanOldRecords();
        for(BlockItemView v : pages) {
            v.refresh();
        }
    }

    private void cleanOldRecords() {
        long cleanTimes = System.currentTimeMillis();
        // Setting 0 keeps 7 days, setting 1 keeps 30 days, and 2 or any other value keeps
        // everything.
        switch (BlockPreferences.getInstance(this).getHistorySaveTime()) {
            case 0:
                // 7 days is 604,800,000 ms, which fits in an int, so this product does not
                // overflow.
                cleanTimes -= 7*24*60*60*1000;
                break;
            case 1:
                // 30 days is 2,592,000,000 ms, above the int maximum of 2,147,483,647, so the long
                // literal 30L is needed. With int arithmetic the product would wrap to
                // -1,702,967,296 and the cutoff would land in the future.
                cleanTimes -= 30L*24*60*60*1000;
                break;
            case 2:
            default:
                cleanTimes = 0;
        }
        // A cutoff of 0 means nothing is trimmed.
        if (cleanTimes != 0) {
            PhoneBlockCallManager.getInstance(this).clearCallsBefore(cleanTimes);
            SmsBlockManager.getInstance(this).clearSmsBefore(cleanTimes);
        }
    }

    private void setupTabs() {
        // The counters start from the sizes of the store's first and second lists and grow in
        // onActivityResult.
        smsCount = BlockContactStore.getInstance(getBaseContext()).getFirstList().size();
        callCount = BlockContactStore.getInstance(getBaseContext()).getSecondList().size();  
        tabBar = (TabBar) findViewById(R.id.activity_phone_block_main_bar);

        pages = new ArrayList<BlockItemView>();
        // Without the SMS tab, offset 1 shifts the other tabs down: call log becomes tab 0, block
        // list 1 and allow list 2. These match their indexes in pages, so a tab number works
        // directly as a pager position. The standard edition has four tabs, 0 to 3.
        int offset = 0;
        if (AppConfig.isStandardEdition()) {
            addTab(tabBar, pages, 0, R.string.phone_block_sm, new SmsLogPage(uiHandler, this));
            offset = 0;
        } else {
            offset = 1;
        }
        addTab(tabBar, pages, 1 - offset, R.string.phone_block_call, new CallLogPage(uiHandler, this));
        // The last constructor argument selects the list, 1 for the block list and 2 for the allow
        // list, matching the tab labels.
        addTab(tabBar, pages, 2 - offset, R.string.phone_block_black_list, new BlockListPage(uiHandler, this, 1));
        addTab(tabBar, pages, 3 - offset, R.string.phone_block_white_list, new BlockListPage(uiHandler, this, 2));

        tabBar.setOnEventListener(new TabBar.OnTabClickListener() {
            @Override
            public void onTabClick(int tabNo) {
                viewPager.setCurrentItem(tabNo);
            }
        });

        viewPager = (ViewPager) findViewById(R.id.activity_phone_block_main_viewpager);
        pagerAdapter = new BlockPagerAdapter();
        this.pagerAdapter.addPages(pages);
        viewPager.setAdapter(pagerAdapter);
        // On API 24 and later the listener is added; earlier versions use the older
        // single-listener setter.
        if (Build.VERSION.SDK_INT >= 24) {
            viewPager.addOnPageChangeListener(pageListener);
        } else {
            viewPager.setOnPageChangeListener(pageListener);
        }

        IntentFilter intentFilter = new IntentFilter("jp.velberia.kmsplus.block_message");
        // Registered here and unregistered in onDestroy, so the pages are refreshed on the
        // broadcast for the whole life of the activity.
        this.registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Only result code 1000 carries a "data" list to restore; any other result is ignored.
            if (resultCode != 1000) {
                return;
            }
            PrivacyCommon.ContactList contactList = new PrivacyCommon.ContactList((ArrayList)data.getSerializableExtra("data"));
            BlockContactStore.getInstance(getBaseContext()).restoreAllowList(contactList);
            // Each import adds its size to the counter, and the review dialog appears when the new
            // total is even. Example: smsCount 3 plus an import of 1 gives 4, so the dialog shows;
            // a further import of 1 gives 5, and it does not.
            smsCount += contactList.size();
            if (smsCount % 2 == 0) {
                AppUtils.showReviewDialog(this);
            }
        } else if (requestCode == 2) {
            if (resultCode != 1000) {
                return;
            }
            PrivacyCommon.ContactList contactList = new PrivacyCommon.ContactList((ArrayList)data.getSerializableExtra("data"));
            BlockContactStore.getInstance(getBaseContext()).restoreBlockList(contactList);
            callCount += contactList.size();
            if (callCount % 2 == 0) {
                AppUtils.showReviewDialog(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTitleRes(R.string.title_phone_block);
        inflateContent(R.layout.activity_phone_block_main);
        setSettingClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), PhoneBlockSetActivity.class);
                PhoneBlockMainActivity.this.startActivity(intent);
            }

        });
        super.onCreate(savedInstanceState);

        // Runs before setupTabs so the pages are built over already trimmed data.
        cleanOldRecords();
        setupTabs();
        PurchaseTracker.reportLaunch(this.getBaseContext(), this.getClass().getSimpleName());
    }

    class BlockPagerAdapter extends PagerAdapter {
        /**
         * A separate list of pages, filled once by addPages from setupTabs.
         */
        private List<BlockItemView> pages = new ArrayList<BlockItemView>();

        public void addPages(List<BlockItemView> list) {
            this.pages.addAll(list);
        }


        @Override
        public int getCount() {
            return pages.size();
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page's root view itself as the key, so an identity check
            // is enough.
            return view == object;
        }
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager pager = (ViewPager) container;
            // Removes the same root view that instantiateItem added for this position, so the page
            // can be attached again when it scrolls back into range.
            pager.removeView(((BlockItemView)pages.get(position)).getRootView());
        }
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            BlockItemView item = pages.get(position);
            View v = item.getRootView();
            ViewPager pager = (ViewPager) container;
            pager.addView(v);
            return v;
        }

    }

    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }
        @Override
        public void onPageSelected(int pageNo) {
            // Keeps the tab highlight in step with swipes; the tab click listener handles the
            // other direction.
            tabBar.setSelect(pageNo);
        }
    };


    @Override
    protected void onResume() {
        requestPhonePermissions();
        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        this.unregisterReceiver(this.updateReceiver);
        super.onDestroy();
    }

    class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("jp.velberia.kmsplus.block_message"))
            {
                Log.d("BlockMessageReceiver", "update view");
                for (BlockItemView v : pages) {
                    v.refresh();
                }
            }
        }
    }
}
