/*
 * Runs the app's home screen, whose layout, shortcut grid, policy overlay and permission chain
 * change with the AppConfig edition flags. onCreate inflates a layout chosen by screen size and
 * edition, then initStartupSteps shows one-time dialogs, starts the permission chain and builds
 * the shortcut pager. One of the initItemList methods fills shortcutItems through addShortcut;
 * setupViewPager then cuts that list into GridView pages inside ShortcutPagerAdapter. Permission
 * steps run in the order storage, contacts, an optional VPN prompt, then overlay, and each step is
 * re-entered from onRequestPermissionsResult or onActivityResult by its request code. onResume
 * refreshes the exam score and shortcut items and may verify the serial online on a background
 * thread.
 */
package jp.velberia.kmsplus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.velberia.kmsplus.anti.AntiScanMainActivity;
import jp.velberia.kmsplus.anti.AppViewBinder;
import jp.velberia.kmsplus.appLock.AppLockPwdActivity;
import jp.velberia.kmsplus.appManager.AppManagerMainActivity;
import jp.velberia.kmsplus.appManager.PermissionActivityX;
import jp.velberia.kmsplus.block.PhoneBlockMainActivity;
import jp.velberia.kmsplus.bluelightcut.BlueLightCutMainActivity;
import jp.velberia.kmsplus.burglar.BurglarLoginActivity;
import jp.velberia.kmsplus.burglar.BurglarMainActivity;
import jp.velberia.kmsplus.burglar.BurglarPrefs;
import jp.velberia.kmsplus.burglar.BurglarSettingActivity;
import jp.velberia.kmsplus.clear.PhoneClearMainActivity;
import jp.velberia.kmsplus.dnsProxy.VhostsService;
import jp.velberia.kmsplus.exam.ExamStateStore;
import jp.velberia.kmsplus.exam.PhoneExamMainActivity;
import jp.velberia.kmsplus.home.HomeFragment;
import jp.velberia.kmsplus.privacy.CheckPwdActivity;
import jp.velberia.kmsplus.privacy.PrivacySettings;
import jp.velberia.kmsplus.procesManager.ProcessManageActivity;
import jp.velberia.kmsplus.push.PushDatabase;
import jp.velberia.kmsplus.safeBrowser.TabSwitcherWebActivity;
import jp.velberia.kmsplus.traffic.TrafficDefenseActivity;
import jp.velberia.kmsplus.traffic.TrafficDefenseMainActivity;

/**
 * Home screen of the app. Which layout, shortcut grid, policy overlay and permission chain appear
 * depends on the AppConfig edition, so most methods branch on those flags.
 */
public class NewMainActivity extends BaseAppCompatActivity {
    /**
     * Shared by both one-time start dialogs; each builder overwrites it, and the button listeners
     * cancel whatever dialog it holds when they run.
     */
    AlertDialog startDialog;
    AlertDialog burglarPasswordDialog;
    /**
     * Each entry maps "ItemImage" to a drawable id, "ItemText" to the title, "intent" to the
     * launch Intent (null for padding cells) and "ItemUpdate" to a ShortcutUpdater. The same map
     * objects are shared with the per-page adapter lists, so edits made here in onResume show up
     * after the adapters are notified.
     */
    private List<HashMap<String, Object>> shortcutItems;
    /**
     * One SimpleAdapter per pager page, in page order; onResume notifies each of them after the
     * shortcut maps change.
     */
    private List<SimpleAdapter> gridAdapters;
    private SquareViewPager viewPager;
    private ShortcutPagerAdapter pagerAdapter;
    /**
     * One dot per pager page, in page order; onPageSelected uses the page index to pick which dot
     * is drawn as selected.
     */
    private List<ImageView> pageIndicators;
    /**
     * Time of the last back press that showed the exit toast; 0 means none yet, which makes the
     * first press always count as outside the window.
     */
    private long lastBackPressTime = 0;
    /**
     * Stays null unless setupPolicy inflated the policy stub, so the agree handler does nothing
     * when the overlay was never shown.
     */
    private View policyView;
    /**
     * The three request codes are handed to the permission helper and compared in both result
     * callbacks; they must stay distinct from each other, from 15 (VPN consent) and from 10004
     * (overlay).
     */
    private int contactsRequestCode = 10001;
    private int storageRequestCode = 10002;
    private int miscRequestCode = 10003;


    /**
     * Handles taps on the policy overlay. The overlay root is also registered, and since its id
     * matches no case its taps do nothing, but as a clickable view it keeps them from reaching the
     * screen underneath.
     */
    View.OnClickListener policyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.agree_policy:
                    if (policyView != null) {
                        // Writing false to "agree" is what setupPolicy and onCreate read as
                        // already accepted, so the overlay stays hidden on later starts.
                        SharedPreferences sharepreferences = getSharedPreferences("DataSave",MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharepreferences.edit();
                        editor.putBoolean("agree", false);
                        editor.apply();
                        policyView.setVisibility(View.GONE);
                        // On the Google Play edition the permission chain starts from here after
                        // acceptance; other editions that hide the header fade the header title
                        // and icon to fully transparent instead.
                        if (AppConfig.isGooglePlay()) {
                            requestStoragePermission();
                        } else if (AppConfig.hidesHeaderAfterPolicy()) {
                            TextView newTitle = (TextView)findViewById(R.id.layout_header_title);
                            ImageView newIcon = (ImageView) findViewById(R.id.layout_header_backbutton);
                            newTitle.setAlpha(0);
                            newIcon.setAlpha(0);
                        }
                    }
                    break;
                case R.id.disagree_policy:
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == contactsRequestCode) {
            requestContactsPermission();
        } else if (requestCode == storageRequestCode) {
            requestStoragePermission();
        } else if (requestCode == miscRequestCode) {

        } else if (requestCode == 15) {
            checkOverlayPermission();
            if (resultCode == RESULT_OK)
                startService(new Intent(this, VhostsService.class).setAction(VhostsService.ACTION_CONNECT));
        }
    }

    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(getApplicationContext(), R.string.retry_exit,
                    Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setBackButtonIcon(R.drawable.main_icon);
        setHeaderTitle(getString(R.string.app_name));
        setSettingClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent setIntent = new Intent(NewMainActivity.this, PhoneSafeSetActivity.class);
                startActivity(setIntent);
            }
        });
        super.onCreate(savedInstanceState);
        hideDefaultHeader();
        showCustomHeader();
        // Small screens take the compact layout before any edition test, so a small-screen
        // scan-only or Oem5kms device still gets that compact layout.
        if (jp.velberia.kmsplus.anti.AppUtils.isSmallScreen(this)) {
            inflateContent(R.layout.activity_main_new_small);
        } else if (AppConfig.isScanOnly()) {
            inflateContent(R.layout.activity_main_new_tone);
        } else if (AppConfig.isOem5kms()) {
            inflateContent(R.layout.activity_main_draggable);
            // The fragment is added only on a fresh start; after recreation the fragment manager
            // restores the one already added, and adding again would stack a second copy in the
            // container.
            if (savedInstanceState == null) {
                showFragment(HomeFragment.newInstance());
            }
        } else {
            inflateContent(R.layout.activity_main_new);

        }
        Log.d("NewMainActivity", "onCreate");
        initStartupSteps();
        if (AppConfig.showsPolicy()) {
            setupPolicy();
        }
        // For editions that hide the header once the policy is accepted, a stored false for
        // "agree" makes the header title and back icon transparent on every later start.
        if (AppConfig.hidesHeaderAfterPolicy())
        {
            SharedPreferences sharepreferences = getSharedPreferences("DataSave", MODE_PRIVATE);
            if(!sharepreferences.getBoolean("agree", true))
            {
                ImageView newBackIcon = (ImageView) findViewById(R.id.layout_header_backbutton);
                TextView newTitle = (TextView)findViewById(R.id.layout_header_title);
                newBackIcon.setAlpha(0);
                newTitle.setAlpha(0);
            }
        }
    }

    /**
     * Order matters here: dialogs first, then the permission chain, the update check, the
     * phone-check card, the device-id call and finally the shortcut area. Each step looks up views
     * from the layout inflated in onCreate.
     */
    private void initStartupSteps() {
        setupOem12Link();
        showOem12StartDialog();
        showOem12V33StartDialog();
        showBurglarPasswordDialog();
        // On API 15 and below the protection service starts at once and the whole storage,
        // contacts, VPN and overlay chain is skipped.
        if (Build.VERSION.SDK_INT <= 15) {
            startService(new Intent(getBaseContext(), PhoneSafeService.class));
        } else {
            AppPreferences prefs = AppPreferences.getInstance(this);
            // The chain starts here unless the edition is Google Play and AppPreferences already
            // reports agreement; otherwise the policy agree button starts it.
            if (!AppConfig.isGooglePlay() || !prefs.isAgreed()) {
                requestStoragePermission();
            }

        }
        maybeRunScan();
        if (!AppConfig.isOem5kms()) {
            setupPhoneCheck();
        }

        // With an empty stored device id the version info is built; once an id exists only the
        // device name is saved.
        if (AppConfig.usesBurglarLogin() || AppConfig.isOem12()) {
            if ("".equals(jp.velberia.kmsplus.BurglarPrefs.getDeviceId(getBaseContext()))) {
                BurglarApi.buildVersionInfo(getBaseContext());
            } else {
                BurglarApi.saveDeviceName(getBaseContext());
            }
        }
        // The scan-only layout has a single scan button and no pager; Oem5kms gets neither,
        // because its content comes from HomeFragment.
        if (AppConfig.isScanOnly()) {
            ImageButton scanButton = (ImageButton) findViewById(R.id.tone_scan);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(NewMainActivity.this, AntiScanMainActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            if (!AppConfig.isOem5kms()) {
                setupViewPager();
            }
        }
    }

    /**
     * Only the Oem12 layout has the link view, which opens a fixed web address in whatever app
     * handles ACTION_VIEW.
     */
    private void setupOem12Link() {
        if (AppConfig.isOem12()) {
            TextView oem12Link = (TextView) findViewById(R.id.oem12_jump_url);
            oem12Link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = "http://www.mall.example/shop/default.aspx?bannerid=ml22_KnYwZ0OI&excid=CPCyahodk_1306&exmid=CPC&exsid=yaho";
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });

        }

    }

    @SuppressLint("NewApi")
    private void setupPhoneCheck() {
        ImageView checkIcon = (ImageView) findViewById(R.id.main_phone_check);
        LinearLayout checkLayout = (LinearLayout) findViewById(R.id.ll_main_top);
        checkIcon.setBackgroundResource(R.drawable.circle);

        TextView checkDesc = (TextView) findViewById(R.id.main_phone_check_desc);
        if (AppConfig.isOem12() || AppConfig.isOem53()) {
            checkDesc.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.white));
        }
        // The resource string is a format pattern with one integer slot, filled with the number of
        // days since install taken from AppPreferences.
        String phoneSafeInstallDayString = getString(R.string.phone_safe_install_day);
        AppPreferences settings = AppPreferences.getInstance(getBaseContext());
        int phoneSafeInstallDay = settings.getInstallDays();
        phoneSafeInstallDayString = String.format(phoneSafeInstallDayString,
                phoneSafeInstallDay);
        checkDesc.setText(phoneSafeInstallDayString);

        Button checkButton = (Button) findViewById(R.id.main_phone_check_button);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(
                        NewMainActivity.this,
                        PhoneExamMainActivity.class);
                startActivity(intent);
            }


        });
    }

    /**
     * Builds the shortcut pager: picks the edition's item list, works out the page count, adds one
     * dot per page, and creates a GridView with its own SimpleAdapter for each page.
     */
    private void setupViewPager() {
        pagerAdapter = new ShortcutPagerAdapter();
        viewPager = (SquareViewPager) findViewById(R.id.main_viewpager);
        viewPager.setAdapter(pagerAdapter);

        // Both branches register the same listener; only the registration method differs by API
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            viewPager.addOnPageChangeListener(pageChangeListener);
        } else {
            //noinspection deprecation
            viewPager.setOnPageChangeListener(pageChangeListener);
        }
        
            // The first matching flag wins, so the order of these tests decides which list an
            // edition gets; Oem53 reuses the Oem12 list.
            if (AppConfig.isGenericEdition()) {
                Log.d("NewMainActivity", "Others");
                initItemList();
            } else if (AppConfig.isScanOnly()) {
                initItemListForScan();
            } else if (AppConfig.isOem13()) {
                Log.d("NewMainActivity", "OEM13");
                initItemListForOem13();
            } else if (AppConfig.isGooglePlay()) {
                Log.d("NewMainActivity", "GP");
                initItemListForOem();
            } else if (AppConfig.isOem5kms()) {
                Log.d("NewMainActivity", "OEM5kms");
                initItemList();
            } else if (AppConfig.isOem52()) {
                Log.d("NewMainActivity", "OEM52 Nordwind");
                initItemListForOem52();
            } else if (AppConfig.isOem12()) {
                Log.d("NewMainActivity", "OEM12 Brightmall");
                initItemListForOem12();
            } else if (AppConfig.isOem53()) {
                Log.d("NewMainActivity", "OEM53 Brightmall DX");
                initItemListForOem12();
            } else {
                Log.d("NewMainActivity", "non-OEM13");
                initItemListForNonOem();
            }

        // Each page holds two rows of gridColumns cells. Example: 2 columns give 4 cells per page,
        // so 12 items make ceil(12/4) = 3 pages; on a small screen 1 column gives 2 cells per page
        // and the same 12 items make 6 pages.
        int gridColumns = getGridColumns();
        int onePageCount = gridColumns * 2;
        int pageCount = (int) Math.ceil(shortcutItems.size() / (double) (onePageCount));

        setupPagePoints(pageCount);
        // The aspect ratio is derived from the same row and column counts, so each page is sized
        // to fit its grid cells.
        viewPager.setAspectRatio(2, gridColumns);

        // 添加shortcutItem list到 viewpager中
        for (int page = 0; page < pageCount; page++) {
            List<HashMap<String, Object>> adapterItems = new ArrayList<>();
            for (int i = 0; i < onePageCount; i++) {
                // Items are taken in list order. Example: with 4 per page, page 1 takes indexes 4
                // to 7, and the last page stops early when the list runs out.
                int itemIndex = page * onePageCount + i;
                if (itemIndex >= shortcutItems.size()) {
                    break;
                }
                adapterItems.add(shortcutItems.get(itemIndex));
            }
            // Stops the loop when a page would get no items, so no empty grid page is created;
            // with an empty list the page count is already 0.
            if (adapterItems.isEmpty()) {
                break;
            }

            GridView pageGrid = (GridView) getLayoutInflater().inflate(R.layout.layout_gridview_new, null);
            // Each page's adapter binds "ItemImage" to the icon view and "ItemText" to the label
            // through AppViewBinder; its list holds the same maps as shortcutItems, not copies.
            SimpleAdapter gridAdapterItem = new SimpleAdapter(this,
                    adapterItems, R.layout.grid_item_new,
                    new String[]{"ItemImage", "ItemText"}, new int[]{
                    R.id.ItemImage, R.id.TextView01});

            gridAdapterItem.setViewBinder(new AppViewBinder());

            pageGrid.setAdapter(gridAdapterItem);
            pageGrid.setOnItemClickListener(new ShortcutClickListener());

            gridAdapters.add(gridAdapterItem);
            pagerAdapter.addPage(pageGrid);
        }
    }

    /**
     * Shows a one-time notice only on Oem12 when the installed versionCode equals one specific
     * value. A failed package lookup leaves info null, which skips the dialog.
     */
    private void showOem12StartDialog() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        AppPreferences prefs = AppPreferences.getInstance(NewMainActivity.this);
        // Because of the && order, the first-start flag is consumed on any Oem12 start, before the
        // versionCode is compared, and is never touched on other editions.
        if (AppConfig.isOem12() && prefs.consumeOem31FirstStart()) {

            if (info != null && info.versionCode == 4000301) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(
                        R.layout.show_oem12_start_dialog, null);

                startDialog = new AlertDialog.Builder(NewMainActivity.this).create();
                startDialog.setCanceledOnTouchOutside(false);

                Button cancelButton = (Button) layout.findViewById(R.id.push_notify_dialog_negative_button);
                cancelButton.setText(getString(R.string.dialog_close_button));
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDialog.cancel();
                    }
                });
                Button gotoButton = (Button) layout.findViewById(R.id.push_notify_dialog_positive_button);
                gotoButton.setText(getString(R.string.dialog_open_button));
                gotoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = "http://info.vendor.example/support/2014/11/4031.html";
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                        startDialog.cancel();
                    }
                });
                // The same notice text and link are also recorded in PushDatabase with type 2,
                // independent of which button the user later taps.
                PushDatabase.insertNotification(getApplicationContext(), 2, getString(R.string.app_name), getString(R.string.oem12_first_start_content), "http://info.vendor.example/support/2014/11/4031.html");
                startDialog.show();
                // The custom layout is set after show(), so it replaces the dialog's window
                // content.
                startDialog.setContentView(layout);
            }
        }
    }

    /**
     * Same flow as showOem12StartDialog with its own first-start flag, its own versionCode, body
     * text and link; it reuses the startDialog field.
     */
    private void showOem12V33StartDialog() {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        AppPreferences prefs = AppPreferences.getInstance(this);
        if (AppConfig.isOem12() && prefs.consumeOem33FirstStart()) {

            if (info != null && info.versionCode == 4000303) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(
                        R.layout.show_oem12_start_dialog, null);

                startDialog = new AlertDialog.Builder(this).create();
                startDialog.setCanceledOnTouchOutside(false);

                TextView content = (TextView) layout.findViewById(R.id.push_notify_dialog_content);
                content.setText(R.string.oem12_v33_first_start_content);

                Button cancelButton = (Button) layout.findViewById(R.id.push_notify_dialog_negative_button);
                cancelButton.setText(getString(R.string.dialog_close_button));
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDialog.cancel();
                    }
                });
                Button gotoButton = (Button) layout.findViewById(R.id.push_notify_dialog_positive_button);
                gotoButton.setText(getString(R.string.dialog_open_button));
                gotoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String url = "http://info.vendor.example/support/2015/02/post-2.html";
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);

                        startDialog.cancel();
                    }
                });
                PushDatabase.insertNotification(getApplicationContext(), 2, getString(R.string.app_name), getString(R.string.oem12_v33_first_start_content), "http://info.vendor.example/support/2015/02/post-2.html");
                startDialog.show();
                startDialog.setContentView(layout);
            }
        }
    }


    /**
     * Builds the list of editions that get the unlock-password prompt. Example: 200 to 222 without
     * 216 adds 22 values, 300, 310, 320 and 321 add 4, and 100 to 105 without 104 adds 5, for 31
     * values.
     */
    private void showBurglarPasswordDialog() {
        ArrayList<Integer> burglarProtecVersions = new ArrayList<>();

        for (int i = 200; i <= 222; i++) {
            if (i == 216) {
                continue;
            }
            burglarProtecVersions.add(i);
        }
        for (int i = 300; i <= 320; i += 10) {
            burglarProtecVersions.add(i);
            if (i == 320) {
                burglarProtecVersions.add(i + 1);
            }
        }
        for (int i = 100; i <= 105; i++) {
            if (i == 104) {
                continue;
            }
            burglarProtecVersions.add(i);
        }
        int versionIndex = burglarProtecVersions.indexOf(AppConfig.edition);
        // The prompt appears only for a listed edition, with the burglar feature turned on, while
        // the one-time flag is still available, and with no unlock password stored yet; the flag
        // is consumed only when the first two checks pass.
        if (versionIndex != -1 && BurglarPrefs.isOpened(this) && AppPreferences.getInstance(this).consumeShowUnlockDlg() && TextUtils.isEmpty(BurglarPrefs.getUnlockPassword(this))) {

            // A six-digit password is generated and saved before the dialog shows, so it is kept
            // even if the dialog is dismissed straight away; the dialog only tells the user its
            // value.
            String password = AppUtils.randomDigits(6);
            BurglarPrefs.setUnlockPassword(this, password);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.show_oem12_start_dialog, null);
            burglarPasswordDialog = new AlertDialog.Builder(this).create();
            burglarPasswordDialog.setCanceledOnTouchOutside(false);
            TextView content = (TextView) layout.findViewById(R.id.push_notify_dialog_content);
            content.setText(String.format(getString(R.string.burglar_unlock_dlg_content), password));
            Button cancelButton = (Button) layout.findViewById(R.id.push_notify_dialog_negative_button);
            // The left button, labelled modify, opens the burglar settings screen; the right one
            // only closes the dialog.
            cancelButton.setText(getString(R.string.modify));

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(NewMainActivity.this, BurglarSettingActivity.class));
                    burglarPasswordDialog.cancel();
                }
            });

            Button gotoButton = (Button) layout.findViewById(R.id.push_notify_dialog_positive_button);
            gotoButton.setText(getString(R.string.cancer));
            gotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    burglarPasswordDialog.cancel();
                }
            });

            burglarPasswordDialog.show();
            burglarPasswordDialog.setContentView(layout);

        }
    }

    /**
     * VpnService.prepare returns null once the user has already consented, so the consent result
     * path is reached directly with RESULT_OK and the service starts without a prompt.
     */
    private void requestVpnPermission() {
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, 15);
        } else {
            onActivityResult(15, RESULT_OK, null);
        }
    }

    /**
     * Appends one cell to shortcutItems in call order, so the order of calls in each initItemList
     * method is the order on the grid. The updater is called from onResume.
     */
    private void addShortcut(int imageResource, String title, Intent intent, ShortcutUpdater updater) {
        HashMap<String, Object> hashMap = new HashMap<>();
        HashMap<String, Object> item = new HashMap<>();
        item.put("ItemImage", imageResource);
        item.put("ItemText", title);
        item.put("intent", intent);
        item.put("ItemUpdate", updater);

        shortcutItems.add(item);
    }




    /**
     * Adds one 15 by 15 pixel dot per page, each wrapped in a layout with 4 pixels of side
     * padding; the first dot starts selected to match the pager's first page.
     */
    private void setupPagePoints(int count) {
        pageIndicators = new ArrayList<>();
        ViewGroup indicatorGroup = (ViewGroup) findViewById(R.id.main_points);
        for (int i = 0; i < count; i++) {
            LinearLayout layout = new LinearLayout(this);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(params);
            layout.setPadding(4, 0, 4, 0);
            ImageView pointImage = new ImageView(this);
            pointImage.setLayoutParams(new ViewGroup.LayoutParams(15, 15));
            pageIndicators.add(pointImage);
            if (i == 0) {
                pageIndicators.get(i).setBackgroundResource(R.drawable.page_point_selected);
            } else {
                pageIndicators.get(i).setBackgroundResource(R.drawable.page_point_normal);
            }
            layout.addView(pointImage);
            indicatorGroup.addView(layout);
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            for (int i = 0; i < pageIndicators.size(); i++) {
                if (i == arg0) {
                    pageIndicators.get(i).setBackgroundResource(R.drawable.page_point_selected);

                } else {
                    pageIndicators.get(i).setBackgroundResource(R.drawable.page_point_normal);
                }
            }
        }
    };

    // Pads the shortcut list with empty cells up to a multiple of four.
    private void padShortcuts() {
        // Example: 7 items give 4 - 7 % 4 = 1 padding cell, making 8; 8 items give 4, which fails
        // the < 4 test, so nothing is added. Padding cells have no icon, an empty title and a null
        // intent, which the click listener ignores. A null or empty list is left unchanged.
        try {
            if (shortcutItems != null && shortcutItems.size() > 0) {

                int count = shortcutItems.size();
                int lastC = 4 - count % 4;
                if (lastC < 4) {
                    for (int i = 0; i < lastC; i++) {
                        addShortcut(0, "", null, new ShortcutUpdater());
                    }
                }
            }
        } catch (Exception e) {

            return;
        }
    }


    /**
     * Item list for the generic editions (and Oem5kms). Edition 300 starts the permission and lock
     * cells with their off icons; the other editions always show the normal icons.
     */
    private void initItemList() {
        Log.d("NewMainActivity", "initItemList");
        shortcutItems = new ArrayList<>();
        gridAdapters = new ArrayList<>();

        // 反病毒
        Intent virusScanIntent = new Intent(this, AntiScanMainActivity.class);
        addShortcut(R.drawable.short_cut_anti_scan, getString(R.string.anti_scan), virusScanIntent, new ShortcutUpdater());

        // 盗撮防犯
        Intent burglarContainerIntent = new Intent(this, BurglarMainActivity.class);
        addShortcut(R.drawable.short_cut_privacy_protection, getString(R.string.title_burglar), burglarContainerIntent, new ShortcutUpdater());

        // The call and SMS block cell is listed only below API 27.
        if (Build.VERSION.SDK_INT < 27) {
            Intent callSmsIntent = new Intent(this, PhoneBlockMainActivity.class);
            addShortcut(R.drawable.short_cut_block_call, getString(R.string.title_phone_block), callSmsIntent, new ShortcutUpdater());
        }

        // 隐私空间
        PrivacySettings privacySettings = new PrivacySettings(NewMainActivity.this);
        // The privacy space title comes from PrivacySettings, with the default string when no
        // custom name is stored.
        String name = privacySettings.getString("privacy_space_show_name",
                null);
        if (name == null) {
            name = getString(R.string.title_secret_protect);
        }

        // 隐私空间
        Intent privacySpaceIntent = new Intent(this, CheckPwdActivity.class);
        privacySpaceIntent.putExtra("show_type", 0);

        // This updater re-reads the stored name on each onResume, so a renamed privacy space shows
        // its new title without rebuilding the grid.
        addShortcut(R.drawable.shield_icon, name, privacySpaceIntent,
                new ShortcutUpdater() {
                    @Override
                    public void updateItem(HashMap<String, Object> item) {
                        PrivacySettings privacySettings = new PrivacySettings(getBaseContext());
                        String newName = privacySettings.getString("privacy_space_show_name", null);
                        if (newName == null) {
                            newName = getString(R.string.title_secret_protect);
                        }
                        item.put("ItemText", newName);
                        super.updateItem(item);
                    }
                });

        // 软件管理
        Intent appManageIntent = new Intent(this, AppManagerMainActivity.class);
        addShortcut(R.drawable.shield_pkg_group_icon,
                getString(R.string.title_app_mgr), appManageIntent, new ShortcutUpdater());


        // 流量管理
        Intent speedIntent = new Intent(this, TrafficDefenseActivity.class);
        addShortcut(R.drawable.short_cut_flow_traffic, getString(R.string.title_net_traffic_defense), speedIntent, new ShortcutUpdater());

    if (AppConfig.edition == 300) {

        Intent intent = new Intent(this,
                PermissionActivityX.class);
        // The icon starts in its off state until the upgrade flag is true; onResume finds this
        // cell by its title text and swaps in the normal icon once the flag is set.
        addShortcut(!AppPreferences.getInstance(this).getUpgradePrivacy(false) ? R.drawable.permission_off : R.drawable.permission, getString(R.string.app_mgr_permission_mgr), intent,
                new ShortcutUpdater());



        Intent lockIntent = new Intent(this, AppLockPwdActivity.class);
        //安全锁
        addShortcut(!AppPreferences.getInstance(this).getUpgradeApplock(false) ? R.drawable.app_lock_off : R.drawable.app_lock, getString(R.string.app_lock_title), lockIntent, new ShortcutUpdater());

        // 手机清理
        Intent cleanIntent = new Intent(this, PhoneClearMainActivity.class);
        addShortcut(R.drawable.main_clean_icon_pressed,
                getString(R.string.title_phone_clear), cleanIntent,
                new ShortcutUpdater());



        // Android 7.0 禁止使用
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // 进程管理
            Intent advIntent = new Intent(this, ProcessManageActivity.class);
            addShortcut(R.drawable.short_cut_program_manager,
                    getString(R.string.title_process_mgr), advIntent,
                    new ShortcutUpdater());
        }

        padShortcuts();

    } else {


        Intent intent = new Intent(this,
                PermissionActivityX.class);

        addShortcut(R.drawable.permission, getString(R.string.app_mgr_permission_mgr), intent,
                new ShortcutUpdater());



        Intent lockIntent = new Intent(this, AppLockPwdActivity.class);
        //安全锁
        addShortcut(R.drawable.app_lock, getString(R.string.app_lock_title), lockIntent, new ShortcutUpdater());

        // 手机清理
        Intent cleanIntent = new Intent(this, PhoneClearMainActivity.class);
        addShortcut(R.drawable.main_clean_icon_pressed,
                getString(R.string.title_phone_clear), cleanIntent,
                new ShortcutUpdater());


        // Android 7.0 禁止使用
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // 进程管理
            Intent advIntent = new Intent(this, ProcessManageActivity.class);
            addShortcut(R.drawable.short_cut_program_manager,
                    getString(R.string.title_process_mgr), advIntent,
                    new ShortcutUpdater());
        }

        padShortcuts();
    }


    }

    /**
     * Item list for the Google Play edition: scan, browser, traffic, burglar login, permissions,
     * lock, app manager, then the version-gated cells, blue light, and padding.
     */
    private void initItemListForOem() {
        Log.d("NewMainActivity", String.format("initItemListForOEM. Current version is %s", AppConfig.edition));
        shortcutItems = new ArrayList<>();
        gridAdapters = new ArrayList<>();

        // 反病毒
        Intent virusScanIntent = new Intent(this, AntiScanMainActivity.class);
        addShortcut(R.drawable.short_cut_anti_scan, getString(R.string.anti_scan), virusScanIntent, new ShortcutUpdater());

        Intent burglarIntent = new Intent(this, TabSwitcherWebActivity.class);

        addShortcut(R.drawable.short_cut_safe_browser,
                getString(R.string.title_safe_browser), burglarIntent, new ShortcutUpdater());

            Intent burglarIntent1 = new Intent(this, TrafficDefenseMainActivity.class);

            addShortcut(R.drawable.short_cut_flow_traffic,
                    getString(R.string.title_net_traffic_defense), burglarIntent1, new ShortcutUpdater());



        Intent loginIntent = new Intent(this, BurglarLoginActivity.class);
        // FLAG_ACTIVITY_NO_HISTORY keeps the login screen out of the back stack once the user
        // leaves it.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        addShortcut(R.drawable.short_cut_privacy_protection, getString(R.string.title_burglar), loginIntent, new ShortcutUpdater());

        Intent permissionIntent = new Intent(this,
                PermissionActivityX.class);
        addShortcut(R.drawable.permission, getString(R.string.app_mgr_permission_mgr), permissionIntent,
                new ShortcutUpdater());

        Intent lockIntent = new Intent(this, AppLockPwdActivity.class);
        //安全锁
        addShortcut(R.drawable.app_lock, getString(R.string.app_lock_title), lockIntent, new ShortcutUpdater());

        // 软件管理
        Intent appManageIntent = new Intent(this, AppManagerMainActivity.class);
        addShortcut(R.drawable.shield_pkg_group_icon, getString(R.string.title_app_mgr), appManageIntent, new ShortcutUpdater());

        // The block cell needs an API below 27, and from API 23 on it is also dropped for Oem6 or
        // editions that hide the privacy space. Example: Oem6 on API 24 has no block cell, while
        // Oem6 on API 22 keeps it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (AppConfig.isOem6() || AppConfig.hidesPrivacySpace()))) {
            Intent callSmsIntent = new Intent(this, PhoneBlockMainActivity.class);
            addShortcut(R.drawable.short_cut_block_call, getString(R.string.title_phone_block), callSmsIntent, new ShortcutUpdater());
        }



        Intent cleanIntent = new Intent(this, PhoneClearMainActivity.class);
        addShortcut(R.drawable.main_clean_icon_pressed, getString(R.string.title_phone_clear), cleanIntent, new ShortcutUpdater());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // 进程管理
            Intent advIntent = new Intent(this, ProcessManageActivity.class);
            addShortcut(R.drawable.short_cut_program_manager, getString(R.string.title_process_mgr), advIntent, new ShortcutUpdater());
        }

            Intent lightIntent = new Intent(this,BlueLightCutMainActivity.class);
            addShortcut(R.drawable.short_cut_bluelight,
                    getString(R.string.bluelightcut_title), lightIntent, new ShortcutUpdater());


        padShortcuts();
    }

    /**
     * Default item list for editions without their own list; edition flags remove or swap
     * individual cells.
     */
    private void initItemListForNonOem() {
        Log.d("NewMainActivity", String.format("initItemListForOEM. Current version is %s", AppConfig.edition));
        shortcutItems = new ArrayList<>();
        gridAdapters = new ArrayList<>();

        // 反病毒
        Intent virusScanIntent = new Intent(this, AntiScanMainActivity.class);
        addShortcut(R.drawable.short_cut_anti_scan, getString(R.string.anti_scan), virusScanIntent, new ShortcutUpdater());

        if (!AppConfig.isOem12()) {
            Intent bordIntent = new Intent(this, TabSwitcherWebActivity.class);
            addShortcut(R.drawable.short_cut_safe_browser, getString(R.string.title_safe_browser), bordIntent, new ShortcutUpdater());
        }

            Intent pintent = new Intent(this,TrafficDefenseMainActivity.class);
            addShortcut(R.drawable.short_cut_flow_traffic, getString(R.string.title_net_traffic_defense), pintent, new ShortcutUpdater());

        // Editions using the burglar login open the login screen without history; the others open
        // the burglar main screen directly.
        if (AppConfig.usesBurglarLogin()) {
            Intent loginIntent = new Intent(this, BurglarLoginActivity.class);
            loginIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            addShortcut(R.drawable.short_cut_privacy_protection, getString(R.string.title_burglar), loginIntent, new ShortcutUpdater());
        } else {

                Intent testIntent = new Intent(this, BurglarMainActivity.class);
                addShortcut(R.drawable.short_cut_privacy_protection, getString(R.string.title_burglar), testIntent, new ShortcutUpdater());

        }

        // Edition 231 gets neither the permission cell nor the app lock cell.
        if (AppConfig.edition != 231) {

            Intent intent = new Intent(this,
                    PermissionActivityX.class);
            addShortcut(R.drawable.permission,
                    getString(R.string.app_mgr_permission_mgr), intent,
                    new ShortcutUpdater());

            Intent lockIntent = new Intent(this, AppLockPwdActivity.class);
            //安全锁
            addShortcut(R.drawable.app_lock, getString(R.string.app_lock_title), lockIntent, new ShortcutUpdater());
        }


        // 软件管理
        Intent appManageIntent = new Intent(this, AppManagerMainActivity.class);
        addShortcut(R.drawable.shield_pkg_group_icon,
                getString(R.string.title_app_mgr), appManageIntent, new ShortcutUpdater());


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 && !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (AppConfig.isOem6() || AppConfig.hidesPrivacySpace()))) {
            Intent callSmsIntent = new Intent(this, PhoneBlockMainActivity.class);
            addShortcut(R.drawable.short_cut_block_call, getString(R.string.title_phone_block), callSmsIntent, new ShortcutUpdater());
        }

        // The privacy space cell appears only when the edition is not Oem6, does not hide the
        // privacy space and does not use the burglar login.
        if (!AppConfig.isOem6() && !AppConfig.hidesPrivacySpace() && !AppConfig.usesBurglarLogin()) {
            // 隐私空间
            PrivacySettings privacySettings = new PrivacySettings(NewMainActivity.this);
            String name = privacySettings.getString("privacy_space_show_name",
                    null);
            if (name == null) {
                name = getString(R.string.title_secret_protect);
            }

            // 隐私空间
            Intent privacySpaceIntent = new Intent(this, CheckPwdActivity.class);
            privacySpaceIntent.putExtra("show_type", 0);

            addShortcut(R.drawable.shield_icon, name, privacySpaceIntent,
                    new ShortcutUpdater() {
                        @Override
                        public void updateItem(HashMap<String, Object> item) {
                            PrivacySettings privacySettings = new PrivacySettings(getBaseContext());
                            String newName = privacySettings.getString("privacy_space_show_name", null);
                            if (newName == null) {
                                newName = getString(R.string.title_secret_protect);
                            }
                            item.put("ItemText", newName);
                            super.updateItem(item);
                        }
                    });
        }


        // 手机清理
        Intent cleanIntent = new Intent(this, PhoneClearMainActivity.class);
        addShortcut(R.drawable.main_clean_icon_pressed, getString(R.string.title_phone_clear), cleanIntent, new ShortcutUpdater());

        // Android 7.0 禁止使用
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !(AppConfig.isOem6() || AppConfig.isOnlyTablet() || AppConfig.hidesProcessManager())) {
            // 进程管理
            Intent advIntent = new Intent(this, ProcessManageActivity.class);
            addShortcut(R.drawable.short_cut_program_manager, getString(R.string.title_process_mgr), advIntent, new ShortcutUpdater());
        }

        if (AppConfig.usesBurglarLogin()) {
            Intent lightIntent = new Intent(this,BlueLightCutMainActivity.class);
            addShortcut(R.drawable.short_cut_bluelight,
                    getString(R.string.bluelightcut_title), lightIntent, new ShortcutUpdater());
        }



        padShortcuts();
    }

    /**
     * Item list for Oem13: scan, lock, burglar, the version-gated block cell, privacy space with
     * live renaming, permissions, app manager, traffic, and the process manager below API 24, then
     * padding.
     */
    private void initItemListForOem13() {
        Log.d("NewMainActivity", "initItemListForOEM13");
        shortcutItems = new ArrayList<>();
        gridAdapters = new ArrayList<>();

        // 反病毒
        Intent virusScanIntent = new Intent(this, AntiScanMainActivity.class);
        addShortcut(R.drawable.short_cut_anti_scan, getString(R.string.anti_scan), virusScanIntent, new ShortcutUpdater());

        //安全锁
        Intent lockIntent = new Intent(this, AppLockPwdActivity.class);
        addShortcut(R.drawable.app_lock, getString(R.string.app_lock_title), lockIntent, new ShortcutUpdater());

        // 盗撮防犯
        Intent burglarContainerIntent = new Intent(this, BurglarMainActivity.class);
        addShortcut(R.drawable.short_cut_privacy_protection, getString(R.string.title_burglar), burglarContainerIntent, new ShortcutUpdater());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            Intent callSmsIntent = new Intent(this, PhoneBlockMainActivity.class);
            addShortcut(R.drawable.short_cut_block_call, getString(R.string.title_phone_block), callSmsIntent, new ShortcutUpdater());
        }

        // 隐私空间
        PrivacySettings privacySettings = new PrivacySettings(NewMainActivity.this);
        String name = privacySettings.getString("privacy_space_show_name", null);
        if (name == null) {
            name = getString(R.string.title_secret_protect);
        }

        // 隐私空间
        Intent privacySpaceIntent = new Intent(this, CheckPwdActivity.class);
        privacySpaceIntent.putExtra("show_type", 0);

        addShortcut(R.drawable.shield_icon, name, privacySpaceIntent,
                new ShortcutUpdater() {
                    @Override
                    public void updateItem(HashMap<String, Object> item) {
                        PrivacySettings privacySettings = new PrivacySettings(getBaseContext());
                        String newName = privacySettings.getString("privacy_space_show_name", null);
                        if (newName == null) {
                            newName = getString(R.string.title_secret_protect);
                        }
                        item.put("ItemText", newName);
                        super.updateItem(item);
                    }
                });

        // 应用权限
        Intent intent = new Intent(this, PermissionActivityX.class);
        addShortcut(R.drawable.permission, getString(R.string.app_mgr_permission_mgr), intent, new ShortcutUpdater());

        // 软件管理
        Intent appManageIntent = new Intent(this, AppManagerMainActivity.class);
        addShortcut(R.drawable.shield_pkg_group_icon, getString(R.string.title_app_mgr), appManageIntent, new ShortcutUpdater());

        // 流量管理
        Intent speedIntent = new Intent(this, TrafficDefenseActivity.class);
        addShortcut(R.drawable.short_cut_flow_traffic, getString(R.string.title_net_traffic_defense), speedIntent, new ShortcutUpdater());

        // Android 7.0 禁止使用
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // 进程管理
            Intent advIntent = new Intent(this, ProcessManageActivity.class);
            addShortcut(R.drawable.short_cut_program_manager, getString(R.string.title_process_mgr), advIntent, new ShortcutUpdater());
        }

        padShortcuts();
    }

    /**
     * Item list for Oem52, six cells. It is not passed through padShortcuts; with 2 columns this
     * gives ceil(6/4) = 2 pages, the second holding two cells.
     */
    private void initItemListForOem52() {
        Log.d("NewMainActivity", String.format("initItemListForOEM. Current version is %s", AppConfig.edition));
        shortcutItems = new ArrayList<>();
        gridAdapters = new ArrayList<>();

        // 反病毒
        Intent virusScanIntent = new Intent(this, AntiScanMainActivity.class);
        addShortcut(R.drawable.short_cut_anti_scan, getString(R.string.anti_scan), virusScanIntent, new ShortcutUpdater());

        // 流量管理
        Intent speedIntent = new Intent(this, TrafficDefenseMainActivity.class);
        addShortcut(R.drawable.short_cut_flow_traffic, getString(R.string.title_net_traffic_defense), speedIntent, new ShortcutUpdater());

        Intent intent = new Intent(this,
                PermissionActivityX.class);
        addShortcut(R.drawable.permission,
                getString(R.string.app_mgr_permission_mgr), intent,
                new ShortcutUpdater());

        Intent lockIntent = new Intent(this, AppLockPwdActivity.class);
        //安全锁
        addShortcut(R.drawable.app_lock, getString(R.string.app_lock_title), lockIntent, new ShortcutUpdater());

        // 软件管理
        Intent appManageIntent = new Intent(this, AppManagerMainActivity.class);
        addShortcut(R.drawable.shield_pkg_group_icon,
                getString(R.string.title_app_mgr), appManageIntent, new ShortcutUpdater());

        // 手机清理
        Intent cleanIntent = new Intent(this, PhoneClearMainActivity.class);
        addShortcut(R.drawable.main_clean_icon_pressed,
                getString(R.string.title_phone_clear), cleanIntent,
                new ShortcutUpdater());
    }

    /**
     * Scan-only list with a single cell and no padding, giving a single page.
     */
    private void initItemListForScan() {
        shortcutItems = new ArrayList<>();
        gridAdapters = new ArrayList<>();

        // 反病毒
        Intent virusScanIntent = new Intent(this, AntiScanMainActivity.class);
        addShortcut(R.drawable.scan_icon, getString(R.string.anti_scan), virusScanIntent, new ShortcutUpdater());
    }

    /**
     * Item list for Oem12 and Oem53, eight cells; padShortcuts adds nothing because 8 % 4 is 0.
     */
    private void initItemListForOem12() {
        Log.d("NewMainActivity", String.format("initItemListForOEM. Current version is %s", AppConfig.edition));
        shortcutItems = new ArrayList<>();
        gridAdapters = new ArrayList<>();

        // 反病毒
        Intent virusScanIntent = new Intent(this, AntiScanMainActivity.class);
        addShortcut(R.drawable.short_cut_anti_scan, getString(R.string.anti_scan), virusScanIntent, new ShortcutUpdater());

        // 流量管理
        Intent speedIntent = new Intent(this, TrafficDefenseMainActivity.class);
        addShortcut(R.drawable.short_cut_flow_traffic, getString(R.string.title_net_traffic_defense), speedIntent, new ShortcutUpdater());

        // 盗撮防犯
        Intent loginIntent = new Intent(this, BurglarLoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        addShortcut(R.drawable.short_cut_privacy_protection, getString(R.string.title_burglar), loginIntent, new ShortcutUpdater());


        Intent lightIntent = new Intent(this,BlueLightCutMainActivity.class);
        addShortcut(R.drawable.short_cut_bluelight,
                getString(R.string.bluelightcut_title), lightIntent,
                new ShortcutUpdater());



        Intent intent = new Intent(this,
                PermissionActivityX.class);
        addShortcut(R.drawable.permission,
                getString(R.string.app_mgr_permission_mgr), intent,
                new ShortcutUpdater());

        Intent lockIntent = new Intent(this, AppLockPwdActivity.class);
        //安全锁
        addShortcut(R.drawable.app_lock, getString(R.string.app_lock_title), lockIntent, new ShortcutUpdater());

        // 软件管理
        Intent appManageIntent = new Intent(this, AppManagerMainActivity.class);
        addShortcut(R.drawable.shield_pkg_group_icon,
                getString(R.string.title_app_mgr), appManageIntent, new ShortcutUpdater());

        // 手机清理
        Intent cleanIntent = new Intent(this, PhoneClearMainActivity.class);
        addShortcut(R.drawable.main_clean_icon_pressed,
                getString(R.string.title_phone_clear), cleanIntent,
                new ShortcutUpdater());

        padShortcuts();
    }

    /**
     * The column count drives both the cells per page and the pager's aspect ratio in
     * setupViewPager.
     */
    private int getGridColumns() {
        if (jp.velberia.kmsplus.anti.AppUtils.isSmallScreen(this)) {
            return 1;
        }
        return 2;
    }

    /**
     * Shows or hides the trial-days banner. Serial, licence-key and Google Play editions never
     * show it, even when asked to, and Oem5kms returns without touching any view.
     */
    private void updateTryDayTip(boolean show) {
        if (AppConfig.isOem5kms()) {
            return;
        }
        if (show && (AppConfig.isSerialEdition() || AppConfig.isLicenseKeyEdition() || AppConfig.isGooglePlay())) {
            findViewById(R.id.try_day_tip).setVisibility(View.GONE);
            return;
        }
        if (show) {
            View layout = findViewById(R.id.try_day_tip);
            layout.setVisibility(View.VISIBLE);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getBaseContext(), OnlineAuthActivity.class);
                    startActivity(intent);
                }
            });

            TextView dayTipText = (TextView) findViewById(R.id.try_day_tip_text);
            AppPreferences prefs = AppPreferences.getInstance(getBaseContext());
            int dayLeft = prefs.getTryDays();
            // The banner counts down from the trial length. Example: if the period were 30 days
            // and getTryDays returned 10, it shows 30 - 10 + 1 = 21; once getTryDays passes the
            // period it shows 0.
            if (dayLeft <= AppPreferences.getTrialPeriodDays()) {
                dayTipText.setText(String.format(
                        getString(R.string.try_day_left),
                        AppPreferences.getTrialPeriodDays() - dayLeft + 1));
            } else {
                dayTipText
                        .setText(String.format(getString(R.string.try_day_left), 0));
            }
        } else {
            findViewById(R.id.try_day_tip).setVisibility(View.GONE);
        }
    }

    /**
     * Adds the fragment to the container with the tag "fragment"; only called from onCreate on a
     * fresh start.
     */
    private void showFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.container, fragment, "fragment");
        fragmentTransaction.commit();
    }

    /**
     * The overlay is inflated only while "agree" reads true, which is also the default when the
     * key was never written, so it appears on first start and keeps appearing until the agree
     * button stores false.
     */
    private void setupPolicy() {
        SharedPreferences sharepreferences = getSharedPreferences("DataSave", MODE_PRIVATE);
        if (sharepreferences.getBoolean("agree", true)) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.policy);
            policyView = viewStub.inflate();

            TextView agree = (TextView) policyView.findViewById(R.id.agree_policy);
            TextView disagree = (TextView) policyView.findViewById(R.id.disagree_policy);
            TextView textPersonal = (TextView) policyView.findViewById(R.id.text_personal_policy);
            TextView textKingsoft = (TextView) policyView.findViewById(R.id.text_kingsoft_policy);
            TextView content = (TextView) policyView.findViewById(R.id.policy_content);
            RelativeLayout policy = (RelativeLayout) policyView.findViewById(R.id.policy);

            // The first matching edition sets the policy texts; editions matching none keep the
            // texts from the layout. The Oem5kms policy is the only case that also replaces the
            // personal-policy text.
            if (AppConfig.hasOem5kmsPolicy()) {
                textPersonal.setText(R.string.personal_policy_oem5kms);
                textKingsoft.setText(R.string.kingsoft_policy_oem5_kms);
                content.setText(R.string.detail_oem5kms);
            } else if (AppConfig.isOem51()) {
                textKingsoft.setText(R.string.kingsoft_policy_oem51);
                content.setText(R.string.detail_oem51);
            } else if (AppConfig.isOem12()) {
                textKingsoft.setText(R.string.kingsoft_policy_oem12);
                content.setText(R.string.detail_oem12);
            } else if (AppConfig.isScanOnly()) {
                textKingsoft.setText(R.string.kingsoft_policy_oemTone);
                content.setText(R.string.detail_oemTone);
            } else if (AppConfig.isOnlyTablet()) {
                textKingsoft.setText(R.string.kingsoft_policy_oemOnlyTablet);
                content.setText(R.string.detail_oemOnlyTablet);
            } else if (AppConfig.isOem6()) {
                textKingsoft.setText(R.string.kingsoft_policy_oem6);
                content.setText(R.string.detail_oem6);
            }
            policy.setOnClickListener(policyClickListener);
            agree.setOnClickListener(policyClickListener);
            disagree.setOnClickListener(policyClickListener);

            // LinkMovementMethod makes the links inside both policy texts respond to taps.
            textPersonal.setMovementMethod(LinkMovementMethod.getInstance());
            textKingsoft.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Second step of the permission chain. When the helper returns false nothing else happens
     * here; the chain resumes when either result callback sees contactsRequestCode and calls this
     * method again.
     */
    private void requestContactsPermission() {
        Context context = getBaseContext();
        String[] permiss = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        Activity activity = this;
        String pxt = getResources().getString(R.string.splash_contact_auth);
        if (AppUtils.checkPermissions(context, activity, permiss, pxt, contactsRequestCode,
                contactsRequestCode)) {
            Log.d("NewMainActivity", "provider permission granted");
            // Once contacts access is granted the protection service starts. Burglar-login
            // editions that are not Oem12, Oem6, tablet-only or hiding the process manager go on
            // to the VPN prompt; all others go straight to the overlay check.
            startService(new Intent(getBaseContext(), PhoneSafeService.class));
            if (AppConfig.usesBurglarLogin() && !AppConfig.isOem12() && !AppConfig.isOem6() && !AppConfig.hidesProcessManager() && !AppConfig.isOnlyTablet()) {
                startVpnFlow();
            } else {
                checkOverlayPermission();
            }
        }
    }

    /**
     * First step of the permission chain. On grant, file logging is configured; scan-only editions
     * then start the service and ask for overlay permission directly, and all others move on to
     * the contacts step.
     */
    private void requestStoragePermission() {
        Context context = getBaseContext();
        String[] permiss = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        Activity activity = this;
        String pxt = getResources().getString(R.string.splash_storage_auth);
        if (AppUtils.checkPermissions(context, activity, permiss, pxt, storageRequestCode,
                storageRequestCode)) {
            Log.d("NewMainActivity", "storage permission granted");
            LogHelper.configureFileLogging();
            if (AppConfig.isScanOnly()) {
                startService(new Intent(getBaseContext(), PhoneSafeService.class));
                if (!AppUtils.canDrawOverlays(this)) {
                    Log.d("NewMainActivity", "permission denied");
                    AppUtils.requestOverlayPermission(this, getResources().getString(R.string.splash_overlay_auth), getPackageName(), 10004);
                }
            } else {
                requestContactsPermission();
            }
        }
    }

    /**
     * If the DNS proxy service is already running the prompt is skipped. Otherwise a
     * non-cancellable dialog lets the user accept, which leads to the system VPN consent, or
     * decline, which goes to the overlay check, so both paths end there.
     */
    private void startVpnFlow() {
        if (VhostsService.isRunning()) {
            checkOverlayPermission();
        } else {

            final PushNotifyDialog dialog = new PushNotifyDialog(this);
            dialog.setTitleText(getString(R.string.vpn_request_title));
            dialog.setContentText(getString(R.string.vpn_request_message));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setNegativeText(getString(R.string.cancer));
            dialog.setPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    requestVpnPermission();
                }
            });
            dialog.setNegativeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    checkOverlayPermission();
                }
            });
            dialog.show();
        }
    }

    /**
     * Last step of the chain: asks for overlay permission with request code 10004 when it is
     * missing, otherwise hands over to AppUtils.handleOverlayGranted.
     */
    private void checkOverlayPermission() {
        if (!AppUtils.canDrawOverlays(this)) {
            Log.d("NewMainActivity", "permission denied");
            AppUtils.requestOverlayPermission(this, getResources().getString(R.string.splash_overlay_auth), getPackageName(), 10004);
        } else {
            AppUtils.handleOverlayGranted(this);
        }
    }

    /**
     * Holds the grid pages built once in setupViewPager. getItemPosition is not overridden, so
     * notifyDataSetChanged keeps the existing page views and cell changes appear through the grid
     * adapters instead.
     */
    class ShortcutPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        private List<View> pages;

        public ShortcutPagerAdapter() {
            pages = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ((ViewPager) container).addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        public void addPage(View view) {
            pages.add(view);
        }
    }

    /**
     * Base updater does nothing; cells whose title can change override updateItem to edit the map
     * before onResume notifies the adapters.
     */
    class ShortcutUpdater {
        public void updateItem(HashMap<String, Object> item) {
        }
    }

    /**
     * Reads the tapped cell's map from the page adapter and launches its intent; padding cells
     * carry a null intent, so tapping them does nothing.
     */
    private class ShortcutClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            HashMap<String, Object> shortcutItem = (HashMap<String, Object>) parent.getItemAtPosition(position);
            Intent intent = (Intent) shortcutItem.get("intent");
            if (intent != null) {
                startActivity(intent);
            }
        }
    }


    /**
     * The grant results are not examined; the matching step runs again and checks the permissions
     * itself. Codes other than contacts and storage, such as 10004, are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(NewMainActivity.class.getSimpleName(), "callback： " + requestCode);
        if (requestCode == contactsRequestCode) {
            requestContactsPermission();
        } else if (requestCode == storageRequestCode) {
            requestStoragePermission();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scan-only editions check their serial here and return before the exam score and shortcut
        // refresh, which their layout does not use.
        if (AppConfig.isScanOnly()) {
            Log.d("NewMainActivity", "check skylark auth");
            updateTryDayTip(false);
            AppPreferences prefs = AppPreferences.getInstance(getBaseContext());
            // Online verification runs only when an auth code is stored and it has expired or its
            // state is false; the banner is hidden first while verifying.
            if (!TextUtils.isEmpty(prefs.getAuthCode()) && (prefs.isSerialExpired() || !prefs.isAuthCodeState())) {
                updateTryDayTip(false);
                // Created on the main thread in onResume, so messages from the worker thread are
                // handled on the main thread, where views can be touched.
                final Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what == 1) {
                            updateTryDayTip(false);
                        }
                        if (msg.what == 2) {
                            showToast("SKYLARK シリアルの認証に失敗しました。");
                            startActivity(new Intent(getBaseContext(), OnlineAuthActivity.class));
                            finish();
                        }
                        if (msg.what == 3) {
                            updateTryDayTip(false);
                        }
                    }
                };
                new Thread() {
                    @Override
                    public void run() {
                        AppPreferences prefs = AppPreferences.getInstance(getBaseContext());
                        // Result 1 saves success and sends message 1; results 2 to 8 clear the
                        // auth state, stop the protection service and send message 2, which opens
                        // the auth screen and finishes this activity; any other result is treated
                        // as a network failure, saved as not verified, and sends message 3.
                        int result = OnlineAuthManager.authenticateSerial(getBaseContext(), prefs.getAuthCode());
                        Log.d("NewMainActivity", "online auth, result:" + result);
                        if (result == 1) {
                            Log.d("NewMainActivity", "1: SKYLARK auth verify success");
                            OnlineAuthManager.saveAuthResult(getBaseContext(), prefs.getAuthCode(), true);
                            handler.sendEmptyMessage(1);
                        } else if (Arrays.asList(2, 3, 4, 5, 6, 7, 8).contains(Integer.valueOf(result))) {
                            prefs.setAuthCodeState(false);
                            Log.d("NewMainActivity", "2: SKYLARK auth verify failed");
                            handler.sendEmptyMessage(2);
                            Intent intent = new Intent(getBaseContext(), PhoneSafeService.class);
                            stopService(intent);
                        } else {
                            Log.d("NewMainActivity", "3: SKYLARK net disconnected. auth verify success");
                            handler.sendEmptyMessage(3);
                            OnlineAuthManager.saveAuthResult(getBaseContext(), prefs.getAuthCode(), false);
                        }
                    }
                }.start();
            } else {
                // Without a verification run, the banner is shown only while the stored auth state
                // is false.
                AppPreferences prefs1 = AppPreferences.getInstance(getBaseContext());
                updateTryDayTip(!prefs1.isAuthCodeState());
            }
            return;
        }
        TextView phoneCheckScore = (TextView) findViewById(R.id.main_phone_check_score);
        // Exam state 1 is safe, 2 danger and 3 attention; Oem13 shows fixed English words and
        // other editions use string resources. Any other state leaves the score text as it was.
        switch (ExamStateStore.getExamState(getBaseContext())) {
            case 1:
                if (AppConfig.isOem13()) {
                    phoneCheckScore.setText("Great");
                } else
                    phoneCheckScore.setText(R.string.exam_safe);
                if (AppConfig.isOem12() || AppConfig.isOem53() || AppConfig.isOem13()) {
                    phoneCheckScore.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.blue));
                } else {
                    phoneCheckScore.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.inverse));
                }
                break;
            case 2:
                if (AppConfig.isOem13()) {
                    phoneCheckScore.setText("Bad");
                } else
                    phoneCheckScore.setText(R.string.exam_danger);
                phoneCheckScore.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.danger));
                break;
            case 3:
                if (AppConfig.isOem13()) {
                    phoneCheckScore.setText("Good");
                } else
                    phoneCheckScore.setText(R.string.exam_attation);

                if (AppConfig.isOem12() || AppConfig.isOem53()) {
                    phoneCheckScore.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.green));
                } else {
                    phoneCheckScore.setTextColor(androidx.core.content.ContextCompat.getColor(this, R.color.danger2));
                }
                break;
        }

        // Oem5kms skips the refresh because setupViewPager never runs for it, so shortcutItems and
        // the adapters were never created.
        if (AppConfig.isOem5kms()) {

        } else {
            for (HashMap<String, Object> item : shortcutItems) {
                ShortcutUpdater updater = (ShortcutUpdater) item.get("ItemUpdate");
                String text = (String) item.get("ItemText");
                // The permission and lock cells are found by their title text. Their icons switch
                // to the normal drawable once the upgrade flag is true and are never switched back
                // here.
                if (getString(R.string.app_mgr_permission_mgr).equals(text)) {
                    if (AppPreferences.getInstance(this).getUpgradePrivacy(false)) {
                        item.put("ItemImage", R.drawable.permission);
                    }
                } else if (getString(R.string.app_lock_title).equals(text)) {
                    if (AppPreferences.getInstance(this).getUpgradeApplock(false)) {
                        item.put("ItemImage", R.drawable.app_lock);
                    }
                }
                // Every cell's updater runs after the icon swap, so a custom updater sees the
                // current icon and can change the title before the adapters redraw.
                updater.updateItem(item);
            }

            for (SimpleAdapter adapter : gridAdapters) {
                adapter.notifyDataSetChanged();
            }
            pagerAdapter.notifyDataSetChanged();
        }


        // Editions that need serial or online auth are checked on each resume unless the edition
        // skips serial auth; all others just hide the banner.
        if (AppConfig.requiresOnlineAuth() || AppConfig.isSerialEdition() || AppConfig.isLicenseKeyEdition() || AppConfig.isGooglePlay()) {
            if (!AppConfig.skipsSerialAuth()) {
                AppPreferences prefs = AppPreferences.getInstance(getBaseContext());
                String code = prefs.getAuthCode();
                Log.d("NewMainActivity", "code is " + code);
                Log.d("NewMainActivity", "check auth " + prefs.isSerialExpired());
                Log.d("NewMainActivity", "check auth " + prefs.isAuthCodeState());

                // With no code stored, a false auth state and an expired serial, and no premium
                // flag, the user is sent to the auth screen and this activity finishes at once,
                // without a network call.
                if (!prefs.isNosnPremium() && TextUtils.isEmpty(code) && !prefs.isAuthCodeState() && prefs.isSerialExpired()) {

                    showToast("シリアルの認証に失敗しました。");
                    startActivity(new Intent(getBaseContext(), OnlineAuthActivity.class));
                    finish();
                } else if (!prefs.isNosnPremium() && !TextUtils.isEmpty(code) && (prefs.isSerialExpired() || !prefs.isAuthCodeState())) {
                    updateTryDayTip(false);
                    final Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {

                            if (msg.what == 1) {
                                updateTryDayTip(false);
                            }
                            if (msg.what == 2) {
                                showToast("シリアルの認証に失敗しました。");

                                startActivity(new Intent(getBaseContext(), OnlineAuthActivity.class));
                                finish();
                            }
                            if (msg.what == 3) {
                                updateTryDayTip(false);
                            }
                        }
                    };

                    // add check online auth
                    new Thread() {
                        @Override
                        public void run() {
                            AppPreferences prefs = AppPreferences.getInstance(getBaseContext());
                            int result = OnlineAuthManager.authenticateSerial(getBaseContext(), prefs.getAuthCode());
                            Log.d("NewMainActivity", "online auth, result:" + result);
                            if (result == 1) {
                                Log.d("NewMainActivity", "1: auth verify success");
                                OnlineAuthManager.saveAuthResult(getBaseContext(), prefs.getAuthCode(), true);
                                handler.sendEmptyMessage(1);
                            } else if (
                                    Arrays.asList(2, 3, 4, 5, 6, 7, 8).contains(result)) {
                                Log.d("NewMainActivity", "2: auth verify failed");
                                prefs.setAuthCodeState(false);
                                handler.sendEmptyMessage(2);
                                Intent intent = new Intent(getBaseContext(), PhoneSafeService.class);
                                stopService(intent);
                            } else {
                                Log.d("NewMainActivity", "3: net disconnected. auth verify success");
                                handler.sendEmptyMessage(3);
                                OnlineAuthManager.saveAuthResult(getBaseContext(), prefs.getAuthCode(), false);
                            }
                        }
                    }.start();
                } else {
                    // Otherwise no verification is needed and the banner is shown only while the
                    // auth state is false.
                    updateTryDayTip(!AppPreferences.getInstance(getBaseContext()).isAuthCodeState());
                }
            } else {
                updateTryDayTip(false);
            }
        } else {
            updateTryDayTip(false);
        }


    }

    /**
     * Despite its name this runs the automatic app-update check, limited to editions that use
     * serial, licence key, skipped serial auth or auto update checks, never on the Oem5kms policy
     * edition, and only when auto update is enabled.
     */
    private void maybeRunScan() {
        if (AppConfig.hasOem5kmsPolicy()) {
            return;
        }
        if (!AppConfig.isSerialEdition() && !AppConfig.isLicenseKeyEdition() && !AppConfig.skipsSerialAuth() && !AppConfig.autoChecksUpdates()) {
            return;
        }

        if (!AppPreferences.getInstance(getBaseContext()).isAutoUpdateApp()) {
            return;
        }

        AppPreferences prefs = AppPreferences.getInstance(this);

        long lastTime = prefs.getUpdateTime();
        long now = System.currentTimeMillis();
        // A stored time in the future is reset to now. The local lastTime keeps the old value, so
        // the 48-hour test below gives a negative difference and no check runs on this start.
        if (lastTime > now) {
            prefs.setUpdateTime(now);
        }
        // Checks at most once per 48 hours, 172,800,000 ms, which fits in an int. Example: a last
        // check at time T skips a start at T + 47 h and runs at T + 48 h, storing the new time; a
        // stored 0 (never checked) runs at once.
        if (lastTime == 0 || now - lastTime >= 1000 * 3600 * 48) {
            prefs.setUpdateTime(now);

            UpdateManager updateManager = new UpdateManager(getBaseContext());
            // Dialogs are suppressed before the check starts, so a background update check on
            // startup shows no update dialogs.
            updateManager.suppressDialogs();
            updateManager.checkForUpdate(this);
        }
    }

}
