/*
 * Gives each intro page its view and the view the pager adapter removes when it destroys that
 * position.
 */
package jp.velberia.kmsplus.startDescription;

import android.view.View;

public interface StartPage {
	View getView();
	View onDestroy();
}
