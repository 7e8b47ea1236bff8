/*
 * Inflates the access intro page once, from the constructor, into a cached view with no parent.
 * The pager adapter attaches that view; onDestroy returns null, so the cached view is kept for
 * reuse.
 */
package jp.velberia.kmsplus.startDescription;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.ikingsoftjp.onlytablet.R;

public class StartPageAccess implements StartPage {
	private Context context;
	private View view;

	public StartPageAccess(Activity activity) {
		context = activity.getBaseContext();
		getView();
	}

	private void setupView() {

	}

	@Override
	public View getView() {
		// The null check makes inflation happen once, and every later call returns the same view.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.layout_start_description_access_view, null);
			setupView();
		}
		return view;
	}

	@Override
	public View onDestroy() {
		return null;
	}
}
