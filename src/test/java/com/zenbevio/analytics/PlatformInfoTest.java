/*
 * Checks the device figures PlatformInfo reports, mostly through the JSON of getAllData and
 * getAllStaticData and the single-value getters, against what Robolectric's shadows are set to.
 * The setup method gives each test a baseline of storage stats for the data directory, a
 * discharging battery and a mobile network without VPN; tests change that baseline, grant
 * permissions through Device and compare the result. Arrays are compared as compact JSON text, so
 * order and value types both matter.
 */
package com.zenbevio.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Debug;
import android.os.Environment;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The extra shadow makes getProcessMemoryInfo answer with the figures the used-RAM test sets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProcessMemoryActivityManager.class)
public class PlatformInfoTest {

    private Activity activity;
    private ShadowTelephonyManager telephony;

    @Before
    public void startUnity() {
        activity = Device.startUnity();
        telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        // Total, free and available block counts for the data directory; ShadowStatFs counts in
        // 4096-byte blocks.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 400000, 250000);
        Device.battery(300, 50, 100, BatteryManager.BATTERY_STATUS_DISCHARGING);
        Device.network(ConnectivityManager.TYPE_MOBILE, false);
    }

    private static JSONObject allData() throws Exception {
        return new JSONObject(PlatformInfo.getAllData());
    }

    /**
     * JSONArray.toString gives compact text such as ["LTE"], so the expected strings carry no
     * spaces.
     */
    private static String strings(JSONObject json, String key) throws Exception {
        return json.getJSONArray(key).toString();
    }

    @Test
    public void getAllDataReportsTheDeviceSnapshot() throws Exception {
        // ACCESS_NETWORK_STATE is already in the app's requested list, so grant keeps it first and
        // appends the other two; user_granted_permissions is expected in that order.
        Device.grant(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Device.battery(315, 45, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        Device.network(ConnectivityManager.TYPE_MOBILE, true);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        telephony.setPhoneCount(2);
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setSimOperatorName("SimCo");
        // One active subscription in slot 0 against a phone count of 2: slot 0 is expected as MCC
        // plus MNC, 310 and 260 making 310260, and the empty slot 1 as SimCard Inactive.
        shadowOf((SubscriptionManager) activity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE))
                .setActiveSubscriptionInfos(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                        .setId(1).setSimSlotIndex(0).setMcc("310").setMnc("260").setCarrierName("Carrier").buildSubscriptionInfo());
        // A single registered LTE cell; the ACCESS_COARSE_LOCATION granted above is enough for it
        // to appear in cell_type.
        telephony.setAllCellInfo(Arrays.<CellInfo>asList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(4321).setTac(77).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build()));

        JSONObject data = allData();

        // 315 tenths of a degree give 31.5, and level 45 over scale 100 gives 0.45.
        assertEquals(31.5, data.getDouble("battery_temperature"), 1e-6);
        assertEquals(0.45, data.getDouble("battery_level"), 1e-6);
        assertEquals("Charging", data.getString("battery_status"));
        assertEquals("LTE", data.getString("network_type"));
        assertEquals(ConnectivityManager.TYPE_MOBILE, data.getInt("active_network_raw"));
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, data.getInt("cellular_network_raw"));
        assertEquals("[\"310260\",\"SimCard Inactive\"]", strings(data, "network_operator"));
        assertEquals("[\"Carrier\",\"SimCard Inactive\"]", strings(data, "network_operator_names"));
        assertEquals("SimCo", data.getString("sim_operator_name"));
        assertEquals(0, data.getInt("airplane_mode"));
        // In kilobytes: 250000 available blocks of 4096 bytes are 1024000000 bytes, which over
        // 1024 give 1000000.
        assertEquals(1000000, data.getLong("available_storage"));
        assertEquals(1, data.getInt("vpn_connection"));
        // With Robolectric's default qualifiers and rotation 0 the expected name is Portrait.
        assertEquals("Portrait", data.getString("device_orientation"));
        assertEquals("[\"LTE\"]", strings(data, "cell_type"));
        assertEquals("[\"android.permission.ACCESS_NETWORK_STATE\",\"android.permission.READ_PHONE_STATE\","
                + "\"android.permission.ACCESS_COARSE_LOCATION\"]", strings(data, "user_granted_permissions"));
    }

    @Test
    public void staticDataInKilobytesWithOnlyFlaggedPermissionsGranted() throws Exception {
        // 3 GiB in bytes; over 1024 it gives the expected 3145728 KB.
        Device.totalMemory(3221225472L);

        JSONObject data = new JSONObject(PlatformInfo.getAllStaticData());

        // 1000000 blocks of 4096 bytes over 1024 give 4000000 KB.
        assertEquals(4000000, data.getLong("device_storage_capacity"));
        assertEquals(3145728, data.getLong("device_ram"));
        // The app's requested list holds only ACCESS_NETWORK_STATE and, with no grant flag set in
        // this test, none is reported as granted.
        assertEquals("[\"android.permission.ACCESS_NETWORK_STATE\"]", strings(data, "requested_permissions"));
        assertEquals("[]", strings(data, "user_granted_permissions"));
        assertEquals(3145728f, PlatformInfo.getTotalDeviceRAM(), 0f);
        assertEquals(4000000f, PlatformInfo.getTotalStorageCapacity(), 0f);
    }

    @Test
    public void usedRamIsTheSumOfTheSummaryFigures() {
        Debug.MemoryInfo memory = new Debug.MemoryInfo();
        // otherStats is not public, so reflection reaches it; each category takes NUM_CATEGORIES
        // slots and OFFSET_PRIVATE_DIRTY picks the private-dirty one.
        int[] otherStats = ReflectionHelpers.getField(memory, "otherStats");
        int stack = 100, graphics = 200, code = 400, other = 800;
        otherStats[Debug.MemoryInfo.OTHER_STACK * Debug.MemoryInfo.NUM_CATEGORIES + Debug.MemoryInfo.OFFSET_PRIVATE_DIRTY] = stack;
        otherStats[Debug.MemoryInfo.OTHER_GL * Debug.MemoryInfo.NUM_CATEGORIES + Debug.MemoryInfo.OFFSET_PRIVATE_DIRTY] = graphics;
        otherStats[Debug.MemoryInfo.OTHER_SO * Debug.MemoryInfo.NUM_CATEGORIES + Debug.MemoryInfo.OFFSET_PRIVATE_DIRTY] = code;
        // The other total covers stack, graphics and code plus 800 that none of those three
        // categories claims.
        memory.otherPrivateDirty = stack + graphics + code + other;
        memory.dalvikPrivateDirty = 1600;
        memory.nativePrivateDirty = 3200;
        ShadowProcessMemoryActivityManager.setProcessMemoryInfo(memory);

        // 1600 + 3200 + 1500 = 6300, the dalvik, native and other private-dirty totals, so each
        // slice is expected to count exactly once.
        assertEquals(1600 + 3200 + stack + graphics + code + other, PlatformInfo.getUsedRAM());
    }

    @Test
    public void batteryTemperatureAndLevel() {
        Device.battery(315, 45, 100, BatteryManager.BATTERY_STATUS_FULL);

        assertEquals(31.5f, PlatformInfo.getBatteryTemperature(), 1e-6f);
        assertEquals(0.45f, PlatformInfo.getBatteryLevel(), 1e-6f);
    }

    @Test
    public void batteryStatusNames() throws Exception {
        int[] statuses = {BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_DISCHARGING,
                BatteryManager.BATTERY_STATUS_NOT_CHARGING, BatteryManager.BATTERY_STATUS_FULL,
                BatteryManager.BATTERY_STATUS_UNKNOWN, 0};
        // Status 0 is none of BatteryManager's status constants, and battery_status is then
        // expected to be left out, read as null here.
        String[] names = {"Charging", "Discharging", "NotCharging", "Full", "Unknown", null};
        for (int i = 0; i < statuses.length; i++) {
            // Each call replaces the sticky battery intent; level and scale play no part in this
            // test.
            Device.battery(250, 1, 2, statuses[i]);
            JSONObject data = allData();
            assertEquals(names[i], data.has("battery_status") ? data.getString("battery_status") : null);
        }
    }

    @Test
    public void isConnectedToVpn() throws Exception {
        Device.grant(Manifest.permission.ACCESS_NETWORK_STATE);
        Device.network(ConnectivityManager.TYPE_WIFI, true);
        // Needs ACCESS_NETWORK_STATE; the VPN network's connected state alone decides 1 or 0 while
        // Wi-Fi stays active.
        assertEquals(1, PlatformInfo.isConnectedToVPN());
        Device.network(ConnectivityManager.TYPE_WIFI, false);
        assertEquals(0, PlatformInfo.isConnectedToVPN());
        // No VPN network info at all is expected to read as 0 rather than fail.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_VPN, null);
        assertEquals(0, allData().getInt("vpn_connection"));
    }

    @Test
    public void networkTypeFollowsTheActiveNetwork() throws Exception {
        Device.grant(Manifest.permission.ACCESS_NETWORK_STATE);
        int[] mobileTypes = {TelephonyManager.NETWORK_TYPE_EDGE, TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_NR};
        // Per the expected names, EDGE maps to 2G and UMTS to 3G, while NR is not mapped and reads
        // Unknown.
        String[] names = {"2G", "3G", "Unknown"};
        Device.network(ConnectivityManager.TYPE_MOBILE, false);
        for (int i = 0; i < mobileTypes.length; i++) {
            telephony.setNetworkType(mobileTypes[i]);
            assertEquals(names[i], allData().getString("network_type"));
        }

        Device.network(ConnectivityManager.TYPE_WIFI, false);
        JSONObject wifi = allData();
        assertEquals("WIFI", wifi.getString("network_type"));
        // On Wi-Fi the cellular raw type is expected as -1.
        assertEquals(-1, wifi.getInt("cellular_network_raw"));

        // A negative type makes Device leave no active network, which must read as NOT_CONNECTED
        // with a raw value of -1.
        Device.network(-1, false);
        JSONObject none = allData();
        assertEquals("NOT_CONNECTED", none.getString("network_type"));
        assertEquals(-1, none.getInt("active_network_raw"));
    }

    @Test
    public void withoutNetworkStatePermissionNoNetworkAnswers() throws Exception {
        PackageInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Emptying the requested list removes even ACCESS_NETWORK_STATE, so the network keys must
        // be absent and the VPN check must answer -1.
        app.requestedPermissions = new String[0];
        app.requestedPermissionsFlags = new int[0];
        Device.network(ConnectivityManager.TYPE_WIFI, true);

        JSONObject data = allData();

        assertFalse(data.has("network_type"));
        assertFalse(data.has("active_network_raw"));
        assertEquals(-1, PlatformInfo.isConnectedToVPN());
    }

    @Test
    public void operatorsWithoutReadPhoneStateAndSimNotReady() throws Exception {
        telephony.setNetworkOperator("23415");
        telephony.setNetworkOperatorName("Vodafone");
        // No READ_PHONE_STATE and an absent SIM: slot 0 is expected from TelephonyManager's
        // operator and name, the other slot and the SIM operator name as Not Available.
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT);
        telephony.setPhoneCount(2);

        JSONObject data = allData();
        assertEquals("[\"23415\",\"Not Available\"]", strings(data, "network_operator"));
        assertEquals("[\"Vodafone\",\"Not Available\"]", strings(data, "network_operator_names"));
        assertEquals("Not Available", data.getString("sim_operator_name"));

        // A phone count of zero still yields the one operator entry.
        telephony.setPhoneCount(0);
        assertEquals("[\"23415\"]", strings(allData(), "network_operator"));
    }

    @Test
    public void getCellularInfoListsEachRegisteredCell() throws Exception {
        Device.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // The identity takes network id 31, system id 32 and base station id 33; the signal takes
        // CDMA dBm -90 and EV-DO dBm -80.
        CellInfoCdma cdma = new CellInfoCdma(CellInfo.CONNECTION_PRIMARY_SERVING, true, 0L,
                new CellIdentityCdma(31, 32, 33, 0, 0, null, null), new CellSignalStrengthCdma(-90, -10, -80, -10, 5));
        // The unregistered LTE cell is expected to be skipped, leaving five entries in each array.
        telephony.setAllCellInfo(Arrays.asList(
                CellInfoGsmBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(11).setLac(12).build())
                        .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-70).build()).build(),
                CellInfoLteBuilder.newBuilder().setRegistered(false).build(),
                CellInfoLteBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(21).setTac(22).build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build()).build(),
                cdma,
                CellInfoWcdmaBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setCid(41).setLac(42).build())
                        .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-85).build()).build(),
                CellInfoNrBuilder.newBuilder().setRegistered(true).build()));

        JSONObject cells = new JSONObject(PlatformInfo.getCellularInfo());

        // The four arrays run in parallel, one index per registered cell; CDMA reports base
        // station id 33 as cid and network id 31 as lac, and the bare NR cell gives an empty type,
        // Integer.MIN_VALUE and -1 for both ids.
        assertEquals("[\"GSM\",\"LTE\",\"CDMA\",\"WCDMA\",\"\"]", strings(cells, "cell_type"));
        assertEquals("[-70,-100,-90,-85," + Integer.MIN_VALUE + "]", strings(cells, "cell_signal_strength"));
        assertEquals("[11,21,33,41,-1]", strings(cells, "cell_cid"));
        assertEquals("[12,22,31,42,-1]", strings(cells, "cell_lac"));
    }

    @Test
    public void noCellsWithoutLocationPermission() throws Exception {
        // No location permission is granted here, so even a registered cell must yield four empty
        // arrays.
        telephony.setAllCellInfo(Arrays.<CellInfo>asList(CellInfoLteBuilder.newBuilder().setRegistered(true).build()));

        JSONObject cells = new JSONObject(PlatformInfo.getCellularInfo());

        for (String key : new String[] {"cell_type", "cell_signal_strength", "cell_cid", "cell_lac"}) {
            assertEquals("[]", strings(cells, key));
        }
    }

    @Test
    public void orientationFromConfigurationAndRotation() throws Exception {
        // The three arrays go in step: the qualifier sets the configuration orientation and the
        // rotation picks one of its two names. For land, rotation 0 or 90 gives LandscapeLeft and
        // 180 or 270 LandscapeRight; for port, 0 or 270 gives Portrait and 90 or 180
        // PortraitUpsideDown.
        String[] qualifiers = {"port", "port", "land", "land", "land", "land", "port", "port"};
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_180, Surface.ROTATION_0, Surface.ROTATION_180,
                Surface.ROTATION_90, Surface.ROTATION_270, Surface.ROTATION_270, Surface.ROTATION_90};
        String[] names = {"Portrait", "PortraitUpsideDown", "LandscapeLeft", "LandscapeRight",
                "LandscapeLeft", "LandscapeRight", "Portrait", "PortraitUpsideDown"};
        for (int i = 0; i < names.length; i++) {
            RuntimeEnvironment.setQualifiers(qualifiers[i]);
            shadowOf(((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(rotations[i]);
            assertEquals(names[i], allData().getString("device_orientation"));
        }
    }
}
