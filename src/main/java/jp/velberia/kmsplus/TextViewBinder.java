/*
 * Holds a text and a color and applies them to any TextView passed to bind, hiding the view when
 * the text is null or empty.
 */
package jp.velberia.kmsplus;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

public class TextViewBinder {
    private String text = null;
    private int textColor = 0;

    public TextViewBinder(String text, int textColor) {
        this.text = text;
        this.textColor = textColor;
    }

    public void bind(TextView view) {
        int visible = View.VISIBLE;
        if (TextUtils.isEmpty(text)) {
            visible = View.GONE;
        } else {
            // Color 0 keeps the view's current color.
            if (this.textColor != 0) {
                view.setTextColor(textColor);
            }
            view.setText(text);
        }
        view.setVisibility(visible);
    }
}
