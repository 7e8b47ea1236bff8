/*
 * Lists blocked text messages from SmsBlockManager and lets one row at a time expand to show the
 * full body plus delete and import buttons. getRootView inflates the layout once, creates items
 * and the adapter in initList, and starts refresh. refresh builds row maps on a background thread
 * and posts them to the shared handler as message 1, with this page under "view" and the rows
 * under "data". bind refills items and resets expandedPosition. Row taps update expandedPosition
 * and the row's "expanded" flag, and getView redraws each row from those two values.
 */
package jp.velberia.kmsplus.block;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.SmsMessage2;

public class SmsLogPage implements BlockItemView {

    private View rootView;
    protected SimpleAdapter adapter;
    private Context context;
    private Activity activity;
    private int expandedPosition = -1;
    private Handler handler;
    /**
     * Created in initList, so bind can only run after getRootView; the adapter shares this list
     * object.
     */
    private ArrayList<HashMap<String, Object>> items;

    public SmsLogPage(Handler handler, Activity mActivity) {
        this.context = mActivity.getBaseContext();
        this.activity = mActivity;
        this.handler = handler;

        getRootView();
    }

    private void initList() {
        items = new ArrayList<HashMap<String, Object>>();
        adapter = new SmsLogAdapter(context, items,
                R.layout.layout_phone_block_sms_listitem, new String[] { "name",
                "body"}, new int[] {
                R.id.phone_block_sms_listitem_phonenum,
                R.id.phone_block_sms_listitem_content});

        ListView list = (ListView) rootView.findViewById(R.id.phone_block_sms_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                    long l) {

                // Records the tapped row, flips its "expanded" flag and redraws, so a second tap on
                // the same row collapses it.
                HashMap<String, Object> item = items.get(i);
                // A tap on a different row always opens it, and a tap on the current row inverts
                // its flag. E.g. with expandedPosition 3, tapping row 5 sets true; tapping row 5
                // again gives !true, so it closes.
                item.put("expanded", i != expandedPosition || !(Boolean) item.get("expanded"));
                expandedPosition = i;
                adapter.notifyDataSetChanged();

            }
        });
    }

    private List<HashMap<String, Object>> loadSmsList() {
        List<HashMap<String, Object>> itemMaps = new ArrayList<HashMap<String, Object>>();

        SmsBlockManager manager = SmsBlockManager.getInstance(context);

        for (SmsMessage2 sms : manager.getSmsList()) {
            HashMap<String, Object> item = new HashMap<String, Object>();

            // Each message becomes a map holding a display name, a body prefixed with its
            // bracketed time, a false "expanded" flag, and the message itself under "sms" for the
            // buttons.
            item.put("name", SmsRecords.formatAddress(sms.address, sms.contactName));
            // E.g. a message received at 14:07 on 5 March with body "hi" is shown as "[03/05
            // 14:07] hi".
            item.put("body", String.format("[%s] %s",
                    DateFormat.format("MM/dd kk:mm", sms.date).toString(), sms.body));
            item.put("expanded", false);
            item.put("sms", sms);
            itemMaps.add(item);
        }

        return itemMaps;
    }

    @Override
    public View getRootView() {
        if (rootView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.layout_phone_block_sms, null);
            initList();
            refresh();
        }

        return rootView;
    }

    @Override
    public void bind(Object data) {
        // Positions from the old list do not carry over, so no row stays open after new data
        // arrives.
        expandedPosition = -1;
        items.clear();
        items.addAll((List<HashMap<String, Object>>) data);
        adapter.notifyDataSetChanged();

        int show = items.isEmpty() ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.phone_block_sms_text).setVisibility(show);
    }

    @Override
    public void refresh() {
        new Thread() {
            @Override
            public void run() {

                // The message list is read off the UI thread, and views change only later through
                // bind.
                List<HashMap<String, Object>> data = loadSmsList();
                HashMap<String, Object> results = new HashMap<String, Object>();
                results.put("view", SmsLogPage.this);
                results.put("data", data);
                handler.sendMessage(Message.obtain(handler, 1, results));

                super.run();
            }
        }.start();

    }

    @SuppressWarnings("unchecked")
    class SmsLogAdapter extends SimpleAdapter {
        public SmsLogAdapter(Context context,
                             List<? extends Map<String, ?>> data, int resource, String[] from,
                             int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);
            view.setBackgroundResource(R.drawable.list_corner_shape);

            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
            TextView tv = (TextView) view.findViewById(R.id.phone_block_sms_listitem_content);

            View expandArea = view
                    .findViewById(R.id.phone_block_sms_listitem_expand);

            // Rows other than expandedPosition are forced closed and clipped to two body lines.
            // Their flag is also cleared, so a later tap on them starts from closed.
            if (position != expandedPosition) {
                item.put("expanded", false);
                tv.setMaxLines(2);
                tv.setMinLines(2);
                view.setFocusable(false);
                view.setClickable(false);
                expandArea.setVisibility(View.GONE);
            } else {
                boolean expanded = (Boolean) item.get("expanded");
                item.put("expanded", expanded);

                if (!expanded) {
                    view.setFocusable(false);
                    view.setClickable(false);
                    expandArea.setVisibility(View.GONE);
                    tv.setMaxLines(2);
                    tv.setMinLines(2);
                } else {
                    // The open row shows up to ten body lines and its button area.
                    expandArea.setVisibility(View.VISIBLE);
                    tv.setMaxLines(10);
                    tv.setMinLines(2);

                    // A clickable row takes its own taps, so the list's item listener stops firing
                    // for it. This listener repeats the list's toggle rule so the open row can
                    // still be closed.
                    view.setFocusable(true);
                    view.setClickable(true);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            HashMap<String, Object> item = items.get(position);
                            item.put("expanded", position != expandedPosition || !(Boolean) item.get("expanded"));
                            expandedPosition = position;
                            adapter.notifyDataSetChanged();
                        }
                    });

                    // add listeners to the buttons
                    Button deleteBtn = (Button) view
                            .findViewById(R.id.phone_block_sms_listitem_delete);
                    deleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                            SmsMessage2 sms = (SmsMessage2) item.get("sms");
                            // The message for this position is read back from its row map and
                            // passed to the manager together with the activity.
                            SmsBlockManager.getInstance(context).confirmDelete(activity, sms);
                        }
                    });

                    Button moreBtn = (Button) view
                            .findViewById(R.id.phone_block_sms_listitem_more);
                    moreBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                            SmsMessage2 sms = (SmsMessage2) item.get("sms");
                            // The more button hands the same message and activity to the manager's
                            // import dialog.
                            SmsBlockManager.getInstance(context).showImportDialog(activity, sms);
                        }
                    });
                    return view;
                }
            }

            // Reached only for collapsed rows, whose settings were all applied above.
            return view;
        }
    }
}
