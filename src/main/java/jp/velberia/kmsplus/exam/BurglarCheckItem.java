package jp.velberia.kmsplus.exam;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.ikingsoftjp.onlytablet.R;

import jp.velberia.kmsplus.burglar.BurglarOpenSet1Activity;
import jp.velberia.kmsplus.burglar.BurglarPrefs;

// 防盗设置
class BurglarCheckItem extends ExamItem {

    /**
     * Used as the item tag that onActivityResult looks up during the burglar setup steps.
     */
    private static String name = "CheckPhoneBurglar";

    /**
     * Starts the setup screens for a result, so it must be the activity itself.
     */
    private Activity activity;

    /**
     * @return the name
     */
    public static String getName() {
        return name;
    }

    protected BurglarCheckItem(Activity activity) {
        super(activity.getBaseContext());
        this.activity = activity;
        tag = name;
        titleText.setText(R.string.title_burglar);
        subtitleText.setVisibility(View.GONE);
    }

    @Override
    public View createView(ViewGroup parent) {
        if (0 != state) {
            valueText.setText(1 == state ? R.string.opened : R.string.unopened);
        }
        return rootView;
    }

    /**
     * State 3 while anti-theft is not set up, which marks the item as optimizable.
     */
    @Override
    public void runCheck(Handler handler) {
        super.runCheck(handler);
        state = BurglarPrefs.isOpened(context) ? 1 : 3;
    }

    /**
     * Runs on the OptimizeTask thread: opens setup step 1 with request 3 and waits until
     * onActivityResult (codes 3 to 6) wakes it, then checks again.
     */
    @Override
    public void optimize() {
        super.optimize();
        if (1 == state) {
            return;
        }
        Intent intent = new Intent(context, BurglarOpenSet1Activity.class);
        intent.putExtra("from", "PhoneExamMainActivity");
        activity.startActivityForResult(intent, 3);
        awaitSignal();
        state = BurglarPrefs.isOpened(context) ? 1 : 3;
    }
}
