/*
 * prepareResolver fetches the context's ContentResolver and discards the result.
 */
package jp.velberia.kmsplus.clear;

import android.content.Context;

class ResolverHelper {
    Context context;

    public ResolverHelper(Context context) { this.context = context; }

    public void prepareResolver() {
        context.getContentResolver();
    }
}
