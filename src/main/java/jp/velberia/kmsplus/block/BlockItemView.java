package jp.velberia.kmsplus.block;

import android.view.View;

/**
 * bind takes Object, so each implementation casts to its own item type; getView3 returns the view
 * to display.
 */
public interface BlockItemView {
    void bind(Object item);
    void refresh();
    View getView3();
}
