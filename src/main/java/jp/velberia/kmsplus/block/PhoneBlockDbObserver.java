/*
 * Listens for content changes and, on each one, rebuilds the cached block data on a new background
 * thread. It reloads the contact store, the SMS list, the blocked calls and the keywords in that
 * order, then sends the "jp.velberia.kmsplus.block_message" broadcast. onChange returns at once,
 * before the reload finishes.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

public class PhoneBlockDbObserver extends ContentObserver {

    private Context context;

    public PhoneBlockDbObserver(Context context, Handler handler) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        Log.d("PhoneBlockDBObserver", "update black and white list");
        new Thread() {
            @Override
            public void run() {
                BlockContactStore.getInstance(context).reload();
                SmsBlockManager.getInstance(context).reload();
                PhoneBlockCallManager.getInstance(context).reloadCalls();
                PhoneBlockKeywordManager.getInstance(context).reloadKeywords();
                Intent intent = new Intent();
                intent.setAction("jp.velberia.kmsplus.block_message");
                // Sent only after all four reloads, so receivers read the updated lists.
                context.sendBroadcast(intent);
                super.run();
            }
        }.start();
        super.onChange(selfChange);
    }
}
