/*
 * Shows a form that either signs a user up or logs them in, depending on the mode field, and sends
 * the entered details through BurglarApi. onCreate opens BurglarMainActivity straight away when a
 * user id is already stored; otherwise initViews wires the buttons. The sign-up button switches
 * mode and shows or hides the confirm-password field and the verification-code row. The OK button
 * validates the input and then calls login or register. The verification-code button requests a
 * code, after which a background thread and the handler field keep that button disabled for 30
 * seconds.
 */
package jp.velberia.kmsplus.burglar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.util.HashMap;
import java.util.Map;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.BurglarApi;
import jp.velberia.kmsplus.BurglarPrefs;
import jp.velberia.kmsplus.PurchaseTracker;

public class BurglarLoginActivity extends BaseActivity {

	private EditText passwordEdit = null;
	private EditText confirmPasswordEdit = null;
	private EditText userIdEdit = null;
	private EditText verifyCodeEdit = null;
	private Button cancelButton = null;
	private Button okButton = null;
	private Button signUpButton = null;
	private Button verifyCodeButton = null;
	private Button forgetPasswordButton = null;
	private View verifyCodeLayout = null;
	/**
	 * mode is compared against these two strings with equals, and it starts out in sign-up mode.
	 */
	private String signUpMode = "signup";
	private String loginMode = "login";
	private String mode = "signup";
	/**
	 * Static, so the click throttle is shared by every instance of this activity in the process; 0
	 * means no OK press has been accepted yet.
	 */
	private static long lastClickTime;
	private static long clickIntervalMillis = 2000;// 两次点击时间

	/**
	 * Checks the trimmed password length through AppUtils and, only in sign-up mode, whether the
	 * confirmation matches. Each failed check shows its own toast, so two toasts can appear
	 * together. Returns true only when every check that applies passes.
	 */
	private boolean checkPasswordInput(){
		String password = passwordEdit.getText().toString().trim();
		boolean passwordOk = AppUtils.isValidLength(password);

		if (!passwordOk) {
			Toast.makeText(getBaseContext(),
					R.string.burglar_password_check_format, Toast.LENGTH_LONG)
					.show();
		}

		if (mode.equals(signUpMode)) {
			String confirmPassword = confirmPasswordEdit.getText().toString();
			boolean confirmPasswordOk = passwordEdit.getText().toString().equals(confirmPassword);

			if (!confirmPasswordOk) {
				Toast.makeText(getBaseContext(),
						R.string.burglar_password_check_confirm,
						Toast.LENGTH_LONG).show();
			}

			return passwordOk && confirmPasswordOk;
		}

		return passwordOk;
	}

	/**
	 * Shows a toast and returns false when the trimmed user id fails the AppUtils email check;
	 * both the OK button and the verification-code button call this before any request.
	 */
	private boolean checkUserIdInput() {
		String uid = userIdEdit.getText().toString().trim();
		if (!AppUtils.isValidEmail(uid)) {
			Toast.makeText(getBaseContext(),
					R.string.burglar_userId_check_format, Toast.LENGTH_LONG)
					.show();
			return false;
		}

		return true;
	}

	public void initViews() {
		passwordEdit = (EditText) findViewById(R.id.burglarPassword);
		confirmPasswordEdit = (EditText) findViewById(R.id.burglarConfirmPassword);
		userIdEdit = (EditText) findViewById(R.id.burglarName);
		verifyCodeEdit = (EditText) findViewById(R.id.burglarVerifyCode);
		cancelButton = (Button) findViewById(R.id.burglarCancelButton);
		okButton = (Button) findViewById(R.id.burglarOkButton);
		signUpButton = (Button) findViewById(R.id.burglarSignUpButton);
		verifyCodeButton = (Button) findViewById(R.id.burglarVerifyCodeButton);
		verifyCodeLayout = findViewById(R.id.burglar_verify_code_layout);
		forgetPasswordButton = (Button) findViewById(R.id.burglarForgetPasswordButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				BurglarLoginActivity.this.finish();
			}
		});

		forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The language code is appended directly to BurglarApi.forgetPasswordUrl, and the
				// result goes to whatever app handles ACTION_VIEW.
				Uri url = Uri.parse(BurglarApi.forgetPasswordUrl
						+ AppUtils.getLanguageCode(getBaseContext()));
				Intent intent = new Intent(Intent.ACTION_VIEW, url);
				startActivity(intent);
			}
		});
		

		okButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("HandlerLeak")
			public void onClick(View v) {
				long curTime = System.currentTimeMillis();
				// Example: after a press is accepted at 10,000 ms, a press at 11,500 ms is ignored
				// here, while one at 12,000 ms goes through. The timestamp is recorded before
				// validation, so a press that then fails validation still starts a new 2-second
				// window.
				if ((lastClickTime > 0)
						&& (curTime - lastClickTime < clickIntervalMillis)) {
					Log.d("BurglarLogin", "clicked too many times!");
					return;
				}

				lastClickTime = curTime;

				if (!checkUserIdInput()) {
					return;
				}

				if (!checkPasswordInput()) {
					return;
				}

				// Only sign-up needs a code. An empty or blank code stops here, before any request
				// is made.
				if ((mode.equals(signUpMode)) && (verifyCodeEdit.getText().toString().trim().equals(""))) {
					Toast.makeText(BurglarLoginActivity.this.getBaseContext(), BurglarLoginActivity.this.getString(R.string.burglar_failed_verify), Toast.LENGTH_LONG).show();
					return;
				}

				String deviceId = BurglarPrefs
						.getDeviceId(BurglarLoginActivity.this.getBaseContext());

				// Login and register both get these four keys; register also gets the confirmation
				// and the code below.
				Map<String, String> params = new HashMap<String, String>();
				params.put("device_id", deviceId);
				params.put("email", userIdEdit.getText().toString().trim());
				params.put("password", passwordEdit.getText().toString().trim());
				params.put("lang", AppUtils.getLanguageCode(BurglarLoginActivity.this
						.getBaseContext()));
				
				if (mode.equals(loginMode)) {
					BurglarApi.login(BurglarLoginActivity.this.getBaseContext(),
							params);
				} else {
					params.put("confirm_password", confirmPasswordEdit.getText()
							.toString().trim());
					params.put("confirm_number", verifyCodeEdit.getText()
							.toString().trim());
					BurglarApi.register(BurglarLoginActivity.this.getBaseContext(),
							params);
				}
			}
		});

		signUpButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("HandlerLeak")
			public void onClick(View v) {
				// Switches between the two modes and clears every field, so text typed in one mode
				// does not carry over into the other.
				if (mode.equals(loginMode)) {
					mode = signUpMode;
					confirmPasswordEdit.setVisibility(View.VISIBLE);
					signUpButton.setText(R.string.burglar_login);
					verifyCodeLayout.setVisibility(View.VISIBLE);
				} else if (mode.equals(signUpMode)) {
					mode = loginMode;
					confirmPasswordEdit.setVisibility(View.GONE);
					signUpButton.setText(R.string.burglar_signup);
					verifyCodeLayout.setVisibility(View.GONE);
				}

				passwordEdit.setText("");
				confirmPasswordEdit.setText("");
				userIdEdit.setText("");
				verifyCodeEdit.setText("");
			}
		});

		verifyCodeButton.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("HandlerLeak")
			public void onClick(View v) {
				
			    if (!checkUserIdInput()) {
			        return;
			    }

				BurglarApi.sendVerifyCode(BurglarLoginActivity.this
						.getBaseContext(), userIdEdit.getText().toString()
						.trim());

				// setClickable(false) blocks further taps until the handler runs, and the disabled
				// drawable shows that state.
				verifyCodeButton.setText(R.string.burglar_resend_verify_code);
				verifyCodeButton.setClickable(false);
				// Context.getDrawable(int) exists from API 21; older releases set the drawable by
				// resource id instead.
				if (Build.VERSION.SDK_INT >= 21) {
					verifyCodeButton
							.setBackground(getDrawable(R.drawable.circle_button_background_disabled));
				} else {
					verifyCodeButton
							.setBackgroundResource(R.drawable.circle_button_background_disabled);
				}

				// Waits 30 s off the UI thread and then sends what=1, so the re-enable runs on the
				// handler's thread. If the sleep is interrupted, no message is sent and the button
				// stays disabled.
				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(30000L);
							Message msg = new Message();
							msg.what = 1;
							BurglarLoginActivity.this.handler.sendMessage(msg);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
	}

	/**
	 * Built during field initialisation with no Looper argument, so it is bound to the thread that
	 * constructs the activity. Only what=1 has an effect: it makes the verification-code button
	 * clickable again and restores its blue background.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				BurglarLoginActivity.this.verifyCodeButton.setClickable(true);
				if (Build.VERSION.SDK_INT >= 21) {
					BurglarLoginActivity.this.verifyCodeButton
							.setBackground(BurglarLoginActivity.this
									.getDrawable(R.drawable.circle_button_background_blue));
				} else {
					BurglarLoginActivity.this.verifyCodeButton
							.setBackgroundResource(R.drawable.circle_button_background_blue);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		inflateContent(R.layout.activity_burglar_login);
		setHeaderTitle(getString(R.string.title_burglar));
		super.onCreate(savedInstanceState);
		// A non-empty stored user id counts as already logged in. The main screen is started and
		// initViews is skipped, so this screen's buttons stay unwired. The launch is reported in
		// both cases.
		if (!"".equals(BurglarPrefs.getUserId(getBaseContext()))) {
			Intent intent = new Intent(BurglarLoginActivity.this,
					BurglarMainActivity.class);
			startActivity(intent);
		} else {
			initViews();
		}
		PurchaseTracker.reportLaunch(getBaseContext(), BurglarLoginActivity.class.getSimpleName());
	}
}
