/*
 * Extends an expandable list with a pinned group header that is drawn over the top of the list.
 * The adapter, which must also implement HeaderAdapter, reports a header state for the first
 * visible position and fills the header. onScroll and onLayout pass that position to
 * updateHeaderPosition, which places and fades the header, and dispatchDraw paints it. The adapter
 * also stores each group's expanded state, which group clicks and taps on the header flip.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import jp.velberia.kmsplus.LogHelper;

// ExpandableListView with a pinned group header; tapping the header collapses or expands the top group
public class IphoneTreeView extends ExpandableListView implements AbsListView.OnScrollListener,
		ExpandableListView.OnGroupClickListener {
	private String logTag = "IphoneTreeView";

	/**
	 * Drawn by dispatchDraw over the list rather than added as a child; it is measured in
	 * onMeasure and positioned in onLayout and updateHeaderPosition.
	 */
	private View headerView;

	private boolean headerVisible;
	private int headerWidth;
	private int headerHeight;

	private HeaderAdapter groupAdapter;

	/**
	 * The adapter given to setAdapter must implement this as well as ExpandableListAdapter; group
	 * state 1 means expanded and 0 collapsed, as toggleFirstVisibleGroup and onGroupClick use it.
	 */
	public interface HeaderAdapter {
		int getHeaderState(int groupPosition, int childPosition);

		void configureHeader(View header, int groupPosition, int childPosition, int alpha);

		void setGroupState(int groupPosition, int state);

		int getGroupState(int groupPosition);
	}

	/**
	 * Starts at -1 so the first onLayout with a header and adapter sees a change for states 0, 1
	 * and 2 and lays the header out.
	 */
	private int lastHeaderState = -1;

	private float downX;
	private float downY;

	public IphoneTreeView(Context context) {
		super(context);
		setupListeners();
	}

	public IphoneTreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupListeners();
	}

	public IphoneTreeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupListeners();
	}

	/**
	 * Flips the group at the first visible position between expanded and collapsed, records it in
	 * the adapter, then selects that group so it scrolls to the top.
	 */
	private void toggleFirstVisibleGroup() {
		int firstVisiblePosition = getFirstVisiblePosition();
		long expandablePosition = getExpandableListPosition(firstVisiblePosition);
		int topGroupIndex = ExpandableListView.getPackedPositionGroup(expandablePosition);

		if (groupAdapter.getGroupState(topGroupIndex) == 1) {
			collapseGroup(topGroupIndex);
			groupAdapter.setGroupState(topGroupIndex, 0);
		} else {
			expandGroup(topGroupIndex);
			groupAdapter.setGroupState(topGroupIndex, 1);
		}
		setSelectedGroup(topGroupIndex);
	}

	/**
	 * The view is its own scroll and group-click listener; a caller setting either listener
	 * replaces it, stopping header updates or the adapter's group-state tracking.
	 */
	private void setupListeners() {
		setOnScrollListener(this);
		setOnGroupClickListener(this);
	}

	/**
	 * Header state 0 hides the header, 1 pins it at the top, 2 pushes it up and fades it out.
	 */
	public void updateHeaderPosition(int groupPosition, int childPosition) {
		// Skipped with no header, no adapter or no groups; headerVisible keeps its previous value.
		if (headerView == null || groupAdapter == null
				|| ((ExpandableListAdapter) groupAdapter).getGroupCount() == 0) {
			return;
		}

		int header = groupAdapter.getHeaderState(groupPosition, childPosition);
		if (header == 0) {
			headerVisible = false;
			return;
		}

		int top = 0;
		switch (header) {
			case 1:
				groupAdapter.configureHeader(headerView, groupPosition, childPosition,
						0xFF);
				if (headerView.getTop() != top) {
					headerView.layout(0, top, headerWidth, headerHeight + top);
				}
				headerVisible = true;
				break;
			// The header slides up as the first row's bottom passes it: a 60 px header with the
			// first row's bottom at 45 gives y = -15 and alpha = 255 * 45 / 60 = 191, while a
			// bottom of 60 or more keeps y 0 and full alpha.
			case 2:
				View firstView = getChildAt(0);
				int bottom = firstView.getBottom();
				// This local shadows the measured field: the offset uses the laid-out height, the
				// layout call below uses the measured one.
				int headerHeight = headerView.getHeight();
				int y;
				int alpha;
				if (bottom < headerHeight) {
					y = (bottom - headerHeight);
					alpha = 0xFF * (headerHeight + y) / headerHeight;
				} else {
					y = 0;
					alpha = 0xFF;
				}
				groupAdapter.configureHeader(headerView, groupPosition, childPosition,
						alpha);
				if (headerView.getTop() != y) {
					headerView.layout(0, y, headerWidth, this.headerHeight + y);
				}
				headerVisible = true;
				break;

			default:
				return;
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		try {
			super.dispatchDraw(canvas);
			// Drawn after the children so it covers the top row; errors while drawing are logged,
			// not rethrown.
			if (headerVisible) {
				drawChild(canvas, headerView, getDrawingTime());
			}
		} catch (Exception e) {
			LogHelper.logError(logTag, "dispatchDraw occurs error: " + e.getMessage());
		}

	}

	@Override
	public boolean onGroupClick(ExpandableListView arg0, View arg1,
								int groupPosition, long arg3) {
		// Group 處於 縮合 狀態時
		if (groupAdapter.getGroupState(groupPosition) == 0) {
			groupAdapter.setGroupState(groupPosition, 1);
			// 展開group
			arg0.expandGroup(groupPosition);
		}
		// Group 處於 展開 狀態時
		else if (groupAdapter.getGroupState(groupPosition) == 1) {
			groupAdapter.setGroupState(groupPosition, 0);
			// 縮合group
			arg0.collapseGroup(groupPosition);
		}
		// Returning true consumes the click, so the default handling does not toggle the group a
		// second time; states other than 0 and 1 leave the group as it is.
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		final long flatPos = getExpandableListPosition(getFirstVisiblePosition());
		final int groupPosition = getPackedPositionGroup(flatPos);
		final int childPosition = getPackedPositionChild(flatPos);

		int state = groupAdapter == null ? 0
				: groupAdapter.getHeaderState(groupPosition, childPosition);
		if (headerView != null && groupAdapter != null
				&& state != lastHeaderState) {
			lastHeaderState = state;
			headerView.layout(0, 0, headerWidth, headerHeight);
		}

		updateHeaderPosition(groupPosition, childPosition);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (headerView != null) {
			measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
			headerWidth = headerView.getMeasuredWidth();
			headerHeight = headerView.getMeasuredHeight();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
						 int visibleItemCount, int totalItemCount) {
		final long flatPos = getExpandableListPosition(firstVisibleItem);
		int groupPosition = getPackedPositionGroup(flatPos);
		int childPosition = getPackedPositionChild(flatPos);
		updateHeaderPosition(groupPosition, childPosition);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!headerVisible) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				// A press inside the header rectangle is consumed so the list does not start its
				// own press, and a press outside it goes to the list.
				if (downX > headerWidth || downY > headerHeight) {
					return super.onTouchEvent(ev);
				}
				return true;
			case MotionEvent.ACTION_UP:
				float upX = ev.getX();
				float upY = ev.getY();
				float diffX = Math.abs(upX - downX);
				float diffY = Math.abs(upY - downY);
				if (upX > headerWidth || upY > headerHeight) {
					return super.onTouchEvent(ev);
				}
				// A header 720 x 60 with a press at (100, 30) and a release at (110, 35) toggles
				// the top group; when this test fails, the case falls through to default and the
				// list gets the event.
				if (diffX <= headerWidth && diffY <= headerHeight) {
					if (this.headerView != null) {
						toggleFirstVisibleGroup();
					}
					return true;
				}

			default:
				break;
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// Throws ClassCastException if the adapter does not also implement HeaderAdapter.
		this.groupAdapter = (HeaderAdapter) adapter;
	}

	public void setHeaderView(View headerView) {
		this.headerView = headerView;
		// measureChild reads these layout params, so the header needs them before the next
		// measure, which requestLayout below triggers.
		headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		if (this.headerView != null) {
			setFadingEdgeLength(0);
		}
		requestLayout();
	}

}
