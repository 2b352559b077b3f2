/*
 * Collects device and platform state for a Unity game as JSON strings, and records Play Store
 * install referrer data once in a private shared-preferences file. Nearly every method reads
 * through UnityPlayer.currentActivity, so that activity must exist before calling them. initialize
 * starts a binding to the Play Store referrer service only while the play referrer key is absent.
 * The connection callback writes the referrer, its two timestamps and a false "sent" flag, which
 * getInstallReferrer, setInstallReferrerSent and getInstallReferrerSent then read or update.
 * getAllData and getAllStaticData each fill one JSONObject through helper methods; an exception
 * stops the filling, but the keys put so far are still returned.
 */
package com.zenbevio.analytics;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.provider.Settings;
import android.support.annotation.Keep;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The support Keep annotation stops code-shrinking tools from removing or renaming this class and
 * its members.
 */
@Keep
public class PlatformInfo {

    /**
     * Log tag shared with the nested connection class, which refers to it as PlatformInfo.TAG.
     */
    private static String TAG = "UNITY_PLATFORMINFO";

    /**
     * Placeholder for operator fields that cannot be read, for example below API 22 or for SIM
     * slots other than 0 without READ_PHONE_STATE.
     */
    private static final String NOT_AVAILABLE = "Not Available";
    /**
     * Used for both operator code and name when a SIM slot has no active subscription.
     */
    private static final String SIM_NOT_ACTIVE = "SimCard Inactive";
    /**
     * Returned by isConnectedToVPN without ACCESS_NETWORK_STATE, and by getSimCount when neither
     * slot-count path is usable.
     */
    private static final int PERMISSION_NOT_GRANTED = -1;
    private static final int DEFAULT_RAW_VALUE = -1;
    /**
     * Signal value stored for registered cells of a type that getCellularInfo does not recognise;
     * cid and lac get DEFAULT_RAW_VALUE in that case.
     */
    private static final int DEFAULT_SIGNALSTRENGTH_DBM = Integer.MIN_VALUE;

    /**
     * Name of the preferences file holding all the referrer keys below, read and written by the
     * connection class and by the static referrer methods.
     */
    public static final String INSTALL_REFERRER_SHAREDPREF_NAME = "com.zenbevio.install_referrer";
    public static final String INSTALL_REFERRER_SHAREDPREF_KEY = "install_referrer";
    public static final String INSTALL_REFERRER_PLAY_SHAREDPREF_KEY = "play_install_referrer";
    public static final String INSTALL_BEGIN_PLAY_SHAREDPREF_KEY = "play_install_begin";
    public static final String REFERRER_CLICK_PLAY_SHAREDPREF_KEY = "play_referrer_click";
    public static final String INSTALL_REFERRER_SENT_SHAREDPREF_KEY = "install_referrer_sent";
    /**
     * Keys of the Bundle returned by the Play Store referrer service; the two timestamps are read
     * as longs in seconds.
     */
    private static final String KEY_INSTALL_REFERRER = "install_referrer";
    private static final String KEY_REFERRER_CLICK_TIMESTAMP = "referrer_click_timestamp_seconds";
    private static final String KEY_INSTALL_BEGIN_TIMESTAMP = "install_begin_timestamp_seconds";

    /**
     * getNetworkType writes name(), so JSON values are "WIFI" or "NOT_CONNECTED", never the
     * display string held in network.
     */
    private enum NetworkConnection { WIFI("Wi-Fi"), MOBILE("Mobile-Network"), NOT_CONNECTED("No Network");

        private String network;
        NetworkConnection(String network){
            this.network = network;

        }
    }

    /**
     * getDeviceOrientation returns the value string, which here spells the same as each constant's
     * name.
     */
    private enum Orientation {  Unknown("Unknown"), Portrait("Portrait"), PortraitUpsideDown("PortraitUpsideDown"),
                                LandscapeLeft("LandscapeLeft"), LandscapeRight("LandscapeRight");
        private String value;
        Orientation(String value){
            this.value = value;
        }
    }

    /**
     * Creating an instance starts the work: the constructor either binds to the Play Store service
     * or writes an empty referrer, and onServiceConnected later stores the result and unbinds.
     */
    private static class InstallReferrerServiceConnection implements ServiceConnection {

        private IGetInstallReferrerService mService = null;
        /**
         * The field initializer runs before the constructor body, so currentActivity must be
         * non-null when initialize creates the connection.
         */
        private Context mApplicationContext = UnityPlayer.currentActivity.getApplicationContext();
        private static final String SERVICE_PACKAGE_NAME = "com.android.vending";
        private static final String SERVICE_NAME = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";
        private static final String SERVICE_ACTION_NAME = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        /**
         * Compared with the Play Store package versionCode in isPlayStoreCompatible.
         */
        private static final int PLAY_STORE_MIN_APP_VER = 80837300;

        /**
         * Invoked by the system after bindService succeeds; it asks the service for this app's
         * referrer and stores the reply. No result reaches the caller of initialize directly.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IGetInstallReferrerService.Stub.asInterface(service);

            Bundle paramsBundle = new Bundle();
            paramsBundle.putString("package_name", mApplicationContext.getApplicationContext().getPackageName());

            try {
                Bundle responseBundle = mService.getInstallReferrer(paramsBundle);
                SharedPreferences sharedPref = mApplicationContext.getSharedPreferences(
                        PlatformInfo.INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                // A missing referrer string in the reply is stored as null, which the preferences
                // editor treats as removing the key, so initialize would bind again on a later
                // launch. Missing timestamps come back from getLong as 0.
                editor.putString(PlatformInfo.INSTALL_REFERRER_PLAY_SHAREDPREF_KEY, responseBundle.getString(KEY_INSTALL_REFERRER));
                editor.putLong(PlatformInfo.INSTALL_BEGIN_PLAY_SHAREDPREF_KEY, responseBundle.getLong(KEY_INSTALL_BEGIN_TIMESTAMP));
                editor.putLong(PlatformInfo.REFERRER_CLICK_PLAY_SHAREDPREF_KEY, responseBundle.getLong(KEY_REFERRER_CLICK_TIMESTAMP));
                // A newly stored referrer is marked as not yet sent, so the flag set by
                // setInstallReferrerSent is cleared for fresh data.
                editor.putBoolean(PlatformInfo.INSTALL_REFERRER_SENT_SHAREDPREF_KEY, false);
                // commit writes synchronously, so the values are on disk before the service is
                // unbound.
                editor.commit();

                // On RemoteException nothing is stored, so initialize will try again on a later
                // launch; the connection is unbound either way.
                mApplicationContext.unbindService(this);
            } catch (RemoteException e) {
                Log.w(PlatformInfo.TAG, "RemoteException getting install referrer information");
                mApplicationContext.unbindService(this);
            }
        }

        /**
         * Builds an explicit intent for the Play Store service and binds only if it resolves to
         * the expected package and the Play Store is new enough. A failed bind returns without
         * writing anything, so initialize tries again later. Every other non-throwing path stores
         * an empty referrer, which stops later attempts.
         */
        private InstallReferrerServiceConnection() {
            try {
                Intent serviceIntent = new Intent(SERVICE_ACTION_NAME);
                serviceIntent.setComponent(new ComponentName(SERVICE_PACKAGE_NAME, SERVICE_NAME));

                // verify there is a Service that can receive SERVICE_ACTION_NAME intents
                List<ResolveInfo> intentServices = mApplicationContext.getPackageManager().queryIntentServices(serviceIntent, 0);
                // With the component set explicitly, the query returns only that service, or
                // nothing when it is absent.
                if (null != intentServices && !intentServices.isEmpty()) {
                    // we found the Play Store's Install Referrer Service
                    ResolveInfo resolveInfo = intentServices.get(0);
                    if (resolveInfo.serviceInfo != null) {
                        String packageName = resolveInfo.serviceInfo.packageName;
                        String className = resolveInfo.serviceInfo.name;
                        if (SERVICE_PACKAGE_NAME.equals(packageName) && className != null && isPlayStoreCompatible()) {
                            Intent explicitServiceIntent = new Intent(serviceIntent);
                            boolean connectionResult = mApplicationContext.bindService(explicitServiceIntent, this, Context.BIND_AUTO_CREATE);
                            if (connectionResult) {
                                // success!
                                return;
                            }
                            // Both bind outcomes return here. A false result leaves the
                            // preferences untouched, unlike the incompatible case below.
                            return;
                        } else {
                            // A package-name mismatch, a missing class name or an old Play Store
                            // falls through to storing an empty referrer. A null serviceInfo also
                            // falls through, but without this log line.
                            Log.w(PlatformInfo.TAG, "Play Store missing or incompatible. Version 8.3.73 or later required.");
                        }
                    }
                }

                // no usable install referrer service (Play Store missing or too old):
                // store an empty install referrer string
                SharedPreferences sharedPref = mApplicationContext.getSharedPreferences(INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString(INSTALL_REFERRER_PLAY_SHAREDPREF_KEY, "");
                editor.commit();
            } catch (Exception e) {
                Log.w(PlatformInfo.TAG, e.getMessage());
            }
        }

        /**
         * Example: versionCode 80837300 passes and 80837299 fails. A missing Play Store package
         * raises NameNotFoundException and also yields false.
         */
        private boolean isPlayStoreCompatible() {
            PackageManager pm = mApplicationContext.getPackageManager();

            try {
                PackageInfo info = pm.getPackageInfo(SERVICE_PACKAGE_NAME, PackageManager.GET_META_DATA);
                int versionCode = info.versionCode;
                if (versionCode >= PLAY_STORE_MIN_APP_VER) {
                    // minimum Play Store version with the Install Referrer service
                    return true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // will return false below
            }

            return false;
        }

        /**
         * Nothing to clean up: the connection is unbound after its single request.
         */
        public void onServiceDisconnected(ComponentName name) {

        }
    }

    /**
     * Named preferences are per app, so reading them through the activity sees the same file the
     * connection writes through the application context. Once the play key exists, even as an
     * empty string, no further binding happens. The result arrives asynchronously, after this
     * returns.
     */
    public static void initialize() {
        SharedPreferences sharedPref =
                UnityPlayer.currentActivity.getSharedPreferences(PlatformInfo.INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE);

        if(!sharedPref.contains(PlatformInfo.INSTALL_REFERRER_PLAY_SHAREDPREF_KEY)) {
            new InstallReferrerServiceConnection();
        }
    }

    /**
     * Returns one JSON object of values that change between calls. getBatteryInfo writes
     * battery_temperature and battery_level, and the later puts overwrite them with freshly read
     * values under the same keys. getNetworkType swallows its own exceptions, but an exception
     * from any other step skips every key after it.
     */
    public static String getAllData() {

        JSONObject platformInfo = new JSONObject();

        try {

            List<String> networkOperatorNamesList = new ArrayList<>();
            List<String> networkOperatorsList = new ArrayList<>();

            // The two lists are filled in parallel, index i holding slot i's operator code and
            // name, and are wrapped into arrays further down.
            getNetworkOperatorInfo(networkOperatorsList, networkOperatorNamesList);
            getBatteryInfo(platformInfo);
            getNetworkType(platformInfo);
            getCellularInfo(platformInfo);

            platformInfo.put("network_operator_names", new JSONArray(networkOperatorNamesList));
            platformInfo.put("network_operator", new JSONArray(networkOperatorsList));
            platformInfo.put("sim_operator_name", getSimOperatorName());
            // Stored as 1 or 0 rather than a boolean.
            platformInfo.put("airplane_mode", isAirplaneModeTurnedOn()? 1: 0);
            platformInfo.put("battery_temperature", getBatteryTemperature());
            platformInfo.put("battery_level", getBatteryLevel());
            platformInfo.put("available_storage", getAvailableStorage());
            // 1 connected or connecting, 0 not, -1 without ACCESS_NETWORK_STATE.
            platformInfo.put("vpn_connection", isConnectedToVPN());
            platformInfo.put("device_orientation",getDeviceOrientation());
            platformInfo.put("user_granted_permissions",new JSONArray(getUserGrantedPermissions()));
        }catch (Exception e) {
            Log.e(TAG, "Exception occurred while getting all data " + e.getMessage());
        }
        return  platformInfo.toString();
    }

    /**
     * Values that do not change while the app runs: storage in KB, RAM in KB, and the requested
     * and granted permission lists. An exception leaves later keys out.
     */
    public static String getAllStaticData() {

        JSONObject  staticData = new JSONObject();

        try {
            staticData.put("device_storage_capacity",getTotalStorageCapacity());
            staticData.put("device_ram", getTotalDeviceRAM());
            staticData.put("requested_permissions",new JSONArray(Arrays.asList(getRequestedPermissions())));
            staticData.put("user_granted_permissions",new JSONArray(getUserGrantedPermissions()));
        }catch (Exception e) {
            Log.e(TAG, "Exception occurred while getting static information" + e.getMessage());
        }
        return staticData.toString();
    }

    /**
     * Sums six summary memory stats of the current process, reported in kilobytes. For example
     * 20000 java heap plus 30000 native heap plus 10000 each of the other four gives 90000.
     * Returns -1 below API 23. A missing stat makes parseInt throw NumberFormatException, which
     * this method does not catch.
     */
    public static long getUsedRAM() {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return -1;
        } else {
            ActivityManager activityManager =
                    (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);

            Debug.MemoryInfo[] memInfo = activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});

            Map<String, String> map = memInfo[0].getMemoryStats();

            int java_heap = Integer.parseInt(map.get("summary.java-heap"));
            int native_heap = Integer.parseInt(map.get("summary.native-heap"));
            int graphics = Integer.parseInt(map.get("summary.graphics"));
            int stack = Integer.parseInt(map.get("summary.stack"));
            int code = Integer.parseInt(map.get("summary.code"));
            int others = Integer.parseInt(map.get("summary.private-other"));

            return (java_heap + native_heap + graphics + stack + code + others );
        }

    }

    public static int isConnectedToVPN() {
        if(hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            ConnectivityManager cm = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Looks only at the VPN network type; with no such network the result is 0.
            NetworkInfo vpn = cm.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            return vpn != null && vpn.isConnectedOrConnecting()? 1: 0;
        } else {
           return PERMISSION_NOT_GRANTED;
        }
    }

    /**
     * totalMem is in bytes, and the integer division happens in long before widening to float. For
     * example 4,000,000,000 bytes gives 3,906,250 KB.
     */
    public static float getTotalDeviceRAM() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.totalMem / 1024;
    }


    /**
     * Total size of the data partition in KB, block count times block size divided by 1024.
     * Returns -1 below API 18, where the long-returning StatFs methods do not exist.
     */
    public static float getTotalStorageCapacity() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            return (totalBlocks * blockSize)/1024;
        }
        else return -1;
    }

    /**
     * Passing a null receiver registers nothing and returns the last sticky battery intent.
     * Temperature is in tenths of a degree Celsius, so 325 becomes 32.5. Level over scale gives a
     * fraction, so 57/100 becomes 0.57. An unlisted status code leaves battery_status out.
     */
    private static void getBatteryInfo(JSONObject jsonObject) throws JSONException {

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = UnityPlayer.currentActivity.registerReceiver(null, ifilter);

        int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        jsonObject.put("battery_temperature", temperature / 10.0f);
        // If both extras are missing, -1 / -1.0 gives 1.0, so the -1 defaults do not yield a
        // negative level.
        jsonObject.put("battery_level", level / (float) scale);

        switch (status) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                jsonObject.put("battery_status", "Charging");
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                jsonObject.put("battery_status", "Discharging");
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                jsonObject.put("battery_status", "NotCharging");
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                jsonObject.put("battery_status", "Full");
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                jsonObject.put("battery_status", "Unknown");
                break;
        }
    }

    /**
     * Same sticky-intent read as getBatteryInfo, returning only the temperature in degrees
     * Celsius.
     */
    public static float getBatteryTemperature(){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryChangedIntent = UnityPlayer.currentActivity.registerReceiver(null, ifilter);
        int temperature = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        return temperature / 10.0f;
    }

    /**
     * Same fraction as in getBatteryInfo; for example level 45 of scale 100 returns 0.45.
     */
    public static float getBatteryLevel(){
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = UnityPlayer.currentActivity.registerReceiver(null, ifilter);
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return level / (float) scale;
    }

    /**
     * Public JSON-string form of the cellular helper; on an exception the keys written so far are
     * still returned.
     */
    public static String getCellularInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            getCellularInfo(jsonObject);
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while getting cellular data " + e.getMessage());
        }
        return jsonObject.toString();
    }

    /**
     * Needs API 17 and either location permission. It counts registered cells first to size four
     * parallel arrays, so index i in each array describes the same cell. Example: three cells, of
     * which an LTE and a GSM cell are registered, gives arrays of length 2 in list order. Any path
     * without registered cells still writes the four keys as empty arrays.
     */
    private static void getCellularInfo(JSONObject jsonObject) throws JSONException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                        hasPermission(Manifest.permission.ACCESS_FINE_LOCATION))) {
            List<CellInfo> cellInfoList = getTelephonyManager().getAllCellInfo();
            // getAllCellInfo can return null, for example when no cell data is available; that
            // case falls through to the empty arrays.
            if (cellInfoList != null) {
                int numRegistered = 0;
                for (CellInfo cellInfo : cellInfoList) {
                    if (cellInfo.isRegistered()) {
                        numRegistered++;
                    }
                }

                if (numRegistered > 0) {
                    String[] cellType = new String[numRegistered];
                    int[] cellSignalStrengthArray = new int[numRegistered];
                    int[] cellCid = new int[numRegistered];
                    int[] cellLac = new int[numRegistered];

                    int index = 0;
                    for (CellInfo cellInfo : cellInfoList) {
                        if (cellInfo.isRegistered()) {
                            // The cid and lac arrays hold a different identity pair per radio
                            // type: cid and lac for GSM and WCDMA, CI and TAC for LTE, base
                            // station id and network id for CDMA.
                            if (cellInfo instanceof CellInfoGsm) {
                                cellType[index] = "GSM";
                                cellSignalStrengthArray[index] = ((CellInfoGsm) cellInfo).getCellSignalStrength().getDbm();
                                cellCid[index] = ((CellInfoGsm) cellInfo).getCellIdentity().getCid();
                                cellLac[index] = ((CellInfoGsm) cellInfo).getCellIdentity().getLac();
                            } else if (cellInfo instanceof CellInfoLte) {
                                cellType[index] = "LTE";
                                cellSignalStrengthArray[index] = ((CellInfoLte) cellInfo).getCellSignalStrength().getDbm();
                                cellCid[index] = ((CellInfoLte) cellInfo).getCellIdentity().getCi();
                                cellLac[index] = ((CellInfoLte) cellInfo).getCellIdentity().getTac();
                            } else if (cellInfo instanceof CellInfoCdma) {
                                cellType[index] = "CDMA";
                                cellSignalStrengthArray[index] = ((CellInfoCdma) cellInfo).getCellSignalStrength().getDbm();
                                cellCid[index] = ((CellInfoCdma) cellInfo).getCellIdentity().getBasestationId();
                                cellLac[index] = ((CellInfoCdma) cellInfo).getCellIdentity().getNetworkId();
                            } else if (cellInfo instanceof CellInfoWcdma) {
                                cellType[index] = "WCDMA";
                                cellSignalStrengthArray[index] = ((CellInfoWcdma) cellInfo).getCellSignalStrength().getDbm();
                                cellCid[index] = ((CellInfoWcdma) cellInfo).getCellIdentity().getCid();
                                cellLac[index] = ((CellInfoWcdma) cellInfo).getCellIdentity().getLac();
                            } else {
                                cellType[index] = "";
                                cellSignalStrengthArray[index] = DEFAULT_SIGNALSTRENGTH_DBM;
                                cellCid[index] = DEFAULT_RAW_VALUE;
                                cellLac[index] = DEFAULT_RAW_VALUE;
                            }

                            // index advances only for registered cells, matching the count used to
                            // size the arrays.
                            index++;
                        }
                    }

                    jsonObject.put("cell_type", new JSONArray(cellType));
                    jsonObject.put("cell_signal_strength", new JSONArray(cellSignalStrengthArray));
                    jsonObject.put("cell_cid", new JSONArray(cellCid));
                    jsonObject.put("cell_lac", new JSONArray(cellLac));

                    return;
                }
            }
        }
        jsonObject.put("cell_type", new JSONArray());
        jsonObject.put("cell_signal_strength", new JSONArray());
        jsonObject.put("cell_cid", new JSONArray());
        jsonObject.put("cell_lac", new JSONArray());
    }

    /**
     * Reports the stored referrer fields under their preference key names, defaulting strings to
     * "" and timestamps to -1 when absent. A Play Store reply without timestamps shows 0 rather
     * than -1, because the callback stores getLong's 0.
     */
    public static String getInstallReferrer() {
        SharedPreferences sharedPref = UnityPlayer.currentActivity.getSharedPreferences(INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(INSTALL_REFERRER_SHAREDPREF_KEY, sharedPref.getString(INSTALL_REFERRER_SHAREDPREF_KEY, ""));
            jsonObject.put(INSTALL_REFERRER_PLAY_SHAREDPREF_KEY, sharedPref.getString(INSTALL_REFERRER_PLAY_SHAREDPREF_KEY, ""));
            jsonObject.put(INSTALL_BEGIN_PLAY_SHAREDPREF_KEY, sharedPref.getLong(INSTALL_BEGIN_PLAY_SHAREDPREF_KEY, -1));
            jsonObject.put(REFERRER_CLICK_PLAY_SHAREDPREF_KEY, sharedPref.getLong(REFERRER_CLICK_PLAY_SHAREDPREF_KEY, -1));
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while getting network type " + e.getMessage());
        }
        return jsonObject.toString();
    }

    /**
     * Sets the sent flag to true. onServiceConnected resets it to false whenever it stores new
     * referrer data.
     */
    public static void setInstallReferrerSent() {
        SharedPreferences sharedPref = UnityPlayer.currentActivity.getSharedPreferences(INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(INSTALL_REFERRER_SENT_SHAREDPREF_KEY, true);
        editor.commit();
    }

    /**
     * Defaults to false when no flag has been written yet.
     */
    public static boolean getInstallReferrerSent() {
        SharedPreferences sharedPref = UnityPlayer.currentActivity.getSharedPreferences(INSTALL_REFERRER_SHAREDPREF_NAME, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(INSTALL_REFERRER_SENT_SHAREDPREF_KEY, false);
    }

    /**
     * Free space on the data partition in KB, counting only blocks available to the app; -1 below
     * API 18.
     */
    private static long getAvailableStorage() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            return (availableBlocks * blockSize) / 1024;
        } else return -1;
    }

    private static TelephonyManager getTelephonyManager() {
        return (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static SubscriptionManager getSubscriptionManager() {
        return (SubscriptionManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }

    /**
     * The SIM operator name is returned only when the SIM state is READY; any other state,
     * including no SIM, gives NOT_AVAILABLE.
     */
    private static String getSimOperatorName() {
        TelephonyManager telephonyManager = getTelephonyManager();
        if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            return telephonyManager.getSimOperatorName();
        } else {
            return NOT_AVAILABLE;
        }
    }

    /**
     * Checks this app's own package through PackageManager, which reports whether the permission
     * is currently granted to it.
     */
    private static boolean hasPermission(String permission) {
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        return pm.checkPermission(permission, UnityPlayer.currentActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * On API 23 and above this is the number of phone slots and needs no permission, so empty
     * slots still get an entry. On API 22 it needs READ_PHONE_STATE and counts active
     * subscriptions. Otherwise it returns -1, which sends getNetworkOperatorInfo down its
     * single-entry fallback.
     */
    private static int getSimCount() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getTelephonyManager().getPhoneCount();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            return getSubscriptionManager().getActiveSubscriptionInfoCount();
        } else {
            return PERMISSION_NOT_GRANTED;
        }
    }

    private static String[] getRequestedPermissions() {
        try {
            PackageInfo pInfo = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
            return pInfo.requestedPermissions;
        } catch(Exception ex) {
            Log.d(TAG,"Unable to get the package name : " + ex.getMessage());
            return new String[] {};
        }
    }

    /**
     * Returns a two-element array, operator code first and name second. MCC and MNC are each
     * zero-padded to three digits, so mcc 310 and mnc 26 give "310026". Without READ_PHONE_STATE
     * only slot 0 gets TelephonyManager values, and every other slot, as well as any call below
     * API 22, gets NOT_AVAILABLE.
     */
    private static String[] getNetworkOperatorAndNameForSlot(int slot) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if(hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                SubscriptionInfo sInfo = getSubscriptionManager().getActiveSubscriptionInfoForSimSlotIndex(slot);
                if (sInfo != null) {
                    return new String[] {
                            String.format("%03d%03d", sInfo.getMcc(), sInfo.getMnc()),
                            sInfo.getCarrierName().toString() };
                } else {
                    return new String[] { SIM_NOT_ACTIVE, SIM_NOT_ACTIVE };
                }
            } else {
                if (slot == 0) {
                    TelephonyManager tm = getTelephonyManager();
                    return new String[] { tm.getNetworkOperator(), tm.getNetworkOperatorName() };
                }
            }
        }
        return new String[] { NOT_AVAILABLE, NOT_AVAILABLE };
    }

    /**
     * When the count is positive, appends one entry per slot in slot order, keeping both lists the
     * same length. A count of 0 or -1 adds a single entry taken from TelephonyManager instead.
     */
    private static void getNetworkOperatorInfo(List<String> networkOperators, List<String> networkOperatorNames) {
        int simCount = getSimCount();

        if (simCount != PERMISSION_NOT_GRANTED && simCount > 0) {
            for (int iSim = 0; iSim < simCount; iSim++) {
                String[] networkOperatorAndName = getNetworkOperatorAndNameForSlot(iSim);
                networkOperators.add(networkOperatorAndName[0]);
                networkOperatorNames.add(networkOperatorAndName[1]);
            }
        }
        else {
            networkOperators.add(getTelephonyManager().getNetworkOperator());
            networkOperatorNames.add(getTelephonyManager().getNetworkOperatorName());
        }
    }

    /**
     * Groups raw TelephonyManager network type codes into generation labels. Any code not listed,
     * including unknown or newer types, maps to "Unknown".
     */
    private static String getNetworkTypeMapping(int networkType) {
        switch (networkType) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "LTE";
            default:
                return "Unknown";
        }
    }

    /**
     * Writes nothing without ACCESS_NETWORK_STATE. An active network that is neither Wi-Fi nor
     * mobile gets only active_network_raw. Without an active network, all three keys get the
     * NOT_CONNECTED name or -1.
     */
    private static void getNetworkType(JSONObject jsonObject) {
        try {
            if (hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
                ConnectivityManager connManager = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    int activeNetworkRaw = activeNetwork.getType();
                    jsonObject.put("active_network_raw", activeNetworkRaw);
                    if (activeNetworkRaw == ConnectivityManager.TYPE_WIFI) {
                        jsonObject.put("network_type", NetworkConnection.WIFI.name());
                        jsonObject.put("cellular_network_raw", -1);
                    } else if (activeNetworkRaw == ConnectivityManager.TYPE_MOBILE) {
                        // For mobile data, the label comes from getNetworkTypeMapping and the raw
                        // code is kept alongside it. For example LTE gives "LTE" together with its
                        // numeric code.
                        int typeRawValue = getTelephonyManager().getNetworkType();
                        jsonObject.put("network_type", getNetworkTypeMapping(typeRawValue));
                        jsonObject.put("cellular_network_raw", typeRawValue);
                    }
                }else {
                    jsonObject.put("network_type", NetworkConnection.NOT_CONNECTED.name());
                    jsonObject.put("active_network_raw", -1);
                    jsonObject.put("cellular_network_raw", -1);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception occurred while getting network type " + e.getMessage());
        }
    }

    /**
     * Reads the global airplane-mode key name through Settings.System with default 0; any non-zero
     * value counts as on.
     */
    private static boolean isAirplaneModeTurnedOn() {
        return Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Combines the configuration orientation with display rotation: 90 or 270 degrees turn a phone
     * to landscape and a landscape tablet to portrait. Any non-portrait configuration is treated
     * as landscape.
     */
    private static String getDeviceOrientation(){
        Display display = ((WindowManager) UnityPlayer.currentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int orientation = UnityPlayer.currentActivity.getResources().getConfiguration().orientation;
        // Example: a portrait configuration at ROTATION_90 returns PortraitUpsideDown, while a
        // landscape configuration at ROTATION_90 returns LandscapeLeft.
        if(orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            switch (display.getRotation())
            {
                case Surface.ROTATION_0:
                case Surface.ROTATION_270:
                    return Orientation.Portrait.value;
                case Surface.ROTATION_180:
                case Surface.ROTATION_90:
                    return Orientation.PortraitUpsideDown.value;
            }
        }
        else
        {
            switch (display.getRotation())
            {
                case Surface.ROTATION_0:
                case Surface.ROTATION_90:
                    return Orientation.LandscapeLeft.value;
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    return Orientation.LandscapeRight.value;
            }
        }

        // Reached only if getRotation returns a value outside the four Surface constants.
        return Orientation.Unknown.value;
    }

    /**
     * Walks requestedPermissions alongside the parallel requestedPermissionsFlags array and keeps
     * the entries whose GRANTED bit is set. requestedPermissions is null when the manifest
     * requests nothing; the resulting exception is caught, and the list comes back empty.
     */
    private static List<String> getUserGrantedPermissions(){
        List<String> grantedPermissions = new ArrayList<String>();
        try {
            PackageInfo pi = UnityPlayer.currentActivity.getPackageManager()
                    .getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_PERMISSIONS);
            for (int i=0; i<pi.requestedPermissions.length; i++) {
                if((pi.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0){
                    grantedPermissions.add(pi.requestedPermissions[i]);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG,"Exception occurred while looking up the granted permissions list");
        }
        return grantedPermissions;
    }
}
