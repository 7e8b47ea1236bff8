/*
 * Sends device, account, push-token, SIM and location data to a REST server as form posts through
 * the inherited sendPostAsync. Each method fills a parameter map, creates a Handler whose
 * handleMessage reads the reply when msg.what is 1, and treats a JSON "status" of 1 as success.
 * Device id, user id, email and push token are kept in BurglarPrefs, which ties the calls
 * together. buildVersionInfo stores the device id and then calls savePushToken, which reads that
 * id back. saveDeviceName also ends in savePushToken. Handlers are built without a Looper
 * argument, so callers need a Looper thread; saveGeo creates its own.
 */
package jp.velberia.kmsplus;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ikingsoftjp.onlytablet.R;

import java.util.HashMap;
import java.util.Map;

import jp.velberia.kmsplus.burglar.BurglarMainActivity;

import org.json.JSONObject;

public class BurglarApi extends AppUtils {
    /**
     * These are concatenated once, when the class is loaded, from the inherited apiBaseUrl; a
     * later change to apiBaseUrl does not reach them.
     */
    public static String geoSaveUrl =  apiBaseUrl + "geo/save_user_geo";
    public static String registUrl =  apiBaseUrl + "user/regist";
    public static String sendVerifyCodeUrl =  apiBaseUrl + "user/send_verify_code";
    public static String loginUrl =  apiBaseUrl + "user/login";
    public static String savePushTokenUrl =  apiBaseUrl + "device/save_push_token";
    public static String getDeviceIdUrl =  apiBaseUrl + "device/get_device_id";
    public static String saveDeviceNameUrl =  apiBaseUrl + "device/save_device_name";
    public static String saveSimUrl =  apiBaseUrl + "sim/save_user_sim";

    public static String managementLoginUrl = "https://portal.example/management/login";
    /**
     * Ends with an open "lang=" query, so callers are expected to append a language code.
     */
    public static String forgetPasswordUrl = "https://portal.example/management/forget_password?lang=";

    // get device id from server, then save push token
    public static void buildVersionInfo(final Context context)  {
        // The server identifies the device by the hardware id from OnlineAuthManager plus the
        // build and model fields below.
        Map<String, String> params = new HashMap<>();
        params.put("uuid", OnlineAuthManager.getHwid(context));
        params.put("app_version", "onlytablet");
        params.put("app_build", String.valueOf(4000349));
        params.put("platform", "android");
        params.put("platform_version", String.valueOf(Build.VERSION.SDK_INT));
        params.put("device_name", Build.MODEL);
        params.put("brand", Build.MANUFACTURER);

        // A Handler made with no Looper argument delivers to the calling thread's Looper, so the
        // reply runs on the thread that called this method.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    try {
                        JSONObject response = new JSONObject(msg.obj.toString());
                        // status comes back as a string and is parsed; a missing or non-numeric
                        // value throws and ends up in the catch below, where it is only printed.
                        int status = Integer.valueOf(response.getString("status"));
                        if (status != 1)
                            Log.d("BurglarUtils", "error occurs: " + response.getString("msg"));
                        else {
                            Log.d("BurglarUtils", "finish getting device ");
                            JSONObject deviceInfo = response;
                            // device_id is read from the top level of the reply, not from a nested
                            // object.
                            String deviceId = deviceInfo.getString("device_id");
                            BurglarPrefs.setDeviceId(context, deviceId);
                            // Runs only after the id is stored, because savePushToken reads the
                            // device id from prefs rather than taking it as an argument.
                            savePushToken(context);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            };
        };
        sendPostAsync(params, getDeviceIdUrl, 1, handler);
    }
    // save push token to server
    public static void savePushToken(final Context context) {
        String pushToken;
        // A cached token wins. Otherwise Firebase is asked, and only a non-empty answer is cached,
        // so a null token is retried on the next call.
        if (!"".equals(BurglarPrefs.getFirebaseToken(context))) {
            pushToken = BurglarPrefs.getFirebaseToken(context);
        } else {
            pushToken = FirebaseInstanceId.getInstance().getToken();
            if (pushToken != null && !"".equals(pushToken))
                BurglarPrefs.setFirebaseToken(context, pushToken);
        }
        // Whatever is stored is sent; if buildVersionInfo has not finished yet, this is the value
        // prefs holds before it.
        String deviceId = BurglarPrefs.getDeviceId(context);
        Map<String, String> params = new HashMap<>();
        params.put("device_id", deviceId);
        // pushToken may still be null here and is put into the map as is.
        params.put("push_token", pushToken);
        params.put("uuid", OnlineAuthManager.getHwid(context));

        // Logs only whether a token exists, never its value.
        Log.d("BurglarUtils", "token: " + (pushToken == null ? "null" : "<hidden>"));
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    try {
                        JSONObject response = new JSONObject(msg.obj.toString());
                        int status = Integer.valueOf(response.getString("status"));
                        if (status != 1)
                            Log.d("BurglarUtils", "error occurs while saving token: " + response.getString("msg"));
                        else Log.d("BurglarUtils", "finish saving token");
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            };
        };
        sendPostAsync(params, savePushTokenUrl, 1, handler);
    }
    // save device to server
    public static void saveDeviceName(final Context context) {
        String deviceId = BurglarPrefs.getDeviceId(context);
        Map<String, String> params = new HashMap<>();
        params.put("device_id", deviceId);
        params.put("uuid", OnlineAuthManager.getHwid(context));
        params.put("device_name", Build.MODEL);
        params.put("app_version", "onlytablet");
        params.put("app_build", String.valueOf(4000349));
        params.put("platform_version", String.valueOf(Build.VERSION.SDK_INT));
        params.put("brand", Build.MANUFACTURER);
        // Unlike buildVersionInfo, this post also carries the logged-in user id from prefs.
        params.put("user_id", BurglarPrefs.getUserId(context));
        params.put("platform", "android");

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    try {
                        JSONObject response = new JSONObject(msg.obj.toString());
                        int status = Integer.valueOf(response.getString("status"));
                        if (status != 1)
                            Log.d("BurglarUtils", "error occurs while saving device: " + response.getString("msg"));
                        else {
                            Log.d("BurglarUtils", "finish saving device ");
                            // A successful device save is always followed by a token save, so the
                            // token is re-sent even if it did not change.
                            savePushToken(context);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            };
        };
        sendPostAsync(params, saveDeviceNameUrl, 1, handler);
    }
    /**
     * The caller builds the whole parameter map; context is not used.
     */
    public static void saveSimInfo(Context context, Map<String, String> params) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    try {
                        JSONObject response = new JSONObject(msg.obj.toString());
                        int status = Integer.valueOf(response.getString("status"));
                        if (status != 1)
                            Log.d("BurglarUtils", "error occurs while saving sim info: " + response.getString("msg"));
                        else Log.d("BurglarUtils", "finish saving sim info");
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        Log.d("BurglarUtils", "changed sim exception: " + exception.getMessage());
                    }
                }
            };
        };
        sendPostAsync(params, saveSimUrl, 1, handler);
    }
    public static void sendVerifyCode(final Context context, final String email) {
        String deviceId = BurglarPrefs.getDeviceId(context);
        Map<String, String> params = new HashMap<>();
        params.put("device_id", deviceId);
        params.put("email", email);
        params.put("lang", AppUtils.getLanguageCode(context));

        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Flow: a parsed reply of type 1 shows either the server message or a success
                // toast and returns. A parse error falls through to the generic error toast. A
                // message of type -1 also reaches it. Any other type is ignored silently.
                if (msg.what == 1) {
                    try {
                        JSONObject response = new JSONObject(msg.obj.toString());
                        int status = Integer.valueOf(response.getString("status"));
                        if (status != 1) {
                            String errorMsg = response.getString("msg");
                            Log.d("BurglarUtils", "error occurs while verifying email: " + errorMsg);
                            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        }
                        else {
                        Log.d("BurglarUtils", "finish sending email");
                            Toast.makeText(context, R.string.burglar_send_message_verify_code, Toast.LENGTH_LONG).show();
                        }
                        // Returning here keeps the generic error toast below for the parse-failure
                        // and -1 cases.
                        return;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        Log.d("BurglarUtils", "send verify code exception: " + exception.getMessage());
                    }
                } else if (msg.what != -1) {
                    return;
                }
                // Fixed text rather than a string resource, so it is not localised like the other
                // toasts.
                String ERROR = "エラーを発生しました。";
                Toast.makeText(context, ERROR, Toast.LENGTH_LONG).show();
            };
        };
        sendPostAsync(params, sendVerifyCodeUrl, 1, handler);
    }

    public static void login(final Context context, Map<String, String> postParams) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    try {
                        JSONObject response = new JSONObject(msg.obj.toString());
                        int status = Integer.valueOf(response.getString("status"));
                        if (status != 1) {
                            String errorMsg = response.getString("msg");
                            Log.d("BurglarUtils", "error occurs while login: " + errorMsg);
                            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // On success the user id and email from the nested user_info object
                            // are stored before the main screen opens, so that screen can read
                            // them from prefs.
                            JSONObject user_info = response.getJSONObject("user_info");;
                            String user_id = user_info.getString("user_id");
                            String email = user_info.getString("email");
                            BurglarPrefs.setUserId(context, user_id);
                            BurglarPrefs.setUserEmail(context, email);
                            Log.d("BurglarUtils", "finish login: user id is " + BurglarPrefs.getUserId(context));
                            Intent intent = new Intent(context, BurglarMainActivity.class);
                            // NEW_TASK lets the start work when context is not an Activity.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        return;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        Log.d("BurglarUtils", "login exception: " + exception.getMessage());
                    }
                } else if (msg.what != -1) {
                    return;
                }
                String ERROR = "エラーを発生しました。";
                Toast.makeText(context, ERROR, Toast.LENGTH_LONG).show();
            };
        };
        sendPostAsync(postParams, loginUrl, 1, handler);
    }
    /**
     * Same flow as login, plus a success toast before the main screen opens.
     */
    public static void register(final Context context, Map<String, String> params) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    try {
                        JSONObject response = new JSONObject(msg.obj.toString());
                        int status = Integer.valueOf(response.getString("status"));
                        if (status != 1) {
                            String errorMsg = response.getString("msg");
                            Log.d("BurglarUtils", "error occurs while register: " + errorMsg);
                            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Log.d("BurglarUtils", "finish register");
                            Toast.makeText(context, R.string.burglar_finish_register, Toast.LENGTH_LONG).show();

                            JSONObject user_info = response.getJSONObject("user_info");;
                            String user_id = user_info.getString("user_id");
                            String email = user_info.getString("email");
                            BurglarPrefs.setUserId(context, user_id);
                            BurglarPrefs.setUserEmail(context, email);

                            Intent intent = new Intent(context, BurglarMainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                        return;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        Log.d("BurglarUtils", "regist exception: " + exception.getMessage());
                    }
                }
                else if (msg.what != -1) {
                    return;
                }
                String ERROR = "エラーを発生しました。";
                Toast.makeText(context, ERROR, Toast.LENGTH_LONG).show();
            };
        };
        sendPostAsync(params, registUrl, 1, handler);
    }

    /**
     * Blocks the calling thread until a reply is handled. It must run on a thread without a
     * Looper, because Looper.prepare throws if one already exists, as on the main thread.
     */
    public static void saveGeo(Map<String, String> params) {
        Log.d("BurglarUtils", "start extracting geo info");
        // Gives this thread a message queue so the Handler below can be bound to it.
        Looper.prepare();
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d("BurglarUtils", "handler message ");
                if (msg.what == 1) {
                    try {
                        JSONObject response = new JSONObject(msg.obj.toString());
                        int status = Integer.valueOf(response.getString("status"));
                        if (status != 1)
                            Log.d("BurglarUtils", "error occurs while saving geo: " + response.getString("msg"));
                        else Log.d("BurglarUtils", "finish saving geo");
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        Log.d("BurglarUtils", "exception: " + exception.getMessage());
                    }
                }
                // Quits whatever the message type, so a failure reply also unblocks the thread;
                // until some message arrives here the thread stays inside Looper.loop().
                Looper.myLooper().quit();
            };
        };
        sendPostAsync(params, geoSaveUrl, 1, handler);
        // This blocks the thread in its message loop, which is how the reply reaches the handler
        // above. The handler quits the loop once the reply is handled.
        Looper.loop();
    }

}
