/*
 * Screen listing the SMS command words the user can send, rendered as HTML in a text view, plus a
 * send button. buildCommandHtml produces one entry each for lock, unlock, alarm, locate and
 * destroy. Each entry is a label line, then a green line with the English command word followed by
 * a localized suffix, separated by blank lines. The button only checks whether the SIM is ready
 * and shows an invalid-SIM toast when it is not.
 */
package jp.velberia.kmsplus.burglar;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.BaseActivity;

public class SmsControlActivity extends BaseActivity {
	/**
	 * Picks the localized suffix for the command word; any unknown word falls back to the lock
	 * string. Example: ("Alarm") gives label + ":<br><font color=\"#32CD32\">Alarm" + alarm string
	 * + "</font>".
	 */
	private String buildStatusLine(int id, String statusName) {
		String status;
		if (statusName.equals("Locking")) { //$NON-NLS-1$
			status = getString(R.string.burglar_lock);
		} else if (statusName.equals("Alarm")) { //$NON-NLS-1$
			status = getString(R.string.burglar_alarm);
		} else if (statusName.equals("Locate")) { //$NON-NLS-1$
			status = getString(R.string.burglar_locate);
		} else if (statusName.equals("Destroy")) { //$NON-NLS-1$
			status = getString(R.string.burglar_destroy);
		} else {
			status = getString(R.string.burglar_lock);
		}
		return getString(id) + ":"//$NON-NLS-2$
				+ "<br>" //$NON-NLS-3$
				+ "<font color=\"#32CD32\">" //$NON-NLS-4$
				+ statusName + status //$NON-NLS-5$
				+ "</font>"; //$NON-NLS-6$
	}
	
	private String buildCommandHtml() {
		StringBuffer sb = new StringBuffer();
		sb.append(buildStatusLine(R.string.burglar_phone_lock, "Locking") //$NON-NLS-1$
				+ "<br><br>");
		// The unlock entry is written inline with a fixed label rather than through
		// buildStatusLine, because Cancellation has no mapping there.
		sb.append(//$NON-NLS-2$
				"画面解除:" //$NON-NLS-3$
				+ "<br>" //$NON-NLS-4$
				+ "<font color=\"#32CD32\">" //$NON-NLS-5$
				+ "Cancellation" + getString(R.string.burglar_cancel)//$NON-NLS-6$
				+ "</font>" //$NON-NLS-7$
				+ "<br><br>"); //$NON-NLS-8$
		sb.append(buildStatusLine(R.string.burglar_phone_alarm_sound, "Alarm") + "<br><br>"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(buildStatusLine(R.string.burglar_phone_location_find,"Locate") + "<br><br>"); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append(buildStatusLine(R.string.burglar_phone_data_delete,"Destroy")); //$NON-NLS-1$
		return sb.toString();
	}

	private void setupViews() {
		TextView code = (TextView) findViewById(R.id.sms_control_code);
		// The two-argument fromHtml exists only from API 24; older versions use the one-argument
		// form.
		CharSequence html = (Build.VERSION.SDK_INT >= 24) ?
				Html.fromHtml(buildCommandHtml(), Html.FROM_HTML_MODE_LEGACY) :
				Html.fromHtml(buildCommandHtml());
		
		code.setText(html);
		
		Button sendSms = (Button)findViewById(R.id.send_sms);
		sendSms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!SimCardUtils.isSimReady(getBaseContext())) {
					showToast(R.string.invalid_sim);
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.burglar_sms_control_code);
		// The layout is inflated before super.onCreate, and setupViews runs after it because it
		// looks up views of that layout.
		inflateContent(R.layout.activity_sms_control);

		super.onCreate(savedInstanceState);
		
		setupViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d("SmsControlActivity", "callback");

    }
}
