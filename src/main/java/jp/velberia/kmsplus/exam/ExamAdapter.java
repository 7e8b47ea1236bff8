/*
 * List adapter that holds exam rows and lets each ExamItem build its own row view, with no view
 * recycling. Items are only ever appended, and findByTag lets callers reach a row by its tag.
 */
package jp.velberia.kmsplus.exam;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

class ExamAdapter extends BaseAdapter {
    private ArrayList<ExamItem> items = new ArrayList<ExamItem>();

    public ExamAdapter(Context context) {
    }

    /**
     * Linear scan that returns the first item whose tag matches, or null when none does.
     */
    public ExamItem findByTag(String tag) {
        for (ExamItem item : items) {
            if (item.hasTag(tag)) {
                return item;
            }
        }
        return null;
    }

    public void addItems(ArrayList<ExamItem> items2) {
        items.addAll(items2);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids stay valid only while the list order is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        // convertView is ignored, and the row view comes from the item itself.
        ExamItem item = (ExamItem) items.get(position);
        return item.createView(parent);
    }

}
