/*
 * Sets its layout, logs its start and finishes inside onCreate, so it never stays on screen; the
 * pending intent built by cancelPlan targets it.
 */
package jp.velberia.kmsplus.tapnow;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.ikingsoftjp.onlytablet.R;

public class TapnowTransparentActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transparent);
		Log.i("tqtest", "TapnowTransparentActivity");
		finish();
	}


}
