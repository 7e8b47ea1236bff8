/*
 * Builds a settings screen from four list views whose rows are either action rows or toggle rows
 * backed by AppPreferences. Action rows open a screen, a web page, a dialog, an email or an update
 * check. onCreate calls setupItems, which uses the edition flags in AppConfig to decide which rows
 * each list gets. One shared click listener passes every row tap to that item's performAction, and
 * the update row is recoloured each time the window regains focus. Installing a downloaded update
 * goes through requestInstallPermission, the permission callback (code 10010), the unknown-sources
 * settings screen (code 10012) and finally installUpdate.
 */
package jp.velberia.kmsplus;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.ikingsoftjp.onlytablet.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jp.velberia.kmsplus.push.ViewNotificationActivity;
import jp.velberia.kmsplus.tapnow.TapnowPaymentClient;

public class PhoneSafeSetActivity extends BaseActivity
{

    /**
     * Holds the rows of one list in insertion order; getItem and getView use the position as an
     * index into items, and the row id is that same position.
     */
    class ItemAdapter extends BaseAdapter
    {
        /**
         * Each adapter gets its own list, so rows added to one list never appear in another.
         */
        List<BaseItem> items = new ArrayList<BaseItem>();

        public ItemAdapter()
        {
        }

        public void addItem(BaseItem item)
        {
            items.add(item);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int object)
        {
            // Returns the BaseItem itself, which is what the shared click listener casts the
            // clicked object to.
            return items.get(object);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            BaseItem item = items.get(position);
            // Each item owns one inflated row view, so convertView is ignored and the row is
            // refreshed from current state before it is returned.
            return item.getItemView();
        }

    }

    /**
     * Shared base for rows: inflates the text-and-image row layout once per item and keeps its
     * text and image views, which subclasses fill in updateView and react to in performAction.
     */
    abstract class BaseItem
    {
        protected View rootView;
        protected TextView textView;
        protected ImageView iconView;

        public BaseItem(Context context)
        {
            LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the row is not attached here; the list attaches it
            // when getView returns it.
            rootView = inflate.inflate(R.layout.layout_ltext_rimage, null);
            textView = (TextView) rootView.findViewById(R.id.layout_ltext_rimage_ltext);
            iconView = (ImageView) rootView.findViewById(R.id.layout_ltext_rimage_rimage);
        }

        abstract protected void updateView();

        /**
         * Called from the activity's shared click listener when this row is tapped.
         */
        abstract public void performAction();

        /**
         * Called by ItemAdapter.getView each time the row is drawn, so the text and icon reflect
         * the current state.
         */
        public View getItemView()
        {
            updateView();
            return rootView;
        }

    }

    /**
     * Row whose behaviour is picked by an integer actionType from 1 to 9; the same number selects
     * both the title in getTitleRes and the tap handling in performAction, so a new type needs a
     * case in both.
     */
    class ActionItem extends BaseItem
    {
        private int actionType;
        /**
         * Kept so that resources and colours can be resolved when the row is updated later.
         */
        private Context context;

        public ActionItem(Context context, int actionType)
        {
            super(context);
            this.actionType = actionType;
            this.context = context;
        }

        /**
         * Maps actionType to a string resource id; any type outside 1 to 9 yields 0.
         */
        private int getTitleRes()
        {
            int resource = 0;
            switch (actionType)
            {
            case 1:
            {
                resource = R.string.manuel_check_version;
                break;
            }
            case 2:
            {
                resource = R.string.app_about;
                break;
            }
            case 3:
            {
                resource = R.string.app_feedback_title;
                break;
            }
            case 4:
            {
                resource = R.string.menu_item_notification;
                break;
            }
            case 5:
            {
                resource = (R.string.menu_item_termination_agreement);
                break;
            }
            case 6:
            {
                resource = (R.string.app_log_title);
                break;
            }
            case 7:
            {
                resource = (R.string.menu_item_faq);
                break;
            }
            case 8:
            {
                resource = (R.string.kingsoft_policy_item);
                break;
            }
            case 9:
            {
                resource = R.string.personal_policy_item;
                break;
            }
            default:
            {
                resource = 0;
                break;
            }
            }
            return resource;
        }

        @Override
        protected void updateView()
        {
            textView.setText(getTitleRes());
            // Every action row shows the same right-arrow icon, whatever its type.
            iconView.setBackgroundResource(R.drawable.arrow_right);
        }

        // Highlights the version check item when a newer version is known
        public void updateVersionColor()
        {
            if (actionType == 1)
            {
                // The colour resource is chosen first and then resolved with
                // ContextCompat.getColor, because setTextColor takes a colour value, not a
                // resource id.
                int color = PhoneSafeSetActivity.this.hasNewVersion() ? R.color.highlight : R.color.normal;
                textView.setTextColor(ContextCompat.getColor(context, color));
            }
        }

        /**
         * Creates the UpdateManager on first use and stores it in the activity field, so later
         * taps and the intent-triggered check reuse the same checker; the activity is passed in as
         * the caller.
         */
        private void checkForUpdate()
        {
            if (updateChecker == null)
            {
                updateChecker = new UpdateManager(getBaseContext());
            }
            updateChecker.checkForUpdate(PhoneSafeSetActivity.this);
        }

        private void sendFeedbackEmail()
        {
            try
            {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SENDTO);
                // Sends a mailto URI with ACTION_SENDTO, so only apps that handle mail match; the
                // address comes from a string resource and the subject is the app and device
                // summary built by buildAboutMessage.
                intent.setData(Uri.parse("mailto:" + PhoneSafeSetActivity.this.getString(R.string.app_feedback_email)));
                intent.putExtra(Intent.EXTRA_SUBJECT, buildAboutMessage(PhoneSafeSetActivity.this));
                PhoneSafeSetActivity.this.startActivity(intent);
            }
            catch (Exception e)
            {
                // Failures, for example when no app handles the intent, are only printed, so the
                // tap has no visible effect.
                e.printStackTrace();
            }
        }

        private void openTermsUrl()
        {
            String url = AppConfig.getPlayStoreUrl();
            // If no URL is configured, the tap is ignored.
            if (TextUtils.isEmpty(url)) return;

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because the activity is started from the base context rather than
            // from the activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PhoneSafeSetActivity.this.getBaseContext().startActivity(intent);
        }

        private void showAboutDialog()
        {
            String versionName = AppPreferences.getInstance(getBaseContext()).getAppVersionName();
            String date = AppPreferences.getInstance(getBaseContext()).getTodayDateString();
            // The app name and description resources are joined into one format string that
            // receives the version name and the date string, so the description must hold two
            // placeholders in that order.
            String content = String.format(context.getString(R.string.app_name) + context.getString(R.string.app_about_desc), versionName, date);
            DialogUtils.showLicenseTipDialog(PhoneSafeSetActivity.this, 0, R.string.app_about_tip, content, null);
        }

        @Override
        public void performAction()
        {
            switch (actionType)
            {
            case 1:
            {
                // Editions matching this test open the configured URL instead of running the
                // in-app check. For example, when isEdition102 is true the URL branch always runs,
                // while a legacy edition for which isEdition102 is false goes to checkForUpdate.
                if (AppConfig.isEdition102() || !(AppConfig.isLegacyEdition() || AppConfig.isEdition2xx() || AppConfig.isEdition215() || AppConfig.isEdition321() || AppConfig.isEdition999())) openTermsUrl();
                else
                    checkForUpdate();

                break;
            }
            case 2:
            {
                showAboutDialog();
                break;
            }
            case 3:
            {
                sendFeedbackEmail();
                break;
            }
            case 4:
            {
                PhoneSafeSetActivity.this.startActivity(new Intent(PhoneSafeSetActivity.this, ViewNotificationActivity.class));
                break;
            }
            case 5:
            {
                // Termination depends on the edition: isEdition215 asks the payment client to
                // cancel the plan, three other editions open a cancellation web page, and any
                // other edition does nothing.
                if (AppConfig.isEdition215())
                {
                    // tapNowManager is set only by setupItems when isEdition215 is true, so this
                    // check skips the cancel call if setup has not run.
                    if (tapNowManager != null)
                    {
                        // cancelPlan returns a status code; only 401 and 501 have a matching
                        // message, and any other code returns at once without a toast.
                        int retCode = tapNowManager.cancelPlan(PhoneSafeSetActivity.this);
                        String tapNowLog = "" + retCode;
                        String hint = "";
                        if (retCode == 401)
                        {
                            hint = PhoneSafeSetActivity.this.getString(R.string.oem4_tapnow_terminal_agree_hint);
                        } else if (retCode == 501)
                        {
                            hint = PhoneSafeSetActivity.this.getString(R.string.oem4_tapnow_init_error);
                        } else
                            return;

                        Toast.makeText(PhoneSafeSetActivity.this, hint, Toast.LENGTH_SHORT).show();
                    }
                }
                else if (AppConfig.isEdition106())
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal-a.example/cancel/"));
                    PhoneSafeSetActivity.this.startActivity(intent);
                }
                else if (AppConfig.isEdition107())
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal-b.example/cancel"));
                    PhoneSafeSetActivity.this.startActivity(intent);
                }
                else if (AppConfig.isEdition103())
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal-c.example/cancel"));
                    PhoneSafeSetActivity.this.startActivity(intent);
                }

                break;
            }
            case 6:
            {
                // Opens the app log screen, which setupItems adds for every edition.
                PhoneSafeSetActivity.this.startActivity(new Intent(PhoneSafeSetActivity.this, AppLogSetActivity.class));
                break;
            }
            case 7:
            {
                // setupItems adds the FAQ row only for isEdition103 or isEdition107, the two cases
                // handled here; any other edition falls through with no action.
                if (AppConfig.isEdition103())
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal-c.example/faq"));
                    PhoneSafeSetActivity.this.startActivity(intent);
                }else if (AppConfig.isEdition107())
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://portal-b.example/faq"));
                    PhoneSafeSetActivity.this.startActivity(intent);
                }
                break;
            }
            case 8:
            {
                // Edition flags are checked in order and the first match opens its policy page,
                // with several editions sharing the same page; an edition that matches none of
                // them does nothing.
                if (AppConfig.isEdition310())
                {
                    PhoneSafeSetActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/is/mobile/eula-android")));
                }
                else if (AppConfig.isEdition102())
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learning-partner.example/terms/0001"));
                    PhoneSafeSetActivity.this.startActivity(intent);
                }
                else if (AppConfig.isEdition109())
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/is/mobile/oem-51"));
                    PhoneSafeSetActivity.this.startActivity(intent);
                }
                else if (AppConfig.isEdition104())
                {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/is/mobile/oem-12"));
                    PhoneSafeSetActivity.this.startActivity(intent);
                }
                else if (AppConfig.isEdition108Variant())
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/is/mobile/oem-partner"));
                    PhoneSafeSetActivity.this.startActivity(intent);
                }
                else if (AppConfig.isEdition202())
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/is/mobile/oem-device"));
                    PhoneSafeSetActivity.this.startActivity(intent);
                }
                else if (AppConfig.isEdition207())
                {
                    PhoneSafeSetActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/is/mobile/eula-android")));
                }
                else if (AppConfig.isEdition103())
                {
                    PhoneSafeSetActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/is/mobile/eula-android")));
                }
                break;
            }
            case 9:
            {
                // isEdition102 has its own privacy page; every other edition opens the common
                // page.
                if(AppConfig.isEdition102()){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.learning-partner.example/terms/privacy"));
                    PhoneSafeSetActivity.this.startActivity(intent);
                }else{
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/protection"));
                    PhoneSafeSetActivity.this.startActivity(intent);
                }
                break;
            }
            default:
                break;

            }

        }
    }

    /**
     * Toggle row. Its state is always read from AppPreferences rather than kept in the item, so
     * the view matches stored settings on every refresh.
     */
    class SwitchItem extends BaseItem
    {
        /**
         * The same number selects the title in getTitleRes, the getter in getSwitchState and the
         * setter in applySwitch, so adding a toggle type needs a case in all three.
         */
        private int switchType;

        public SwitchItem(Context context, int switchType)
        {
            super(context);
            this.switchType = switchType;
        }

        /**
         * Any type outside 1 to 6 yields resource id 0.
         */
        private int getTitleRes()
        {
            int resource = 0;
            switch (switchType)
            {
            case 1:
            {
                resource = (R.string.auto_update_virus_library);
                break;
            }
            case 2:
            {
                resource = R.string.auto_update_app;
                break;
            }
            case 3:
            {
                resource = R.string.add_cloud_safe;
                break;
            }
            case 4:
            {
                resource = R.string.add_user_exp_improved;
                break;
            }
            case 5:
            {
                resource = R.string.menu_item_push_notification;
                break;
            }
            case 6:
            {
                resource = R.string.fish_switch;
                break;
            }
            default:
            {
                resource = 0;
                break;
            }
            }
            return resource;
        }

        /**
         * Looks up the stored preference for this toggle type on every call; any unknown type
         * reads as off.
         */
        private boolean getSwitchState()
        {
            boolean bval = false;
            switch (switchType)
            {
            case 1:
            {
                bval = AppPreferences.getInstance(getBaseContext()).isAutoUpdateVirusLib();
                break;
            }
            case 2:
            {
                bval = AppPreferences.getInstance(getBaseContext()).isAutoUpdateApp();
                break;
            }
            case 3:
            {
                bval = AppPreferences.getInstance(getBaseContext()).isEnabled();
                break;
            }
            case 4:
            {
                bval = AppPreferences.getInstance(getBaseContext()).isUserExpImprove();
                break;
            }
            case 5:
            {
                bval = AppPreferences.getInstance(getBaseContext()).isPopupNotification();
                break;
            }
            case 6:
            {
                bval = AppPreferences.getInstance(getBaseContext()).isPhishingSwitchOn();
                break;
            }
            default:
            {
                break;
            }
            }
            return bval;
        }

        /**
         * Writes the new value to the preference for this toggle type; any extra side effects
         * depend on the type.
         */
        private void applySwitch(boolean bval)
        {
            switch (switchType)
            {
            case 1:
            {
                AppPreferences.getInstance(getBaseContext()).setAutoUpdateVirusLib(bval);
                break;
            }
            case 2:
            {
                // Turning app auto-update off also resets the stored update time to 0 before the
                // flag is saved.
                if (!bval)
                {
                    AppPreferences.getInstance(getBaseContext()).setUpdateTime(0L);
                }
                AppPreferences.getInstance(getBaseContext()).setAutoUpdateApp(bval);
                break;
            }
            case 3:
            {
                AppPreferences.getInstance(getBaseContext()).setAddCloudSafe(bval);
                break;
            }
            case 4:
            {
                AppPreferences.getInstance(getBaseContext()).setUserExpImprove(bval);
                break;
            }
            case 5:
            {
                AppPreferences.getInstance(getBaseContext()).setPopupNotification(bval);
                break;
            }
            case 6:
            {
                // Besides storing the flag, the phishing switch starts PhoneSafeService with the
                // extras action=action_fish and start set to the new state.
                AppPreferences.getInstance(getBaseContext()).setPhishingSwitch(bval);
                Intent service = new Intent(getBaseContext(), PhoneSafeService.class);
                Bundle bundle = new Bundle();
                bundle.putString("action", "action_fish");
                bundle.putBoolean("start", bval);
                service.putExtras(bundle);
                getBaseContext().startService(service);
                break;
            }
            default:
            {
                break;
            }
            }
        }

        @Override
        protected void updateView()
        {
            textView.setText(getTitleRes());
            boolean bval = getSwitchState();
            // The icon shows the stored state, with the on image for true and the off image for
            // false.
            iconView.setBackgroundResource(bval ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
        }

        @Override
        public void performAction()
        {
            // Reads the stored value, inverts it, saves it, then changes only the icon; for
            // example, a stored true leads to applySwitch(false) and the off image.
            boolean bval = !getSwitchState();
            applySwitch(bval);
            iconView.setBackgroundResource(bval ? R.drawable.switch_on_normal : R.drawable.switch_off_normal);
        }
    }

    /**
     * Every adapter attached by setupListView is added here.
     */
    private List<ItemAdapter> adapters = new ArrayList<PhoneSafeSetActivity.ItemAdapter>();
    /**
     * One listener is shared by all lists, because each adapter holds only BaseItems and each item
     * handles its own tap.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            BaseItem item = (BaseItem) parent.getItemAtPosition(position);
            item.performAction();
        }
    };

    /**
     * Chooses the format string per edition through AppConfig.getFeedbackStringId; its
     * placeholders must match the five arguments passed by buildAboutMessage.
     */
    private static String formatString(Context context, Object... args)
    {
        String formater = context.getString(AppConfig.getFeedbackStringId(context));
        return String.format(formater, args);
    }

    private void setupListView(int id, ItemAdapter adapter)
    {
        // The view with this id must be a CornerListView, or the cast fails.
        CornerListView listView = (CornerListView) findViewById(id);
        listView.setAdapter(adapter);
        listView.fitHeightToContent();
        // Wires the shared click listener and then records the adapter in adapters.
        listView.setOnItemClickListener(itemClickListener);
        adapters.add(adapter);
    }

    private static String buildAboutMessage(Context context)
    {
        PackageManager pm = context.getPackageManager();
        // The app name is the label from the application info, not a fixed string.
        String appName = context.getApplicationInfo().loadLabel(pm).toString();
        String versionName = "";
        try
        {
            // If the package lookup throws, the version name stays empty and the message is still
            // built.
            versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (Exception e)
        {
        }

        // The arguments are, in order: app label, edition, version name, device model and OS
        // release.
        return formatString(context, appName, AppConfig.edition, versionName, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE);
    }

    /**
     * Created on first use by ActionItem.checkForUpdate.
     */
    protected UpdateManager updateChecker;
    /**
     * Index of the update-check row in the third list; it starts at 0 and becomes 1 when the app
     * auto-update switch is placed before that row.
     */
    int updateItemPosition = 0;
    /**
     * Created and initialised in setupItems only when isEdition215 is true; otherwise it stays
     * null.
     */
    TapnowPaymentClient tapNowManager;

    /**
     * Builds every list in order: notification, termination, app log, then general settings. It
     * ends with an optional update check requested by the launch intent.
     */
    private void setupItems()
    {
        ItemAdapter adapter1 = new ItemAdapter();
        // The first list, with only the notification row, is set up and shown only for
        // unrestricted editions.
        if (AppConfig.isUnrestrictedEdition())
        {
            BaseItem item = new ActionItem(getBaseContext(), 4);
            adapter1.addItem(item);

            setupListView(R.id.phone_safe_set_listview1, adapter1);
            findViewById(R.id.phone_safe_set_listview1).setVisibility(View.VISIBLE);
        }

        if (AppConfig.isEdition215())
        {
            // The payment client is created here, before the termination row that uses it is
            // added.
            tapNowManager = new TapnowPaymentClient(getApplicationContext());
            tapNowManager.init2();
        }

        // The terminal list gets a single termination row when any of four edition conditions
        // holds; two of them also depend on the isLitCity preference.
        if ((!AppConfig.isEdition104() && AppConfig.isLegacyEdition() && !(AppConfig.isEdition101Or102()) && !AppConfig.isEdition108Variant() && !AppConfig.isEdition109() &&!AppConfig.isEdition110()) || (AppConfig.isEdition215())
                || (AppConfig.isEdition101() && AppPreferences.getInstance(this).isLitCity())
                || (AppConfig.isEdition108Variant() && AppPreferences.getInstance(this).isLitCity() && !AppConfig.isEdition103() && !AppConfig.isEdition107()))
        {
            ItemAdapter adapter = new ItemAdapter();
            BaseItem item = new ActionItem(getBaseContext(), 5);
            adapter.addItem(item);

            setupListView(R.id.phone_safe_set_listview_terminal, adapter);
            findViewById(R.id.phone_safe_set_listview_terminal).setVisibility(View.VISIBLE);
        }

        // For isEdition103 or isEdition107 the terminal list gets both termination and FAQ rows;
        // setAdapter on the same view replaces any adapter set above.
        if (AppConfig.isEdition103()|| AppConfig.isEdition107())
        {
            ItemAdapter adapter = new ItemAdapter();

            BaseItem item = new ActionItem(getBaseContext(), 5);
            adapter.addItem(item);
            item = new ActionItem(getBaseContext(), 7);
            adapter.addItem(item);

            setupListView(R.id.phone_safe_set_listview_terminal, adapter);
            findViewById(R.id.phone_safe_set_listview_terminal).setVisibility(View.VISIBLE);
        }

        // The app log list is built and made visible for every edition.
        ItemAdapter adapter2 = new ItemAdapter();
        BaseItem item2 = new ActionItem(getBaseContext(), 6);
        adapter2.addItem(item2);

        setupListView(R.id.phone_safe_set_listview2, adapter2);
        findViewById(R.id.phone_safe_set_listview2).setVisibility(View.VISIBLE);

        ItemAdapter adapter3 = new ItemAdapter();

        // When present, the app auto-update switch is the first row, so updateItemPosition is
        // incremented to keep pointing at the update row added next.
        if ((AppConfig.isLegacyEdition() || AppConfig.isEdition2xx() || AppConfig.isEdition215() || AppConfig.isEdition321()) && !AppConfig.isEdition104() && !AppConfig.isEdition102()&& !AppConfig.isEdition110())
        {
            BaseItem item = new SwitchItem(getBaseContext(), 2);
            adapter3.addItem(item);
            updateItemPosition++;
        }

        // Created even when it is not shown, because the intent check at the end calls it
        // directly.
        ActionItem item_update = new ActionItem(getBaseContext(), 1);

        // When isEdition320 is true, the update row is left out of the list.
        if (!AppConfig.isEdition320())
            adapter3.addItem(item_update);

        BaseItem item3 = new ActionItem(getBaseContext(), 2);
        adapter3.addItem(item3);

        // When isEdition110 is true, there is no feedback row.
        if (!AppConfig.isEdition110())
        {
            BaseItem item4 = new ActionItem(getBaseContext(), 3);
            adapter3.addItem(item4);
        }

        // Policy and personal-policy rows are added only when isEditionGroupB is true.
        if (AppConfig.isEditionGroupB())
        {
            BaseItem item5 = new ActionItem(getBaseContext(), 8);
            adapter3.addItem(item5);

            BaseItem item6 = new ActionItem(getBaseContext(), 9);
            adapter3.addItem(item6);
        }

        setupListView(R.id.phone_safe_set_listview3, adapter3);
        Intent intent = getIntent();
        // Launching this screen with the boolean extra update=true starts an update check at once.
        if ((intent != null) && intent.getBooleanExtra("update", false)) item_update.checkForUpdate();
    }

    private void installUpdate()
    {
        // Expects the downloaded APK as update.apk in the cache location given by AppPreferences;
        // if the file is not there, nothing happens.
        File file = AppPreferences.getInstance(this).getCacheFile("update.apk");
        if (!file.exists()) return;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri;
        // From Android N a plain file URI cannot be passed to other apps, so the APK is shared
        // through a FileProvider URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            String authority = "com.ikingsoftjp.onlytablet.provider";
            uri = FileProvider.getUriForFile(this, authority, file);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setDataAndType(uri, "application/vnd.android.package-archive");

            // Read and write access to the URI is granted to every activity that can handle the
            // install intent, so the chosen installer can open the file.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList)
            {
                String packageName = resolveInfo.activityInfo.packageName;
                grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        }
        else
        {
            // Older versions accept a plain file URI.
            uri = Uri.fromFile(file);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        }
        startActivity(intent);
    }

    private boolean hasNewVersion()
    {
        // An update is pending when the saved version code is greater than the installed one; for
        // example, saved 42 and installed 41 gives true, and equal codes give false.
        return (int) AppPreferences.getInstance(this).getSavedVersionCode() > AppPreferences.getInstance(this).getAppVersionCode();
    }

    private void refreshUpdateItem()
    {
        // Takes the row at updateItemPosition in the third list and recolours it; the lists must
        // already be set up by setupItems.
        CornerListView listView = (CornerListView) findViewById(R.id.phone_safe_set_listview3);
        ListAdapter adapter = listView.getAdapter();
        ActionItem item = (ActionItem) adapter.getItem(updateItemPosition);
        item.updateVersionColor();
    }

    public void requestInstallPermission()
    {
        // From Android O the user must allow this app to install packages; if that is not yet
        // allowed, permission is requested with code 10010, which onRequestPermissionsResult
        // handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (!getPackageManager().canRequestPackageInstalls())
            {
                ActivityCompat.requestPermissions(this, new String[]
                { Manifest.permission.REQUEST_INSTALL_PACKAGES }, 10010);
            }
            else installUpdate();

        }
        else installUpdate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // 10012 comes back from the unknown-sources settings screen. requestInstallPermission checks again and
        // asks once more if access is still off.
        if (requestCode == 10012) requestInstallPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant installs at once; a denial opens the unknown-sources settings screen with code
        // 10012, and onActivityResult then calls requestInstallPermission again.
        if (requestCode == 10010)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                installUpdate();
            }
            else startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES), 10012);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Runs each time the window regains focus, for example after returning from another
        // screen, so the update row colour follows the saved version code.
        if (hasFocus)
        {
            refreshUpdateItem();
        }
    }

    @Override
    protected void onCreate(Bundle instance)
    {
        // The title and content layout are set before super.onCreate; setupItems runs last because
        // it looks up the list views by id.
        setTitleRes(R.string.setting);
        inflateContent(R.layout.activity_phone_safe_set);
        super.onCreate(instance);
        setupItems();
    }
}
