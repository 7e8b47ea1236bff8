/*
 * A ListView that can resize its height to fit all of its rows, and that picks a rounded-corner
 * selector drawable depending on which row a touch lands on. fitHeightToContent measures rows
 * through the adapter, so it only has an effect once an adapter with rows and layout params are in
 * place.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ikingsoftjp.onlytablet.R;

public class CornerListView extends ListView
{

    public CornerListView(Context context) {
        super(context);
    }

    public CornerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CornerListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Measures every row unconstrained and sums the heights plus the dividers between rows. For
     * example, three rows of 40 px with a 1 px divider give 120 + 1 × 2 = 122. It returns without
     * change when there is no adapter or no rows.
     */
    public void fitHeightToContent()
    {
        ListAdapter adapter = this.getAdapter();
        if (adapter == null)
            return;

        int count = adapter.getCount();
        if (count == 0)
            return;

        int height = 0;
        for (int next = 0; next < count; ++next) {
            View adapterView = adapter.getView(next, null, this);
            adapterView.measure(0, 0);
            height += adapterView.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.height = height + (this.getDividerHeight() * (count - 1));
        this.setLayoutParams(params);
    }

    /**
     * On touch down, the row under the finger chooses the selector: a row that is both first and
     * last gets fully rounded corners, the first row a rounded top, the last row a rounded bottom,
     * and any other row the plain shape. Touches outside any row leave the selector unchanged, and
     * interception itself is always left to ListView.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        switch (ev.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = this.pointToPosition(x, y);
            if (position != INVALID_POSITION)
            {
                int count = getAdapter().getCount();
                if (position == 0)
                {
                    if (position == count - 1)
                    {
                        this.setSelector(R.drawable.list_corner_round);
                    }
                    else
                    {
                        this.setSelector(R.drawable.list_corner_round_top);
                    }
                }
                else if (position == count - 1)
                {
                    this.setSelector(R.drawable.list_corner_round_bottom);
                }
                else
                {
                    this.setSelector(R.drawable.list_corner_shape);
                }
            }

            break;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
