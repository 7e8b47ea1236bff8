package com.ixvatra.security.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test-side steps of a user meeting the start screens: the launcher intent, yes to each permission
 * prompt, a dialog button, the next screen an activity starts, and the texts of a screen.
 */
public final class StartFlow {
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private StartFlow() {
    }

    /** The intent the launcher sends for the app's icon. */
    public static Intent launcherIntent() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, SplashActivity.class);
        }
        return intent;
    }

    /**
     * Answers yes to every permission prompt the activity raises, as the system's dialog does
     * (the result of its request activity), until it asks for nothing more.
     */
    public static void grantPrompts(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult prompt = shadow.peekNextStartedActivityForResult();
            if (prompt == null || !REQUEST_PERMISSIONS.equals(prompt.intent.getAction())) {
                return;
            }
            shadow.getNextStartedActivityForResult();
            shadow.getNextStartedActivity();
            String[] permissions = prompt.intent.getStringArrayExtra(PERMISSION_NAMES);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            int[] results = new int[permissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            Intent answer = new Intent().putExtra(PERMISSION_NAMES, permissions)
                    .putExtra(PERMISSION_RESULTS, results);
            shadow.receiveResult(prompt.intent, Activity.RESULT_OK, answer);
        }
    }

    /** Grants permissions up front, as on a device where the user allowed them before. */
    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * The next activity that activity starts, waiting up to timeoutMs while the main looper runs
     * (routing may run on a background thread or after a delay); null when none is started.
     */
    public static Intent nextStarted(Activity activity, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null || System.currentTimeMillis() > end) {
                return next;
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Whether activity finishes within timeoutMs (routing threads finish it after starting the next). */
    public static boolean finishes(Activity activity, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.isFinishing();
    }

    /** The dialog shown last, with the button of the given id clicked. */
    public static void clickInLatestDialog(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What a user sees on the activity's screen: its class, the visible texts and buttons. */
    public static String describe(Activity activity) {
        return "Activity: " + activity.getClass().getName() + "\n" + describe(activity.getWindow().getDecorView());
    }

    /** The visible texts and buttons under root. */
    public static String describe(View root) {
        List<String> texts = new ArrayList<String>();
        List<String> buttons = new ArrayList<String>();
        collect(root, texts, buttons);
        StringBuilder out = new StringBuilder();
        for (String text : texts) {
            out.append("  text:   ").append(text).append('\n');
        }
        for (String button : buttons) {
            out.append("  button: ").append(button).append('\n');
        }
        return out.toString();
    }

    private static void collect(View view, List<String> texts, List<String> buttons) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            buttons.add(label(((Button) view).getText()) + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof EditText) {
            EditText edit = (EditText) view;
            texts.add("[input] " + (edit.length() > 0 ? edit.getText() : "hint: " + label(edit.getHint())));
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts, buttons);
            }
        } else if (view.getClass().getName().startsWith("jp.velberia")) {
            texts.add("[" + view.getClass().getSimpleName() + "]");
        }
    }

    private static String label(CharSequence text) {
        return text == null || text.length() == 0 ? "(no label)" : text.toString();
    }
}
