package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;

/**
 * 远程锁定手机导航
 */
class LockPhoneNavigator implements Navigator {

    private Context context = null;

    public LockPhoneNavigator(Context context){
        this.context = context;
    }

    @Override
    public void launch() {
        // No FLAG_ACTIVITY_NEW_TASK is set, so the context should be an Activity.
        Intent intent = new Intent(context, BurglarLockPhoneActivity.class);
        context.startActivity(intent);
    }

}
