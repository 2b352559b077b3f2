// Stand-in for the Play Store's install referrer service interface, which no registry serves:
// only the members that PlatformInfo calls, for a service bound in this process.
package com.google.android.finsky.externalreferrer;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IGetInstallReferrerService extends IInterface {

    Bundle getInstallReferrer(Bundle request) throws RemoteException;

    abstract class Stub extends Binder implements IGetInstallReferrerService {
        private static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGetInstallReferrerService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            return (IGetInstallReferrerService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
