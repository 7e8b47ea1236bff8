package jp.velberia.kmsplus.burglar;

import android.content.Context;
import android.content.Intent;

/***
 * 播放一个广播警报的导航
 */
class SoundAlarmNavigator implements Navigator {
    private Context context = null;

    public SoundAlarmNavigator(Context context) {
        this.context = context;
    }

    @Override
    public void launch() {
        // Without FLAG_ACTIVITY_NEW_TASK, the context passed in should be an Activity.
        Intent intent = new Intent(context, BurglarSoundAlarmActivity.class);
        context.startActivity(intent);
    }

}
