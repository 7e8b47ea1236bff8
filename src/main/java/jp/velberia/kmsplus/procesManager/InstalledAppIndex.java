/*
 * Builds a lookup table of installed applications keyed by process name. The table is filled once
 * in the constructor and then only read by findApplication.
 */
package jp.velberia.kmsplus.procesManager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.List;

public class InstalledAppIndex {
    private HashMap<String, ApplicationInfo> appsByProcessName = new HashMap<String, ApplicationInfo>();

    @SuppressLint("NewApi")
    public InstalledAppIndex(Context context) {
        // GET_UNINSTALLED_PACKAGES also lists apps that were removed but kept their data. When two
        // apps share a process name, the one listed later overwrites the earlier one in the map.
        List<ApplicationInfo> apps = context.getPackageManager().getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (ApplicationInfo info : apps) {
            appsByProcessName.put(info.processName, info);
        }
    }

    /**
     * Returns null both for a null name and for a process that matches no installed application.
     */
    public ApplicationInfo findApplication(String processName) {
        if (null == processName) {
            return null;
        }
        return appsByProcessName.get(processName);
    }
}
