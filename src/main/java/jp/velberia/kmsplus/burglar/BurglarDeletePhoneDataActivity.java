/*
 * Sets up the shared anti-theft screen for remote data deletion: outside edition group A it shows
 * the "Destroy" command code, an explanation and a warning, group A shows only the browser-erase
 * explanation, and in both cases the test button is hidden.
 */
package jp.velberia.kmsplus.burglar;

import android.os.Bundle;
import android.view.View;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppConfig;

public class BurglarDeletePhoneDataActivity extends BurglarBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.burglar_phone_data_delete);
		if (!AppConfig.isEditionGroupA()) {
			setCodeText("Destroy" + getString(R.string.burglar_destroy));
			setExplainText(getString(R.string.delete_data_explain));
			setAttentionText(getString(R.string.delete_data_attion));
		} else {
			setExplainText(getString(R.string.burglar_browser_erase_explain));
		}

		super.onCreate(savedInstanceState);
		findViewById(R.id.layout_phone_burglar_test_button).setVisibility(View.GONE);
	}
}
