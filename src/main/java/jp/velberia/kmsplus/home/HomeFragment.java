/*
 * Shows the home screen: a sideways-scrolling two-row grid of feature shortcuts that can be
 * dragged and swiped away, a phone check card and, until the user agrees, a policy overlay.
 * onCreateView builds the shortcut list with fixed ids, pads it with blank cells and hands it to
 * ShortcutAdapter in setupDragList. It then fills the phone check card, which also decides whether
 * to inflate the policy view. The policy state lives in the "DataSave" preferences under "agree";
 * policyClickListener clears it on agreement and closes the activity on refusal.
 */
package jp.velberia.kmsplus.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;

import com.ikingsoftjp.onlytablet.R;
import com.woxthebox.draglistview.DragListView;
import com.woxthebox.draglistview.swipe.ListSwipeItem;

import java.util.ArrayList;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppPreferences;
import jp.velberia.kmsplus.anti.AntiScanMainActivity;
import jp.velberia.kmsplus.appLock.AppLockPwdActivity;
import jp.velberia.kmsplus.appManager.AppManagerMainActivity;
import jp.velberia.kmsplus.appManager.PermissionActivityX;
import jp.velberia.kmsplus.block.PhoneBlockMainActivity;
import jp.velberia.kmsplus.bluelightcut.BlueLightCutMainActivity;
import jp.velberia.kmsplus.burglar.BurglarLoginActivity;
import jp.velberia.kmsplus.clear.PhoneClearMainActivity;
import jp.velberia.kmsplus.exam.PhoneExamMainActivity;
import jp.velberia.kmsplus.safeBrowser.TabSwitcherWebActivity;
import jp.velberia.kmsplus.traffic.TrafficDefenseMainActivity;

public class HomeFragment extends Fragment {
    /**
     * Set only when setupPolicyView inflates the stub; it stays null once the policy was agreed,
     * which the click listener checks.
     */
    private View policyView;
    private DragListView dragList;
    /**
     * Each pair's Long is the item's stable id in the adapter, so ids must stay distinct across
     * real and blank cells.
     */
    private ArrayList<Pair<Long, ShortcutItem>> shortcuts;
    View.OnClickListener policyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.agree_policy:
                    // Storing false for "agree" makes setupPolicyView skip the overlay on every
                    // later view creation. The overlay is also hidden now, so the grid is usable
                    // without recreating the view.
                    if (policyView != null) {
                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("DataSave", Context.MODE_PRIVATE);
                        SharedPreferences.Editor mPrefsEdit = sharedPreferences.edit();
                        mPrefsEdit.putBoolean("agree", false);
                        mPrefsEdit.apply();
                        policyView.setVisibility(View.GONE);
                        AppConfig.onPolicyAgreed();
                    }
                    break;
                // Refusing the policy closes the hosting activity; nothing is stored, so the
                // overlay shows again next time.
                case R.id.disagree_policy:
                    getActivity().finish();
                    break;
                // The layout found as R.id.policy also uses this listener. Its id falls through to
                // here, so a tap on it does nothing, but having a listener makes that layout
                // clickable and the tap is consumed there.
                default:
                    break;
            }
        }
    };


    public HomeFragment() {

    }

    // Pads the grid with empty items up to a multiple of four
    private void addPlaceholders(int count) {
        if (shortcuts != null && shortcuts.size() > 0) {
            int macthItems = 4;
            int n = macthItems - shortcuts.size() % macthItems;
            if (n < macthItems) {
                for (int i = 0; i < n; i++) {
                    // Blank cells have an empty label, icon 0 and a null intent.
                    ShortcutItem item = new ShortcutItem(ShortcutItem.ShortcutType.DEFAULT, "", 0, null);
                    shortcuts.add(new Pair<>((long) count + i, item));
                }
            }
        }
    }


    private void setupPolicyView(View v) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("DataSave", Context.MODE_PRIVATE);
        // The flag defaults to true, so a fresh install sees the overlay; it reads false only
        // after the agree button was pressed.
        boolean mAgred = sharedPreferences.getBoolean("agree", true);
        if (mAgred) {
            ViewStub policyStub = v.findViewById(R.id.policy);
            policyView = policyStub.inflate();
            TextView agree = policyView.findViewById(R.id.agree_policy);
            TextView disAgree = policyView.findViewById(R.id.disagree_policy);
            TextView personal = (TextView) policyView.findViewById(R.id.text_personal_policy);
            TextView kingsoft = (TextView) policyView.findViewById(R.id.text_kingsoft_policy);
            TextView policyContent = (TextView) policyView.findViewById(R.id.policy_content);
            RelativeLayout mPolicyView = policyView.findViewById(R.id.policy);
            // Each edition swaps in its own policy texts. Only edition 102 also replaces the
            // personal policy text, and an edition matching none of these keeps the layout's
            // texts.
            if (AppConfig.isEdition102()) {
                personal.setText(R.string.personal_policy_oem5kms);
                kingsoft.setText(R.string.kingsoft_policy_oem5_kms);
                policyContent.setText(R.string.detail_oem5kms);
            } else if (AppConfig.isEdition109()) {
                kingsoft.setText(R.string.kingsoft_policy_oem51);
                policyContent.setText(R.string.detail_oem51);
            } else if (AppConfig.isEdition104()) {
                kingsoft.setText(R.string.kingsoft_policy_oem12);

                policyContent.setText(R.string.detail_oem12);
            } else if (AppConfig.isEdition108Variant()) {
                kingsoft.setText(R.string.kingsoft_policy_oemTone);
                policyContent.setText(R.string.detail_oemTone);
            } else if (AppConfig.isEdition202()) {
                kingsoft.setText(R.string.kingsoft_policy_oemOnlyTablet);
                policyContent.setText(R.string.detail_oemOnlyTablet);
            }

            mPolicyView.setOnClickListener(policyClickListener);
            agree.setOnClickListener(policyClickListener);
            disAgree.setOnClickListener(policyClickListener);
            // LinkMovementMethod lets links inside these two texts be tapped.
            personal.setMovementMethod(LinkMovementMethod.getInstance());
            kingsoft.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public static HomeFragment newInstance() {
        HomeFragment mHomeFragment = new HomeFragment();
        return mHomeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the fragment for the options menu; the menu callbacks below only defer to the
        // base class.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void setupPhoneCheck(View view) {
        ImageView imageView = (ImageView) view.findViewById(R.id.main_phone_check);
        imageView.setBackgroundResource(R.drawable.circle);
        TextView textView = (TextView) view.findViewById(R.id.main_phone_check_desc);
        // Editions 104 and 111 show the description in white; others keep the layout's color.
        if (AppConfig.isEdition104() || AppConfig.isEdition111()) {
            textView.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        // The install day count from AppPreferences fills the placeholder in
        // phone_safe_install_day.
        textView.setText(String.format(getString(R.string.phone_safe_install_day), AppPreferences.getInstance(getContext()).getInstallDays()));
        Button button = (Button) view.findViewById(R.id.main_phone_check_button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getContext(),
                        PhoneExamMainActivity.class);
                startActivity(intent);
            }

        });
        setupPolicyView(view);
    }

    private void setupDragList() {
        // The display width in pixels goes to the adapter, which sizes each square cell from it.
        // It is set before setAdapter so that holders created afterwards read it.
        WindowManager wm = getActivity().getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Two rows laid out horizontally, so the grid scrolls sideways and fills column by column.
        dragList.setLayoutManager(new GridLayoutManager(this.getContext(), 2, GridLayoutManager.HORIZONTAL, false));
        ShortcutAdapter adapter = new ShortcutAdapter(shortcuts, R.layout.layout_draggable_grid_item, R.id.item_layout, true);
        adapter.screenWidth = size.x;
        dragList.setAdapter(adapter, true);
        dragList.setCanDragHorizontally(true);
        dragList.setCustomDragItem(null);

        adapter.setItemClickListener(new ShortcutAdapter.ItemClickListener() {
            @Override
            public void onItemClick(Intent intent) {
                // Blank padding cells carry a null intent, so tapping them does nothing.
                if (intent != null) {
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_draggable_list, container, false);
        dragList = (DragListView) v.findViewById(R.id.drag_list_view);
        dragList.getRecyclerView().setVerticalScrollBarEnabled(false);
        dragList.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int start) {
            }

            @Override
            public void onItemDragEnded(int start, int end) {
            }
        });

        // The list is rebuilt from scratch on every view creation, so swiped-away shortcuts and
        // reordering last only until the view is created again.
        shortcuts = new ArrayList<>();

        Intent intent = new Intent(getContext(), AntiScanMainActivity.class);
        ShortcutItem item1 = new ShortcutItem(ShortcutItem.ShortcutType.ANTI_VIRUS, getString(R.string.anti_scan), R.drawable.short_cut_anti_scan, intent);
        shortcuts.add(new Pair<Long, ShortcutItem>(0L, item1));

        intent = new Intent(getContext(), TrafficDefenseMainActivity.class);
        ShortcutItem itemTraffic = new ShortcutItem(ShortcutItem.ShortcutType.PACKET_CHECKER, getString(R.string.title_net_traffic_defense), R.drawable.short_cut_flow_traffic, intent);
        shortcuts.add(new Pair<Long, ShortcutItem>(1L, itemTraffic));

        intent = new Intent(getContext(), TabSwitcherWebActivity.class);
        ShortcutItem item2 = new ShortcutItem(ShortcutItem.ShortcutType.SAFE_BROWSER, getString(R.string.title_safe_browser), R.drawable.short_cut_safe_browser, intent);
        shortcuts.add(new Pair<Long, ShortcutItem>(2L, item2));

        intent = new Intent(getContext(), BurglarLoginActivity.class);
        // FLAG_ACTIVITY_NO_HISTORY keeps the login screen out of the back stack once the user
        // leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        ShortcutItem item3 = new ShortcutItem(ShortcutItem.ShortcutType.ANTI_BURGLAR, getString(R.string.title_burglar), R.drawable.short_cut_privacy_protection, intent);
        shortcuts.add(new Pair<Long, ShortcutItem>(3L, item3));

        intent = new Intent(getContext(), PermissionActivityX.class);
        ShortcutItem itemPermission = new ShortcutItem(ShortcutItem.ShortcutType.PERMISSION_MANAGER, getString(R.string.app_mgr_permission_mgr), R.drawable.permission, intent);
        shortcuts.add(new Pair<Long, ShortcutItem>(4L, itemPermission));

        intent = new Intent(getContext(), AppLockPwdActivity.class);
        ShortcutItem itemAppManager = new ShortcutItem(ShortcutItem.ShortcutType.APP_MANAGER, getString(R.string.app_lock_title), R.drawable.app_lock, intent);
        shortcuts.add(new Pair<Long, ShortcutItem>(5L, itemAppManager));

        intent = new Intent(getContext(), AppManagerMainActivity.class);
        ShortcutItem itemAppManager2 = new ShortcutItem(ShortcutItem.ShortcutType.APP_MANAGER, getString(R.string.title_app_mgr), R.drawable.shield_pkg_group_icon, intent);
        shortcuts.add(new Pair<Long, ShortcutItem>(6L, itemAppManager2));

        intent = new Intent(getContext(), PhoneClearMainActivity.class);
        ShortcutItem item5 = new ShortcutItem(ShortcutItem.ShortcutType.CLEANER, getString(R.string.title_phone_clear), R.drawable.main_clean_icon_pressed, intent);
        shortcuts.add(new Pair<Long, ShortcutItem>(7L, item5));

        intent = new Intent(getContext(), BlueLightCutMainActivity.class);
        ShortcutItem item6 = new ShortcutItem(ShortcutItem.ShortcutType.BLUELIGHT_FILTER, getString(R.string.bluelightcut_title), R.drawable.short_cut_bluelight, intent);
        shortcuts.add(new Pair<Long, ShortcutItem>(8L, item6));

        // off tracks the next free id: 9, or 10 when the call block shortcut is added below API
        // 27. It also seeds the ids of the blank cells.
        int off = 9;
        if (Build.VERSION.SDK_INT < 27) {
            intent = new Intent(getContext(), PhoneBlockMainActivity.class);
            ShortcutItem item7 = new ShortcutItem(ShortcutItem.ShortcutType.BLOCKLIST, getString(R.string.title_phone_block), R.drawable.short_cut_block_call, intent);
            shortcuts.add(new Pair<Long, ShortcutItem>(9L, item7));
            off++;
        }


        // Below API 27 there are 10 items, so 10 % 4 is 2 and two blank cells with ids 10 and 11
        // fill the list to 12. From API 27 on, 9 items get three blank cells with ids 9 to 11.
        addPlaceholders(off);

        dragList.setSwipeListener(new com.woxthebox.draglistview.swipe.ListSwipeHelper.OnSwipeListenerAdapter() {
            @Override
            public void onItemSwipeStarted(ListSwipeItem swipedItem) {

            }

            @Override
            public void onItemSwipeEnded(ListSwipeItem swipedItem, ListSwipeItem.SwipeDirection direction) {
                // Only a left swipe removes a cell. The swiped view's tag is taken as the list
                // pair, its position is looked up, and the item is removed through the adapter.
                if (direction == ListSwipeItem.SwipeDirection.LEFT) {
                    Pair<Long, ShortcutItem> item = (Pair<Long, ShortcutItem>) swipedItem.getTag();
                    int index = dragList.getAdapter().getPositionForItem(item);
                    dragList.getAdapter().removeItem(index);
                }
            }
        });

        // The list must be complete, padding included, before setupDragList hands it to the
        // adapter.
        setupDragList();
        setupPhoneCheck(v);

        return v;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }
}
