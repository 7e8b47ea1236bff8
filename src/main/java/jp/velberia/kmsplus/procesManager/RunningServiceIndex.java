/*
 * Takes a one-time snapshot of running services in the constructor and groups them by process id.
 * countServices and getServices then answer from that snapshot, so services started or stopped
 * later are not reflected until a new index is built.
 */
package jp.velberia.kmsplus.procesManager;

import android.app.ActivityManager;
import android.content.Context;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

public class RunningServiceIndex {

    SparseArray<ArrayList<ActivityManager.RunningServiceInfo>> servicesByPid = new SparseArray<ArrayList<ActivityManager.RunningServiceInfo>>();

    public RunningServiceIndex(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // The argument is the maximum number of entries returned, here 0x400 (1024).
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(0x400);

        for (ActivityManager.RunningServiceInfo info : services) {

            int pid = info.pid;

            // The first service seen for a pid creates that pid's list, and later services of the
            // same pid are appended. For example, three services in pid 1234 give one list of size
            // 3.
            ArrayList<ActivityManager.RunningServiceInfo> processServices = servicesByPid.get(pid);
            if (processServices == null) {
                processServices = new ArrayList<ActivityManager.RunningServiceInfo>();
                servicesByPid.put(pid, processServices);
            }

            processServices.add(info);
        }
    }

    /**
     * A pid with no recorded services yields 0 instead of null, for example for a process that
     * hosts only activities.
     */
    public int countServices(int pid) {
        int servicesCount = 0;

        ArrayList<ActivityManager.RunningServiceInfo> processServices = this.getServices(pid);
        if (processServices != null) {
            servicesCount = processServices.size();
        }
        return servicesCount;
    }

    /**
     * Unlike countServices, this returns null for an unknown pid, so callers must check.
     */
    public ArrayList<ActivityManager.RunningServiceInfo> getServices(int pid) {
        return servicesByPid.get(pid);
    }


}
