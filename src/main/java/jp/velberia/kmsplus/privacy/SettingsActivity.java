/*
 * Builds the privacy settings screen as four grouped lists of ViewProvider rows: password and
 * name, SMS handling, notifications, and fake space. Each list is shown in its own CornerListView
 * through a SettingsListAdapter. One shared item-click listener passes each tap to the row's own
 * onClick, and each row reads and writes its PrivacySettings keys directly. SMS rows are added
 * only on the standard edition. A ScreenOffFinisher is registered while rows are built and
 * unregistered in onDestroy.
 */
package jp.velberia.kmsplus.privacy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Toast;

import com.ikingsoftjp.onlytablet.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.BaseActivity;
import jp.velberia.kmsplus.CornerListView;
import jp.velberia.kmsplus.HexUtils;
import jp.velberia.kmsplus.ListItemView;
import jp.velberia.kmsplus.ScreenOffFinisher;
import jp.velberia.kmsplus.SwitchTextItem;
import jp.velberia.kmsplus.ViewProvider;

public class SettingsActivity extends BaseActivity {
	/**
	 * One list per CornerListView in the layout; each is filled once in setupItems before its
	 * adapter is built.
	 */
	private List<ViewProvider> primaryItems = new ArrayList<ViewProvider>();
	private List<ViewProvider> smsItems = new ArrayList<ViewProvider>();
	private List<ViewProvider> notificationItems = new ArrayList<ViewProvider>();
	private List<ViewProvider> fakeSpaceItems = new ArrayList<ViewProvider>();
	/**
	 * Created and registered in setupItems; stays null if setupItems never ran, which the null
	 * check in onDestroy covers.
	 */
	private ScreenOffFinisher appStateMonitor;

	/**
	 * Serves ready-made row views. getView ignores convertView and returns each provider's own
	 * view, so every row keeps the same View instance.
	 */
	class SettingsListAdapter extends BaseAdapter {

		private List<ViewProvider> items;

		public SettingsListAdapter(List<ViewProvider> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return items.get(position).getView();
		}

	}
	

    /**
     * Removes every character that is not an ASCII letter or digit, e.g. "ab-1 2é" becomes "ab12".
     */
    private String stripNonAlphanumeric(String input) {
        Pattern pattern = Pattern.compile("[^A-Za-z\\d]");
        Matcher matcher = pattern.matcher(input);
        return matcher.replaceAll("");
    }


	private void setupItems() {
		appStateMonitor = new ScreenOffFinisher(this);
		appStateMonitor.register();
		final PrivacySettings privacySettings = new PrivacySettings(this);
		primaryItems.add(new ListItemView(this,
				getString(R.string.strPrivacySettingsItemChangePrivacyPassword),
				null, null) {
            @Override
            public void onClick() {
                super.onClick();
                Intent intent = new Intent(SettingsActivity.this,
                        CheckPwdActivity.class);
                // show_type 1 opens CheckPwdActivity in reset mode, which asks for the previous
                // password first.
                intent.putExtra("show_type", 1);
                startActivity(intent);
                // Only edition 107 closes the settings screen when the password change is opened.
                if (AppConfig.isEdition107()) {
                    finish();
                }
            }
        });
		// Defaults to "" so an unset name is shown as an empty name in the subtitle.
		String privacySpaceShowName = privacySettings.getString(
                "privacy_space_show_name", "");
		primaryItems.add(new PrivacyNameItem(this, this,
				getString(R.string.strPrivacySettingsItemSetName), String
						.format(
								getString(R.string.strPrivacySettingsCurrentName),
								privacySpaceShowName), null, privacySettings));
		if (AppConfig.isStandardEdition()) {
			// The stored index is used directly to pick the label from handleDescs, so it must
			// stay inside that array. With the default 0, the first description is shown.
			int method = privacySettings.getInt("sms_handle_method", 0);
			String[] handleDescs = getResources().getStringArray(
					R.array.sms_handle_method_desc);
			smsItems.add(new SmsHandleItem(this, this,
					getString(R.string.strPrivacySettingsItemSmsHandleMethod),
					null, handleDescs[method], handleDescs, privacySettings));

		}
		boolean isShow = privacySettings.getBoolean("notification_bar_switch",
				false);

		// On non-standard editions the "・SMS" text is removed from the tag, since those editions
		// have no SMS rows.
		notificationItems.add(new SwitchTextItem(this, getString(R.string.strPrivacySettingsItemNotificationBar),
				AppConfig.isStandardEdition() ? getString(
						R.string.strPrivacySettingsNotificationBarTag)
                        : getString(
						R.string.strPrivacySettingsNotificationBarTag)
                        .replace("・SMS", ""), isShow) {
			@Override
			public void onClick() {
				super.onClick();
				// Saves isRightOn() after super.onClick, so the stored value is the switch state
				// after the base click handling has run.
				privacySettings.putBoolean("notification_bar_switch",
						isRightOn());
			}
		});
		notificationItems.add(new ListItemView(this,
				getString(R.string.strPrivacySettingsItemPrivacyContactNotify),
				getString(R.string.strPrivacySettingsPrivacyContactNotifyTag),
				null) {
			@Override
			public void onClick() {
				super.onClick();
				// The stored text is shown for editing. Any text is accepted, and saving an empty
				// field stores "".
				String value = privacySettings.getString(
                        "privacy_call_notify", "");
				final EditText input = new EditText(SettingsActivity.this);
				input.setText(value);
				new AlertDialog.Builder(SettingsActivity.this)
						.setTitle(
								getString(R.string.strPrivacySettingsItemPrivacyContactNotify))
						.setView(input)
						.setNegativeButton(
								getString(R.string.strPrivacyCancelButton),
								null)
						.setPositiveButton(
								getString(R.string.strPrivacyOkButton),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										String result = input.getText()
												.toString().trim();
										privacySettings.putString(
                                                "privacy_call_notify",
												result);
									}
								}).show();
			}
		});
		// The SMS notification row exists only on the standard edition, like the SMS handling
		// list.
		if (AppConfig.isStandardEdition()) {
			notificationItems
					.add(new ListItemView(
							this,
							getString(R.string.strPrivacySettingsItemPrivacySmsNotify),
							getString(R.string.strPrivacySettingsPrivacyContactNotifyTag),
							null) {
						@Override
						public void onClick() {
							super.onClick();
							String value = privacySettings
									.getString("privacy_sms_notify",
											"");
							final EditText input = new EditText(
									SettingsActivity.this);
							input.setText(value);
							new AlertDialog.Builder(SettingsActivity.this)
									.setTitle(
											getString(R.string.strPrivacySettingsItemPrivacySmsNotify))
									.setView(input)
									.setNegativeButton(
											getString(R.string.strPrivacyCancelButton),
											null)
									.setPositiveButton(
											getString(R.string.strPrivacyOkButton),
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													String result = input
															.getText()
															.toString().trim();
													privacySettings.putString(
                                                            "privacy_sms_notify",
															result);
												}
											}).show();
						}
					});
		}
		final boolean isFakeSpaceSet = privacySettings.getBoolean("fake_space_switch",
				false);

		fakeSpaceItems.add(new SwitchTextItem(this, getString(R.string.strPrivacySettingsItemFakeSpace), getString(
				R.string.strPrivacySettingsFakeSpaceTag), isFakeSpaceSet) {
			@Override
			public void onClick() {
				super.onClick();
				privacySettings.putBoolean("fake_space_switch",
						isRightOn());
			}
		});
		fakeSpaceItems.add(new ListItemView(this,
				getString(R.string.strPrivacySettingsItemSetFakeSpacePwd),
				null, null) {
			@Override
			public void onClick() {
				super.onClick();
				String savedFakeSpacePwd = privacySettings.getString(
                        "fake_space_password", "");
				final EditText input = new EditText(SettingsActivity.this);
				input.setText(savedFakeSpacePwd);
				// Filters typing down to letters and digits. Calling setText inside onTextChanged
				// fires this watcher again. On that second pass the text is already clean, so pass
				// equals realPass and no further setText happens, which ends the loop.
				input.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable s) {
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						String pass = input.getText().toString().trim();
						String realPass = "";
						try {
							realPass = stripNonAlphanumeric(pass);
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (!pass.equals(realPass)) {
							input.setText(realPass);
						}
						// Moves the cursor to the end after every change, including after a
						// filtering setText.
						input.setSelection(input.length());
						int length = input.length();
					}
				});
				new AlertDialog.Builder(SettingsActivity.this)
						.setTitle(
								getString(R.string.strPrivacySettingsItemSetFakeSpacePwd))
						.setView(input)
						.setNegativeButton(
								getString(R.string.strPrivacyCancelButton),
								null)
						.setPositiveButton(
								getString(R.string.strPrivacyOkButton),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										String pass = input.getText()
												.toString().trim();
										// Empty input is ignored without a message, so this dialog
										// cannot clear a fake password once one is set.
										if (TextUtils.isEmpty(pass)) {
											return;
										}
										if (!Pattern.matches("^[A-Za-z\\d]+$",
												pass)) {
											Toast.makeText(
													SettingsActivity.this,
													R.string.strPrivacyPwdAlphanumeric,
													Toast.LENGTH_SHORT).show();
											return;
										}

                                        // The candidate is hashed the same way verifyPassword
                                        // hashes input. A fake password that matches the real one
                                        // is refused with a toast and not saved. Keeping the two
                                        // different means verifyPassword's real-first check can
                                        // never hide a fake login.
                                        MessageDigest messageDigest = null;
                                        try {
                                            messageDigest = MessageDigest
                                                    .getInstance("MD5");
                                        } catch (NoSuchAlgorithmException neve) {
                                            neve.printStackTrace();
                                        }
                                        messageDigest.update(pass.getBytes());
                                        byte[] digest = messageDigest.digest();
                                        // Defaults to "" so a missing real password never matches
                                        // a hex digest and the fake password is saved.
                                        String privacyPwd = privacySettings.getString("password", "");
                                        String passDigest = HexUtils.toHex(digest);
                                        if(privacyPwd.equals(passDigest)) {
                                            // 真实空间与私密空间登录的密码相同
                                            Toast.makeText(getBaseContext(),
                                                    R.string.fake_password_equal_real_password, Toast.LENGTH_SHORT).show();
                                        } else {
                                            // Stored as plain text, which is the form
                                            // verifyPassword compares the fake password against.
                                            privacySettings.putString(
                                                    "fake_space_password",
                                                    pass);
                                        }

									}
								}).show();
			}
		});
		SettingsListAdapter primaryAdapter = new SettingsListAdapter(
				primaryItems);
		SettingsListAdapter smsAdapter = new SettingsListAdapter(smsItems);
		SettingsListAdapter notificationAdapter = new SettingsListAdapter(
				notificationItems);
		SettingsListAdapter fakeAdapter = new SettingsListAdapter(
				fakeSpaceItems);
		CornerListView passwordAndName = (CornerListView) findViewById(R.id.idPrivacySettingsPasswordAndName);
		CornerListView handleMethod = (CornerListView) findViewById(R.id.idPrivacySettingsHandleMethod);
		CornerListView promptMethod = (CornerListView) findViewById(R.id.idPrivacySettingsPromptMethod);
		CornerListView fakeSpace = (CornerListView) findViewById(R.id.idPrivacySettingsFakeSpace);
		// getItemAtPosition returns the adapter's getItem, which is the ViewProvider at that
		// position in the list's own items.
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				ViewProvider item = (ViewProvider) parent
						.getItemAtPosition(position);
				item.onClick();
			}
		};
		passwordAndName.setOnItemClickListener(itemClickListener);
		handleMethod.setOnItemClickListener(itemClickListener);
		promptMethod.setOnItemClickListener(itemClickListener);
		fakeSpace.setOnItemClickListener(itemClickListener);
		passwordAndName.setAdapter(primaryAdapter);
		// Each list's height is fitted after its adapter is set, because the height depends on the
		// rows it now holds.
		passwordAndName.fitHeightToContent();
		handleMethod.setAdapter(smsAdapter);
		handleMethod.fitHeightToContent();
		promptMethod.setAdapter(notificationAdapter);
		promptMethod.fitHeightToContent();
		fakeSpace.setAdapter(fakeAdapter);
		fakeSpace.fitHeightToContent();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTitleRes(R.string.strPrivacySettings);
		inflateContent(R.layout.activity_privacy_settings);
		super.onCreate(savedInstanceState);
		setupItems();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (appStateMonitor != null) {
			// Pairs with the register call in setupItems.
			appStateMonitor.unregister();
		}
	}
}
