/*
 * Keeps upgrade-related user settings in the private "upgrade_user" preferences file and posts a
 * paid-user request to the server. Every setter writes one key with apply(), so the disk write is
 * asynchronous, but a getter on the same file sees the new value right away. The getters fall back
 * to false or 0 when the key was never written. requestPaidUser reads the account email from
 * BillingHelper and sends it with a new-user flag through AppUtils.
 */
package jp.velberia.kmsplus.error;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;

import jp.velberia.kmsplus.AppUtils;

public class UpgradeUserPrefs {
    /**
     * Values meant for setUserType; getUserType returns 0, which equals TYPE_UNKNOWN, when nothing
     * was stored.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_PAY = 1;
    public static final int TYPE_FREE = 2;

    /**
     * Public and not final, so requestPaidUser posts to whatever this field holds at call time.
     */
    public static String paidUserUrl = "https://users.example/api/v1/paiduser";

    public static void setOldVersion(Context context, int oversion) {
        SharedPreferences applicationContext =
                context.getSharedPreferences("upgrade_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = applicationContext.edit();
        edit.putInt("old_version", oversion).apply();
    }

    public static void setAllowEmailPolicy(Context context, boolean outvalue) {
        SharedPreferences applicationContext =
                context.getSharedPreferences("upgrade_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = applicationContext.edit();
        edit.putBoolean("allow_email_policy", outvalue).apply();
    }

    /**
     * With no email, completeRunnable runs at once on the calling thread and no request is made.
     * Otherwise the body carries the email and type "1" for a new user or "0" otherwise. That body
     * goes to AppUtils.sendPostAsync with this URL, the version and the handler.
     */
    public static void requestPaidUser(final Context context, final boolean newUser, final int version, final Handler hander, final Runnable completeRunnable) {
        final String email = BillingHelper.getEmail(context);
        if (TextUtils.isEmpty(email)) {
            completeRunnable.run();
            return;
        }

        HashMap<String, String> bodyParams = new HashMap<String, String>();
        bodyParams.put("email", email);
        bodyParams.put("type", newUser ? "1" : "0");
        AppUtils.sendPostAsync(bodyParams, paidUserUrl, version, hander);
    }


    public static boolean isAllowEmailPolicy(Context context) {
        SharedPreferences applicationContext =
                context.getSharedPreferences("upgrade_user", Context.MODE_PRIVATE);
        boolean mValue = applicationContext.getBoolean("allow_email_policy", false);
        return mValue;
    }

    public static int getOldVersion(Context context) {
        SharedPreferences applicationContext =
                context.getSharedPreferences("upgrade_user", Context.MODE_PRIVATE);
        int version = applicationContext.getInt("old_version", 0);
        return version;
    }

    public static void setUserType(Context context, int outvalue) {
        SharedPreferences applicationContext =
                context.getSharedPreferences("upgrade_user", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = applicationContext.edit();
        edit.putInt("user_type", outvalue).apply();
    }

    public static int getUserType(Context context) {
        SharedPreferences applicationContext =
                context.getSharedPreferences("upgrade_user", Context.MODE_PRIVATE);
        int mValue = applicationContext.getInt("user_type", 0);
        return mValue;
    }
}
