/*
 * Shows blacklist entries as list rows, putting each entry's URL and name into a row layout that
 * is reused as the list scrolls. The adapter keeps the same list object the caller passes in, so
 * removeItem changes that list and then asks the list to redraw. The stored blacklist is not
 * touched here.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;

public class BlacklistAdapter extends BaseAdapter {

    private final ArrayList<BlacklistEntry> items;
    private final Context context;
    static class ViewHolder {
        private TextView urlView;
        private TextView nameView;
    }
    /**
     * The raw ArrayList is kept as-is and is assumed to hold only BlacklistEntry objects, because
     * getView reads URL and name from each element.
     */
    BlacklistAdapter(Context context, ArrayList items){
        this.context = context;
        this.items = items;
    }

    public void removeItem(int index){
        Log.i("Gracker","update position ="+index);
        // An index outside 0..size-1 throws IndexOutOfBoundsException before any redraw is
        // requested.
        items.remove(index);
        notifyDataSetChanged();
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
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;
        ViewHolder holder;

        // A row is inflated only when no recycled view is offered. Its two TextViews are stored in
        // a ViewHolder tag so that reused rows skip findViewById.
        if(convertView == null){
            holder = new ViewHolder();
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            // Inflating with a null parent means the inflater does not apply the row root's XML
            // layout parameters.
            view = layoutInflater.inflate(R.layout.web_blacklist_listview_item, null);
            holder.urlView = (TextView) view.findViewById(R.id.web_blacklist_listview_item_url);
            holder.nameView = (TextView) view.findViewById(R.id.web_blacklist_listview_item_name);
            view.setTag(holder);
        }else{
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        holder.urlView.setText(items.get(position).getUrl());
        holder.nameView.setText(items.get(position).getName());
        return view;
    }
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
