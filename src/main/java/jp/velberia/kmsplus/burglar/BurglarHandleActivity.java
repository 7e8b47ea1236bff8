package jp.velberia.kmsplus.burglar;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.anti.AppUtils;

/**
 * Controller screen: sends the commands to a lost phone by SMS in the form Burglar#CODE#PWD and
 * shows the receipts that SessionCache keeps for that number (Response#CODE#2, with the position
 * for Locate).
 */
public class BurglarHandleActivity extends BaseActivity {
	private static final int[] BUTTONS = {R.id.burglar_handle_lock, R.id.burglar_handle_alarm,
			R.id.burglar_handle_locate, R.id.burglar_handle_destroy, R.id.burglar_handle_unlock};
	private static final String[] COMMANDS = {"Locking", "Alarm", "Locate", "Destroy", "Cancellation"};
	private static final int[] LABELS = {R.string.burglar_phone_lock, R.string.burglar_phone_alarm_sound,
			R.string.burglar_phone_location_find, R.string.burglar_phone_data_delete};

	private EditText numberEdit;
	private EditText passwordEdit;
	private TextView statusText;

	public void onCommandClicked(View v) {
		String number = numberEdit.getText().toString().trim();
		String password = passwordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(number)) {
			showToast(R.string.safephone_empty);
			return;
		}
		if (TextUtils.isEmpty(password)) {
			showToast(R.string.input_password_empty);
			return;
		}
		for (int i = 0; i < BUTTONS.length; i++) {
			if (v.getId() == BUTTONS[i]) {
				SessionCache.getInstance().setDefault(AppUtils.formatPhoneNumber(number), COMMANDS[i]);
				AppUtils.sendSms(this, number, COMMANDS[i] + "#" + password, "Burglar");
				showToast(R.string.phone_control_code_sended);
			}
		}
		showStatus();
	}

	public void onRefreshClicked(View v) {
		showStatus();
	}

	private void showStatus() {
		String number = AppUtils.formatPhoneNumber(numberEdit.getText().toString());
		if (TextUtils.isEmpty(number)) {
			statusText.setText("");
			return;
		}
		SessionCache cache = SessionCache.getInstance();
		StringBuilder status = new StringBuilder();
		for (int i = 0; i < LABELS.length; i++) {
			status.append(getString(LABELS[i])).append(": ").append(getString(cache.getInt(number, COMMANDS[i]) == 2
					? R.string.burglar_handle_done : R.string.burglar_handle_waiting)).append('\n');
		}
		String latitude = cache.getString(number, "gps_lat");
		String longitude = cache.getString(number, "gps_lon");
		if (latitude != null && longitude != null) {
			status.append(getString(R.string.latitude)).append(": ").append(latitude).append(", ")
					.append(getString(R.string.longitude)).append(": ").append(longitude);
		}
		statusText.setText(status);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.handle_burglared_phone);
		inflateContent(R.layout.burglar_handle);
		super.onCreate(savedInstanceState);
		numberEdit = (EditText) findViewById(R.id.burglar_handle_number);
		passwordEdit = (EditText) findViewById(R.id.burglar_handle_password);
		statusText = (TextView) findViewById(R.id.burglar_handle_status);
	}

	@Override
	protected void onResume() {
		super.onResume();
		showStatus();
	}
}
