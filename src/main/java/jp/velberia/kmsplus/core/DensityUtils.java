package jp.velberia.kmsplus.core;

import android.content.Context;

public class DensityUtils {
    public static int pxToDp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
