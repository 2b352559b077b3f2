/*
 * Exercises PlatformInfo's install-referrer side under Robolectric: the Play Store lookup that
 * initialize starts, the INSTALL_REFERRER broadcast, the JSON that getInstallReferrer builds and
 * its sent flag. Each test sets up the Play Store, the shared preferences or the package manager,
 * then calls initialize or sends the broadcast and reads back what was stored. Binding is checked
 * through the application shadow's bound and unbound connection lists.
 */
package com.zenbevio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.GetInstallReferrerService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {

    private Activity activity;
    private SharedPreferences prefs;
    /**
     * JUnit makes a new test instance for each method, so each test starts with a referrer service
     * that holds no install records.
     */
    private final GetInstallReferrerService playStore = new GetInstallReferrerService();

    @Before
    public void startUnity() {
        activity = Device.startUnity();
        // Opened under PlatformInfo's own preferences name, so tests can seed or inspect what it
        // stores.
        prefs = activity.getSharedPreferences(PlatformInfo.INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Idling the main looper runs what initialize posts there, such as the service connection's
     * callbacks, so the lookup has finished before the JSON is read.
     */
    private JSONObject initialize() throws Exception {
        PlatformInfo.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(PlatformInfo.getInstallReferrer());
    }

    @Test
    public void initializeStoresPlayReferrerAndUnbinds() throws Exception {
        playStore.addInstall(activity.getPackageName(), "utm_source=play", 1700000000L, 1700000300L);
        // Version 80837300 with a record for this package is the case these tests expect to be
        // bound and queried.
        Device.playStore(80837300, playStore);
        // Marked sent beforehand, so the assertion below shows that storing a fresh Play referrer
        // clears the flag.
        PlatformInfo.setInstallReferrerSent();

        JSONObject referrer = initialize();

        assertEquals("utm_source=play", referrer.getString("play_install_referrer"));
        assertEquals(1700000000L, referrer.getLong("play_referrer_click"));
        assertEquals(1700000300L, referrer.getLong("play_install_begin"));
        assertFalse(PlatformInfo.getInstallReferrerSent());
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void initializeWithoutUsablePlayStoreStoresEmptyReferrer() throws Exception {
        playStore.addInstall(activity.getPackageName(), "utm_source=play", 1L, 2L);

        initialize();
        assertEquals("", prefs.getString(PlatformInfo.INSTALL_REFERRER_PLAY_SHAREDPREF_KEY, null));

        // Cleared because, as the next test shows, a stored Play referrer, even an empty one,
        // stops any later lookup.
        prefs.edit().clear().commit();
        // One below the version the other tests use; it is expected to be refused without binding
        // and to store an empty referrer again.
        Device.playStore(80837299, playStore);
        assertEquals("", initialize().getString("play_install_referrer"));
        assertTrue(prefs.contains(PlatformInfo.INSTALL_REFERRER_PLAY_SHAREDPREF_KEY));
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void initializeStartsNoLookupOnceThePlayReferrerIsStored() throws Exception {
        prefs.edit().putString(PlatformInfo.INSTALL_REFERRER_PLAY_SHAREDPREF_KEY, "stored").commit();
        playStore.addInstall(activity.getPackageName(), "utm_source=play", 1L, 2L);
        Device.playStore(80837300, playStore);

        assertEquals("stored", initialize().getString("play_install_referrer"));
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void remoteExceptionStoresNothingAndUnbinds() throws Exception {
        // No addInstall here, so the service throws RemoteException for this package; nothing may
        // be stored, yet the connection must still be unbound.
        Device.playStore(80837300, playStore);

        initialize();

        assertFalse(prefs.contains(PlatformInfo.INSTALL_REFERRER_PLAY_SHAREDPREF_KEY));
        assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void referrerBroadcastIsStoredAsUnsent() throws Exception {
        PlatformInfo.setInstallReferrerSent();

        Device.sendReferrer("utm_source=broadcast");

        assertEquals("utm_source=broadcast", new JSONObject(PlatformInfo.getInstallReferrer()).getString("install_referrer"));
        assertFalse(PlatformInfo.getInstallReferrerSent());
    }

    @Test
    public void getInstallReferrerDefaultsAndSentFlag() throws Exception {
        // With nothing stored, both string fields are expected empty and both Play timestamps -1.
        JSONObject referrer = new JSONObject(PlatformInfo.getInstallReferrer());
        assertEquals("", referrer.getString("install_referrer"));
        assertEquals("", referrer.getString("play_install_referrer"));
        assertEquals(-1, referrer.getLong("play_install_begin"));
        assertEquals(-1, referrer.getLong("play_referrer_click"));
        assertFalse(PlatformInfo.getInstallReferrerSent());

        PlatformInfo.setInstallReferrerSent();
        assertTrue(PlatformInfo.getInstallReferrerSent());
    }

    @Test
    public void broadcastIsForwardedToTheFirstOtherUsableReceiver() {
        // Four receivers for the same action: a name with no class behind it, an unexported one,
        // then two exported ones; only the first exported one that exists is expected to get the
        // forwarded broadcast.
        addReceiver("com.zenbevio.analytics.InstallReferrerTest$Absent", true);
        addReceiver(Closed.class.getName(), false);
        addReceiver(Forwarded.class.getName(), true);
        addReceiver(LaterForwarded.class.getName(), true);
        // The list is static and shared by the subclasses, so it is emptied before this broadcast.
        Forwarded.received.clear();

        Device.sendReferrer("utm_source=forwarded");

        assertEquals(Arrays.asList("Forwarded utm_source=forwarded"), Forwarded.received);
    }

    /**
     * Registers a receiver of this package together with an intent filter for INSTALL_REFERRER, so
     * a package manager query for that action finds it.
     */
    private void addReceiver(String className, boolean exported) {
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = activity.getPackageName();
        receiver.name = className;
        receiver.exported = exported;
        shadowOf(activity.getPackageManager()).addOrUpdateReceiver(receiver);
        shadowOf(activity.getPackageManager()).addIntentFilterForReceiver(
                new ComponentName(activity.getPackageName(), className), new IntentFilter(Device.INSTALL_REFERRER));
    }

    public static class Forwarded extends BroadcastReceiver {
        static final List<String> received = new ArrayList<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            // getClass gives the runtime subclass, so a delivery to Closed or LaterForwarded would
            // show up under its own name.
            received.add(getClass().getSimpleName() + " " + intent.getStringExtra("referrer"));
        }
    }

    public static class Closed extends Forwarded {
    }

    public static class LaterForwarded extends Forwarded {
    }
}
