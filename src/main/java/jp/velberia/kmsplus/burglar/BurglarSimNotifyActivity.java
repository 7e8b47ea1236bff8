/*
 * SIM-change notification screen built on the shared burglar layout: it picks the title and
 * explanation by edition and hides the test button.
 */
package jp.velberia.kmsplus.burglar;

import android.os.Bundle;
import android.view.View;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppConfig;

public class BurglarSimNotifyActivity extends BurglarBaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Title and explanation are set before super.onCreate, which reads them; the button is
		// hidden afterwards, once the layout exists.
		int explainId;
		if (!AppConfig.isEditionGroupA()) {
			setTitleRes(R.string.burglar_phone_sms_notify);
			explainId = R.string.burglar_phone_sms_notify_explain; 
		} else {
			setTitleRes(R.string.burglar_sim_changed_notify);
			explainId = R.string.burglar_browser_notify_explain;
		}
		
		setExplainText(getString(explainId));
		super.onCreate(savedInstanceState);
		findViewById(R.id.layout_phone_burglar_test_button).setVisibility(View.GONE);
	}
}
