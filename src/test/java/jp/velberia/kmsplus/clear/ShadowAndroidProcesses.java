package jp.velberia.kmsplus.clear;

import android.app.ActivityManager;
import android.os.Debug;
import android.os.Parcel;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the kernel's process table, which Robolectric has not: the running app processes
 * (read by AndroidProcesses from /proc on a device) and their memory, and a kill that ends them.
 * Tests use @Config(shadows = {ShadowAndroidProcesses.class, ShadowAndroidProcesses.Memory.class},
 * instrumentedPackages = "com.jaredrummler.android.processes").
 */
@Implements(AndroidProcesses.class)
public class ShadowAndroidProcesses {
    static final List<AndroidAppProcess> processes = new ArrayList<AndroidAppProcess>();
    static final Map<Integer, Integer> pssKb = new HashMap<Integer, Integer>();

    public static void reset() {
        processes.clear();
        pssKb.clear();
    }

    public static void run(String name, int pid, int totalPssKb) {
        Parcel parcel = Parcel.obtain();
        parcel.writeString(name);
        parcel.writeInt(pid);
        parcel.writeByte((byte) 0);
        parcel.writeInt(10000 + pid);
        parcel.setDataPosition(0);
        processes.add(AndroidAppProcess.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        pssKb.put(pid, totalPssKb);
    }

    @Implementation
    public static List<AndroidAppProcess> getRunningAppProcesses() {
        return new ArrayList<AndroidAppProcess>(processes);
    }

    @Implements(ActivityManager.class)
    public static class Memory extends ShadowActivityManager {
        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                result[i] = new Debug.MemoryInfo();
                Integer pss = pssKb.get(pids[i]);
                result[i].otherPss = pss == null ? 0 : pss;
            }
            return result;
        }

        /**
         * Ends the package's processes, as the system does for a background app.
         */
        @Override
        @Implementation
        protected void killBackgroundProcesses(String packageName) {
            super.killBackgroundProcesses(packageName);
            for (int i = processes.size() - 1; i >= 0; i--) {
                if (processes.get(i).name.equals(packageName)) {
                    processes.remove(i);
                }
            }
        }
    }
}
