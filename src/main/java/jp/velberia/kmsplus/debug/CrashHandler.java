/*
 * Handles uncaught exceptions by logging the stack trace and then, for debuggable builds, opening
 * BugActivity with that trace. Other builds instead schedule NewMainActivity to relaunch one
 * second later. Either way, the process is killed last. reportCrash drives this order, and the
 * activity start or alarm is handed to the system before killProcess ends the process.
 */
package jp.velberia.kmsplus.debug;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;

import jp.velberia.kmsplus.LogHelper;
import jp.velberia.kmsplus.NewMainActivity;

public class CrashHandler implements UncaughtExceptionHandler {
	protected Context context;

	public CrashHandler(Context context) {
		this.context = context;
	}

	private boolean reportCrash(final Throwable ex) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		LogHelper.logError("crash", writer.toString());
		if (isDebuggable()) {
			showBugReport(ex);
		}else{
			scheduleRestart();
		}
		killProcess();
		return true;
	}

	private void scheduleRestart() {
		Intent intent = new Intent(context, NewMainActivity.class);
		// FLAG_CANCEL_CURRENT replaces any earlier pending restart intent, so repeated crashes
		// leave only one scheduled relaunch.
		int flags = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, flags);
		AlarmManager mgr = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP fires at wall-clock time now plus 1000 ms and wakes the device if it is
		// asleep. The app therefore restarts about one second after this process dies.
		mgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000,
				pendingIntent);
	}

	protected void killProcess() {
		Process.killProcess(Process.myPid());
		System.exit(0);
	}

	protected void showBugReport(final Throwable ex) {
		if (ex == null)
			return;

		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);

		System.err.println(writer);

		Intent msgIntent = new Intent(context, BugActivity.class);
		msgIntent.putExtra("bug.message", writer.toString());

		// NEW_TASK is required because the context may not be an activity. CLEAR_TOP clears any
		// activities above an existing BugActivity.
		msgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(msgIntent);
	}

	protected boolean isDebuggable() {
		boolean debuggable = false;

		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo appinfo = pm.getApplicationInfo(
					context.getPackageName(), 0);
			// The debuggable flag comes from the manifest. If the package lookup fails, the result
			// stays false and the restart path is taken.
			debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (NameNotFoundException e) {
		}
		return debuggable;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (!reportCrash(ex)) {
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
					thread, ex);
		}
	}
}
