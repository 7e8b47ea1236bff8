/*
 * Shows the safe-browser settings as two CornerListViews. The first list opens the homepage,
 * blacklist and bookmark editors, plus blue light cut unless features are limited. The second list
 * holds a shortcut row and, when the VPN checks in AppConfig allow it, a VPN switch row. Each row
 * is a SettingItem that inflates and caches its own view, and ItemAdapter serves those views.
 * Tapping the VPN row asks for confirmation, then either stops VhostsService or runs
 * VpnService.prepare. onActivityResult starts the service under request code 15, or redraws the
 * switch if permission was refused.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseAppCompatActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.PushNotifyDialog;
import jp.velberia.kmsplus.bluelightcut.BlueLightCutMainActivity;
import jp.velberia.kmsplus.dnsProxy.VhostsService;

public class SafeBrowserSettingActivity extends BaseAppCompatActivity {
    private ItemAdapter mainAdapter;
    /**
     * Kept as a field so onActivityResult can redraw the VPN switch after the permission screen
     * returns.
     */
    private ItemAdapter shortcutAdapter;

    /**
     * The dialog cannot be dismissed by touch or back, only by its buttons. The positive button
     * decides by VhostsService.isRunning at click time, not by the state when the dialog opened.
     * The switch image changes at once, so on the start path it shows "on" before permission is
     * granted; a refusal is corrected later in onActivityResult.
     */
    private void showSwitchDialog(String title, String switchCaption, final ImageView switchView) {
        final PushNotifyDialog dialog = new PushNotifyDialog(SafeBrowserSettingActivity.this);
        dialog.setTitleText(title);
        dialog.setContentText(switchCaption);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        dialog.setNegativeText(getString(R.string.cancer));
        dialog.setPositiveClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (VhostsService.isRunning()) {
                    switchView.setBackgroundResource(R.drawable.switch_off_normal);
                    VhostsService.stop(getBaseContext());
                } else {
                    // Starting is done through requestVpnPermission, which may launch the system
                    // consent screen before the service starts.
                    switchView.setBackgroundResource(R.drawable.switch_on_normal);
                    requestVpnPermission();
                }
            }
        });
        dialog.setNegativeClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * The order of addItem calls fixes each row's position, and the click handler below maps those
     * positions to screens.
     */
    private void setupList() {
        mainAdapter = new ItemAdapter();
        mainAdapter.addItem(new SettingItem(getBaseContext(), R.string.browser_homepage_setting, "", R.drawable.arrow_right));
        mainAdapter.addItem(new SettingItem(getBaseContext(), R.string.browser_blacklist_setting, "", R.drawable.arrow_right));
        mainAdapter.addItem(new SettingItem(getBaseContext(), R.string.browser_bookmark_setting, "", R.drawable.arrow_right));
        // When features are limited this row is left out, so position 3 never occurs.
        if (!AppConfig.isFeatureLimited()) {
            mainAdapter.addItem(new SettingItem(getBaseContext(), R.string.bluelightcut_title, "", R.drawable.arrow_right));
        }
        CornerListView mainListView = (CornerListView) findViewById(R.id.activity_safe_browser_setting_listview);
        mainListView.setAdapter(mainAdapter);
        mainListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // Positions follow the add order above: 0 homepage, 1 blacklist, 2 bookmarks, 3
                // blue light cut.
                switch (position) {
                    case 0:
                        intent = new Intent(SafeBrowserSettingActivity.this, EditHomepageActivity.class);
                        break;
                    case 1:
                        intent = new Intent(SafeBrowserSettingActivity.this, WebBlackListActivity.class);
                        break;
                    case 2:
                        intent = new Intent(SafeBrowserSettingActivity.this, WebBookmarkListActivity.class);
                        break;
                    case 3:
                        intent = new Intent(SafeBrowserSettingActivity.this, BlueLightCutMainActivity.class);
                        break;
                    default:
                        return;
                }
                startActivity(intent);
            }
        });

        CornerListView shortcutListView = (CornerListView) findViewById(R.id.activity_safe_browser_setting_listview2);
        shortcutAdapter = new ItemAdapter();
        // When features are limited the shortcut list stays empty and receives no clicks.
        if (!AppConfig.isFeatureLimited()) {
            shortcutAdapter.addItem(new ShortcutItem(getBaseContext(), R.string.browser_add_shortcut, ""));
            // The VPN row is added only when all four AppConfig checks pass. Because the shortcut
            // row is always added first, it lands at index 1, which the click handler relies on.
            if (AppConfig.isVpnSupported() && !AppConfig.isVpnRestricted() && !AppConfig.isVpnBlocked() && !AppConfig.isVpnDisabled()) {
                shortcutAdapter.addItem(new VpnSwitchItem(getBaseContext(), R.string.vpn_request_title, getString(R.string.vpn_switch_subtitle), 0));
            }
        }
        shortcutListView.setAdapter(shortcutAdapter);
        shortcutListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 1 is the VPN switch
                if (position == 1) {
                    // Looks up the row's icon view by the shared layout id; VpnSwitchItem uses
                    // that same view to draw the switch.
                    final ImageView switchView = (ImageView) view.findViewById(R.id.layout_ltext_rtext_rimage_rimage);
                    String title;
                    String switchCaption;
                    // The wording reflects the current service state, so the dialog offers to stop
                    // a running service or start a stopped one.
                    if (VhostsService.isRunning()) {
                        title = getString(R.string.vpn_switch_off_title);
                        switchCaption = getString(R.string.vpn_switch_off);
                    } else {
                        title = getString(R.string.vpn_switch_on_title);
                        switchCaption = getString(R.string.vpn_switch_on);
                    }
                    showSwitchDialog(title, switchCaption, switchView);
                }
            }
        });
    }


    /**
     * VpnService.prepare returns a consent Intent when the user has not yet approved this app, and
     * null when approval already exists. The null path calls onActivityResult directly with
     * RESULT_OK, so both paths start the service the same way.
     */
    private void requestVpnPermission() {
        Intent intent = VpnService.prepare(SafeBrowserSettingActivity.this);
        if (intent != null) {
            // Start the confirmation activity.
            SafeBrowserSettingActivity.this.startActivityForResult(intent, 15);
        } else {
            // Already prepared
            onActivityResult(15, RESULT_OK, null);
        }
    }

    /**
     * Request code 15 must match the one used in requestVpnPermission.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);

        // User has chosen to run the VPN.
        if (request == 15) {
            if (result == RESULT_OK) {
                // A consent of RESULT_OK starts VhostsService with its start action.
                Intent intent = new Intent(this, VhostsService.class)
                        .setAction(VhostsService.ACTION_START);
                startService(intent);
            } else if (shortcutAdapter != null) {
                // Redraw so the switch shows the live service state again.
                shortcutAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContent(R.layout.activity_safe_browser_setting);
        setActionBarTitle(getString(R.string.setting));
        setupList();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 主数据管理类
     */
    class ItemAdapter extends BaseAdapter {
        /**
         * List order is display order; getItem and getView index straight into it.
         */
        private List<SettingItem> items = new ArrayList<SettingItem>();

        void addItem(SettingItem item) {
            items.add(item);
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
            // Row ids are simply positions, so they change if rows are reordered.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Ignores convertView and returns the item's own cached view, so each item keeps
            // exactly one view for its lifetime.
            return items.get(position).getItemView();
        }
    }

    /**
     * One settings row. It holds the title resource, an optional subtitle and an icon resource,
     * and inflates its view lazily on first request.
     */
    class SettingItem {
        private Context context;
        private View itemView;
        private int titleRes;
        private String subtitle;
        private int iconRes;
        protected TextView titleView;
        protected TextView subtitleView;
        protected ImageView iconView;
        protected Button actionButton;

        SettingItem(Context context, int titleRes, String subtitle, int iconRes) {
            this.context = context;
            this.titleRes = titleRes;
            this.subtitle = subtitle;
            this.iconRes = iconRes;
        }

        public View getItemView() {
            if (itemView == null) {
                // Inflated once per item, without a parent; later calls reuse the cached view.
                LayoutInflater infalter = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                itemView = infalter.inflate(R.layout.layout_safebrowser_listitem, null);
                titleView = (TextView) itemView.findViewById(R.id.layout_ltext_rtext_rimage_ltext);
                titleView.setText(titleRes);

                subtitleView = (TextView) itemView.findViewById(R.id.layout_ltext_rtext_rimage_rtext);
                // An empty subtitle hides the subtitle view instead of showing blank text.
                if (!TextUtils.isEmpty(subtitle))
                    subtitleView.setText(subtitle);
                else
                    subtitleView.setVisibility(View.GONE);

                iconView = (ImageView) itemView.findViewById(R.id.layout_ltext_rtext_rimage_rimage);
                // An icon resource of 0 hides the icon; ShortcutItem and VpnSwitchItem both pass
                // 0.
                if (iconRes != 0)
                    iconView.setBackgroundResource(iconRes);
                else
                    iconView.setVisibility(View.GONE);

                // Every row looks up this button, but only ShortcutItem makes it visible and gives
                // it a click handler.
                actionButton = (Button) itemView.findViewById(R.id.btn_add_shortcut);
            }
            // bindView runs on every getItemView call, not just the first, so subclasses can
            // refresh their row each time it is drawn.
            bindView();
            return itemView;
        }

        /**
         * Empty hook for subclasses; the base row needs no per-draw setup.
         */
        public void bindView() {
        }
    }

    class ShortcutItem extends SettingItem {
        ShortcutItem(Context context, int titleRes, String subtitle) {
            super(context, titleRes, subtitle, 0);
        }

        @Override
        public void bindView() {
            // Runs each time the row is drawn, so the button is made visible again and its
            // listener replaced on every draw.
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Below API level 26 the existing shortcut is removed first; the shortcut
                        // is then created on every version.
                        if (Build.VERSION.SDK_INT < 26) {
                            AppUtils.removeShortcut(getBaseContext(), TabSwitcherWebActivity.class, getString(R.string.browser_shortcut_name));
                        }
                        AppUtils.createShortcut(getBaseContext(), TabSwitcherWebActivity.class, getString(R.string.browser_shortcut_name));
                    } catch (Exception ex) {
                        Log.d("SafeBrowserSetting", ex.getMessage());
                    }
                }
            });
            super.bindView();
        }
    }

    class VpnSwitchItem extends SettingItem {
        /**
         * Index passed to isSwitchOn; setupList passes 0, which maps to VhostsService.
         */
        int position;

        VpnSwitchItem(Context context, int titleRes, String subtitle, int position) {
            super(context, titleRes, subtitle, 0);
            this.position = position;
        }

        @Override
        public View getItemView() {
            // The base call hides the icon because iconRes is 0, so it is made visible again here
            // on each call.
            super.getItemView();
            iconView.setVisibility(View.VISIBLE);
            // Reads the live service state every time the row is drawn, which is why
            // notifyDataSetChanged in onActivityResult brings the switch back in line.
            if (isSwitchOn(position)) {
                iconView.setBackgroundResource(R.drawable.switch_on_normal);
            } else {
                iconView.setBackgroundResource(R.drawable.switch_off_normal);
            }
            return super.itemView;
        }

        /**
         * 当前位置开关是否开启
         *
         * @param position
         * @return true 开 / false 关
         */
        public boolean isSwitchOn(int position) {
            // Only position 0 is mapped, to VhostsService; any other position reports off.
            switch (position) {
                case 0:
                    return VhostsService.isRunning();
            }
            return false;
        }

        @Override
        public void bindView() {
            super.bindView();
        }
    }
}
