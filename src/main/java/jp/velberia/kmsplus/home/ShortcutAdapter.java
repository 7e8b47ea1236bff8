/*
 * Binds the home shortcut list to square grid cells, with dragging started by a long press on the
 * item layout. Each cell shows the item's label and icon and stores its intent as the view tag. A
 * tap hands that intent, possibly null, to the listener that HomeFragment registers.
 */
package jp.velberia.kmsplus.home;

import androidx.core.util.Pair;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;
import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

class ShortcutAdapter extends DragItemAdapter<Pair<Long, ShortcutItem>, ShortcutAdapter.GridViewHolder> {
    private int layoutRes;
    private int dragHandleId;
    private boolean dragOnLongPress;
    /**
     * Read in each GridViewHolder constructor, so it must be set before any holder is created.
     */
    public int screenWidth;
    private ItemClickListener itemClickListener;

    public interface ItemClickListener {
        void onItemClick(Intent intent);
    }

    ShortcutAdapter(ArrayList<Pair<Long, ShortcutItem>> list, int layoutRes, int dragHandleId, boolean dragOnLongPress) {
        super();
        this.layoutRes = layoutRes;
        this.dragHandleId = dragHandleId;
        this.dragOnLongPress = dragOnLongPress;
        setItemList(list);
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public long getUniqueItemId(int position) {
        // The pair's Long serves as the item's stable id, so each pair needs a different key.
        return mItemList.get(position).first;
    }

    @Override
    public void onBindViewHolder(GridViewHolder holder, final int position) {
        // A fresh click listener is set on each bind and reads the intent from the view's tag, so
        // a recycled view launches what it was last bound to.
        super.onBindViewHolder(holder, position);
        ShortcutItem item = mItemList.get(position).second;
        String text = item.label;
        holder.textView.setText(text);
        // Placeholder cells pass icon 0, which clears the background.
        holder.imageView.setBackgroundResource(item.iconRes);
        holder.itemView.setTag(item.intent);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    Intent tag = (Intent) view.getTag();
                    itemClickListener.onItemClick(tag);
                }
            }
        });
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
        return new GridViewHolder(view);
    }

    class GridViewHolder extends DragItemAdapter.ViewHolder {
        LinearLayout itemLayout;
        TextView textView;
        ImageView imageView;

        GridViewHolder(View itemView) {
            super(itemView, dragHandleId, dragOnLongPress);
            itemLayout = (LinearLayout) itemView.findViewById(R.id.item_layout);
            ViewGroup.LayoutParams lp = itemLayout.getLayoutParams();
            // Two cells across, with 16 pixels taken off the width first; for a 1080 pixel screen,
            // (1080 - 16) / 2 gives 532, used for both width and height.
            int w = (screenWidth - 4 * 4) / 2;
            lp.height = lp.width = w;
            itemLayout.setLayoutParams(lp);
            textView = (TextView) itemView.findViewById(R.id.drag_grid_text);
            imageView = (ImageView) itemView.findViewById(R.id.drag_grid_image);
        }

        @Override
        public void onItemClicked(View view) {
        }

        @Override
        public boolean onItemLongClicked(View view) {
            return true;
        }

    }
}
