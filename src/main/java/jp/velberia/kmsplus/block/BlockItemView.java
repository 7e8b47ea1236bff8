package jp.velberia.kmsplus.block;

import android.view.View;

/**
 * bind takes Object, so each implementation casts to its own item type; getRootView returns the
 * view to display.
 */
public interface BlockItemView {
    void bind(Object item);
    void refresh();
    View getRootView();
}
