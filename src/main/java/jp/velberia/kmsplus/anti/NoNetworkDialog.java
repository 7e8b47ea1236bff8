/*
 * Shows a no-network dialog with two buttons. OK finishes the given activity, if there is one, and
 * the other button opens a system settings screen. Either button then dismisses the dialog.
 */
package jp.velberia.kmsplus.anti;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppConfig;

/**
 * No network notification dialog
 * 
 */
public class NoNetworkDialog extends Dialog implements View.OnClickListener {

    Context  context;
    Activity activity;

    public NoNetworkDialog(Context context, Activity activity,
            boolean cancelable) {
        // init must come after setContentView, because it looks the buttons up in that layout.
        super(context, R.style.Theme_dialog);
        setContentView(R.layout.dialog_no_network);
        this.context = context;
        this.activity = activity;
        init(cancelable);
    }

    private void openNetworkSetting() {
    	Intent intent;
        // Editions 103 and 107 get the general settings screen; every other edition gets the data
        // roaming settings.
        if (AppConfig.isEdition103() || AppConfig.isEdition107()) {
        	intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
        } else {
        	intent = new Intent(android.provider.Settings.ACTION_DATA_ROAMING_SETTINGS);
        }
        
        // NEW_TASK lets the intent start from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

	private void init(boolean cancelable) {
    	Button button = (Button) findViewById(R.id.dialog_no_network_btn_ok);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.dialog_no_network_btn_set);
        button.setOnClickListener(this);
        // cancelable decides whether the back key can close the dialog without a button.
        setCancelable(cancelable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.dialog_no_network_btn_ok:
            if (activity != null) {
                activity.finish();
            }
            break;
        case R.id.dialog_no_network_btn_set:
            openNetworkSetting();
            break;
        }
        dismiss();
    }
}
