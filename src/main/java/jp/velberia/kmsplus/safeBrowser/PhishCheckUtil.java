/*
 * Helpers for querying a remote phishing-check service. getTimestamp and md5 can produce the t and
 * sign values that sendRequest takes. sendRequest performs the GET on a background thread and
 * posts the outcome to a Handler as what 1 with the body, or what 2. The reply can then pass
 * through stripBom before isSafe reads it as JSON and reduces it to a boolean that leans to true
 * whenever the reply is incomplete or unreadable.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

import org.json.JSONObject;

/**
 * 生成签名串的公用方法以及响应处理方法
 *
 */
public class PhishCheckUtil {
    /**
     * 生成时间戳
     */
    public static String getTimestamp() {
        // "#.000" has no grouping, so the millisecond count gets three zero decimals: 1234 becomes
        // "1234.000". The decimal separator follows the default locale.
        DecimalFormat df = new DecimalFormat("#.000");
        return String.valueOf(df.format(System.currentTimeMillis()));
    }

    /**
     * 对字符串进行MD5加密并返回小写十六进制的字符串
     *
     * @param s 要加密的字符串
     * @return md5加密后的字符串
     */
    public static String md5(String s) {
        // Null and empty input both return "" rather than a digest.
        if (TextUtils.isEmpty(s))
            return "";

        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");

            // getBytes uses the platform default charset, so non-ASCII text is hashed in that
            // encoding.
            byte[] bytes = messageDigest.digest(s.getBytes());
            StringBuilder sb = new StringBuilder();
            String tmp;
            for (byte b : bytes) {
                // The mask maps the signed byte into 0..255, and single digits are padded. Byte -1
                // gives "ff", and byte 10 gives "a", padded to "0a". The 16 digest bytes therefore
                // always yield 32 characters.
                tmp = Integer.toHexString(0xFF & b);
                if (tmp.length() == 1) {
                    tmp = "0" + tmp;
                }
                sb.append(tmp);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when no MD5 implementation is available.
        return "";
    }

    public static void sendRequest(final String url, final String appkey,
                                   final String q, final String t, final String sign,
                                   final String appSecret, final Handler responseHandler) {
        // Runs off the calling thread. Results reach the caller only through responseHandler, on
        // the thread its looper serves.
        new Thread() {
            @Override
            public void run() {
                // The values are concatenated exactly as given, with no URL encoding applied here.
                String requestURL = url + "?appkey=" + appkey + "&q=" + q
                        + "&timestamp=" + t + "&sign=" + sign;
                StringBuilder response = new StringBuilder();
                Message msg;
                HttpURLConnection connection = null;

                try {
                    URL rulrObject = null;
                    rulrObject = new URL(requestURL);
                    connection = (HttpURLConnection) rulrObject.openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();

                    if (connection.getResponseCode() == 200) {
                        InputStream in = connection.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(in, "utf-8"));
                        String str;
                        // Lines are appended without their line breaks.
                        while (null != (str = br.readLine())) {
                            response.append(str);
                        }
                        br.close();

                        msg = responseHandler.obtainMessage();
                        // what 1 carries the whole body as a String. what 2 marks a non-200 status
                        // or an exception.
                        msg.what = 1;
                        msg.obj = response.toString();

                        responseHandler.sendMessage(msg);
                    } else {
                        msg = responseHandler.obtainMessage();
                        msg.what = 2;
                        msg.obj = "";

                        responseHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Log.d("BrowserManager", String.valueOf(e.getMessage()));

                    msg = responseHandler.obtainMessage();
                    msg.what = 2;
                    // After an exception the message carries whatever part of the body was read
                    // before the failure, which may be "".
                    msg.obj = response.toString();

                    responseHandler.sendMessage(msg);
                } finally {
                    // The connection is released on every path, including after an exception.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }

            }
        }.start();
    }

    public static boolean isSafe(String response, String url) {
        JSONObject obj;

        try {
            //make sure there is a scheme prefix
            String newUrl = url.toLowerCase();
            if (newUrl.startsWith("https://") || newUrl.startsWith("http://")) {
                newUrl = newUrl.substring(0, newUrl.indexOf("://"))
                        + url.substring(url.indexOf("://"), url.length());
            } else {
                newUrl = "http://" + url;
            }

            obj = new JSONObject(response);
            int success = obj.getInt("success");
            // A reply containing an "errno" key is judged safe before any verdict field is read.
            if (obj.has("errno")) {
                return true;
            }

            // getInt throws when a key is missing or not numeric. The catch below then lets the
            // method return true.
            int phish = obj.getInt("phish");
            int type = obj.getInt("type");
            int scope = obj.getInt("scope");
            int ai = obj.getInt("ai");
            int rate = obj.getInt("rate");

            // This is the only path to false: no errno, all five fields present, success 0 and
            // phish 1. For example, {"success":0,"phish":1,"type":0,"scope":0,"ai":0,"rate":0}
            // returns false, while adding an errno key, or dropping rate, returns true.
            if (success == 0 && phish == 1) { //NG!
                Log.d("BrowserManager", "found phishing site");
                return false;
            }

            Log.d("BrowserManager", "not found phishing site");

        } catch (Exception e) {
            e.printStackTrace();
        }


        return true;
    }

    private static final String BOM = "\uFEFF";

    public static final String stripBom(final String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        } else if (s.startsWith(BOM)) {
            // Removes one leading U+FEFF. Null or empty input is returned unchanged by the check
            // above.
            return s.substring(1);
        } else {
            return s;
        }
    }
}
