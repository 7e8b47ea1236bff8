/*
 * Shows the entries kept in a local SQLite privacy database as swipeable pages: contacts, the
 * newest SMS per contact, and the newest call per contact. The SMS page gets a tab only in the
 * standard edition. onCreate picks the database from the launch mode and builds each page, and
 * each page loads its rows while it is being built. It then registers the page views with the tab
 * bar and the ViewPager in the same order, so a tab index equals a pager position. Removing or
 * importing a contact does its database work on a worker thread and then refreshes all three pages
 * through a main-thread Handler. On Lollipop and later a chain of permission and access requests
 * runs; each step moves to the next only when its request call returns true, and otherwise resumes
 * from the result callbacks.
 */
package jp.velberia.kmsplus.privacy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import jp.velberia.kmsplus.AddContactDialog;
import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.DialogUtils;
import jp.velberia.kmsplus.NewMainActivity;
import jp.velberia.kmsplus.TabBar;

public class PrivacyMainActivity extends BaseActivity {

    /**
     * The three pages are created in onCreate, and the refresh Handlers call all three, so those
     * Handlers assume none of them is null.
     */
    private ContactPage contactPage = null;
    private SmsPage smsPage = null;
    private CallsPage callsPage = null;
    private ViewPager viewPager = null;
    private TabBar tabBar = null;
    /**
     * Set from the "show_mode" extra in onCreate; it selects dbName and becomes the primary flag
     * when contacts are imported.
     */
    private int showMode = 0;  // primary
    /**
     * File name handed to every PrivacyCommon database call and to the detail activities:
     * "privacy.db" for mode 0, "privacy_fake.db" for any other mode.
     */
    private String dbName = null;
    /**
     * Stays null until requestContactsPermission gets a true result, which is why onDestroy checks
     * it before unregistering.
     */
    private ScreenOffReceiver screenOffReceiver;

    /**
     * Used by ContactPage.loadContacts to fill in a name when the stored contact_name is empty.
     */
    jp.velberia.kmsplus.anti.AppUtils.ContactNameResolver nameResolver = new jp.velberia.kmsplus.anti.AppUtils.ContactNameResolver();

    /**
     * Sorts newest first by the raw value under "dateL", not by the formatted "date" text, and
     * every map must hold a Long there or the unboxing throws. Example: with o1 at 100 and o2 at
     * 200, Long.compare(200, 100) returns 1, so the 200 entry is placed first.
     */
    private void sortByDate(ArrayList<HashMap<String, Object>> items) {
        Collections.sort(items, new Comparator<HashMap<String, Object>>() {
            public int compare(HashMap<String, Object> o1, HashMap<String, Object> o2) {
                long d1 = (Long) o1.get("dateL");
                long d2 = (Long) o2.get("dateL");
                return Long.compare(d2, d1);
            }
        });
    }

    /**
     * Wired to the title bar's back button; like onBackPressed, it returns to NewMainActivity with
     * clear-top instead of just finishing.
     */
    private View.OnClickListener navigateListener = new View.OnClickListener() {
        public void onClick(View v) {
            AppUtils.launchActivityClearTop(PrivacyMainActivity.this, NewMainActivity.class);
        }

    };

    /**
     * Keeps the tab bar, pageViews and pageTitles in step. Each call appends one view and one
     * title, so the order of the calls decides a page's pager position, and the index passed to
     * the tab bar has to follow that same ascending order.
     */
    private void addTab(TabBar tabBar, int index, int textId, int pageTittleId, View pageView) {
        tabBar.addTab(index, getString(textId));
        pageViews.add(pageView);
        pageTitles.add(getString(pageTittleId));
    }


    /**
     * Third step of the chain. Its code 10004 comes back through onActivityResult, which calls
     * this method again, so the chain resumes here until the call returns true and moves on to
     * requestNotificationAuth.
     */
    private void requestDndAccess() {
        if (AppUtils.requestNotificationPolicyAccess(PrivacyMainActivity.this, 10004)) {
            Log.d("PrivacyMainActivity", "provider checkDoNotDisturbSetting granted");
            requestNotificationAuth();
        }
    }

    /**
     * Fourth step. Code 10005 re-enters it from onActivityResult, and a true return moves on to
     * the contacts permissions.
     */
    private void requestNotificationAuth() {
        if (AppUtils.checkNotificationListener(getBaseContext(), this,
                getResources().getString(R.string.splash_notifylistener_auth),
                10005)) {
            requestContactsPermission();
        }
    }

    /**
     * First step, started from onCreate on Lollipop and later. It shares request code 10000 with
     * the phone-state step, so the permission callback for 10000 resumes at
     * requestReadPhoneStatePermission rather than here.
     */
    private void requestCallPhonePermission() {
        String permission = Manifest.permission.CALL_PHONE;
        if (AppUtils.requestPermission(getBaseContext(), PrivacyMainActivity.this, permission,
                getResources().getString(R.string.splash_tel_auth),
                10000, 10000)) {
            Log.d("PrivacyMainActivity", "provider permission granted");
            requestReadPhoneStatePermission();
        }
    }

    /**
     * Second step; a true return moves on to the notification-policy access request.
     */
    private void requestReadPhoneStatePermission() {
        String permission = Manifest.permission.READ_PHONE_STATE;
        if (AppUtils.requestPermission(getBaseContext(), PrivacyMainActivity.this, permission,
                getResources().getString(R.string.splash_tel_auth),
                10000, 10000)) {
            Log.d("PrivacyMainActivity", "provider permission granted");
            requestDndAccess();
        }
    }

    /**
     * Last step: asks for both contact permissions at once under code 10002. Only when the call
     * returns true is the screen-off receiver registered, so closing on screen-off starts only
     * after the whole chain has passed.
     */
    private void requestContactsPermission() {
        String[] perms = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

        if (AppUtils.requestPermissions(getBaseContext(), PrivacyMainActivity.this, perms,
                getResources().getString(R.string.splash_contact_auth),
                10002, 10002)) {
            Log.d("PrivacyMainActivity", "provider permission granted");

            screenOffReceiver = new ScreenOffReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            this.registerReceiver(screenOffReceiver, filter);
        }
    }


    /**
     * Keeps the tab bar in step with swipes; the other direction, from tab click to page, is set
     * up in setupTabs.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        public void onPageScrollStateChanged(int arg0) {
        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        public void onPageSelected(int arg0) {
            tabBar.setSelect(arg0);
        }

    };

    /**
     * Shared base for the three pages. It inflates the page layout with no parent, because the
     * ViewPager attaches it later in instantiateItem, and it holds the list adapter so each
     * subclass's refresh can notify it.
     */
    private abstract class BasePage {

        protected View rootView = null;
        protected Context context = null;
        protected Adapter adapter = null;

        BasePage(Context c, int resourceId) {
            context = c;
            rootView = LayoutInflater.from(context).inflate(resourceId, null);
        }

        public View getRootView() {
            return rootView;
        }

    }


    // Keys: 0 icon, 1 name, 2 phone number, 3 contact id
    private class ContactRow {
        /**
         * A sparse map lets a row leave a key unset. loadContacts never sets key 0, so getValue(0)
         * returns null and getView falls back to the launcher icon.
         */
        private final SparseArray<Object> values = new SparseArray<Object>();

        public Object getValue(int i) {
            return values.get(i);
        }

        public void setValue(int i, Object object) {
            values.put(i, object);
        }

    }

    /**
     * Named type for the list that ContactPage and the adapter share. The adapter reads this same
     * instance, so refilling it in loadContacts is what the later notifyDataSetChanged shows.
     */
    private class ContactRowList extends ArrayList<ContactRow> {

    }

    private class ContactAdapter extends ArrayAdapter<ContactRow> {

        private ContactRowList items = null;

        public ContactAdapter(Context context, int resource, ContactRowList items) {
            super(context, resource, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row view when ListView passes one, and inflates only when it is
            // null.
            if (null == convertView)
                convertView = getLayoutInflater().inflate(R.layout.layout_privacy_contact_node, parent, false);
            ContactRow row = items.get(position);
            ImageView icon = (ImageView) convertView.findViewById(R.id.idContactNodeIcon);
            TextView contactName = (TextView) convertView.findViewById(R.id.idContactNodeName);
            TextView phoneNum = (TextView) convertView.findViewById(R.id.idContactNodePhoneNum);

            // No value under key 0 means the launcher icon is shown; any value stored there must
            // be a Drawable.
            if (null == row.getValue(0))
                icon.setImageResource(R.drawable.ic_launcher);
            else
                icon.setImageDrawable((Drawable) row.getValue(0));

            // The name is "" rather than null when neither the table nor the resolver has one, as
            // loadContacts guarantees.
            contactName.setText((String) row.getValue(1));
            phoneNum.setText((String) row.getValue(2));
            convertView.setTag(row);
            return convertView;
        }
    }

    private class ContactPage extends BasePage {

        private Button addButton = null;
        private ListView listView = null;
        private ContactRowList contactList = null;
        /**
         * Built once by createMenuDialog at the end of initView and shown again on every item
         * click; the three fields below carry the clicked row into its handlers.
         */
        private AlertDialog menuDialog = null;
        private String phoneNum = null;
        private String contactName = null;
        /**
         * The _id from privacy_contact; the remove and SMS actions key on it.
         */
        private long contactId = 0;

        ContactPage(Context context, int pageId) {
            super(context, pageId);
            initView();
        }

        /**
         * Order matters here: contactList must exist before loadContacts fills it, and listView
         * must be found before loadContacts, which toggles its visibility.
         */
        private void initView() {

            contactList = new ContactRowList();

            addButton = (Button) rootView.findViewById(R.id.idPrivacyContactPageButton);
            addButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {
                    // The 0 passed here is the same number that onActivityResult handles as case
                    // 0, the contact import.
                    final AddContactDialog pd = new AddContactDialog(PrivacyMainActivity.this, 0);
                    pd.showContactChooser();
                }

            });

            listView = (ListView) rootView.findViewById(R.id.idPrivacyContactPageListView);

            loadContacts();
            ContactAdapter contactAdapter = new ContactAdapter(context, R.layout.layout_privacy_contact_node, contactList);

            listView.setAdapter(contactAdapter);
            adapter = contactAdapter;

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // The position indexes contactList directly because the adapter shows that
                    // same list. Key 3 must hold a Long, which loadContacts always sets.
                    ContactRow row = contactList.get(arg2);
                    phoneNum = (String) row.getValue(2);
                    contactName = (String) row.getValue(1);
                    contactId = (Long) row.getValue(3);
                    menuDialog.show();
                }

            });

            // Must run before the first item click, because the click listener calls
            // menuDialog.show().
            createMenuDialog();

        }

        /**
         * The non-standard edition removes the contact at once; the standard edition first shows a
         * tip dialog and removes it only when the dialog's button is pressed.
         */
        private void confirmRecover() {
            if (!AppConfig.isStandardEdition()) {
                deleteContact(contactId);
            } else {
                DialogUtils.showTipDialogById(PrivacyMainActivity.this,
                        0, R.string.dialog_enter, R.string.sms_recover_tip,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                deleteContact(contactId);
                            }

                        });
            }
        }

        private void loadContacts() {
            contactList.clear();
            // Runs on the UI thread, both from the constructor and from the refresh Handlers. The
            // cursor and the database are both closed once every row has been read.
            SQLiteDatabase db = PrivacyCommon.openDatabase(context, dbName, false);
            Cursor cursor = db.rawQuery("SELECT * FROM privacy_contact", null);

            int cIndexContactName = cursor.getColumnIndex("contact_name");
            int cIndexPhoneNum = cursor.getColumnIndex("phone_num");
            int cIndexId = cursor.getColumnIndex("_id");

            // moveToFirst on an empty table leaves isAfterLast true, so the loop body never runs
            // and the empty tip is shown.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String phoneNum = cursor.getString(cIndexPhoneNum);
                String contactName = cursor.getString(cIndexContactName);
                // A missing stored name is looked up by phone number. If that also finds nothing,
                // "" is stored so the adapter never sets null text.
                if (TextUtils.isEmpty(contactName)) {
                    contactName = nameResolver.getContactName(getBaseContext(), phoneNum);
                }
                if (TextUtils.isEmpty(contactName)) {
                    contactName = "";
                }

                long id = cursor.getLong(cIndexId);
                ContactRow contactRow = new ContactRow();
                contactRow.setValue(1, contactName);
                contactRow.setValue(2, phoneNum);
                contactRow.setValue(3, id);

                contactList.add(contactRow);

                cursor.moveToNext();

            }
            cursor.close();
            db.close();
            // An empty result hides the list and shows the tip view instead. refresh also comes
            // through here, so the tip returns after the last contact is removed.
            if (!contactList.isEmpty()) {
                listView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.idPrivacyContactPageTip).setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.GONE);
                rootView.findViewById(R.id.idPrivacyContactPageTip).setVisibility(View.VISIBLE);
            }

        }

        private void createMenuDialog() {
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            String[] strs;
            // The item order decides the switch below: the non-standard edition gives [call,
            // remove], the standard edition gives [call, SMS, remove].
            if (!AppConfig.isStandardEdition()) {
                String[] value1 = {getString(R.string.strPrivacyMenuItemMakeCall), getString(R.string.strPrivacyMenuItemRemove)};
                strs = value1;
            } else {
                String[] value2 = {getString(R.string.strPrivacyMenuItemMakeCall), getString(R.string.strPrivacyMenuItemSendSms), getString(R.string.strPrivacyMenuItemRemove)};
                strs = value2;
            }
            ad.setItems(strs, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Example: in the non-standard edition, tapping remove gives which = 1. Case 1
                    // skips its block because isStandardEdition is false, then falls into case 2
                    // and calls confirmRecover. In the standard edition, which = 1 opens
                    // ViewSmsActivity and breaks.
                    switch (which) {
                        case 0:
                            // The permission is checked at tap time because the startup chain may
                            // not have obtained it; without it, only a toast is shown.
                            if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                jp.velberia.kmsplus.anti.AppUtils.dialNumber(context, phoneNum);
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.splash_tel_auth, Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            if (AppConfig.isStandardEdition()) {
                                // The extras carry dbName so the detail activity reads the same
                                // database as this screen's mode.
                                Intent intent = new Intent(PrivacyMainActivity.this, ViewSmsActivity.class);
                                intent.putExtra("phone_num", phoneNum);
                                intent.putExtra("name", contactName);
                                intent.putExtra("contact_id", contactId);
                                intent.putExtra("dbname", dbName);
                                startActivity(intent);
                                break;
                            }
                            // Without the SMS item, index 1 is the remove item
                        case 2:
                            confirmRecover();
                            break;
                    }
                }

            });
            menuDialog = ad.create();
        }

        @SuppressLint("HandlerLeak")
        private void deleteContact(final long contactId) {
            // Created on the thread that calls deleteContact, which is the UI thread for the
            // dialog callbacks. So handleMessage runs there and may touch views, while the worker
            // thread below does the database work.
            final Handler handler = new Handler() {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0:
                            // All three pages reload because the SMS and call summaries are built
                            // from the same contact rows.
                            contactPage.refresh();
                            smsPage.refresh();
                            callsPage.refresh();
                            hideLoading();
                            break;

                    }
                }
            };

            Thread thread = new Thread(new Runnable() {

                public void run() {
                    // getOuter().dbName is the same field as dbName. The worker deletes the
                    // contact row and closes that handle first, then passes dbName and the id to
                    // the restore methods of the call-log and SMS backup helpers.
                    SQLiteDatabase db = PrivacyCommon.openDatabase(context, getOuter().dbName, true);

                    db.delete("privacy_contact", "_id=?", new String[]{String.valueOf(contactId)});
                    db.close();

                    PrivacyCommon.CallLogBackup callLogBackup = new PrivacyCommon.CallLogBackup(context);
                    PrivacyCommon.SmsBackup smsBackup = new PrivacyCommon.SmsBackup(context);

                    callLogBackup.restoreCallsFromPrivacy(dbName, contactId);
                    smsBackup.restoreSmsFromPrivacy(dbName, contactId);
                    // 0 is the only what value the handler acts on.
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = null;
                    handler.sendMessage(msg);
                }

            });
            thread.start();
            // The loading view is shown right after the thread starts, and the handler hides it
            // once message 0 arrives.
            showLoading();
        }

        /**
         * Reloads contactList in place and then notifies the adapter, since the adapter holds the
         * same list object.
         */
        public void refresh() {
            loadContacts();
            ((ContactAdapter) adapter).notifyDataSetChanged();
        }

        final PrivacyMainActivity getOuter() {
            return PrivacyMainActivity.this;
        }
    }


    private class SmsPage extends BasePage {

        private ListView listView = null;
        /**
         * The key strings are shared by the SimpleAdapter mapping and every map that loadSms
         * builds. The maps also carry "dateL" for sorting, which the adapter does not bind.
         */
        private String iconKey = null;
        private String nameKey = null;
        private String bodyKey = null;
        private String dateKey = null;
        private String numKey = null;
        private String contactIdKey = null;
        private ArrayList<HashMap<String, Object>> smsItems = null;
        private AlertDialog menuDialog = null;
        private String phoneNum = null;
        private String contactName = null;
        private long contactId = 0;

        SmsPage(Context context, int pageId) {
            super(context, pageId);
            initView();
        }

        private void initView() {
            iconKey = new String("icon");
            nameKey = new String("name");
            bodyKey = new String("body");
            dateKey = new String("date");
            numKey = new String("num");
            contactIdKey = new String("contact_id");
            smsItems = new ArrayList<HashMap<String, Object>>();

            // SimpleAdapter binds the four keys to the four view ids by position; the Integer
            // under iconKey is a drawable resource for the ImageView.
            SimpleAdapter smsAdapter = new SimpleAdapter(context, smsItems, R.layout.layout_privacy_sms_node,
                    new String[]{iconKey, nameKey, bodyKey, dateKey},
                    new int[]{R.id.idPrivacySmsNodeImageView, R.id.idPrivacySmsNodeContact, R.id.idPrivacySmsNodeContent,
                            R.id.idPrivacySmsNodeTime});
            adapter = smsAdapter;
            listView = (ListView) rootView.findViewById(R.id.idPrivacySmsPageListView);
            // Loaded before setAdapter. Because the adapter holds smsItems itself, the rows are
            // already there when the list first draws.
            loadSms();
            listView.setAdapter(smsAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                // The position indexes smsItems, which is the list the adapter shows, already
                // sorted.
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    phoneNum = (String) smsItems.get(arg2).get(numKey);
                    contactName = (String) smsItems.get(arg2).get(nameKey);
                    contactId = (Long) smsItems.get(arg2).get(contactIdKey);
                    menuDialog.show();
                }

            });

            createMenuDialog();

        }

        private void loadSms() {
            smsItems.clear();
            // Produces one summary row per contact: for each privacy_contact row, the sms query
            // takes only its newest message. A contact with no messages yields no row.
            SQLiteDatabase db = PrivacyCommon.openDatabase(context, dbName, true);
            Cursor cursor1 = db.rawQuery("SELECT * FROM privacy_contact", null);
            int cIndex1Id = cursor1.getColumnIndex("_id");
            int cIndex1Name = cursor1.getColumnIndex("contact_name");
            int cIndex1PhoneNum = cursor1.getColumnIndex("phone_num");

            cursor1.moveToFirst();
            while (!cursor1.isAfterLast()) {
                long contactId = cursor1.getLong(cIndex1Id);
                String name = cursor1.getString(cIndex1Name);
                String phoneNum = cursor1.getString(cIndex1PhoneNum);
                // LIMIT 0,1 means offset 0 and count 1, so cursor2 holds at most one row.
                Cursor cursor2 = db.rawQuery("SELECT date,body FROM sms WHERE privacy_contact_id=?" +
                        " ORDER BY date DESC LIMIT 0,1", new String[]{String.valueOf(contactId)}
                );
                int cIndex2Date = cursor2.getColumnIndex("date");
                int cIndex2Body = cursor2.getColumnIndex("body");
                if (cursor2.moveToFirst()) {
                    long date = cursor2.getLong(cIndex2Date);
                    String body = cursor2.getString(cIndex2Body);
                    HashMap<String, Object> hm = new HashMap<String, Object>();
                    hm.put(iconKey, R.drawable.ic_launcher);
                    hm.put(nameKey, name);
                    hm.put(bodyKey, body);
                    // "date" holds the formatted text for display, and "dateL" holds the raw
                    // millisecond value for sortByDate.
                    hm.put(dateKey, DateFormat.format("yyyy-MM-dd kk:mm", date));
                    hm.put("dateL", date);
                    hm.put(numKey, phoneNum);
                    hm.put(contactIdKey, contactId);
                    smsItems.add(hm);
                }
                cursor2.close();
                cursor1.moveToNext();
            }
            cursor1.close();
            db.close();

            if (!smsItems.isEmpty()) {
                listView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.idPrivacySmsPageTip).setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.GONE);
                rootView.findViewById(R.id.idPrivacySmsPageTip).setVisibility(View.VISIBLE);
            }

            // Sorting after the visibility toggle does not change the count. refresh notifies the
            // adapter only after this whole method returns.
            sortByDate(smsItems);
        }

        private void createMenuDialog() {
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            // With only two items, which is 0 for detail and 1 for delete.
            String[] strs = {getString(R.string.strPrivacyMenuItemDetail), getString(R.string.strPrivacyMenuItemDelete)};
            ad.setItems(strs, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            Intent intent = new Intent(PrivacyMainActivity.this, ViewSmsActivity.class);
                            intent.putExtra("phone_num", phoneNum);
                            intent.putExtra("name", contactName);
                            intent.putExtra("contact_id", contactId);
                            intent.putExtra("dbname", dbName);
                            startActivity(intent);
                            break;
                        case 1:
                            // Runs on the UI thread. Only this page is reloaded afterwards; the
                            // contact and call pages are not.
                            PrivacyCommon.deleteSmsRecords(context, contactId);
                            refresh();
                            break;
                    }
                }

            });
            menuDialog = ad.create();
        }

        /**
         * Same pattern as ContactPage.refresh: refill the shared list, then notify the adapter.
         */
        public void refresh() {
            loadSms();
            ((SimpleAdapter) adapter).notifyDataSetChanged();
        }

    }


    /**
     * Same shape as SmsPage, but it summarises the calls table: the newest call per contact, with
     * an icon for the call type.
     */
    private class CallsPage extends BasePage {

        private ListView listView = null;
        private String iconKey = null;
        private String nameKey = null;
        private String phoneKey = null;
        private String typeIconKey = null;
        private String dateKey = null;
        private String contactIdKey = null;
        private ArrayList<HashMap<String, Object>> callItems = null;
        private AlertDialog menuDialog = null;
        private String phoneNum = null;
        private String contactName = null;
        private long contactId = 0;

        CallsPage(Context context, int pageId) {
            super(context, pageId);
            // The keys are set here, before initView, because initView builds the adapter mapping
            // from them.
            iconKey = new String("icon");
            nameKey = new String("name");
            phoneKey = new String("phone");
            typeIconKey = new String("icon_type");
            dateKey = new String("date");
            contactIdKey = new String("contact_id");
            callItems = new ArrayList<HashMap<String, Object>>();
            initView();
        }

        private void initView() {
            // Five keys map to five view ids by position; typeIconKey and iconKey hold drawable
            // resource ids.
            SimpleAdapter callAdapter = new SimpleAdapter(context, callItems, R.layout.layout_privacy_calls_node,
                    new String[]{iconKey, nameKey, phoneKey, typeIconKey, dateKey},
                    new int[]{R.id.idPrivacyCallsNodeImageView, R.id.idPrivacyCallsNodeName, R.id.idPrivacyCallsNodePhone,
                            R.id.idPrivacyCallsNodeTypeIcon, R.id.idPrivacyCallsNodeDate}
            );
            adapter = callAdapter;
            listView = (ListView) rootView.findViewById(R.id.idPrivacyCallsPageListView);
            loadCalls();
            listView.setAdapter(callAdapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    phoneNum = (String) callItems.get(arg2).get(phoneKey);
                    contactName = (String) callItems.get(arg2).get(nameKey);
                    contactId = (Long) callItems.get(arg2).get(contactIdKey);
                    menuDialog.show();
                }

            });

            createMenuDialog();

        }

        /**
         * For each privacy_contact row, the newest calls row becomes one item. The number shown
         * comes from that call row, and the name from the contact row.
         */
        private void loadCalls() {
            callItems.clear();
            SQLiteDatabase db = PrivacyCommon.openDatabase(context, dbName, true);
            Cursor cursor1 = db.rawQuery("SELECT * FROM privacy_contact", null);
            int cIndex1Id = cursor1.getColumnIndex("_id");
            int cIndex1Name = cursor1.getColumnIndex("contact_name");
            cursor1.moveToFirst();
            while (!cursor1.isAfterLast()) {
                long contactId = cursor1.getLong(cIndex1Id);
                String name = cursor1.getString(cIndex1Name);
                Cursor cursor2 = db.rawQuery("SELECT date,number,type FROM calls WHERE privacy_contact_id=?" +
                        " ORDER BY date DESC LIMIT 0,1", new String[]{String.valueOf(contactId)}
                );
                int cIndex2Date = cursor2.getColumnIndex("date");
                int cIndex2Number = cursor2.getColumnIndex("number");
                int cIndex2Type = cursor2.getColumnIndex("type");
                if (cursor2.moveToFirst()) {
                    long date = cursor2.getLong(cIndex2Date);
                    String number = cursor2.getString(cIndex2Number);
                    long type = cursor2.getLong(cIndex2Type);
                    HashMap<String, Object> hm = new HashMap<String, Object>();
                    // 1 incoming, 2 outgoing, 3 missed
                    int iconType = 0;
                    // Example: a row with type 2 gets privacy_outgoing. A type outside 1 to 3
                    // leaves 0 under typeIconKey.
                    if (1L == type) {
                        iconType = R.drawable.privacy_incoming;
                    } else if (2L == type) {
                        iconType = R.drawable.privacy_outgoing;
                    } else if (3L == type) {
                        iconType = R.drawable.privacy_missed_call;
                    }
                    hm.put(typeIconKey, iconType);
                    hm.put(iconKey, R.drawable.ic_launcher);
                    hm.put(nameKey, name);
                    hm.put(phoneKey, number);
                    hm.put(dateKey, DateFormat.format("yyyy-MM-dd kk:mm", date));
                    // The raw millisecond value for sortByDate; without it, the sort's unboxing
                    // would throw.
                    hm.put("dateL", date);
                    hm.put(contactIdKey, contactId);
                    callItems.add(hm);
                }
                cursor2.close();
                cursor1.moveToNext();
            }
            cursor1.close();
            db.close();

            if (!callItems.isEmpty()) {
                listView.setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.idPrivacyCallsPageTip).setVisibility(View.GONE);
            } else {
                listView.setVisibility(View.GONE);
                rootView.findViewById(R.id.idPrivacyCallsPageTip).setVisibility(View.VISIBLE);
            }

            // The newest call across all contacts comes first.
            sortByDate(callItems);
        }

        private void createMenuDialog() {
            AlertDialog.Builder ad = new AlertDialog.Builder(context);
            String[] strs = {getString(R.string.strPrivacyMenuItemDetail), getString(R.string.strPrivacyMenuItemDelete)};
            ad.setItems(strs, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Like the SMS page's menu, but the detail action opens
                            // ViewCallsActivity with the same four extras.
                            Intent intent = new Intent(PrivacyMainActivity.this, ViewCallsActivity.class);
                            intent.putExtra("phone_num", phoneNum);
                            intent.putExtra("name", contactName);
                            intent.putExtra("contact_id", contactId);
                            intent.putExtra("dbname", dbName);
                            startActivity(intent);
                            break;
                        case 1:
                            // Runs on the UI thread. Only this page is reloaded afterwards.
                            PrivacyCommon.deleteCallRecords(context, contactId);
                            refresh();
                            break;
                    }
                }

            });
            menuDialog = ad.create();
        }

        public void refresh() {
            loadCalls();
            ((SimpleAdapter) adapter).notifyDataSetChanged();
        }

    }


    /**
     * Must run after the three pages exist, because it reads their root views, and before
     * setupViewPager, so pageViews is complete when the adapter is set.
     */
    private void setupTabs() {
        int fixDiff = 0;
        tabBar = (TabBar) findViewById(R.id.idPrivacyMainTab);

        // Without the standard edition the SMS page is still built but never added, so it has no
        // tab and no pager slot.
        if (AppConfig.isStandardEdition()) {
            addTab(tabBar, 0, R.string.strPrivacyPageSms,
                    R.string.strPrivacyPageSms, smsPage.getRootView());
            fixDiff = 0;
        } else {
            fixDiff = 1;
        }
        // Without the SMS tab the remaining tabs move one index down
        addTab(tabBar, 1 - fixDiff, R.string.strPrivacyPageCalls,
                R.string.strPrivacyPageCalls, callsPage.getRootView());
        // Example: the standard edition gives SMS 0, calls 1, contacts 2. Otherwise fixDiff is 1,
        // giving calls 0 and contacts 1.
        addTab(tabBar, 2 - fixDiff, R.string.strPrivacyPageContact,
                R.string.strPrivacyPageContact, contactPage.getRootView());

        tabBar.setOnEventListener(new TabBar.OnTabClickListener() {

            public void onTabClick(int index) {
                // Tab indexes equal pager positions because addTab appends the views in tab order.
                viewPager.setCurrentItem(index);
            }

        });
    }

    private PagerAdapter createPagerAdapter() {
        // Each page view is created once and kept in pageViews. instantiateItem attaches that same
        // view and returns it as the page key, so isViewFromObject is an identity check and
        // destroyItem only detaches the view.
        PagerAdapter pagerAdapter = new PagerAdapter() {

            @Override
            public CharSequence getPageTitle(int position) {
                return pageTitles.get(position);
            }

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ((ViewPager) container).removeView(pageViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ((ViewPager) container).addView(pageViews.get(position));
                return pageViews.get(position);
            }

        };
        return pagerAdapter;
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.idPrivacyMainViewPager);
        viewPager.setAdapter(createPagerAdapter());
        // addOnPageChangeListener is used from N on, and setOnPageChangeListener below that.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            viewPager.addOnPageChangeListener(pageChangeListener);
        } else {
            viewPager.setOnPageChangeListener(pageChangeListener);
        }
    }

    /**
     * Filled only by addTab; index i in both lists is pager position i and tab index i.
     */
    final ArrayList<View> pageViews = new ArrayList<View>();
    final ArrayList<String> pageTitles = new ArrayList<String>();

    @SuppressLint("HandlerLeak")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                // Request 0 is handled only for result code 1000. Any other result, including a
                // cancel, does nothing and leaves data unread.
                if (resultCode != 1000) {
                    return;
                }
                // The "data" extra must be an ArrayList; it is wrapped as the contact list to
                // import.
                PrivacyCommon.ContactList contacts = new PrivacyCommon.ContactList((ArrayList) data.getSerializableExtra("data"));
                showLoading();
                // Created on the UI thread, so the refresh after the import runs there. Message 0
                // refreshes all three pages and hides the loading view.
                final Handler handler = new Handler() {
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                contactPage.refresh();
                                smsPage.refresh();
                                callsPage.refresh();
                                hideLoading();
                                break;
                        }
                    }
                };

                final PrivacyCommon.ContactList fContacts = contacts;

                Thread thread = new Thread(new Runnable() {

                    public void run() {
                        // Mode 0 imports with the primary flag true; any other mode passes false.
                        boolean bIsPrimary = (showMode == 0 ? true : false);
                        PrivacyCommon.importContacts(PrivacyMainActivity.this, dbName,
                                fContacts, 0, bIsPrimary, false);
                        handler.sendEmptyMessage(0);
                    }

                });
                thread.start();
                break;
            // 10004 and 10005 are the codes passed by requestDndAccess and
            // requestNotificationAuth. A result re-runs that step so the chain can continue once
            // it passes.
            case 10004:
                requestDndAccess();
                break;
            case 10005:
                requestNotificationAuth();
                break;
            case 10000:
                requestReadPhoneStatePermission();
                break;
            case 10001:
                requestContactsPermission();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back never just finishes this activity; it relaunches NewMainActivity with clear-top.
        AppUtils.launchActivityClearTop(PrivacyMainActivity.this, NewMainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A missing extra means 0, the primary mode, which uses "privacy.db".
        showMode = intent.getIntExtra("show_mode", 0);
        dbName = (showMode == 0 ? "privacy.db" : "privacy_fake.db");
        setTitleRes(R.string.title_secret_protect);
        inflateContent(R.layout.activity_privacy_main);

        setBackClickListener(navigateListener);
        // The settings button is wired only in mode 0; other modes get no settings listener.
        if (showMode == 0) {
            setSettingClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                    startActivity(intent);
                }
            });
        }
        super.onCreate(savedInstanceState);
        // Each constructor inflates its page and queries the database at once, so dbName must
        // already be set above.
        contactPage = new ContactPage(this, R.layout.layout_privacy_contact_page);
        smsPage = new SmsPage(this, R.layout.layout_privacy_sms_page);
        callsPage = new CallsPage(this, R.layout.layout_privacy_calls_page);
        setupTabs();
        setupViewPager();
        // Below Lollipop the chain never starts, so the screen-off receiver is never registered
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestCallPhonePermission();
        }
    }


    @Override
    protected void onDestroy() {
        // Unregistered only when the contacts step has registered it.
        if (screenOffReceiver != null) {
            this.unregisterReceiver(screenOffReceiver);
        }
        super.onDestroy();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.d("PrivacyMainActivity", "callback");
        // Called whatever the grant results are; each request method checks again and either moves
        // on or asks again. 10000 resumes at the phone-state step, 10001 and 10002 at the contacts
        // step, and 10003 at the call-phone step.
        if (requestCode == 10000) {
            requestReadPhoneStatePermission();
        } else if (requestCode == 10001) {
            requestContactsPermission();
        } else if (requestCode == 10002) {
            requestContactsPermission();
        } else if (requestCode == 10003) {
            requestCallPhonePermission();
        }
    }


    /**
     * Finishes the activity on every screen-off broadcast, so the privacy lists are no longer on
     * screen when the device wakes.
     */
    class ScreenOffReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                PrivacyMainActivity.this.finish();
            }
        }
    }
}
