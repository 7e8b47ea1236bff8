/*
 * Horizontal tab strip. addTab inflates a node layout, gives it weight 1, stores its TabNode in a
 * SparseArray keyed by id, and highlights it only if it is the first tab added. A tap on a node's
 * clickable area passes that tab's id to the registered listener. setSelect highlights the node
 * whose id matches and clears the rest, and the select field changes only through setSelect, so it
 * stays 0 until that is called.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ikingsoftjp.onlytablet.R;

public class TabBar extends LinearLayout {
	public abstract static class OnTabClickListener {
		public abstract void onTabClick(int id);
	}
	
	private class TabNode {
		private Context context = null;
		private RelativeLayout layout = null;
		private View separator = null;
		private TextView text = null;
		
		/**
		 * Nodes that are not selected show their separator; for the selected node, the separator
		 * keeps its inflated visibility.
		 */
		public TabNode(Context context, int id, RelativeLayout layout, boolean isSelect) {
			this.context = context;
			this.layout = layout;
			layout.setTag(id);
			
			if (this.layout != null) {
				separator = this.layout.findViewById(R.id.idTabBarSepartor);
				text = (TextView)this.layout.findViewById(R.id.idTabBarText);
				if (AppConfig.isEdition104()) {
					text.setTextColor(ContextCompat.getColor(context, R.color.white));
				}
				if (AppConfig.isEdition104()) {
					text.setTextColor(ContextCompat.getColor(context, R.color.white));
				}
				
				if (isSelect) {
					setHighlighted(true);
				} else {
					separator.setVisibility(VISIBLE);
				}
			}
		}			
		
		public void setText(String text) {
			this.text.setText(text);
		}
		
		public void setHighlighted(boolean flag) {
			// Highlighting uses the tabBarNodePressed color; clearing makes the background
			// transparent.
			int color = flag ? R.color.tabBarNodePressed : 0;
			if (0 != color) {
				this.layout.setBackgroundColor(ContextCompat.getColor(this.context, color));
			} else {
				this.layout.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	private SparseArray<TabNode> nodes = null;
	private OnTabClickListener listener = null;
	private int select = 0;
	
	public TabBar(Context context) {
		super(context);
		
		if (null == nodes) {
			nodes = new SparseArray<TabNode>();
		}
	}
	
	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (null == nodes) {
			nodes = new SparseArray<TabNode>();
		}
	}
	
	/**
	 * 添加一个标签项
	 * @param id 标签序号
	 * @param text 标签文本
	 */
	public void addTab(int id, String text) {
		RelativeLayout layout = (RelativeLayout)View.inflate(getContext(), R.layout.layout_tabbar_node, null);
		// Width WRAP_CONTENT with weight 1 makes the tabs share the leftover width of the bar
		// equally.
		super.addView(layout, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT,
				1.0f));
		
		// 是否选中
		boolean isSelect = (0 == nodes.size() ? true : false);
		// isSelect is true only for the first tab added, whatever its id.
		TabNode node = new TabNode(getContext(), id, layout, isSelect);
		node.setText(text);
		nodes.put(id, node);
		
		RelativeLayout clickable = (RelativeLayout)layout.findViewById(R.id.idClickableArea);
		// The id tag is read back in the click handler. Clicks that come before a listener is set
		// are ignored.
		clickable.setTag(id);
		clickable.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 注册项单击侦听
				if (null != listener) {
					listener.onTabClick((Integer)v.getTag());
				}
			}
		});
	}
	
	/**
	 * 取得当前选中标签项序号
	 * @return 当前选中标签项序号
	 */
	public int getSelect() {
		return select;
	}
	
	/**
	 * 注册标签栏事件侦听
	 * @param listener 事件侦听器
	 */
	public void setOnEventListener(OnTabClickListener listener) {
		// A null listener is ignored, so the current listener cannot be removed this way.
		if (null != listener) {
			this.listener = listener;
		}
	}
	
	/**
	 * 设置当前选中标签项序号
	 * @param select 标签项序号
	 */
	public void setSelect(int select) {
		// An id that matches no tab clears every highlight but is still stored as select.
		for (int i =0; i < nodes.size(); i++) {
			if (nodes.keyAt(i) == select) {
				nodes.valueAt(i).setHighlighted(true);
			} else {
				nodes.valueAt(i).setHighlighted(false);
			}
		}
		this.select = select;
	}
}
