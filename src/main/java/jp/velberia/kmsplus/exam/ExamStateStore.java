/*
 * Persists a single integer exam state in the private "phonesafe" preferences file. When the value
 * has never been written, reads return 3.
 */
package jp.velberia.kmsplus.exam;

import android.content.Context;
import android.content.SharedPreferences;

public class ExamStateStore {

    public static int getExamState(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("phonesafe", Context.MODE_PRIVATE);
        return prefs.getInt("exam_state", 3);
    }

    public static void setExamState(Context ctx, int state) {
        SharedPreferences prefs = ctx.getSharedPreferences("phonesafe", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("exam_state", state);
        // commit writes to storage synchronously before returning, and its boolean result is
        // ignored.
        editor.commit();
    }

}
