/*
 * Relative layout whose height follows its measured width. onMeasure takes the default sizes from
 * the incoming specs, builds an exact width spec, and passes a height spec derived from that width
 * spec to the parent measure. Each constructor sets a row selector background, using the oem12
 * variant when isEdition104 is true.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ikingsoftjp.onlytablet.R;

public class SquareLayout extends RelativeLayout {

	public SquareLayout(Context context) {
		super(context);
		// The background is chosen when the view is constructed, so the edition flag must be
		// settled before inflation.
		setBackgroundResource(AppConfig.isEdition104() ? R.drawable.main_pager_listitem_selector_oem12
				: R.drawable.main_pager_listitem_selector);
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(AppConfig.isEdition104() ? R.drawable.main_pager_listitem_selector_oem12
				: R.drawable.main_pager_listitem_selector);
	}

	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundResource(AppConfig.isEdition104() ? R.drawable.main_pager_listitem_selector_oem12
				: R.drawable.main_pager_listitem_selector);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		int childWidthSize = getMeasuredWidth();
		int childHeightSize = getMeasuredHeight();
		// 高さをWidthに合わせる

		boolean isEdition108Variant = AppConfig.isEdition108Variant();

		widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,
				MeasureSpec.EXACTLY);
		 // When isEdition108Variant is true the height spec is the width spec integer-divided by
		 // 100; otherwise the width spec is reused as is.
		 heightMeasureSpec = (isEdition108Variant ?
		                         widthMeasureSpec/100 : widthMeasureSpec);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
