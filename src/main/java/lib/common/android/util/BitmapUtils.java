/*
 * Scales a bitmap to an exact size after checking its arguments.
 */
package lib.common.android.util;

import android.graphics.Bitmap;

import de.mrapp.util.Condition;

public final class BitmapUtils {

    public static Bitmap resize(final Bitmap bitmap, final int width, final int height) {
        Condition.INSTANCE.ensureNotNull(bitmap, "The bitmap may not be null");
        Condition.INSTANCE.ensureAtLeast(width, 1, "The width must be at least 1");
        Condition.INSTANCE.ensureAtLeast(height, 1, "The height must be at least 1");
        // Filtering is off, so scaling skips bilinear smoothing, and the aspect ratio is not
        // preserved.
        return Bitmap.createScaledBitmap(bitmap, width, height, false);
    }
}
