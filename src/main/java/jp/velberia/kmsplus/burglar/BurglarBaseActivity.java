/*
 * Shared base for the burglar control screens. Subclasses set optional explain, attention and code
 * strings, then call super.onCreate, which inflates the common layout and fills it through
 * showTexts. A text view is changed only when its string is non-empty, so an unset string leaves
 * the layout's default in place. The test button's clicks go to onTestClicked, which subclasses
 * may override; by default it only shows a toast.
 */
package jp.velberia.kmsplus.burglar;

import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.BaseActivity;

public abstract class BurglarBaseActivity extends BaseActivity {
	private String explainText;
	private String attentionText;
	private String codeText;
	
	/**
	 * Looks up views of the burglar control layout, so it must run after that layout has been
	 * inflated in onCreate.
	 */
	private void showTexts() {
		if (!TextUtils.isEmpty(explainText)) {
			((TextView) findViewById(R.id.layout_phone_burglar_explain))
				.setText(explainText);
		}
		
		if (!TextUtils.isEmpty(attentionText)) {
			TextView attention = (TextView) findViewById(R.id.layout_phone_burglar_attention);
			attention.setText(attentionText);
			// setFlags replaces the paint's whole flag set, so after this the underline flag is
			// the only one left on.
			attention.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); 
		}
		
		if (!TextUtils.isEmpty(codeText)) {
			// The code section's container is made visible only when a code string exists.
			findViewById(R.id.layout_phone_burglar_code_layout).
				setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.layout_phone_burglar_code))
				.setText(codeText);
		}
		
		Button testButton = (Button)findViewById(R.id.layout_phone_burglar_test_button);
		testButton.setText(R.string.test);
		testButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onTestClicked(v);
			}
		});
	}
	
	protected void onTestClicked(View view)
	{
		showToast(R.string.phone_control_code_sended);
	}
	
	protected void setAttentionText(String text) {
		attentionText = text;
	}
	
	protected void setExplainText(String text) {
		explainText = text;
	}
	
	protected void setCodeText(String text) {
		codeText = text;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		inflateContent(R.layout.layout_phone_burglar_control);
		super.onCreate(savedInstanceState);
		// Reads the three fields once, so subclasses must call the setters before calling
		// super.onCreate.
		showTexts();
	}
}
