package jp.velberia.kmsplus.anti;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import jp.velberia.kmsplus.TextViewBinder;

/**
 * Lets SimpleAdapter rows carry a Drawable, a Bitmap or a resource id (0 for an empty cell) for
 * their images, and a TextViewBinder for their texts.
 */
public class AppViewBinder implements SimpleAdapter.ViewBinder {
    @Override
    public boolean setViewValue(View view, Object data, String textRepresentation) {
        if (view instanceof ImageView) {
            ImageView image = (ImageView) view;
            if (data instanceof Drawable) {
                image.setImageDrawable((Drawable) data);
                return true;
            } else if (data instanceof Bitmap) {
                image.setImageBitmap((Bitmap) data);
                return true;
            } else if (data instanceof Integer) {
                image.setImageResource((Integer) data);
                return true;
            }
        } else if (view instanceof TextView && data instanceof TextViewBinder) {
            ((TextViewBinder) data).bind((TextView) view);
            return true;
        }
        return false;
    }
}
