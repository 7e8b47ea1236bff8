package jp.velberia.kmsplus.burglar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.ikingsoftjp.onlytablet.R;

import java.util.HashMap;
import java.util.Map;

import jp.velberia.kmsplus.AppConfig;
import jp.velberia.kmsplus.BurglarApi;
import jp.velberia.kmsplus.BurglarPrefs;
import jp.velberia.kmsplus.DialogUtils;
import jp.velberia.kmsplus.anti.AppUtils;
import jp.velberia.kmsplus.burglar.LocationHelper.LocationResult;

/**
 * 定位手机的task
 */
public class LocatePhoneTask extends AsyncTask<Void, Void, LocationResult> {
    /**
     * True when the result goes back by SMS; it also suppresses the progress dialog in
     * onPreExecute.
     */
    boolean smsReply = false;// 是否有短信回复

    private String targetNumber = null;// 短信回复的号码
    private Context context = null;

    private LocationHelper locationHelper = null;
    /**
     * Null in edition group A; every use is guarded by the same edition check.
     */
    private Toast toast = null;// 弱提示toast

    private Dialog progressDialog = null;// 等待对话框
    /**
     * Set from the dialog's cancel button. It is checked only after the fix arrives, so the
     * background search still runs to its end.
     */
    protected boolean cancelled = false;// 用户取消状态

    private boolean notifyResponse;

    /**
     * 定位手机的task
     *
     * @param context 上下文
     * @param smsReply 定位方式
     * @param number 目标号码
     */
    public LocatePhoneTask(Context context, boolean smsReply, String number, boolean respond) {
        this.smsReply = smsReply;
        this.targetNumber = number;
        this.context = context;
        this.notifyResponse = respond;
        // Created in the constructor, so location updates begin on the constructing thread before
        // execute() is called.
        locationHelper = new LocationHelper(context);

        if (!AppConfig.isEditionGroupA()) {
            toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#doInBackground(Params[])
     */
    @Override
    protected LocationResult doInBackground(Void... params) {
        Log.d("BurglarLocationPhone", "doInBackground");
        // Blocks up to about ten seconds while polling. It never returns null, but latitude and
        // longitude stay null when no fix was found.
        return locationHelper.fetchLocation();
    }

    public void markCancelled() {
        this.cancelled  = true;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
     */
    @Override
    protected void onPostExecute(LocationResult loc) {
        super.onPostExecute(loc);
        Log.d("BurglarLocationPhone", "onPostExecute");
        if (progressDialog != null) {
            // Dismissed before the cancelled check so the dialog never outlives the task.
            progressDialog.cancel();
        }

        if (cancelled) return;

        // Both coordinates must be present, or control falls through to the failure toast.
        if (!TextUtils.isEmpty(loc.latitude) && !TextUtils.isEmpty(loc.longitude)) {
            if (!AppConfig.isEditionGroupA()) {
                String locInfo = String.format("%s:%s, %s:%s",
                        context.getString(R.string.latitude), loc.latitude,
                        context.getString(R.string.longitude), loc.longitude);
                toast.setText(locInfo);
                toast.show();
            }

            String urlWithLoc = String.format("https://ditu.google.com/?q=%s,%s", loc.latitude,
                    loc.longitude);
            if (smsReply && (targetNumber != null)) {
                Log.d("BurglarLocationPhone", "send ms");
                Log.d("BurglarLocationPhone", String.format("%s#%d#%s#%s", "Locate", 2,
                        loc.latitude, loc.longitude));

                if (!AppConfig.isEditionGroupA()) {
                    // Human-readable reply with a map link. The optional second SMS carries the
                    // machine-readable form, for example "Locate#2#35.6#139.7".
                    AppUtils.sendSms(context, targetNumber, context.getString(R.string.burglared_phone_location) + ":" + urlWithLoc, "");
                    if (notifyResponse) {
                        Log.d("BurglarLocationPhone",
                                String.format("%s#%d#%s#%s", "Locate", 2, loc.latitude, loc.longitude));
                        AppUtils.sendSms(context, targetNumber,
                                String.format("%s#%d#%s#%s", "Locate", 2, loc.latitude, loc.longitude), "Response");
                    }
                } else {
                    // Edition group A uploads the position instead of replying by SMS.
                    LocationUploadThread upload = new LocationUploadThread(loc.latitude, loc.longitude);
                    upload.start();
                    String strLoc =String.format("#%s#%s",loc.latitude,loc.longitude );
                    Log.d("BurglarLocationPhone", strLoc);
                }

            } else if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                // Reached when the result is shown locally, including SMS mode with no target
                // number.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(urlWithLoc);
                intent.setData(uri);
                // NEW_TASK lets this start from a non-Activity context, as in SMS mode.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else {
                Log.d("BurglarLocationPhone", "google play service is not available");
            }
            return;
        }

        if (!AppConfig.isEditionGroupA()) {
            toast.setText(R.string.locate_phone_failed);
            toast.show();
        }

        Log.d("BurglarLocationPhone", "定位locate_phone_failed");
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.AsyncTask#onPreExecute()
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("BurglarLocationPhone", "onPreExecute");

        if (smsReply != true) {
            // The cast requires an Activity context whenever smsReply is false.
            progressDialog = DialogUtils.createProgressDialog((Activity) context,
                    R.string.start_locate_phone, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            markCancelled();
                        }
                    });
            progressDialog.show();
        } else {
            Log.d("BurglarLocationPhone", "no show ");
            if (!AppConfig.isEditionGroupA()) {
                toast.setText(R.string.start_locate_phone);
                toast.show();
            }
        }
    }

    class LocationUploadThread extends Thread {
        String latitude = "";
        String longitude = "";

        public LocationUploadThread(String latitude, String longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        public void run() {
            super.run();
            Map<String, String> data = new HashMap<String, String>();
            data.put("latitude", latitude);
            data.put("longitude", longitude);
            String deviceId = BurglarPrefs.getDeviceId(context);
            String userId = BurglarPrefs.getUserId(context);
            data.put("device_id", deviceId);
            data.put("user_id", userId);
            try {
                BurglarApi.saveGeo(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
