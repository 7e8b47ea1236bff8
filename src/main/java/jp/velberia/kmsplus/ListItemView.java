/*
 * Builds one list row from an inflated layout that holds a title, an optional subtitle, optional
 * right-hand text and a right arrow image. The constructor inflates the view once and fills it
 * through the setters, which can be called again later to update the same view that getView
 * returns; clicks do nothing.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

public class ListItemView extends ViewProvider
{
	private Context context = null;
	private String title = null;
	private String subtitle = null;
	private String rightText = null;
	private View view = null;

	public ListItemView(Context context, String title, String subtitle, String rightText)
	{
		this.context = context;
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = layoutInflater.inflate(R.layout.layout_mtt_mbt_rt_ri, null);
		setTitle(title);
		setSubtitle(subtitle);
		setRightText(rightText);

		/* 右向き矢印画像に変更 */
		ImageView imageView = (ImageView) view.findViewById(R.id.layout_mtt_mbt_rt_ri_rimage);
		imageView.setBackgroundResource(R.drawable.arrow_right);
	}

	@Override
	public View getView()
	{
		return view;
	}

	/**
	 * A null title goes straight to setText and shows as empty text; unlike the subtitle and right
	 * text, the title view is never hidden.
	 */
	public void setTitle(String title)
	{
		this.title = title;

		TextView textView = (TextView) view.findViewById(R.id.layout_mtt_mbt_rt_ri_mttext);
		textView.setText(this.title);
	}

	@Override
	public void onClick()
	{
		// none
	}

	public void setRightText(String text)
	{
		rightText = text;

		TextView rightTextView = (TextView) view.findViewById(R.id.layout_mtt_mbt_rt_ri_rtext);
		// Only null hides the view; an empty string keeps it visible with no text.
		int visibility = rightText == null ? (View.GONE) : (View.VISIBLE); // テキストが存在しなければ View を消す

		rightTextView.setVisibility(visibility);
		rightTextView.setText(rightText != null ? rightText : "");
	}

	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;

		TextView subtitleview = (TextView) view.findViewById(R.id.layout_mtt_mbt_rt_ri_mbtext);
		int visibility = subtitle == null ? (View.GONE) : (View.VISIBLE); // テキストが存在しなければ View を消す

		subtitleview.setVisibility(visibility);
		subtitleview.setText(subtitle != null ? subtitle : "");
	}


}
