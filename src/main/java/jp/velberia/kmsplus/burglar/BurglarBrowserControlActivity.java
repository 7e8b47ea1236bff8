/*
 * Shows one formatted text explaining how to control the device from a browser. buildInfoHtml
 * joins three labelled sections made by buildInfoLine, and showInfoText turns that HTML into
 * styled text with a clickable link. The permission and activity result callbacks do nothing
 * beyond logging.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.BurglarApi;
import jp.velberia.kmsplus.BurglarPrefs;

public class BurglarBrowserControlActivity extends BaseActivity {

	/**
	 * Each section is the label, a colon and a line break, then green content chosen by type. Type
	 * 0 gives two fixed access-page lines, 1 the masked user email and 2 a link to the management
	 * login URL; any other type gives an empty green block.
	 */
	private String buildInfoLine(String text, int type) {
		String contentText = "";
		if (type == 0) {
			contentText += (getString(R.string.anti_theft_burglar_access_page_1) + "<br>");
			contentText += (getString(R.string.anti_theft_burglar_access_page_2) + "<br>");
		} else if (type == 1) {
			String email = BurglarPrefs.getUserEmail(getBaseContext());
			// keep the first two characters and the domain part of the address
			String temp = email.substring(0, 2);
			String extra = "***";
			// Takes everything from the '@' on, so the address needs an '@' and at least two
			// characters. Example: with 10 characters and '@' at index 5, the result is 2
			// characters, "***", then the last 5 characters.
			String sufix = email.substring(email.indexOf("@"), email.length());
			contentText += (temp + extra + sufix + "<br>");
		} else if (type == 2) {
			String url = BurglarApi.managementLoginUrl;
			// The URL serves as both the href and the visible text.
			contentText += ("<a href='" + url + "'>" + url + "</a>");
		}

		return text + ":<br><font color=\"#32CD32\">" + contentText + "</font>";
	}

	private String buildInfoHtml() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(buildInfoLine(getString(R.string.anti_theft_burglar_info_1), 0) + "<br>");
		buffer.append(buildInfoLine(getString(R.string.anti_theft_burglar_info_2), 1) + "<br>");
		buffer.append(buildInfoLine(getString(R.string.anti_theft_burglar_info_3), 2) + "<br>");
		return buffer.toString();
	}

	private void showInfoText() {
		TextView cardInfo = (TextView) findViewById(R.id.sms_control_code);
		// API 24 and later take an explicit flag, and FROM_HTML_MODE_LEGACY keeps the parsing that
		// the one-argument call below uses.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			cardInfo.setText(Html.fromHtml(buildInfoHtml(), Html.FROM_HTML_MODE_LEGACY));
		} else {
			cardInfo.setText(Html.fromHtml(buildInfoHtml()));
		}
		// Without LinkMovementMethod the type 2 anchor would render but not respond to taps.
		cardInfo.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.burglar_browser_control_code);
		inflateContent(R.layout.activity_burglar_browser_control);
		super.onCreate(savedInstanceState);
		showInfoText();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
		// Results are only logged; nothing in this screen requests a permission.
		Log.d("BrowserControlActivity", "callback");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
