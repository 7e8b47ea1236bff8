/*
 * Shows one page of blocked or allowed contacts: mode 1 selects the black list, with two-line rows
 * that include each entry's block mode, and any other value selects the white list, with one-line
 * rows. Construction inflates the layout once through getRootView, which wires the add button,
 * list and adapter before starting refresh. refresh loads rows from BlockContactStore on a
 * background thread and posts them to the shared handler as message 1, in a map holding this page
 * under "view" and the rows under "data". bind copies such a row list into the adapter's list and
 * toggles the empty tip. Tapping a row opens the edit screen, and tapping its trailing image
 * deletes the entry.
 */
package jp.velberia.kmsplus.block;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.velberia.kmsplus.AddContactDialog;
import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.ChooseContactActivity;
import jp.velberia.kmsplus.NotificationHelper;

public class BlockListPage implements BlockItemView {

    private View rootView;
    private Context context;
    private Activity activity;
    private Handler handler;
    /**
     * Backing list of row maps. The adapter holds this same object, so bind fills it in place, and
     * it must exist before bind runs.
     */
    private List<HashMap<String, Object>> items;
    private SimpleAdapter adapter;
    /**
     * 1 selects black-list mode (see isBlacklistMode); any other value is treated as the white
     * list.
     */
    private int mode;

    public BlockListPage(Handler handler, Activity mActivity, int mode) {
        // The base context is used for inflation, string lookups and starting the edit screen; the
        // activity itself is kept only for the add-contact dialog.
        this.context = mActivity.getBaseContext();
        this.activity = mActivity;
        this.handler = handler;
        this.mode = mode;

        // Builds the view at once, which also starts the first background load.
        getRootView();
    }

    private void initViews() {
        Button addBtn = (Button) rootView
                .findViewById(R.id.phone_block_blacklist_addbutton);

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(context, ChooseContactActivity.class);
                intent.putExtra("type", 0);
                int type;
                // The dialog type is 1 for the black list and 2 for the white list.
                if (isBlacklistMode())
                    type = 1;
                else
                    type = 2;
                AddContactDialog dialog = new AddContactDialog(activity, type);
                dialog.showContactChooser();
            }
        });

        addBtn.setText(isBlacklistMode() ? R.string.phone_block_add_black_list
                : R.string.phone_block_add_white_list);

        items = new ArrayList<HashMap<String, Object>>();
        // Black-list rows bind title, subtitle and image to a two-text layout. White-list rows
        // have no subtitle key and use a one-text layout, so the image id looked up in getView
        // must follow the same mode test.
        adapter = isBlacklistMode() ? new BlockItemAdapter(context, items,
                R.layout.layout_lttext_lbtext_rimage, new String[] { "title",
                        "subtitle", "image" }, new int[] {
                        R.id.layout_lttext_lbtext_rimage_lttext,
                        R.id.layout_lttext_lbtext_rimage_lbtext,
                        R.id.layout_lttext_lbtext_rimage_rimage }) : new BlockItemAdapter(
                context, items, R.layout.layout_ltext_rimage, new String[] {
                        "title", "image" }, new int[] {
                        R.id.layout_ltext_rimage_ltext,
                        R.id.layout_ltext_rimage_rimage });

        ListView list = (ListView) rootView
                .findViewById(R.id.phone_block_black_list);
        list.setAdapter(adapter);
        list.setSelector(R.drawable.list_corner_shape);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i,
                                    long l) {
                // Row clicks are handled by the adapter's own listeners.
            }
        });
    }

    private List<HashMap<String, Object>> loadItems() {
        List<HashMap<String, Object>> itemMaps = new ArrayList<HashMap<String, Object>>();
        List<BlockEntry> list;
        if (isBlacklistMode())
            list = BlockContactStore.getInstance(context).getFirstList();
        else
            list = BlockContactStore.getInstance(context).getSecondList();

        if (list.isEmpty())
            return itemMaps;

        for (BlockEntry entry : list) {
            HashMap<String, Object> itemMap = new HashMap<String, Object>();

            String number = entry.number;
            String name = entry.name;
            int mode = entry.blockMode;

            // The entry itself is stored under "info" so that row and delete clicks can read its
            // id back from the row map.
            itemMap.put("info", entry);
            itemMap.put("title", SmsRecords.formatAddress(name, number));
            if (isBlacklistMode()) {
                // The subtitle joins the block-mode label and the mode name with a colon. Outside
                // the standard edition, mode 1's name is shown whatever entry.blockMode holds.
                itemMap.put("subtitle", String.format(
                        "%s:%s",
                        context.getString(
                                R.string.phone_block_edit_block_mode),
                        BlockPreferences.getBlockModeName(context,
                                AppConfig.isStandardEdition() ? mode : 1)));
            }
            itemMap.put("image", R.drawable.block_delete_btn);

            itemMaps.add(itemMap);
        }

        return itemMaps;
    }

    @Override
    public View getRootView() {
        // Inflation and setup run only once, and later calls return the cached view. initViews
        // must precede refresh so that items and adapter exist before any bind.
        if (rootView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = inflater.inflate(R.layout.layout_phone_block_bwlist,
                    null);
            initViews();
            refresh();
        }

        return rootView;
    }

    @Override
    public void bind(Object data) {
        List<HashMap<String, Object>> items1 = (List<HashMap<String, Object>>) data;
        // Cleared and refilled in place because the adapter was constructed over this list object;
        // replacing the field would leave the adapter showing the old rows.
        items.clear();
        items.addAll(items1);
        adapter.notifyDataSetChanged();

        TextView emptyText = (TextView) rootView
                .findViewById(R.id.phone_block_black_empty_tip);
        int show;
        // The empty tip's text depends on the mode. The tip is shown only when no rows are present
        // and is otherwise removed from the layout.
        if (items.isEmpty()) {
            emptyText.setText(isBlacklistMode() ? R.string.phone_block_blacklist_empty
                    : R.string.phone_block_whitelist_empty);
            show = View.VISIBLE;
        } else {
            show = View.GONE;
        }
        emptyText.setVisibility(show);
    }

    @Override
    public void refresh() {
        new Thread() {
            @Override
            public void run() {

                // loadItems reads the store off the UI thread. The result goes out through the
                // handler as message 1 rather than touching views from this thread.
                List<HashMap<String, Object>> data = loadItems();
                HashMap<String, Object> results = new HashMap<String, Object>();
                results.put("view", BlockListPage.this);
                results.put("data", data);
                handler.sendMessage(Message.obtain(handler, 1, results));

                super.run();
            }

        }.start();

    }

    protected boolean isBlacklistMode() {
        return 1 == mode;
    }

    @SuppressWarnings("unchecked")
    class BlockItemAdapter extends SimpleAdapter {
        public BlockItemAdapter(Context context,
                                List<? extends Map<String, ?>> data, int resource, String[] from,
                                int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so the click setup and tags below are reapplied on every call to
            // point at the current position's map.
            View view = super.getView(position, convertView, parent);
            view.setFocusable(true);
            view.setClickable(true);
            view.setBackgroundResource(R.drawable.list_corner_shape);
            view.setTag(getItem(position));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Object> item = (HashMap<String, Object>) v
                            .getTag();
                    BlockEntry entry = (BlockEntry) item.get("info");

                    Intent intent = new Intent(context,
                            PhoneBlockEditConstactActivity.class);
                    intent.putExtra("id", entry.id);
                    // The start goes through the base context rather than an activity, and
                    // starting an activity from a non-activity context needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            });

            // The image id differs between the two layouts and is chosen by the same mode test
            // used when the adapter was built.
            ImageView action = (ImageView) view
                    .findViewById(isBlacklistMode() ? R.id.layout_lttext_lbtext_rimage_rimage
                            : R.id.layout_ltext_rimage_rimage);
            action.setTag(getItem(position));
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, Object> item = (HashMap<String, Object>) v.getTag();
                    BlockEntry entry = (BlockEntry) item.get("info");
                    String name = (String) item.get("title");

                    // deleteContact returns a boolean that picks the success or failure message;
                    // both messages are formatted with the row's display title.
                    boolean result = BlockContactStore.getInstance(context).deleteContact(
                            entry.id);
                    String text = result ? String.format(
                            context.getString(R.string.phone_block_delete_suc), name)
                            : String.format(
                            context.getString(R.string.phone_block_delete_failed), name);
                    NotificationHelper.showToast(context,
                            text);
                }
            });

            return view;
        }
    }
}
