/*
 * Sets up one complete device state, then runs initialize and prints what each public PlatformInfo
 * call returns, asserting nothing. All setup has to come before initialize, and the main looper
 * has to be idled before the referrer is read so the Play Store lookup has finished.
 */
package com.zenbevio.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Plays Unity's part, and gives what a device and the Play Store give, under Robolectric; then
 * makes the calls that a game makes and prints each result. Its name keeps it out of the default
 * test run: start it with mvn -q test -Dtest=PluginExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemoryActivityManager.class)
public class PluginExample {

    @Test
    public void run() {
        Activity activity = Device.startUnity();
        // No location permission is granted, so getCellularInfo is expected to print empty arrays.
        Device.grant(Manifest.permission.ACCESS_NETWORK_STATE);
        Device.battery(315, 45, 100, BatteryManager.BATTERY_STATUS_CHARGING);

        // 3221225472 bytes print as 3145728 KB from getTotalDeviceRAM.
        Device.totalMemory(3221225472L);
        Debug.MemoryInfo processMemory = new Debug.MemoryInfo();
        processMemory.dalvikPrivateDirty = 20480;
        processMemory.nativePrivateDirty = 30720;
        processMemory.otherPrivateDirty = 5120;
        // With otherStats left at zero, getUsedRAM should print 20480 + 30720 + 5120 = 56320.
        ShadowProcessMemoryActivityManager.setProcessMemoryInfo(processMemory);
        // Gives 4000000 KB of capacity and 1000000 KB available, as in PlatformInfoTest.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 400000, 250000);

        Device.network(ConnectivityManager.TYPE_WIFI, true);

        GetInstallReferrerService playStore = new GetInstallReferrerService();
        playStore.addInstall(activity.getPackageName(), "utm_source=play&utm_campaign=launch", 1765500000L, 1765500120L);
        // The version PlatformInfoTest treats as usable, so initialize binds and stores this Play
        // referrer.
        Device.playStore(80837300, playStore);

        // Sent before initialize, so both the broadcast and the Play referrer appear in the
        // printed JSON.
        Device.sendReferrer("utm_source=broadcast&utm_medium=cpc");

        PlatformInfo.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("getInstallReferrer: " + PlatformInfo.getInstallReferrer());
        System.out.println("getInstallReferrerSent: " + PlatformInfo.getInstallReferrerSent());
        // Printed before and after, so the flag's change shows; storing the referrers leaves it
        // false beforehand.
        PlatformInfo.setInstallReferrerSent();
        System.out.println("getInstallReferrerSent after setInstallReferrerSent: " + PlatformInfo.getInstallReferrerSent());
        System.out.println("getAllData: " + PlatformInfo.getAllData());
        System.out.println("getAllStaticData: " + PlatformInfo.getAllStaticData());
        System.out.println("getUsedRAM: " + PlatformInfo.getUsedRAM());
        System.out.println("isConnectedToVPN: " + PlatformInfo.isConnectedToVPN());
        System.out.println("getTotalDeviceRAM: " + PlatformInfo.getTotalDeviceRAM());
        System.out.println("getTotalStorageCapacity: " + PlatformInfo.getTotalStorageCapacity());
        System.out.println("getBatteryTemperature: " + PlatformInfo.getBatteryTemperature());
        System.out.println("getBatteryLevel: " + PlatformInfo.getBatteryLevel());
        System.out.println("getCellularInfo: " + PlatformInfo.getCellularInfo());
    }
}
