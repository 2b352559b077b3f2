package com.zenbevio.analytics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Puts in place, through Robolectric's shadows, what Unity, a device and the Play Store give the plug-in. */
final class Device {

    /**
     * Package-visible so tests can register receivers for the same action that sendReferrer
     * broadcasts.
     */
    static final String INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String REFERRER_ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    private static final ComponentName REFERRER_SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    private Device() {
    }

    /** Plays Unity's part: starts an activity and hands it to the plug-in. */
    static Activity startUnity() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The field is static, so it keeps this activity after the test ends, until the next call
        // replaces it.
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    /**
     * Flags the permissions granted in the app's PackageInfo, as a device does at install for the
     * manifest's normal permissions and later for those the user grants.
     */
    static void grant(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // A growable copy: a permission already requested keeps its slot and flags, and only a new
        // one is appended.
        List<String> requested = new ArrayList<>(Arrays.asList(info.requestedPermissions));
        for (String permission : permissions) {
            if (!requested.contains(permission)) {
                requested.add(permission);
            }
        }
        // copyOf pads the appended slots with 0, meaning not granted, so flags stays index-aligned
        // with requested. For example, 2 requested plus 1 new gives 3 flags, and the last is 0
        // until the loop below sets it.
        int[] flags = Arrays.copyOf(info.requestedPermissionsFlags, requested.size());
        for (String permission : permissions) {
            // OR keeps any flags already on that slot, so granting the same permission twice
            // changes nothing.
            flags[requested.indexOf(permission)] |= PackageInfo.REQUESTED_PERMISSION_GRANTED;
        }
        // Both arrays are replaced together so that their lengths match; a flag belongs to the
        // permission at the same index.
        info.requestedPermissions = requested.toArray(new String[0]);
        info.requestedPermissionsFlags = flags;
    }

    /** The sticky battery broadcast that the system keeps. */
    static void battery(int temperature, int level, int scale, int status) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
        // Sticky, so a later registerReceiver with a null receiver returns this intent as the
        // current battery state. Each call replaces the previous one.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    /** The device's total memory in bytes. */
    static void totalMemory(long bytes) {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = bytes;
        // Only totalMem is set; the other MemoryInfo fields stay 0.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
    }

    /** The active network, or none for a negative type, and the VPN's state. */
    static void network(int activeType, boolean vpnConnected) {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // A negative type leaves no active network info, which reads as not connected.
        connectivity.setActiveNetworkInfo(activeType < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, activeType, 0, true, NetworkInfo.State.CONNECTED));
        // The VPN entry is always present here, either connected or disconnected. A test that
        // needs it absent sets null itself.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_VPN, ShadowNetworkInfo.newInstance(
                vpnConnected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, vpnConnected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** The Play Store's INSTALL_REFERRER broadcast to this app, delivered. */
    static void sendReferrer(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(INSTALL_REFERRER).setPackage(app.getPackageName()).putExtra("referrer", referrer));
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before
        // this returns, so callers can assert straight after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Installs the Play Store at versionCode, its referrer service resolvable and bound to service. */
    static void playStore(int versionCode, GetInstallReferrerService service) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = REFERRER_SERVICE.getPackageName();
        playStore.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(playStore);
        // Registering the service with an intent filter lets an implicit intent for
        // REFERRER_ACTION resolve to it. The bind mapping below hands the given stub to whoever
        // binds it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(REFERRER_SERVICE);
        shadowOf(app.getPackageManager()).addIntentFilterForService(REFERRER_SERVICE, new IntentFilter(REFERRER_ACTION));
        shadowOf(app).setComponentNameAndServiceForBindService(REFERRER_SERVICE, service);
    }
}
