/*
 * Stores the referrer extra from an install-referrer broadcast in private shared preferences and
 * marks it as not yet sent, then hands the same intent to one other receiver in this app.
 * Candidates come from the package manager, are created by reflection through a public no-argument
 * constructor, and are called synchronously in query order.
 */
package com.zenbevio.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.List;

public class InstallReferrerReceiver extends BroadcastReceiver
{
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        SharedPreferences unitySharedPrefs = context.getSharedPreferences("com.zenbevio.install_referrer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = unitySharedPrefs.edit();
        editor.putString("install_referrer", referrer);
        // Reset on every broadcast so a reader treats the new value as pending.
        editor.putBoolean("install_referrer_sent", false);
        // Commit writes synchronously, so the value is stored before forwarding begins.
        editor.commit();

        // Forward the broadcast to the first other enabled, exported receiver in this package that can be instantiated
        Intent installReferrerIntent = new Intent("com.android.vending.INSTALL_REFERRER");
        // Limits the query to receivers declared by this app.
        installReferrerIntent.setPackage(context.getPackageName());
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(installReferrerIntent, 0);
        for (ResolveInfo resolveInfo : receivers) {
            if (resolveInfo.activityInfo.enabled && resolveInfo.activityInfo.exported) {
                // Skips this class so it never calls itself.
                if (resolveInfo.activityInfo.name.equals(getClass().getName()))
                    continue;
                try {
                    Constructor<? extends BroadcastReceiver> ctr = (Constructor<? extends BroadcastReceiver>) Class.forName(resolveInfo.activityInfo.name).getConstructor();
                    BroadcastReceiver receiver = ctr.newInstance();
                    // Passes the original intent, not the query intent, so the referrer extra
                    // reaches the target.
                    receiver.onReceive(context, intent);
                }
                catch (Exception e) {
                    Log.e("com.zenbevio.analytics.InstallReferrerReceiver", "Failed to find class: " + resolveInfo.activityInfo.name + " due to " + e.getMessage());
                    continue;
                }
                // Reached only after a successful call, so at most one receiver is invoked;
                // failures fall through to the next candidate.
                break;
            }
        }
    }
}
