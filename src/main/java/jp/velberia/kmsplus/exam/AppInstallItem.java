/*
 * Reports whether app install protection is switched on, and switches it on when optimized.
 * runCheck reads the flag from AppPreferences and sets state 1 when it is on or 3 when it is off,
 * and 3 is a state the exam treats as optimizable. createView turns that state into opened or
 * unopened text, and optimize writes the flag and sets state 1 without reading it back.
 */
package jp.velberia.kmsplus.exam;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.AppPreferences;

// 应用安装保护
class AppInstallItem extends ExamItem {

    public AppInstallItem(Context context) {
        super(context);

        titleText.setText(R.string.phone_exam_appInstallDefense);
        subtitleText.setVisibility(View.GONE);
    }

    @Override
    public View createView(ViewGroup parent) {
        // State 0 leaves the value text untouched.
        if (0 != state) {
            if (1 == state) {
                valueText.setText(R.string.opened);
            } else {
                valueText.setText(R.string.unopened);
            }
        }
        return rootView;
    }

    @Override
    public void runCheck(Handler handler) {
        super.runCheck(handler);

        AppPreferences settings = AppPreferences.getInstance(context);
        state = settings.isAppInstallDefense() ? 1 : 3;
    }

    @Override
    public void optimize() {
        super.optimize();

        // Already on, so there is nothing to write.
        if (1 == state) {
            return;
        }

        AppPreferences settings = AppPreferences.getInstance(context);
        settings.setAppInstallDefense(true);
        state = 1;
    }
}
