/*
 * Lets the user pick phone numbers and hands the picks back to the calling activity. The "type"
 * extra chooses the screen: a checkable list built from contacts, SMS conversations or the call
 * log, or a form for typing one number by hand. The list screens fill a shared item list on a
 * worker thread and send rows to a main-thread handler in batches; each row's "checked" flag is
 * toggled by taps and read by the OK button. Both screens return result code 1000 with a
 * ContactList under the "data" extra.
 */
package jp.velberia.kmsplus;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.velberia.kmsplus.anti.AppUtils;
import jp.velberia.kmsplus.anti.AppViewBinder;
import jp.velberia.kmsplus.block.PhoneBlockEditConstactActivity;
import jp.velberia.kmsplus.privacy.PrivacyCommon;
import jp.velberia.kmsplus.privacy.PrivacyCommon.ContactList;

public class ChooseContactActivity extends BaseActivity
{

    /**
     * Registered when the activity is created and unregistered in onDestroy, so the two calls stay
     * paired over the activity's life.
     */
    private ScreenOffFinisher helper;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("ChooseContact", "onCreate");
        Intent intent = getIntent();
        // The type extra selects the screen: 0 contacts, 1 manual entry, 2 SMS conversations, 3
        // call log; it defaults to 0 when absent.
        int type = intent.getIntExtra("type", 0);

        helper = new ScreenOffFinisher(this);
        helper.register();

        // Each branch sets the title and content before super.onCreate, then binds views only
        // afterwards, because init and bindViews look their views up by id in that content.
        if (type == 0)
        {
            ContactPicker contactPicker = new ContactPicker(ChooseContactActivity.this,
                    ContactPicker.CHOOSE_MODE_CONTACTS);
            setTitleRes(contactPicker.getTitleRes());
            inflateContent(contactPicker.getLayoutRes());
            super.onCreate(savedInstanceState);
            contactPicker.init();
        }

        if (type == 1)
        {
            ManualContactForm manualContactForm = new ManualContactForm(ChooseContactActivity.this);
            setTitleRes(manualContactForm.getTitleRes());
            inflateContent(manualContactForm.getLayoutRes());
            super.onCreate(savedInstanceState);
            manualContactForm.bindViews();
        }

        if (type == 2)
        {
            ContactPicker contactPicker = new ContactPicker(ChooseContactActivity.this,
                    ContactPicker.CHOOSE_MODE_SMS_LIST);
            setTitleRes(contactPicker.getTitleRes());
            inflateContent(contactPicker.getLayoutRes());
            super.onCreate(savedInstanceState);
            contactPicker.init();
        }

        if (type == 3)
        {
            ContactPicker contactPicker = new ContactPicker(ChooseContactActivity.this,
                    ContactPicker.CHOOSE_MODE_CALL_LIST);
            setTitleRes(contactPicker.getTitleRes());
            inflateContent(contactPicker.getLayoutRes());
            super.onCreate(savedInstanceState);
            contactPicker.init();
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The null check guards an unregister call when helper was never assigned.
        if (helper != null) {
            helper.unregister();
        }
    }

    /**
     * Builds one checkable list in the given mode, which picks the loader, the row layout and the
     * map keys shown. Each row is a HashMap with at least "phone_num", "name" and "checked"; the
     * OK button later reads those keys back.
     */
    private class ContactPicker
    {

        public static final int CHOOSE_MODE_CONTACTS = 0;

        public static final int CHOOSE_MODE_SMS_LIST = 1;

        public static final int CHOOSE_MODE_CALL_LIST = 2;

        private int titleRes = R.string.title_choose_contact;

        private int layoutRes = R.layout.activity_privacy_choose_contact;

        private ListView listView = null;

        private Button okButton = null;

        private Button cancelButton = null;

        private SimpleAdapter adapter = null;

        private int mode = CHOOSE_MODE_CONTACTS;

        private Context context = null;

        /**
         * Backs the adapter; loaders clear it, and the handler appends batches to it.
         */
        private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

        public ContactPicker(Context context, int mode)
        {
            this.context = context;
            this.mode = mode;
        }

        public int getTitleRes()
        {
            return titleRes;
        }

        public int getLayoutRes()
        {
            return layoutRes;
        }

        /**
         * Wires the buttons and the adapter first, so the adapter exists before any batch arrives
         * and calls notifyDataSetChanged.
         */
        @SuppressLint("HandlerLeak")
        public void init()
        {
            Log.d("ChooseContact", "contact init");
            bindOkButton();
            bindCancelButton();
            bindListView();

            // Created on the thread that calls init, so its messages run there. Message 1 shows
            // the loading view, 0 appends a batch from msg.obj and refreshes, and 2 hides the
            // loading view.
            final Handler handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what)
                    {
                    case 0:
                        items.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
                        adapter.notifyDataSetChanged();
                        break;
                    case 1:
                        ChooseContactActivity.this.showLoading();
                        break;
                    case 2:
                        ChooseContactActivity.this.hideLoading();
                        break;
                    default:
                        break;
                    }
                }

            };

            // The worker always sends 1 before loading and 2 after, so the loading view brackets
            // the whole load, even when the loader catches an exception and returns early.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    handler.sendEmptyMessage(1);
                    loadByMode(handler);
                    handler.sendEmptyMessage(2);
                }
            }).start();
        }

        private void loadByMode(Handler handler)
        {
            switch (mode)
            {
            case CHOOSE_MODE_CONTACTS:
            	// Contacts are read only with READ_CONTACTS granted; otherwise nothing is loaded
            	// and only a toast appears, so the list stays empty.
            	if (ContextCompat.checkSelfPermission(ChooseContactActivity.this.getBaseContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            		loadContacts(handler);            		
            	} else {
            		// This runs on the loader thread, and a toast needs a looper thread.
            		runOnUiThread(new Runnable() {
            			@Override
            			public void run() {
            				Toast.makeText(getApplicationContext(), R.string.splash_contact_auth, Toast.LENGTH_SHORT).show();
            			}
            		});
            	}
                break;
            case CHOOSE_MODE_SMS_LIST:
                loadSmsThreads(handler);
                break;
            case CHOOSE_MODE_CALL_LIST:
            	int sdkInt = Build.VERSION.SDK_INT;
            	loadCallLogs(handler);
                break;
            default:
                break;
            }
        }
        
        /**
         * Renders seconds as minutes plus seconds using localized unit strings. For example, 45
         * gives "45 <second>", 120 gives "2 <minute>", and 125 gives minute 2, second 125 - 120 =
         * 5, so "2 <minute> 5 <second>".
         */
        private String formatDuration(long duration){
          String call_time = "";
          if (duration < 60){
            call_time = String
                .format("%d %s", duration, getString(R.string.second));
          }else {
            int minute = (int) (duration / 60);
            if (duration % 60 != 0){
              int second = (int) (duration - minute * 60);
              call_time = String
                   .format("%d %s %d %s", minute,
                        getString(R.string.minute), second,
                        getString(R.string.second));
            }
            else {
              call_time = String.format("%d %s", minute,
                     getString(R.string.minute));
           }
          }
          return call_time;
        }
        
        /**
         * Reads the call log in the provider's default sort order and emits one row per call whose
         * number is not already stored by PrivacyCommon or in block.db. Rows go out in batches of
         * 20 plus a final partial batch, and a SecurityException from the query is logged and ends
         * the load.
         */
        private void loadCallLogs(Handler handler)
        {
          items.clear();
          int tag = 0;

          Uri calls = CallLog.Calls.CONTENT_URI;
          ContentResolver cr = context.getContentResolver();
          
          String[] projection = {"date", "number", "type", "duration"};
          try{
            Cursor cursor = cr.query(calls, projection, null, null, android.provider.CallLog.Calls.DEFAULT_SORT_ORDER);
            int num_index = cursor.getColumnIndex(CallLog.Calls.NUMBER);
            int date_index= cursor.getColumnIndex(CallLog.Calls.DATE);
            int call_type = cursor.getColumnIndex(CallLog.Calls.TYPE);
            int call_duration = cursor.getColumnIndex(CallLog.Calls.DURATION);
            ArrayList<HashMap<String, Object>> tmp = new ArrayList<HashMap<String, Object>>();
            AppUtils.ContactNameResolver resolver = new AppUtils.ContactNameResolver();

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
              {
                  long date = cursor.getLong(date_index);
                  long type = cursor.getLong(call_type);
                  // The number is formatted before both the name lookup and the duplicate checks,
                  // so those see the same string that is stored in the row.
                  String num = AppUtils.formatPhoneNumber(cursor.getString(num_index));
                  String name = resolver.getContactName(context, num);
                  
                  String call_in = "";
                  int iconRes = 0;
                  long duration = cursor.getLong(call_duration);
                  // A call type other than incoming, outgoing or missed leaves the label empty and
                  // the icon resource 0.
                  if (CallLog.Calls.INCOMING_TYPE == type){
                    call_in = getString(R.string.call_income) + " " + formatDuration(duration);
                    iconRes = R.drawable.privacy_incoming;
                  }
                  else if (CallLog.Calls.OUTGOING_TYPE == type){
                    call_in = getString(R.string.call_outgo) + " " + formatDuration(duration);
                    iconRes = R.drawable.privacy_outgoing;
                  }
                  else if (CallLog.Calls.MISSED_TYPE == type){
                    call_in = getString(R.string.call) + " " + formatDuration(duration);
                    iconRes = R.drawable.privacy_missed_call;
                  }
                   
                  // 避免重复添加相同条目
                  if ((PrivacyCommon.findContactIdByNumber(ChooseContactActivity.this, num) != -1)
                          || (PrivacyCommon.findPrivacyContactIdIn(ChooseContactActivity.this, "block.db", num) != -1))
                  {
                    continue;
                  }
                  
                  HashMap<String, Object> map = new HashMap<String, Object>();
                  map.put("phone_num", num);
                  map.put("date", DateFormat.format("yyyy-MM-dd kk:mm", date));
                  map.put("type", iconRes);
                  map.put("name", name);
                  map.put("checked", false);
                  map.put("call_time", call_in);
                  tmp.add(map);
                  ++tag;

                  // tag counts only rows that were kept, so skipped calls do not shorten a batch.
                  // A fresh list replaces tmp after each send, because the handler appends the
                  // sent list later on the main thread.
                  if (tag % 20 == 0) {
                      Message msg = new Message();
                      msg.obj = tmp;
                      msg.what = 0;
                      handler.sendMessage(msg);
                      tmp = new ArrayList<HashMap<String, Object>>();
                  }
              }

              if (tmp.size() > 0) {
                  Message msg = new Message();
                  msg.obj = tmp;
                  msg.what = 0;
                  handler.sendMessage(msg);
              }
            cursor.close();
          } catch (SecurityException e) {
              Log.d("ChooseContact", "SecurityException: " + e.getMessage());
          } 
         
        }

        /**
         * Walks contacts by display name in localized order, and for each contact with a phone
         * number queries its phone rows. Numbers already stored by PrivacyCommon or in block.db
         * are skipped. Rows are counted across all contacts and sent every 10, with the remainder
         * sent last, and any exception ends the load silently.
         */
        private void loadContacts(Handler handler)
        {
            items.clear();
            try
            {
                Cursor People = ChooseContactActivity.this.getContentResolver().
                        query(ContactsContract.Contacts.CONTENT_URI, null,
                                null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
                int row = 0;
                if (People.moveToFirst())
                {
                    int nameFieldColumnIndex = People.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                    int contactId_idx = People.getColumnIndex(ContactsContract.Contacts._ID);
                    int contact_phoneId_idx = People.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);

                    ArrayList<HashMap<String, Object>> tmp = new ArrayList<HashMap<String, Object>>();
                    do
                    {
                        String id = People.getString(contactId_idx);
                        String name = People.getString(nameFieldColumnIndex);
                        if (People.getInt(contact_phoneId_idx) > 0)
                        {
                            // The contact id is appended straight into the selection string,
                            // matching phone rows whose CONTACT_ID equals it.
                            Cursor phones = ChooseContactActivity.this.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + id,
                                    null, null);
                            if (phones.moveToFirst())
                            {
                                int phoneNumFieldIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                                // The data15 column is read as a blob; when present it is decoded
                                // into the row's icon bitmap, otherwise the launcher drawable is
                                // used.
                                int iconIdx = phones.getColumnIndex("data15");
                                while(true)
                                {

                                    HashMap<String, Object> map = new HashMap<String, Object>();

                                    String num = phones.getString(phoneNumFieldIdx);
                                    if ((PrivacyCommon.findContactIdByNumber(ChooseContactActivity.this, num) != -1)
                                            || (PrivacyCommon.findPrivacyContactIdIn(ChooseContactActivity.this, "block.db", num) != -1))
                                    {
                                        // The skip path must advance the cursor itself before
                                        // continue, since the loop only advances at its end;
                                        // without this the same number would be checked forever.
                                        if (phones.moveToNext() == false)
                                            break;
                                        continue;
                                    }
                                    byte[] icon = phones.getBlob(iconIdx);
                                    if (icon != null)
                                    {
                                        Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(icon));
                                        map.put("icon", bitmap);
                                    }
                                    else
                                    {
                                        map.put("icon", R.drawable.ic_launcher);
                                    }

                                    ++row;
                                    map.put("name", name);
                                    map.put("phone_num", num);
                                    map.put("checked", false);

                                    tmp.add(map);
                                    if (row % 10 == 0)
                                    {
                                        Message msg = new Message();
                                        msg.obj = tmp;
                                        msg.what = 0;
                                        handler.sendMessage(msg);

                                        tmp = new ArrayList<HashMap<String, Object>>();

                                    }

                                    if (phones.moveToNext() == false) {
                                        break;
                                    }
                                }
                                phones.close();
                            }

                        }
                    }
                    while(People.moveToNext());

                    if (tmp.size() > 0)
                    {
                        Message msg = new Message();
                        msg.obj = tmp;
                        msg.what = 0;
                        handler.sendMessage(msg);
                    }
                    People.close();
                }
            }
            catch (Exception e)
            {
                // no-op
            }
        }

        /**
         * Lists SMS/MMS conversations newest first, resolving each one's recipient id to an
         * address through canonical-addresses and looking up a contact name for it. Unlike the
         * other loaders, it does not filter against stored or blocked numbers. Batches are sent
         * every 10 rows, and any exception ends the load silently.
         */
        private void loadSmsThreads(Handler handler)
        {
            items.clear();
            int tag = 0;

            ContentResolver cr = context.getContentResolver();
            Uri uri = Uri.parse("content://mms-sms/conversations?simple=true");
            try{
            Cursor cursor = cr.query(uri, null, null, null, "date DESC");

            Uri uri_a = Uri.parse("content://mms-sms/canonical-addresses");
            Cursor cursor_a;

            int index_date = cursor.getColumnIndex("date");
            int index_snippet = cursor.getColumnIndex("snippet");
            int index_adress = cursor.getColumnIndex("recipient_ids");

            ArrayList<HashMap<String, Object>> tmp = new ArrayList<HashMap<String, Object>>();
            AppUtils.ContactNameResolver resolver = new AppUtils.ContactNameResolver();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            {
                long date = cursor.getLong(index_date);
                String snippet = cursor.getString(index_snippet);

                // The recipient_ids column is read as a single integer and used as the _id in the
                // canonical-addresses query.
                int int_id = cursor.getInt(index_adress);
                cursor_a = cr.query(uri_a, null, "_id=" + int_id, null, null);
                cursor_a.moveToFirst();

                int num_index = cursor_a.getColumnIndex("address");
                // A conversation whose address lookup returns no row is skipped, and that cursor
                // is closed before continuing.
                if (cursor_a.getCount() == 0) {
                    cursor_a.close();
                    continue;
                }
                String num = cursor_a.getString(num_index);
                cursor_a.close();

                String name = resolver.getContactName(context, num);

                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("phone_num", num);
                map.put("date", DateFormat.format("yyyy-MM-dd kk:mm", date));
                // The key "snipent" is spelled the same way in the SMS adapter's from array; both
                // must change together.
                map.put("snipent", snippet);
                map.put("name", name);
                map.put("checked", false);

                tmp.add(map);
                ++tag;
                if (tag % 10 == 0) {
                    Message msg = new Message();
                    msg.obj = tmp;
                    msg.what = 0;
                    handler.sendMessage(msg);

                    tmp = new ArrayList<HashMap<String, Object>>();

                }
            }

            if (tmp.size() > 0)
            {
                Message msg = new Message();
                msg.obj = tmp;
                msg.what = 0;
                handler.sendMessage(msg);
            }
            cursor.close();
            } catch (Exception e) {}
        }

        private void bindCancelButton()
        {
            cancelButton = (Button) ChooseContactActivity.this.findViewById(R.id.idPrivacyChooseContactCancelButton);
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    // Returns result code 0 with no data, unlike OK, which returns 1000.
                    setResult(0);
                    ChooseContactActivity.this.finish();
                }
            });
        }

        /**
         * Each mode maps its own keys to its row layout. Every getView override syncs the row's
         * checkbox to the map's "checked" value, tags the checkbox with that map, and tags the row
         * with the checkbox. That chain lets onItemClick reach and update the underlying map from
         * the clicked view alone.
         */
        private void bindListView()
        {
            listView = (ListView) ChooseContactActivity.this.findViewById(R.id.idPrivacyChooseContactListView);

            if (CHOOSE_MODE_CONTACTS == mode)
            {
                String[] from = new String[] { "icon", "name", "phone_num" };
                int[] to = new int[] { R.id.idContactNodeIcon, R.id.idContactNodeName, R.id.idContactNodePhoneNum };
                adapter = new SimpleAdapter(context, items,
                        R.layout.layout_privacy_choose_contact_node, from, to)
                {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        View v = super.getView(position, convertView, parent);
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> data = (HashMap<String, Object>) getItem(position);
                        CheckBox checkBox = (CheckBox)v.findViewById(R.id.idContactCheckBox);
                        checkBox.setChecked((Boolean)data.get("checked"));
                        checkBox.setTag(data);
                        v.setTag(checkBox);
                        return v;
                    }
                };

            }
            else if (CHOOSE_MODE_SMS_LIST == mode)
            {
                String[] from = new String[] {"snipent", "date"};
                int[] to = new int[] {R.id.idPrivacyChooseBySmsNodeContent, R.id.idPrivacyChooseBySmsNodeTime};
                adapter = new SimpleAdapter(context, items,
                        R.layout.layout_privacy_choose_by_sms_list_node, from, to) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        View view = super.getView(position, convertView, parent);
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> data = (HashMap<String, Object>)getItem(position);
                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.idPrivacyChooseBySmsNodeCheckBox);
                        checkBox.setChecked((Boolean) data.get("checked"));
                        checkBox.setTag(data);

                        String name = (String) data.get("name");
                        String numOrName = (String) data.get("phone_num");
                        // Shows the contact name when the resolver found one, otherwise the raw
                        // number.
                        if (name != null)
                            numOrName = name;
                        TextView textView = (TextView)view.findViewById(R.id.idPrivacyChooseBySmsNodeContact);
                        textView.setText(numOrName);
                        view.setTag(checkBox);
                        return view;
                    }
                };
            }
            else if (CHOOSE_MODE_CALL_LIST == mode)
            {
                String[] from = new String[] {"date", "type", "call_time"};
                int[] to = new int[] {R.id.idPrivacyChooseByCallsNodeDate, R.id.idPrivacyChooseByCallsNodeTypeIcon, R.id.idPrivacyChooseByCallsNodeCostTime};
                adapter = new SimpleAdapter(context, items,
                        R.layout.layout_privacy_choose_by_calls_list_node, from, to) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent)
                    {
                        View view = super.getView(position, convertView, parent);
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> data = (HashMap<String, Object>)getItem(position);
                        CheckBox checkBox = (CheckBox) view.findViewById(R.id.idPrivacyChooseByCallsNodeCheckBox);
                        checkBox.setChecked((Boolean) data.get("checked"));
                        checkBox.setTag(data);

                        String name = (String) data.get("name");
                        String numOrName = (String) data.get("phone_num");
                        if (name != null)
                            numOrName = name;
                        TextView textView = (TextView)view.findViewById(R.id.idPrivacyChooseByCallsNodeName);
                        textView.setText(numOrName);
                        view.setTag(checkBox);
                        return view;
                    }
                };
            }

            if (adapter != null)
                adapter.setViewBinder(new AppViewBinder());

            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id)
                {
                    // Toggling writes the new state into the row map, so the state survives view
                    // recycling and is what the OK button reads.
                    CheckBox checkBox = (CheckBox) view.getTag();
                    checkBox.setChecked(!checkBox.isChecked());
                    HashMap<String, Object> data = (HashMap<String, Object>) checkBox.getTag();
                    data.put("checked", checkBox.isChecked());
                }
            });
        }

        @SuppressLint("HandlerLeak")
        private void bindOkButton()
        {
            okButton = (Button) ChooseContactActivity.this.findViewById(R.id.idPrivacyChooseContactOkButton);
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    Log.d("ChooseContact", "click ok button");
                    // Collects every checked row in item order. A null name is replaced by the
                    // localized no-name string, and each entry is built with 0 as its third
                    // argument.
                    ArrayList<ContactList.ContactEntry> contactList = new ContactList();
                    for (HashMap<String, Object> it : items)
                    {
                        Boolean checked = (Boolean) it.get("checked");
                        if (checked == true)
                        {
                            String name = (String) it.get("name");
                            if (name == null)
                            {
                                name = getString(R.string.strPrivacyNoName);
                            }
                            String number = (String) it.get("phone_num");
                            contactList.add(new ContactList.ContactEntry(number, name, 0));
                        }
                    }

                    Intent intent = new Intent();
                    intent.putExtra("data", contactList);
                    ChooseContactActivity.this.setResult(1000, intent);
                    ChooseContactActivity.this.finish();
                }
            });
        }
    }

    /**
     * Form for entering a single number and an optional name. On OK it returns a one-entry
     * ContactList with result 1000, unless the number is empty, blocked or already stored.
     */
    private class ManualContactForm
    {

        private TextView hintView = null;

        private EditText phoneInput = null;

        private EditText nameInput = null;

        private Button cancelButton = null;

        private Button okButton = null;

        private Context context = null;

        private int titleRes = R.string.strPrivacyNewContact;

        private int layoutRes = R.layout.activity_privacy_add_contact_manual;

        public ManualContactForm(Context context)
        {
            this.context = context;
        }

        public int getTitleRes()
        {
            return titleRes;
        }

        public int getLayoutRes()
        {
            return layoutRes;
        }

        public void bindViews()
        {
            hintView = (TextView) ChooseContactActivity.this.findViewById(R.id.idPrivacyAddContactManualHint);

            phoneInput = (EditText) ChooseContactActivity.this.findViewById(R.id.idPrivacyAddContactManualPhoneNum);
            nameInput = (EditText) ChooseContactActivity.this.findViewById(R.id.idPrivacyAddContactManualName);

            cancelButton = (Button) ChooseContactActivity.this.findViewById(R.id.idPrivacyAddContactManualCancelButton);
            okButton = (Button) ChooseContactActivity.this.findViewById(R.id.idPrivacyAddContactManualOkButton);

            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    // Finishes without calling setResult.
                    ChooseContactActivity.this.finish();
                }
            });

            okButton.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("HandlerLeak")
                @Override
                public void onClick(View v)
                {
                    String phoneNumber = phoneInput.getText().toString().trim();
                    String name = nameInput.getText().toString().trim();
                    // Only the trimmed number must be non-empty; an empty name is still returned
                    // as given.
                    if (phoneNumber.equals(""))
                    {
                        hintView.setText(ChooseContactActivity.this.getString(R.string.strPrivacyNoPhoneNum));
                        hintView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        Log.d("ChooseContact", "insert " + phoneNumber);
                        Log.d("ChooseContact", "user name " + name);

                        // 避免重复添加相同条目
                        int contactId = PrivacyCommon.findPrivacyContactIdNormalized(context, "privacy.db", phoneNumber);
                        // The block.db check runs before the privacy.db result is used, so a
                        // number present in both reports the block-list message.
                        if (PrivacyCommon.findPrivacyContactIdNormalized(context, "block.db", phoneNumber) != -1)
                        {
                            Toast.makeText(context, R.string.blocklist_phonenum_exist, Toast.LENGTH_SHORT).show();
                            phoneInput.requestFocus();
                            return;
                        }
                        if (contactId == -1)
                        {
                            Intent intent = new Intent();
                            ContactList contactList = new ContactList();
                            contactList.addEntry(phoneNumber, name, 0);
                            intent.putExtra("data", contactList);
                            ChooseContactActivity.this.setResult(1000, intent);
                            ChooseContactActivity.this.finish();
                        }
                        else
                        {
                            Toast.makeText(context, R.string.privacy_phonenum_exist, Toast.LENGTH_SHORT).show();
                            phoneInput.requestFocus();
                        }
                    }
                }
            });

            // Rewrites the field with the filtered number after each change and keeps the cursor
            // at the end. setText runs only when the text differs, because setText fires
            // onTextChanged again, and an unconditional rewrite would recurse.
            phoneInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String text = phoneInput.getText().toString().trim();
                    String buffer = "";
                    try {
                        buffer = PhoneBlockEditConstactActivity.filterPhoneNumber(text);
                    } catch (Exception e) {
                        Log.i("tqtest", "herer");
                        e.printStackTrace();
                    }
                    if (!text.equals(buffer)) {
                        phoneInput.setText(buffer);
                    }
                    phoneInput.setSelection(phoneInput.length());
                    int textCount = phoneInput.length();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Any edit hides the hint that an empty-number OK showed.
                    hintView.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
