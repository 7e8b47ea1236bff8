/*
 * Lists blocked calls from PhoneBlockCallManager and lets one row at a time expand to show delete
 * and add-to-contacts buttons. getRootView inflates the layout and builds the list, then refresh
 * loads records on a background thread. It posts them to the shared handler as message 1, mapping
 * "view" to this page and "data" to the rows. bind copies the rows into the adapter's list and
 * resets the expansion. Expansion state lives in both expandedPosition and each row map's
 * "expanded" flag: taps set both, and notifyDataSetChanged makes getView redraw from them.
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

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallLogPage implements BlockItemView {

    private Context context;
    private Activity activity;
    private Handler handler;
    private View rootView;
    private ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    private SimpleAdapter adapter = null;
    /**
     * Index of the row that may show its expand area; -1 means none, as after each bind.
     */
    private int expandedPosition = -1;

    public CallLogPage(Handler handler, Activity mActivity) {
        this.context = mActivity.getBaseContext();
        this.activity = mActivity;
        this.handler = handler;

        getRootView();
    }

    private void initList() {
        adapter = new CallLogAdapter(context, items,
                R.layout.layout_phone_block_call_listitem, new String[] {
                        "name", "date"}, new int[] {
                        R.id.phone_block_listitem_call_name,
                        R.id.phone_block_listitem_call_date});

        ListView list = (ListView) rootView
                .findViewById(R.id.phone_block_call_list);
        list.setAdapter(adapter);
        list.setSelector(R.drawable.list_corner_shape);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                    long l) {

                // Records the tapped row, flips its "expanded" flag and redraws, so a second tap on
                // the same row collapses it.
                expandedPosition = i;
                HashMap<String, Object> item = items.get(i);
                item.put("expanded", !(Boolean) item.get("expanded"));
                adapter.notifyDataSetChanged();

            }
        });
    }

    @SuppressWarnings("unchecked")
    private List<HashMap<String, Object>> loadCallLogs() {

        ArrayList<HashMap<String, Object>> itemMaps = new ArrayList<HashMap<String, Object>>();
        PhoneBlockCallManager manager = PhoneBlockCallManager.getInstance(context);
        List<BlockRecord> dataList = manager.getCalls();
        for (BlockRecord entry : dataList) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Each record becomes a map holding the display line, the formatted time, the record
            // itself under "info" for the buttons, and an "expanded" flag that starts false.
            map.put("name", SmsRecords.formatAddress(entry.displayName, entry.phoneNumber));
            map.put(
                    "date",
                    String.format(
                            "%s %s",
                            context.getString(R.string.phone_block_call_time),
                            DateFormat.format("MM/dd kk:mm", entry.date)));
            map.put("info", entry);
            map.put("expanded", false);
            itemMaps.add(map);
        }

        return itemMaps;
    }

    @Override
    public View getRootView() {
        if (rootView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.layout_phone_block_call, null);
            initList();
            refresh();
        }

        return rootView;
    }

    @Override
    public void bind(Object data) {
        // Positions from the old list no longer match the new rows, so the expansion is cleared
        // before the data changes.
        expandedPosition = -1;
        items.clear();
        // The adapter was built over items, so the list is refilled in place rather than replaced.
        items.addAll((List<HashMap<String, Object>>) data);
        adapter.notifyDataSetChanged();

        int show = items.isEmpty() ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.phone_block_call_text).setVisibility(show);
    }

    @Override
    public void refresh() {
        new Thread() {
            @Override
            public void run() {

                // The call log is read off the UI thread, and views change only later through
                // bind.
                List<HashMap<String, Object>> data = loadCallLogs();
                HashMap<String, Object> results = new HashMap<String, Object>();
                results.put("view", CallLogPage.this);
                results.put("data", data);
                handler.sendMessage(Message.obtain(handler, 1, results));

                super.run();
            }

        }.start();

    }

    @SuppressWarnings("unchecked")
    class CallLogAdapter extends SimpleAdapter {

        public CallLogAdapter(Context context,
                              List<? extends Map<String, ?>> data, int resource, String[] from,
                              int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = super.getView(position, convertView, parent);
            view.setBackgroundResource(R.drawable.list_corner_shape);

            // getItem returns the same map stored in items, so flags written here are seen by the
            // click listeners.
            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);

            View expandArea = view
                    .findViewById(R.id.phone_block_listitem_call_expand);

            // Any row other than expandedPosition is forced closed, so moving the expansion closes
            // the previous row when it is redrawn. E.g. with row 2 open, a tap on row 5 sets
            // expandedPosition to 5 and row 2 then renders closed.
            if (position != expandedPosition) {
                item.put("expanded", false);
            } else {
                boolean expanded = (Boolean) item.get("expanded");
                item.put("expanded", expanded);

                if (expanded) {
                    expandArea.setVisibility(View.VISIBLE);

                    // Once the row is clickable it takes taps itself and the list's item listener
                    // no longer fires for it. This listener therefore repeats the same toggle so
                    // the open row can still be collapsed.
                    view.setFocusable(true);
                    view.setClickable(true);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            expandedPosition = position;
                            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                            item.put("expanded", !(Boolean) item.get("expanded"));
                            adapter.notifyDataSetChanged();
                        }
                    });

                    // add listeners to the buttons
                    Button deleteBtn = (Button) view
                            .findViewById(R.id.phone_block_listitem_call_delete);
                    deleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                            BlockRecord entry = (BlockRecord) item.get("info");
                            // The record for this position is read back from its row map and
                            // passed to the manager together with the activity.
                            PhoneBlockCallManager.getInstance(context)
                                    .confirmDeleteCall(activity, entry);
                        }
                    });

                    Button addToContactsBtn = (Button) view
                            .findViewById(R.id.phone_block_listitem_call_add_contact);
                    addToContactsBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HashMap<String, Object> item = (HashMap<String, Object>) getItem(position);
                            BlockRecord entry = (BlockRecord) item.get("info");
                            // The add-to-contacts button hands the same record and activity to the
                            // manager.
                            PhoneBlockCallManager.getInstance(context)
                                    .addToContacts(activity, entry);
                        }
                    });
                    // Returning here keeps the expanded settings; every other path falls through
                    // to the collapsed state below.
                    return view;
                }
            }

            // Collapsed rows give up clickability so taps reach the list's item listener again.
            // This also undoes the expanded setup on a recycled view.
            view.setFocusable(false);
            view.setClickable(false);
            expandArea.setVisibility(View.GONE);

            return view;
        }
    }
}
