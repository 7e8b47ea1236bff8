/*
 * Sends a serial number and this device's hardware id to an activation server as a form POST,
 * reads a JSON reply, and on success stores the serial, opens NewMainActivity and closes the
 * calling activity about a second later. The constructor captures the activity, its application
 * context, the preferences singleton and the hardware id once. checkSerial then drives the whole
 * flow through saveSerial, startMainActivity and finishActivity. It blocks on network I/O on
 * whatever thread calls it.
 */
package jp.velberia.kmsplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ActivationChecker
{
    Activity activity;
    Context context;
    AppPreferences prefs;
    public static String serverUrl = "http://activation-check.example/checkcompany.php";
    /**
     * Computed once in the constructor by OnlineAuthManager.getHwid and sent as HardwareID with
     * every checkSerial request.
     */
    String hwid;

    public ActivationChecker(Activity activity)
    {
        this.activity = activity;
        context = activity.getApplicationContext();
        prefs = AppPreferences.getInstance(context);
        hwid = OnlineAuthManager.getHwid(context);
    }

    private void startMainActivity()
    {
        Intent intent = new Intent();
        // The activity is started from the application context rather than an Activity, and
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, NewMainActivity.class);
        context.startActivity(intent);
    }

    private void finishActivity(long delay)
    {
        // A delay of 0 finishes at once on the calling thread. Any other value posts the finish to
        // the main looper, so with checkSerial's 1000 the activity closes about a second after
        // NewMainActivity is started.
        if (delay == 0)
        {
            activity.finish();
        }
        else
        {
            Looper looper = Looper.getMainLooper();
            Handler handler = new Handler(looper);
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    activity.finish();
                }
            }, delay);
        }
    }

    private void saveSerial(String serial)
    {
        prefs.setAuthCode(serial);
        prefs.setAuthCodeState(true);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, closes it, and decodes the
     * bytes with the platform default charset.
     */
    public String readStream(InputStream is) throws IOException
    {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len = 0;
        while ((len = is.read(buf)) != -1)
        {
            bo.write(buf, 0, len);
        }
        is.close();
        return bo.toString();
    }

    public boolean checkSerial(String serial)
    {
        boolean result = false;

        try {
            URL url = new URL(serverUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Only a connect timeout of 5000 ms is set; no read timeout is set here.
            connection.setConnectTimeout(5000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("Content-Type",
                "application/x-www-form-urlencoded");

            connection.connect();

            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            String content = "SerialNumber=" + URLEncoder.encode(serial, "utf-8") + "&HardwareID=" + URLEncoder.encode(hwid, "utf-8");
            out.writeBytes(content);
            out.flush();
            out.close();

            if (connection.getResponseCode() == 200) {
                try {
                    String strResult = readStream(connection.getInputStream());
                    JSONObject json = new JSONObject(strResult);
                    String strBool = json.getString("result");
                    // A missing or non-boolean islitcity throws here and is caught below, leaving
                    // result false. islitcity is stored before result is checked, so it is saved
                    // even when result is not "ok".
                    boolean islitcity = json.getBoolean("islitcity");
                    prefs.setLitCity(islitcity);
                    if (strBool.equals("ok")) {
                        saveSerial(serial);
                        startMainActivity();
                        finishActivity(1000);
                        result = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // True only for an HTTP 200 reply whose JSON has result "ok" and a boolean islitcity;
        // every exception and every other status gives false.
        return result;
    }
}
