/*
 * View pager that sets an exact height computed from its measured width once setAspectRatio has
 * been called with a nonzero numerator; otherwise it keeps the default height. The width is the
 * default size taken from the incoming spec.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class SquareViewPager extends ViewPager {

	/**
	 * Both fields are zero until setAspectRatio is called, which leaves the ratio off.
	 */
	private int ratioDenominator;
	private int ratioNumerator;

	public SquareViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareViewPager(Context context) {
		super(context);
	}

	public void setAspectRatio(int numerator, int denominator) {
		 this.ratioNumerator = numerator;
		 this.ratioDenominator = denominator;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));
		int childWidthSize = getMeasuredWidth();
		int childHeightSize = getMeasuredHeight();

		int childHeightSize2 = childHeightSize;
		// Integer division runs before multiplication: width 1080 with ratio 9:16 gives
		// 1080/16=67, times 9 = 603. isEdition108Variant ignores the numerator: 67*3/2 = 100.
		if (ratioNumerator != 0) {
			boolean isEdition108Variant = AppConfig.isEdition108Variant();
			childHeightSize2 = (isEdition108Variant ? (((childWidthSize
					/ ratioDenominator) * 3)) / 2 : (childWidthSize
					/ ratioDenominator * ratioNumerator));
		}

		widthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize,
				MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeightSize2,
				MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
