// Stand-in for the Play Store's install referrer service, a server that can't be had here: it
// answers for each package the install record that it was given.
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public class GetInstallReferrerService extends IGetInstallReferrerService.Stub {

    private final Map<String, Bundle> installs = new HashMap<>();

    /** Records the install of a package: its referrer and the click and install-begin times in seconds. */
    public void addInstall(String packageName, String referrer, long referrerClickSeconds, long installBeginSeconds) {
        Bundle record = new Bundle();
        record.putString("install_referrer", referrer);
        record.putLong("referrer_click_timestamp_seconds", referrerClickSeconds);
        record.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        installs.put(packageName, record);
    }

    @Override
    public Bundle getInstallReferrer(Bundle request) throws RemoteException {
        String packageName = request.getString("package_name");
        Bundle record = installs.get(packageName);
        if (record == null) {
            throw new RemoteException("No install record for " + packageName);
        }
        return new Bundle(record);
    }
}
