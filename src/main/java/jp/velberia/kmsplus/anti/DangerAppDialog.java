/*
 * Shows a single installed app as dangerous in a system-overlay alert and lets the user close it
 * or open the system uninstall screen for that app. onCreate reads the "packageName" extra and
 * hands it to showDangerDialog, which builds a one-row list through addAppInfo and an adapter,
 * wires the two buttons and shows the dialog. The activity has no content of its own and is
 * finished on every exit path: either button, any dismissal, the missing-permission check and
 * onStop.
 */
package jp.velberia.kmsplus.anti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ikingsoftjp.onlytablet.R;

import java.util.ArrayList;
import java.util.HashMap;

import jp.velberia.kmsplus.AppUtils;
import jp.velberia.kmsplus.TextViewBinder;

public class DangerAppDialog extends Activity {
    /**
     * Created in showDangerDialog and read later by the button listeners and onStop; it stays null
     * when the overlay check finishes early, which is why onStop checks for null.
     */
    private AlertDialog dangerDialog = null;

    public DangerAppDialog() {

    }

    /**
     * Always appends exactly one map to al. If the package lookup fails the map stays empty, so
     * the row has no icon, name or PackageName, and the positive button then closes instead of
     * uninstalling.
     */
    private void addAppInfo(String pkg, ArrayList<HashMap<String, Object>> al) {
        boolean installed = false;
        ApplicationInfo ai = null;
        HashMap<String, Object> item = new HashMap<>();

        try {
            ai = this.getPackageManager().getApplicationInfo(pkg, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            installed = false;
        }

        if (installed) {
            item.put("AppIcon", this.getPackageManager().getApplicationIcon(ai));
            item.put("PackageName", pkg);
            item.put("AppName", this.getPackageManager().getApplicationLabel(ai).toString());
            // The State value is a TextViewBinder holding the danger label and colour, not plain
            // text.
            int color = androidx.core.content.ContextCompat.getColor(this, R.color.danger);
            TextViewBinder binder = new TextViewBinder(getString(R.string.app_danger), color);
            item.put("State", binder);
        }

        al.add(item);
    }

    //show the app danger dialog
    public void showDangerDialog(String packageName) {
        // Without overlay permission the overlay window types below cannot be shown, so this
        // finishes the activity without displaying anything.
        if (!AppUtils.canDrawOverlays(this)) {
            Log.d("DangerAppDialog", "danger dialog: no overlay permission");
            finish();
            return;
        }

        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        addAppInfo(packageName, items);

        SimpleAdapter adapter = new SimpleAdapter(getBaseContext(), items,
                R.layout.layout_limage_mtext_rtext,
                new String[]{"AppIcon", "AppName", "State"},
                new int[]{R.id.layout_limage_mtext_rtext_limage,
                        R.id.layout_limage_mtext_rtext_mtext,
                        R.id.layout_limage_mtext_rtext_rtext});

        // The row values include a Drawable and a TextViewBinder rather than strings, so binding
        // is left to AppViewBinder.
        adapter.setViewBinder(new AppViewBinder());

        View view = getLayoutInflater().inflate(R.layout.activity_denger_dialog, null);
        ListView listview = (ListView) view.findViewById(R.id.danger_dialog_listview);
        listview.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Button negativeButton = (Button) view.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dangerDialog.cancel();
                finish();
            }
        });

        Button positiveButton = (Button) view.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Uri packageURI;
                // The package is read back from the list's first row; that row always exists
                // because addAppInfo adds one map even for a missing package.
                ListView lv = (ListView) dangerDialog.findViewById(R.id.danger_dialog_listview);
                HashMap<String, Object> entry = (HashMap<String, Object>) lv.getItemAtPosition(0);
                String pkg = (String) entry.get("PackageName");
                if (pkg == null) {
                    dangerDialog.cancel();
                    finish();
                    return;
                }
                // A package URI with ACTION_DELETE opens the system uninstall prompt; NEW_TASK is
                // set because the activity finishes right after starting it.
                packageURI = Uri.fromParts("package", pkg, null);
                Intent uninstallintent = new Intent(Intent.ACTION_DELETE, packageURI);
                uninstallintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(uninstallintent);
                dangerDialog.cancel();
                finish();
            }
        });

        dangerDialog = builder.create();
        // The window type must be set before show(); TYPE_APPLICATION_OVERLAY is used from Android
        // O and TYPE_SYSTEM_ALERT before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            dangerDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        else
            dangerDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dangerDialog.setCanceledOnTouchOutside(false);
        // Catches closes that bypass the buttons, such as the back key, so the activity does not
        // stay open with no dialog.
        dangerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dangerDialog.show();
        // AlertDialog installs its own layout when first shown, so the custom view is set after
        // show() to replace it.
        dangerDialog.getWindow().setContentView(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent intent = getIntent();
        String pkgName = intent.getStringExtra("packageName");
        showDangerDialog(pkgName);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen ends the prompt: the dialog is dismissed and the activity finished
        // rather than kept for a later return.
        if (dangerDialog != null && dangerDialog.isShowing()) {
            dangerDialog.dismiss();
        }

        finish();
    }

}
