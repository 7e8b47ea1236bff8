/*
 * Title bar that finds its back button, refresh button and title text among its inflated children
 * once inflation ends. Setting a listener binds the buttons, which report 0 for back and 1 for
 * refresh, so taps do nothing until setOnEventListener is called with a non-null listener.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

// 通用标题栏
public class TitleBar extends RelativeLayout {
	public abstract static class OnTitleClickListener {
		public abstract void onTitleClick(int id);
	}

	ImageButton backButton = null;
	ImageButton refreshButton = null;
	TextView titleView = null;
	OnTitleClickListener listener = null;
	
	public TitleBar(Context context) {
		super(context);
	}
	public TitleBar(Context context, AttributeSet attr) {
		super(context, attr);
	}
	public TitleBar(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
	}
	
	/**
	 * 在初始化完成时，获取界面元素
	 */
	@Override
	protected void onFinishInflate() {
		// Views are looked up by id after inflation finishes. A missing button stays null and is
		// skipped in bindButtons.
		backButton = (ImageButton)findViewById(R.id.btnTitleBack);
		titleView = (TextView)findViewById(R.id.tvTitle);
		refreshButton = (ImageButton)findViewById(R.id.btnTitleRefresh);
	}

	/**
	 * 绑定按钮响应函数
	 */
	private void bindButtons() {
		if (null != backButton) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onTitleClick(0);
				}
			});
		}
		if (null != refreshButton) {
			refreshButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onTitleClick(1);
				}
			});
		}
	}
	
	/**
	 * 注册单击事件侦听
	 * @param listener 事件侦听器
	 */
	public void setOnEventListener(OnTitleClickListener listener) {
		if (null != listener) {
			this.listener = listener;
			bindButtons();
		}
	}

	/**
	 * 设置标题栏文本
	 * @param text 文本
	 */
	public void setTitleText(String text) {
		// Looks the views up again, so this works even if onFinishInflate has not filled them.
		backButton = (ImageButton)findViewById(R.id.btnTitleBack);
		titleView = (TextView)findViewById(R.id.tvTitle);
		titleView.setText(text);
	}
}
