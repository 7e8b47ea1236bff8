/*
 * Contract for a component exposing its View and forwarded lifecycle callbacks.
 */
package jp.velberia.kmsplus.traffic;

import android.view.View;

public interface LifecycleView {
    public View getView();

    public void onResume();

    public void onPause();

    public View onDestroy();
}
