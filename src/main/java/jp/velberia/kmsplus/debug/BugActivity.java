/*
 * Displays the stack trace text passed in the "bug.message" extra, as CrashHandler sends it for
 * debuggable builds.
 */
package jp.velberia.kmsplus.debug;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TextView;

public class BugActivity extends Activity {
	protected String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		message = getIntent().getStringExtra("bug.message");
		Resources resources = getResources();
		String packageName = getPackageName();
		// The layout and view IDs are looked up by name at runtime, so both names must exist in
		// the running package's resources. getIdentifier returns 0 for a missing name.
		int layout = resources.getIdentifier("activity_bug_report", "layout",
				packageName);
		int tv_message = resources.getIdentifier("debug_tv_message", "id",
				packageName);

		setContentView(layout);
		TextView tvMessage = (TextView) findViewById(tv_message);
		tvMessage.setText(message);
	}
}
