package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;

/**
 * SIM卡变更通知提醒导航
 */
class SimNotifyNavigator implements Navigator {

    private Context context = null;

    public SimNotifyNavigator(Context context) {
        this.context = context;
    }

    @Override
    public void launch() {
        Intent intent = new Intent(context, BurglarSimNotifyActivity.class);
        context.startActivity(intent);
    }

}
