/*
 * Builds a settings screen of up to three rounded lists of traffic-defense options. Each row is a
 * SettingItem that inflates and caches its own view and reads or writes its values through
 * TrafficDefenseConfig. setupLists fills an ItemAdapter per list and routes each list's item click
 * to the clicked row's performAction. Switch rows flip a stored flag and redraw their icon. Value
 * rows open a dialog whose listener saves the value and unit and then calls runMobileTrafficUpdate
 * on a new thread, and closing that dialog refreshes the row. Clear rows show a button that asks
 * for confirmation before resetting the mobile or Wi-Fi counters.
 */
package jp.velberia.kmsplus.traffic;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.PushNotifyDialog;

public class TrafficSettingActivity extends BaseActivity {
    /**
     * Each adapter owns its row objects and so their cached views; dayLimitAdapter stays null
     * unless AppConfig.isEdition104 returns true.
     */
    private ItemAdapter defenseAdapter;
    private ItemAdapter limitAdapter;
    private ItemAdapter dayLimitAdapter;

    /**
     * Row order on screen follows the addItem order. Every click handler casts the clicked object
     * to SettingItem and calls its performAction, so anything added to these adapters must be a
     * SettingItem.
     */
    private void setupLists() {
        defenseAdapter = new ItemAdapter();
        // The rows get the base context and use it later to reach the layout inflater and the
        // stored config.
        defenseAdapter.addItem(new NotificationSwitchItem(getBaseContext()));
        defenseAdapter.addItem(new WarningSwitchItem(getBaseContext()));
        // Both clear rows share one class. The key string, not the label, decides which counter
        // the button resets, so it must be exactly MOBILE_CLEAR or WIFI_CLEAR; any other key makes
        // the button do nothing.
        defenseAdapter.addItem(new ClearTrafficItem(getBaseContext(),R.string.traffic_mobile_taffilc_clear,"","MOBILE_CLEAR"));
        defenseAdapter.addItem(new ClearTrafficItem(getBaseContext(),R.string.traffic_wifi_taffilc_clear,"","WIFI_CLEAR"));
        ListView vListView = (CornerListView) this.findViewById(R.id.listview1);
        vListView.setAdapter(defenseAdapter);
        vListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingItem item = (SettingItem) parent.getItemAtPosition(position);
                item.performAction();
            }
        });

        limitAdapter = new ItemAdapter();
        limitAdapter.addItem(new MonthTrafficItem(getBaseContext()));
        limitAdapter.addItem(new CheckDayItem(getBaseContext()));
        limitAdapter.addItem(new BaseTrafficItem(getBaseContext()));
        vListView = (CornerListView) this.findViewById(R.id.listview2);
        vListView.setAdapter(limitAdapter);
        vListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingItem item = (SettingItem) parent.getItemAtPosition(position);
                item.performAction();
            }
        });

        // listview3 is made visible and filled only in this branch; otherwise it is left untouched
        // and no day-limit row exists.
        if(AppConfig.isEdition104()){
            dayLimitAdapter = new ItemAdapter();
            dayLimitAdapter.addItem(new DayLimitItem(getBaseContext()));
            vListView = (CornerListView) this.findViewById(R.id.listview3);
            vListView.setVisibility(View.VISIBLE);
            vListView.setAdapter(dayLimitAdapter);
            vListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SettingItem item = (SettingItem) parent.getItemAtPosition(position);
                    item.performAction();
                }
            });
        }

    }

    /**
     * Order matters here. Title and content layout are set before super.onCreate, and setupLists
     * runs after it because it looks up listview1 to listview3 in that content.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitleRes(R.string.traffic_setting);
        inflateContent(R.layout.activity_anti_scan_setting);
        super.onCreate(savedInstanceState);
        setupLists();
    }

    /**
     * Positions map straight to the backing list index, and each item id is its position.
     */
    class ItemAdapter extends BaseAdapter {
        private List<SettingItem> items = new ArrayList<SettingItem>();

        public void addItem(SettingItem item) {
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
            return position;
        }

        /**
         * convertView is ignored: each SettingItem hands back the same view it inflated the first
         * time. refresh runs on every call, so a row re-reads its stored state whenever the list
         * redraws it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SettingItem item = items.get(position);
            return item.getView();
        }
    }

    /**
     * lText is a string resource id, rText an optional right-hand label and rImage an optional
     * drawable id. The view fields stay null until getView first runs, so subclass methods that
     * touch them rely on the list having drawn the row.
     */
    class SettingItem {
        private View mView;

        protected TextView mLTextView;
        protected TextView mRTextView;
        protected ImageView mRImageView;

        protected Button btnClearTraffic;

        private Context mContext;
        private int mLText;
        private String mRText;
        private int mRImage;

        public SettingItem(Context context, int lText, String rText, int rImage) {
            mContext = context;
            mLText = lText;
            mRText = rText;
            mRImage = rImage;
        }

        public void performAction() {
        }

        /**
         * Inflation happens once and the view is cached in mView, so later calls reuse it. An
         * empty rText hides the right text and a 0 rImage hides the image. The switch rows pass ""
         * and 0 for these, then make the image visible again in their own refresh.
         */
        public View getView() {
            if (null == mView) {
                LayoutInflater inflater =
                        (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mView = inflater.inflate(R.layout.layout_ltext_rtext_rimage, null);
                mLTextView = (TextView) mView.findViewById(R.id.layout_ltext_rtext_rimage_ltext);
                mLTextView.setText(mLText);
                mRTextView = (TextView) mView.findViewById(R.id.layout_ltext_rtext_rimage_rtext);
                if (!TextUtils.isEmpty(mRText)) {
                    mRTextView.setText(mRText);
                } else {
                    mRTextView.setVisibility(View.GONE);
                }

                mRImageView = (ImageView) mView.findViewById(R.id.layout_ltext_rtext_rimage_rimage);
                if (0 != mRImage) {
                    mRImageView.setBackgroundResource(mRImage);
                } else {
                    mRImageView.setVisibility(View.GONE);
                }

                // The clear button is looked up for every row, but only ClearTrafficItem makes it
                // visible and gives it a listener.
                btnClearTraffic = (Button) mView.findViewById(R.id.btn_clear_traffic);
            }

            // Runs on both first and cached returns, so subclasses see current stored values each
            // time the row is drawn.
            refresh();
            return mView;
        }

        public void refresh() {
        }
    }

    //流量防护通知开关
    class NotificationSwitchItem extends SettingItem {
        public NotificationSwitchItem(Context context) {
            super(context, R.string.traffic_defense_notification, "", 0);
        }

        /**
         * Saves the new state before updating or cancelling the notification. Relies on getView
         * having run, since mRImageView is only set there.
         */
        public void setChecked(boolean bCheck) {
            mRImageView.setBackgroundResource(bCheck ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
            TrafficDefenseConfig.setTrafficNotification(getBaseContext(), bCheck);
            if (bCheck) {
                TrafficDefenseManager.getInstance(TrafficSettingActivity.this)
                        .updateTrafficNotification();
            } else {
                TrafficDefenseManager.getInstance(TrafficSettingActivity.this)
                        .cancelNotification();
            }
        }

        @Override
        public void performAction() {
            // While defense is off, the toggle is refused with a toast. The new state is the
            // inverse of the saved flag, read fresh, not of what the icon shows.
            if (!TrafficDefenseConfig.isDefenseOpened(getBaseContext())) {
                showToast(R.string.toast_traffic_switch);
            } else {
                setChecked(!TrafficDefenseConfig.isTrafficNotification(getBaseContext()));
                super.performAction();
            }
        }

        @Override
        public void refresh() {
            boolean isSwitchOpen = TrafficDefenseConfig.isTrafficNotification(getBaseContext());
            mRImageView.setBackgroundResource(isSwitchOpen ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
            mRImageView.setVisibility(View.VISIBLE);
            super.refresh();
        }
    }

    class WarningSwitchItem extends SettingItem {
        public WarningSwitchItem(Context context) {
            super(context, R.string.traffic_warn_switch, "", 0);
        }

        @Override
        public void performAction() {
            // Unlike the notification switch, there is no check that defense is on. The saved flag
            // is inverted, the icon redrawn, and the new value stored.
            boolean isSwitchOpen = TrafficDefenseConfig.isTrafficWarn(getBaseContext());
            isSwitchOpen = !isSwitchOpen;
            mRImageView.setBackgroundResource(isSwitchOpen ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
            TrafficDefenseConfig.setTrafficWarn(getBaseContext(), isSwitchOpen);
            super.performAction();
        }

        @Override
        public void refresh() {
            boolean isSwitchOpen = TrafficDefenseConfig.isTrafficWarn(getBaseContext());
            mRImageView.setBackgroundResource(isSwitchOpen ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
            mRImageView.setVisibility(View.VISIBLE);
            super.refresh();
        }
    }

    // 计费周期
    class CheckDayItem extends SettingItem {
        public CheckDayItem(Context context) {

            super(context, R.string.traffic_defense_checkday, "", R.drawable.arrow_right);
        }


        @Override
        public void performAction() {
            // Refreshes when the dialog closes, like the traffic rows, so the row shows the
            // saved check day.
            MonthCheckDayDialog mDialog = new MonthCheckDayDialog(TrafficSettingActivity.this) {
                @Override
                protected void onDismissed() {
                    refresh();
                    super.onDismissed();
                }
            };
            mDialog.show();
            super.performAction();
        }

        @Override
        public void refresh() {
            // The day is shown as a plain integer, so a stored 15 shows as "15".
            int checkday = TrafficDefenseConfig.getMonthCheckday(getBaseContext());
            mRTextView.setText(String.format("%d", checkday));
            mRTextView.setVisibility(View.VISIBLE);
            super.refresh();
        }

    }


    //每月流量
    private EditMonthTrafficDialog.OnTrafficSetListener monthTrafficListener = new EditMonthTrafficDialog.OnTrafficSetListener() {
        @Override
        public void onTrafficSet(long value, int unit) {
            TrafficDefenseConfig.setMonthTraffic(getBaseContext(), value);
            TrafficDefenseConfig.setMonthTrafficUnit(getBaseContext(), unit);
            new Thread() {
                @Override
                public void run() {
                    TrafficDefenseManager.getInstance(getBaseContext()).runMobileTrafficUpdate();
                    super.run();
                }
            }.start();
        }
    };

    class MonthTrafficItem extends SettingItem {
        public MonthTrafficItem(Context context) {

            super(context, R.string.traffic_defense_month_traffic, "", R.drawable.arrow_right);
        }


        @Override
        public void performAction() {
            // The stored value and unit pre-fill the dialog, so it opens showing the current
            // setting.
            long monthTrafficNum = TrafficDefenseConfig.getMonthTraffic(getBaseContext());
            int monthTrafficUnit = TrafficDefenseConfig.getMonthTrafficUnit(getBaseContext());
            EditMonthTrafficDialog mDialog = new EditMonthTrafficDialog(TrafficSettingActivity.this, monthTrafficNum, monthTrafficUnit, monthTrafficListener) {
                @Override
                protected void onDismissed() {
                    refresh();
                    super.onDismissed();
                }
            };
            mDialog.show();
            super.performAction();
        }

        @Override
        public void refresh() {
            long monthTrafficNum = TrafficDefenseConfig.getMonthTraffic(getBaseContext());

            int monthTrafficUnit = TrafficDefenseConfig.getMonthTrafficUnit(getBaseContext());
            // unit 2 is GB
            if (monthTrafficUnit == 2) {
                // Dividing by 1024 for GB means the stored number is in megabytes. For example,
                // 3072 shows as 3 GB, while 1536 gives 1.5 and the int cast truncates it to 1 GB.
                // Any unit other than 2 prints the raw number with MB.
                mRTextView.setText(String.format("%d GB", (int) (monthTrafficNum / 1024f)));
            } else {
                mRTextView.setText(String.format("%d MB", monthTrafficNum));
            }
            mRTextView.setVisibility(View.VISIBLE);
            super.refresh();
        }
    }


    //基础流量
    private EditMonthTrafficDialog.OnTrafficSetListener baseTrafficListener = new EditMonthTrafficDialog.OnTrafficSetListener() {
        @Override
        public void onTrafficSet(long value, int unit) {
            TrafficDefenseConfig.setBaseTraffic(getBaseContext(), value);
            TrafficDefenseConfig.setBaseTrafficUnit(getBaseContext(), unit);
            new Thread() {
                @Override
                public void run() {
                    TrafficDefenseManager.getInstance(getBaseContext()).runMobileTrafficUpdate();
                    super.run();
                }
            }.start();
        }
    };

    /**
     * Uses the same edit dialog as the monthly row, wired to baseTrafficListener and pre-filled
     * with the base values.
     */
    class BaseTrafficItem extends SettingItem {
        public BaseTrafficItem(Context context) {

            super(context, R.string.base_traffic_set, "", R.drawable.arrow_right);
        }


        @Override
        public void performAction() {
            long baseTrafficNum = TrafficDefenseConfig.getBaseTraffic(getBaseContext());
            int baseTrafficUnit = TrafficDefenseConfig.getBaseTrafficUnit(getBaseContext());
            EditMonthTrafficDialog mDialog = new EditMonthTrafficDialog(TrafficSettingActivity.this, baseTrafficNum, baseTrafficUnit, baseTrafficListener) {
                @Override
                protected void onDismissed() {
                    refresh();
                    super.onDismissed();
                }
            };
            mDialog.show();
            super.performAction();
        }

        @Override
        public void refresh() {
            long baseTraffic = TrafficDefenseConfig.getBaseTraffic(getBaseContext());
            int baseTrafficUnit = TrafficDefenseConfig.getBaseTrafficUnit(getBaseContext());
            // unit 2 is GB
            if (baseTrafficUnit == 2) {
                // Same megabyte-based display as the monthly row, so 512 with unit 2 gives 0.5,
                // which the cast truncates to 0 GB.
                mRTextView.setText(String.format("%d GB", (int) (baseTraffic / 1024f)));
            } else {
                mRTextView.setText(String.format("%d MB", baseTraffic));
            }
            mRTextView.setVisibility(View.VISIBLE);
            super.refresh();
        }
    }

    //每日流量限制
    private EditMonthTrafficDialog.OnTrafficSetListener dayLimitListener = new EditMonthTrafficDialog.OnTrafficSetListener() {
        @Override
        public void onTrafficSet(long value, int unit) {
            TrafficDefenseConfig.setDayLimitTraffic(getBaseContext(), value);
            TrafficDefenseConfig.setDayLimitTrafficUnit(getBaseContext(), unit);
            new Thread() {
                @Override
                public void run() {
                    TrafficDefenseManager.getInstance(getBaseContext()).runMobileTrafficUpdate();
                    super.run();
                }
            }.start();
        }
    };

    /**
     * This row is only created when AppConfig.isEdition104 returns true.
     */
    class DayLimitItem extends SettingItem {
        public DayLimitItem(Context context) {

            super(context, R.string.trafic_day_limit_set, "", R.drawable.arrow_right);
        }


        @Override
        public void performAction() {
            long dayLimitNum = TrafficDefenseConfig.getDayLimitTraffic(getBaseContext());
            int dayLimitUnit = TrafficDefenseConfig.getDayLimitTrafficUnit(getBaseContext());
            EditMonthTrafficDialog mDialog = new EditMonthTrafficDialog(TrafficSettingActivity.this, dayLimitNum, dayLimitUnit, dayLimitListener) {
                @Override
                protected void onDismissed() {
                    refresh();
                    super.onDismissed();
                }
            };
            mDialog.show();
            super.performAction();
        }

        @Override
        public void refresh() {
            // Despite the local names, these hold the day-limit value and unit. The display
            // follows the same MB/GB rule as the other traffic rows.
            long baseTraffic = TrafficDefenseConfig.getDayLimitTraffic(getBaseContext());
            int baseTrafficUnit = TrafficDefenseConfig.getDayLimitTrafficUnit(getBaseContext());
            // unit 2 is GB
            if (baseTrafficUnit == 2) {
                mRTextView.setText(String.format("%d GB", (int) (baseTraffic / 1024f)));
            } else {
                mRTextView.setText(String.format("%d MB", baseTraffic));
            }
            mRTextView.setVisibility(View.VISIBLE);
            super.refresh();
        }
    }

    class ClearTrafficItem extends SettingItem {
        /**
         * Compared by equals in the button handler, where it picks the confirmation text and which
         * reset runs.
         */
        String key;

        ClearTrafficItem(Context context, int lText, String rText, String key) {
            super(context, lText, rText, 0);
            this.key = key;
        }

        /**
         * Tapping the row itself does nothing; only the button in the row acts.
         */
        @Override
        public void performAction() {
            super.performAction();
        }

        @Override
        public void refresh() {
            // Runs on every getView, so each refresh installs a new click listener in place of
            // the old one.
            btnClearTraffic.setVisibility(View.VISIBLE);
            btnClearTraffic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Log.d("TrafficSettingActivity", key);
                        final TrafficDefenseManager defenseManager = TrafficDefenseManager.getInstance(getBaseContext());
                        PushNotifyDialog dlgHelper;
                        // Both branches build the same confirmation dialog, which cannot be
                        // cancelled by Back or by touching outside. They differ only in text and
                        // in the reset called. Confirming dismisses the dialog first, then resets
                        // and shows a long toast.
                        if(key.equals("MOBILE_CLEAR")){
                            dlgHelper = new PushNotifyDialog(TrafficSettingActivity.this);
                            dlgHelper.setTitleText(getString(R.string.title_net_traffic_defense));
                            dlgHelper.setContentText(getString(R.string.traffic_mobile_taffilc_confirm_delete));
                            dlgHelper.setCanceledOnTouchOutside(false);
                            dlgHelper.setCancelable(false);
                            final PushNotifyDialog confirmDlg = dlgHelper;
                            dlgHelper.setPositiveClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    confirmDlg.dismiss();
                                    // defenseManager was fetched before the dialog was built and
                                    // is captured here for the confirm click.
                                    defenseManager.resetMobileTraffic();
                                    Toast.makeText(getBaseContext(), R.string.traffic_mobile_taffilc_has_been_deleted, Toast.LENGTH_LONG).show();
                                }
                            });
                            dlgHelper.setNegativeClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    confirmDlg.dismiss();
                                }
                            });
                        }else if (key.equals("WIFI_CLEAR")){
                            dlgHelper = new PushNotifyDialog(TrafficSettingActivity.this);
                            dlgHelper.setTitleText(getString(R.string.title_net_traffic_defense));
                            dlgHelper.setContentText(getString(R.string.traffic_wifi_taffilc_confirm_delete));
                            dlgHelper.setCanceledOnTouchOutside(false);
                            dlgHelper.setCancelable(false);
                            final PushNotifyDialog confirmDlg = dlgHelper;
                            dlgHelper.setPositiveClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    confirmDlg.dismiss();
                                    defenseManager.resetWifiTraffic();
                                    Toast.makeText(getBaseContext(),R.string.traffic_wifi_taffilc_has_been_deleted, Toast.LENGTH_LONG).show();
                                }
                            });
                            dlgHelper.setNegativeClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    confirmDlg.dismiss();
                                }
                            });
                        }else {
                            // An unrecognized key returns before any dialog is created or shown.
                            return;
                        }
                        dlgHelper.show();
                    } catch (Exception e) {
                        // Any exception while building or showing the dialog is only logged at
                        // debug level; no dialog appears.
                        Log.d("TrafficSettingActivity", e.getMessage());
                    }
                }
            });
            super.refresh();
        }
    }

}
