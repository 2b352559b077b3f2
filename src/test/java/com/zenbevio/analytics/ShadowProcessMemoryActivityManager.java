package com.zenbevio.analytics;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.util.Arrays;

/**
 * Robolectric's ActivityManager answers getProcessMemoryInfo with null; a device answers with the
 * memory figures of each process, which this shadow holds.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemoryActivityManager extends ShadowActivityManager {

    /**
     * Static, so a value set in one test stays for later tests in the same JVM until replaced. It
     * starts as an empty MemoryInfo.
     */
    private static Debug.MemoryInfo processMemoryInfo = new Debug.MemoryInfo();

    public static void setProcessMemoryInfo(Debug.MemoryInfo memoryInfo) {
        processMemoryInfo = memoryInfo;
    }

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] memoryInfos = new Debug.MemoryInfo[pids.length];
        // Every pid gets the same object, one entry per pid; an empty pid array gives an empty
        // result.
        Arrays.fill(memoryInfos, processMemoryInfo);
        return memoryInfos;
    }
}
