/*
 * Static helpers that convert between density-independent pixels and pixels using the display
 * density, report the screen size in pixels, and classify orientation, comparing width and height
 * when the configuration leaves it undefined.
 */
package lib.common.android.util;

import android.content.Context;
import android.content.res.Configuration;

import de.mrapp.util.Condition;

public class DisplayUtils {

    public static enum ScreenOrientation {PORTRAIT, LANDSCAPE, SQUARE}

    public static float dipToPixels(Context context, float dipValue) {
        Condition.INSTANCE.ensureNotNull(context, "The context may not be null");
        // 160 dpi is the baseline density where one dip equals one pixel; at 480 dpi the factor is
        // 3, so 10 dip gives 30 pixels.
        return dipValue * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static int getScreenHeight(Context context) {
        Condition.INSTANCE.ensureNotNull(context, "The context may not be null");
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getScreenWidth(Context context) {
        Condition.INSTANCE.ensureNotNull(context, "The context may not be null");
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int pixelsToDip(Context context, int pixels) {
        Condition.INSTANCE.ensureNotNull(context, "The context may not be null");
        // The result is rounded to the nearest whole dip: at 480 dpi, 31 pixels is 10.33 and
        // becomes 10.
        return Math.round(pixels / (context.getResources().getDisplayMetrics().densityDpi / 160f));
    }

    public static ScreenOrientation getScreenOrientation(Context context) {
        Condition.INSTANCE.ensureNotNull(context, "The context may not be null");
        int orientation = context.getResources().getConfiguration().orientation;
        // Zero is the undefined orientation value; then, for example, 1080 by 1920 pixels yields
        // PORTRAIT.
        if (orientation == 0) {
            // Undefined orientation: derive it from the screen size
            int width = getScreenWidth(context);
            int height = getScreenHeight(context);
            if (width > height)
                return ScreenOrientation.LANDSCAPE;
            if (width < height)
                return ScreenOrientation.PORTRAIT;
            return ScreenOrientation.SQUARE;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return ScreenOrientation.LANDSCAPE;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return ScreenOrientation.PORTRAIT;
        } else {
            // Any other configuration value is reported as SQUARE.
            return ScreenOrientation.SQUARE;
        }
    }
}
