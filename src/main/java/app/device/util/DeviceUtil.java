/*
 * Collects device, telephony, network, storage and location facts on Android and provides small
 * byte, HTTP-redirect, timestamp-header, compression and JSON helpers around them. Most readers
 * take a Context and, on a null context, a missing system service, a missing permission or a
 * caught exception, return a neutral value such as "", -1, 0, null or a zero-filled array, sending
 * the exception to printException. Shared public static fields carry state between calls:
 * initialized gates dispatchEvent, debugEnabled and exceptionLogEnabled gate the two logging
 * helpers, and extraData is filled by trackMessage on login. trackMessage builds a JSON event from
 * a Message2 and hands it to dispatchEvent, which validates it and posts it to the EventDispatcher
 * handler. buildTimestampId writes the header that isValidTimestamp, sliceBytes, findByteIndex and
 * isExpired read back.
 */
package app.device.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityTdscdma;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import com.dallatro.adserving.sdk.apiadapter.IAdapterFactory;
import com.dallatro.sdk.core.thirdparty.msa.MsaHelper;

import app.event.EventDispatcher;
import app.http.HttpCallback;
import app.http.HttpMethod;
import app.http.HttpRequest;
import app.ids.msa.MsaIdsCollector;
import app.message.Message2;
import app.message.impl.AccountActivateMsg;
import app.message.impl.AccountInfullMsg;
import app.message.impl.CustomEventMsg;
import app.message.impl.EffectiveUserMsg;
import app.sensor.LocationCallback;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtil {
    /**
     * Lazily created by getExtraData; trackMessage writes userId, loginType and loginTime (in
     * seconds) into it after a login event, and anything holding the map sees those entries.
     */
    public static Map<String, Object> extraData;
    /**
     * Must be true before dispatchEvent forwards anything; while false every event is dropped with
     * only an error log.
     */
    public static boolean initialized;
    public static IAdapterFactory adapterFactory;
    /**
     * Controls logException and logDebug only; printException is controlled separately by
     * exceptionLogEnabled.
     */
    public static boolean debugEnabled;
    public static boolean debugMode;
    /**
     * Controls printException, which most device readers in this class use for their caught
     * exceptions.
     */
    public static boolean exceptionLogEnabled;
    public static boolean reportEnabled;

    /**
     * Does nothing for null or empty data. The HttpRequest object is not kept, so any sending must
     * happen from its constructor; retry and cb are passed through untouched. An exception while
     * building the request goes to logException and is not reported to the caller or to cb by this
     * method.
     */
    public static void sendReport(String data, int retry, HttpCallback cb) {
        if (TextUtils.isEmpty(data)) return;
        try {
            new HttpRequest("https://report.example/api/v2/report", data, null, retry, cb);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Prints the stack trace only when debugEnabled is set; a null exception is ignored.
     */
    public static void logException(Exception e) {
        if (debugEnabled && e != null) {
            e.printStackTrace();
        }
    }

    /**
     * Writes at debug level under the "SdkEvent" tag, and only when debugEnabled is set.
     */
    public static void logDebug(String msg) {
        if (debugEnabled) {
            Log.d("SdkEvent", msg);
        }
    }

    /**
     * Returns the index of the first byte equal to b, or -1. The byte is sign-extended and
     * compared with the char's code, so only characters 0 to 127 can ever match. Example: the
     * bytes of "123-45 " searched for ' ' give 6. A null array throws NullPointerException.
     */
    public static int findByteIndex(byte[] data, char b) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Validates and queues one event string. The do/while(false) acts as a breakable block: each
     * failed check sets errorMsg and breaks, and the single Log.e after the loop reports it.
     * Checks run in order: SDK initialized, string non-empty, string parses as a JSON object.
     */
    public static void dispatchEvent(String eventMsg) {
        String errorMsg = null;
        do {
            if (!initialized) {
                errorMsg = "注意：请先初始化SDK！！！";
                break;
            }
            if (TextUtils.isEmpty(eventMsg)) {
                errorMsg = "param error! eventMsg is empty";
                break;
            }
            try {
                // The parsed object is thrown away; it only proves the text is a JSON object, and
                // the original string is what gets sent.
                new JSONObject(eventMsg);
                errorMsg = null;
            } catch (JSONException e) {
                errorMsg = "param error! eventMsg is not a JsonObject";
                break;
            }
            EventDispatcher dispatcher = EventDispatcher.getInstance();
            try {
                // The handler receives a Message whose what is 0 and whose obj is the raw JSON
                // string; a failure here goes to logException and leaves errorMsg null, so no
                // error-level line is written.
                Message message = new Message();
                message.obj = eventMsg;
                dispatcher.handler.sendMessage(message);
            } catch (Exception e) {
                logException(e);
            }
        } while (false);

        if (errorMsg != null) {
            Log.e("SdkEvent", errorMsg);
        }
    }

    /**
     * gpsType is the provider name handed straight to isProviderEnabled, for example
     * LocationManager.GPS_PROVIDER. Null context, missing service or an exception all give false;
     * the exception is logged regardless of the debug flags.
     */
    public static boolean isGpsProviderEnabled(Context context, String gpsType) {
        if (context == null) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        try {
            return locationManager.isProviderEnabled(gpsType);
        } catch (Exception e) {
            Log.e("SdkCore", String.format("DeviceUtil geLocationByGpsType failed. gpsType = %s, errorMsg = %s", gpsType, e.getLocalizedMessage()));
        }
        return false;
    }

    /**
     * Never returns null: a null context, a failed lookup or a null setting value all give "".
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        if (context == null) {
            return "";
        }
        String androidId = "";
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            printException(e);
        }
        if (androidId == null) {
            androidId = "";
        }
        return androidId;
    }

    /**
     * Blocks the calling thread for up to 5 seconds while MsaHelper reports identifiers to
     * MsaIdsCollector, which shares the latch and the builder with this method. The builder is
     * read after the wait whether or not the collector has counted down, so a slow or failed
     * collector yields "" or whatever it has written by then.
     */
    public static String getMsaIds(Context context) {
        if (context == null) {
            Log.e("SdkCore", "param error! getMsaIdInfoSync context is null");
            return "";
        }
        // Thrown before the try block, so a main-thread call reaches the caller as an exception
        // instead of being swallowed.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("getMsaIdInfo() 不能在主线程调用");
        }
        final StringBuilder builder = new StringBuilder();
        try {
            final CountDownLatch latch = new CountDownLatch(1);
            MsaHelper msaHelper = new MsaHelper(new MsaIdsCollector(latch, builder));
            msaHelper.getDeviceIds(context);
            try {
                // The boolean returned by await is ignored, so a timeout and a completed
                // collection take the same path.
                latch.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                printException(ie);
            }
        } catch (Exception e) {
            printException(e);
        }
        return builder.toString();
    }

    /**
     * Chooses by API level: below O reads Build.SERIAL, from O up to P calls Build.getSerial only
     * when READ_PHONE_STATE is granted, and on Q or later nothing is read and "" is returned. A
     * null result becomes "".
     */
    public static String getSerialNumber(Context context) {
        if (context == null) {
            return "";
        }
        String sn = "";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                sn = Build.SERIAL;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    sn = Build.getSerial();
                }
            }
        } catch (Exception e) {
            printException(e);
        }
        if (sn == null) {
            sn = "";
        }
        return sn;
    }

    /**
     * Returns two slots, index 0 and 1, each never null and "" when unknown. Nothing is read on Q
     * or later, and below Q a missing READ_PHONE_STATE returns both empty.
     */
    @SuppressLint("HardwareIds")
    public static String[] getDeviceIds(Context context) {
        String[] ids = new String[]{"", ""};
        if (context == null) {
            return ids;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return ids;
        }
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (!hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    return ids;
                }
            }
            // Below M only the single-slot getDeviceId fills index 0; from M through O (API 26)
            // both slots use getDeviceId(slot); on API 27 and 28 getImei is tried when getDeviceId
            // gave nothing for both slots.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ids[0] = tm.getDeviceId();
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                ids[0] = tm.getDeviceId(0);
                ids[1] = tm.getDeviceId(1);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                ids[0] = tm.getDeviceId(0);
                ids[1] = tm.getDeviceId(1);
                if (TextUtils.isEmpty(ids[0]) && TextUtils.isEmpty(ids[1])) {
                    ids[0] = tm.getImei(0);
                    ids[1] = tm.getImei(1);
                }
            }
        } catch (Exception e) {
            printException(e);
        }
        if (ids[0] == null) {
            ids[0] = "";
        }
        if (ids[1] == null) {
            ids[1] = "";
        }
        return ids;
    }

    /**
     * Reads the subscriber id only below Q and only with READ_PHONE_STATE; every other case,
     * including a null result, gives "".
     */
    public static String getSubscriberId(Context context) {
        if (context == null) {
            return "";
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String subscriberId = "";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (hasPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                    subscriberId = tm.getSubscriberId();
                }
            }
        } catch (Exception e) {
            printException(e);
        }
        if (subscriberId == null) {
            subscriberId = "";
        }
        return subscriberId;
    }

    /**
     * Returns {free, total} in bytes for the data partition, or {0, 0} if StatFs fails. Free uses
     * the blocks available to the app, not all free blocks. Example: 1,000,000 blocks of 4096
     * bytes give a total of 4,096,000,000. From JELLY_BEAN_MR2 the long getters are used; earlier
     * the int getters are widened to long before multiplying.
     */
    public static long[] getStorageInfo() {
        long[] arr = new long[2];
        try {
            StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
            long blockCount;
            long availableBlocks;
            long blockSize;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockCount = stat.getBlockCountLong();
                availableBlocks = stat.getAvailableBlocksLong();
                blockSize = stat.getBlockSizeLong();
            } else {
                blockCount = stat.getBlockCount();
                availableBlocks = stat.getAvailableBlocks();
                blockSize = stat.getBlockSize();
            }
            long totalSize = blockCount * blockSize;
            long freeSize = availableBlocks * blockSize;
            arr[0] = freeSize;
            arr[1] = totalSize;
        } catch (Exception e) {
            printException(e);
        }
        return arr;
    }

    /**
     * Returns {available, total} RAM in bytes from ActivityManager.MemoryInfo; total stays 0 below
     * JELLY_BEAN, and both stay 0 on a null context, missing service or exception.
     */
    public static long[] getMemoryInfo(Context context) {
        long[] arr = new long[2];
        if (context == null) {
            return arr;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return arr;
        }
        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(memoryInfo);
            arr[0] = memoryInfo.availMem;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                arr[1] = memoryInfo.totalMem;
            }
        } catch (Exception e) {
            printException(e);
        }
        return arr;
    }

    /**
     * Returns the cached fix of the preferred enabled provider, or null when there is none,
     * permission is missing or anything fails.
     */
    @Nullable
    public static Location getLocation(Context context) {
        if (context == null) {
            return null;
        }
        LocationManager locationManager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        try {
            // From M on both fine and coarse location must be granted; if either is missing the
            // method returns null without asking any provider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        !hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    return null;
                }
            }
            String provider;
            @SuppressLint("MissingPermission") List<String> providers =
                    locationManager.getProviders(true);
            // Among enabled providers GPS wins over network; with neither enabled the method logs
            // a warning and returns null.
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            } else {
                Log.w("SdkCore", "getLocation 未找到定位器");
                return null;
            }
            @SuppressLint("MissingPermission") Location location =
                    locationManager.getLastKnownLocation(provider);
            // With no cached fix, updates are requested every 3000 ms or 1 m and null is returned;
            // a new fix, if any, arrives at the LocationCallback and can only show up in a later
            // call through getLastKnownLocation. This overload uses the calling thread's Looper,
            // so on a thread without one it throws and the catch returns null.
            if (location == null) {
                locationManager.requestLocationUpdates(provider, 3000L, 1.0f,
                        new LocationCallback());
            }
            return location;
        } catch (Exception e) {
            printException(e);
        }
        return null;
    }

    /**
     * Returns the battery charge percentage from BATTERY_PROPERTY_CAPACITY on Lollipop and later,
     * and -1 below Lollipop, on a null context or with no BatteryManager. Exceptions are not
     * caught here.
     */
    public static int getBatteryLevel(Context context) {
        if (context == null) {
            return -1;
        }
        int level = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager manager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (manager == null) {
                return -1;
            }
            level = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        return level;
    }

    /**
     * Maps the current connection's RSSI into 5 buckets, so the result is 0 to 4; -1 means null
     * context, no WifiManager or a failure while reading. The application context is used for the
     * Wi-Fi service lookup.
     */
    public static int getWifiSignalLevel(Context context) {
        if (context == null) {
            return -1;
        }
        int level = -1;
        WifiManager wifiManager =
                (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            return -1;
        }
        try {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
        } catch (Exception e) {
            printException(e);
        }
        return level;
    }

    public static int getTimezoneOffset() {
        int offset = 0;
        try {
            Calendar calendar = Calendar.getInstance(Locale.getDefault());
            // Sums the zone offset and the current daylight-saving offset and converts
            // milliseconds to seconds east of UTC. Example: a UTC+8 zone without DST gives
            // (28,800,000 + 0) / 1000 = 28800. Failure leaves 0, which cannot be told apart from
            // UTC.
            offset = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 1000;
        } catch (Exception e) {
            printException(e);
        }
        return offset;
    }

    /**
     * Picks a source by API level: below M the WifiInfo address, on M the sysfs files, on N
     * through P the network interfaces, and on Q or later "" without reading anything. On M the
     * value comes straight from readMacFromFile, which can be null when no file could be read.
     */
    public static String getMacAddress(Context context) {
        if (context == null) {
            return "";
        }
        String mac = "";
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null) {
                    return mac;
                }
                try {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    if (info != null) {
                        mac = info.getMacAddress();
                    }
                } catch (Exception e) {
                    printException(e);
                }
                if (mac == null) {
                    return "";
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mac = readMacFromFile();
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return mac;
                } else {
                    mac = getMacFromInterfaces();
                }
            }
        } catch (Exception e) {
            printException(e);
        }
        return mac;
    }

    /**
     * Walks interfaces in enumeration order and stops at the first one named wlan0 or eth0,
     * case-insensitively; if that interface has no hardware address the result is "" even when the
     * other name would have one. No match gives "".
     */
    public static String getMacFromInterfaces() {
        String mac = "";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface
                    .getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface nif = interfaces.nextElement();
                if (nif.getName().equalsIgnoreCase("wlan0") ||
                        nif.getName().equalsIgnoreCase("eth0")) {
                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null || macBytes.length == 0) {
                        return mac;
                    }
                    StringBuilder builder = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte is printed as two uppercase hex digits plus a colon, and the
                        // trailing colon is removed below. Example: bytes 0x02, 0x00, 0xAB give
                        // "02:00:AB"; a negative byte prints as its unsigned value.
                        builder.append(String.format("%02X:", b));
                    }
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    mac = builder.toString();
                    return mac;
                }
            }
        } catch (Exception e) {
            printException(e);
        }

        return mac;
    }

    /**
     * Tries three sysfs paths in order and returns the first line read that is non-empty. Each
     * attempt starts from null, so when every path fails the result is null rather than "", while
     * empty files give "".
     */
    public static String readMacFromFile() {
        String mac = "";
        try {
            String[] filePath = new String[]{
                    "/sys/class/net/wlan0/address",
                    "/sys/class/net/eth0/address",
                    "/sys/devices/virtual/net/wlan0/address"
            };

            for (String path : filePath) {
                mac = null;
                FileReader reader = null;
                BufferedReader input = null;
                try {
                    reader = new FileReader(path);
                    input = new BufferedReader(reader, 1024);
                    mac = input.readLine();
                } catch (Exception e) {
                    printException(e);
                } finally {
                    try {
                        if (reader != null) {
                            reader.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (Exception e) {
                        printException(e);
                    }
                }

                // A non-empty first line stops the search; later paths are not read.
                if (!TextUtils.isEmpty(mac)) {
                    break;
                }
            }
        } catch (Exception e) {
            printException(e);
        }
        return mac;
    }

    /**
     * Creates the shared map on first use and returns that same instance on every later call.
     */
    public static Map<String, Object> getExtraData() {
        if (extraData == null) {
            extraData = new HashMap<>();
        }
        return extraData;
    }

    /**
     * Size in pixels; from JELLY_BEAN_MR1 the real size including system decorations, earlier the
     * size available to the app. A null context, missing WindowManager or failure leaves (0, 0).
     */
    public static Point getScreenSize(Context context) {
        Point point = new Point();
        if (context == null) {
            return point;
        }
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return point;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                wm.getDefaultDisplay().getRealSize(point);
            } else {
                wm.getDefaultDisplay().getSize(point);
            }
        } catch (Exception e) {
            printException(e);
        }
        return point;
    }

    /**
     * True only on P or later, only for an Activity, and only once its decor view is attached so
     * root insets exist; then it requires a display cutout whose top safe inset is above 0. Any
     * other context, including an application context, gives false.
     */
    public static boolean hasNotch(Context context) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                return false;
            }
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                WindowInsets insets =
                        activity.getWindow().getDecorView().getRootWindowInsets();
                if (insets != null) {
                    return insets.getDisplayCutout() != null && insets.getDisplayCutout().getSafeInsetTop() > 0;
                }
            }
        } catch (Exception e) {
            printException(e);
        }
        return false;
    }

    /**
     * Returns 0 when there is no context, no connection or the active network is not cellular,
     * including on Wi-Fi. For cellular it returns the TelephonyManager network-type constant, such
     * as NETWORK_TYPE_LTE: below Q taken from the NetworkInfo subtype, on Q and later from
     * TelephonyManager.getNetworkType.
     */
    public static int getNetworkType(Context context) {
        if (context == null) {
            return 0;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return 0;
        }
        int netType = 0;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                @SuppressWarnings("MissingPermission")
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo == null || !networkInfo.isConnected()) {
                    return 0;
                }
                int nType = networkInfo.getType();
                if (nType == ConnectivityManager.TYPE_MOBILE) {
                    netType = networkInfo.getSubtype();
                }
            } else {
                NetworkCapabilities networkCapabilities;
                Network activeNetwork =
                        connectivityManager.getActiveNetwork();
                networkCapabilities =
                        connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities == null) {
                    return 0;
                }
                // Only the cellular transport yields a type; other transports keep netType at 0.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    TelephonyManager manager =
                            (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    if (manager == null) {
                        return 0;
                    }
                    netType = manager.getNetworkType();
                }
            }
        } catch (Exception e) {
            Log.e("SdkCore", "NetUtil getNetworkType error: " + e.getLocalizedMessage());
        }
        return netType;
    }

    /**
     * Sends the data under a single form parameter named "data" with POST; empty data or url sends
     * nothing. As in sendReport the request object is not kept and construction failures go to
     * logException.
     */
    public static void postData(String data, String url, int retry, HttpCallback cb) {
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(url)) {
            return;
        }
        try {
            HashMap<String, String> params = new HashMap<>();
            params.put("data", data);
            new HttpRequest(HttpMethod.POST, url, params, null, retry, cb);
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Builds one JSON event per message type and passes its text to dispatchEvent, so nothing is
     * sent unless initialized is true. Types other than 0 to 4 return without an event. Types 2, 3
     * and 4 cast funcMsg directly; a mismatched type throws ClassCastException, which is logged
     * and nothing is dispatched.
     */
    public static void trackMessage(Message2 message) {
        if (message == null) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            int type = message.msgType;
            // 0 DeviceActivate, 1 AccountActivate, 2 AccountInfull, 3 CustomEvent, 4 EffectiveUser
            if (type == 0) {
                event.put("eventName", "appStart").put("openTime", System.currentTimeMillis());
            } else if (type == 1) {
                // For type 1, a funcMsg that is not an AccountActivateMsg still produces an event
                // holding only eventTime, and an actionType other than 1 or 2 produces one with
                // appUserId, userName and eventTime but no eventName.
                if (message.funcMsg instanceof AccountActivateMsg) {
                    AccountActivateMsg msg = (AccountActivateMsg) message.funcMsg;
                    // JSONObject.put with a null value removes the key, so a null userName is
                    // simply absent from the event.
                    event.put("appUserId", String.valueOf(msg.userId)).put("userName", msg.userName);
                    if (msg.actionType == 1) {
                        event.put("eventName", "register").put("regType", msg.regType)
                                .put("regTime", System.currentTimeMillis());
                    } else if (msg.actionType == 2) {
                        event.put("eventName", "login").put("loginType", msg.loginType).put("identity", msg.identity)
                                .put("loginTime", System.currentTimeMillis());
                        // A login also records the user in the shared extraData map; loginTime
                        // there is in seconds while the event times are in milliseconds.
                        Map<String, Object> extra = getExtraData();
                        extra.put("userId", String.valueOf(msg.userId));
                        extra.put("loginType", msg.loginType);
                        extra.put("loginTime", System.currentTimeMillis() / 1000L);
                    }
                }
            } else if (type == 2) {
                AccountInfullMsg msg = (AccountInfullMsg) message.funcMsg;
                event.put("eventName", "infullSuccess").put("appUserId", String.valueOf(msg.userId))
                        .put("appOrderNo", msg.appOrderNo).put("productId", msg.productId)
                        .put("productName", msg.productName).put("infullType", msg.infullType)
                        .put("currencyType", msg.currencyType).put("amount", msg.amount)
                        .put("count", msg.count).put("successTime", System.currentTimeMillis());
            } else if (type == 3) {
                CustomEventMsg msg = (CustomEventMsg) message.funcMsg;
                event.put("eventName", "custom");
                event.put("customName", msg.customName);
                event.put("appUserId", String.valueOf(msg.userId));
            } else if (type == 4) {
                EffectiveUserMsg msg = (EffectiveUserMsg) message.funcMsg;
                event.put("eventName", "effective");
                event.put("appUserId", String.valueOf(msg.userId));
            } else {
                return;
            }
            // Every dispatched event gets eventTime in epoch milliseconds as its last field, read
            // separately from the per-type time fields, so the two can differ by a few
            // milliseconds.
            event.put("eventTime", System.currentTimeMillis());
            dispatchEvent(event.toString());
        } catch (Exception e) {
            logException(e);
        }
    }

    /**
     * Below M it needs a connected active network of TYPE_WIFI; from M it only checks whether the
     * active network's capabilities include the Wi-Fi transport. Null context, missing service or
     * any exception gives false.
     */
    public static boolean isWifiNetwork(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        boolean wifi = false;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                @SuppressLint("MissingPermission")
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                wifi = networkInfo != null && networkInfo.isConnected() &&
                        networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            } else {
                NetworkCapabilities networkCapabilities;
                Network activeNetwork = connectivityManager.getActiveNetwork();
                networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities != null) {
                    wifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                }
            }
        } catch (Exception e) {
            printException(e);
        }
        return wifi;
    }

    /**
     * Mirrors isWifiNetwork for the cellular transport: below M a connected TYPE_MOBILE network,
     * from M the active network's cellular transport.
     */
    public static boolean isMobileNetwork(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        boolean mobile = false;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                @SuppressLint("MissingPermission")
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                mobile = networkInfo != null && networkInfo.isConnected() &&
                        networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
            } else {
                NetworkCapabilities networkCapabilities;
                Network activeNetwork = connectivityManager.getActiveNetwork();
                networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                if (networkCapabilities != null) {
                    mobile = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
                }
            }
        } catch (Exception e) {
            printException(e);
        }
        return mobile;
    }

    /**
     * Wi-Fi is checked first, then mobile; if neither matches the result is "".
     */
    public static String getIpAddress(Context context) {
        if (context == null) {
            return "";
        }
        String ipAddress = "";
        if (isWifiNetwork(context)) {
            WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr == null) {
                return ipAddress;
            }
            try {
                int ip = wifiMgr.getConnectionInfo().getIpAddress();
                // WifiInfo stores the IPv4 address with the first octet in the lowest byte, so
                // bytes are read from low to high. Example: 0x0101A8C0 gives 192.168.1.1. Masking
                // with 0xFF after the shift keeps the top octet positive.
                ipAddress = (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
                        + (ip >> 24 & 0xFF);
            } catch (Exception e) {
                printException(e);
            }
        } else if (isMobileNetwork(context)) {
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                outer:
                while (en.hasMoreElements()) {
                    NetworkInterface intf = en.nextElement();
                    Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
                    while (enumIpAddr.hasMoreElements()) {
                        InetAddress inetAddr = enumIpAddr.nextElement();
                        // On mobile, the first non-loopback IPv4 address across all interfaces in
                        // enumeration order is taken, whichever interface it belongs to.
                        if (!inetAddr.isLoopbackAddress() && inetAddr instanceof Inet4Address) {
                            ipAddress = inetAddr.getHostAddress();
                            break outer;
                        }
                    }
                }
            } catch (Exception e) {
                printException(e);
            }
        }
        if (ipAddress == null) {
            ipAddress = "";
        }
        return ipAddress;
    }

    /**
     * From M checks the runtime grant with checkSelfPermission; earlier asks PackageManager about
     * this package's install-time grant. Null context or any exception gives false.
     */
    public static boolean hasPermission(Context context, String permission) {
        if (context == null) {
            return false;
        }
        boolean hasPermission = false;
        try {
            int permissionFlag =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? context.checkSelfPermission(permission) :
                            context.getPackageManager().checkPermission(permission, context.getPackageName());
            hasPermission = permissionFlag == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            printException(e);
        }
        return hasPermission;
    }

    /**
     * Returns a new array of length end - start holding buff[start..end). When end runs past buff
     * the missing tail stays zero: buff of length 10 with start 8 and end 12 gives {buff[8],
     * buff[9], 0, 0}. start greater than end throws IllegalArgumentException; a start past the
     * array end makes System.arraycopy throw.
     */
    public static byte[] sliceBytes(byte[] buff, int start, int end) {
        int size = end - start;
        if (size < 0) {
            throw new IllegalArgumentException(start + " > " + end);
        } else {
            byte[] result = new byte[size];
            System.arraycopy(buff, start, result, 0, Math.min(buff.length - start, size));
            return result;
        }
    }

    /**
     * Only 301, 302 and 307 count as redirects; 303 and 308 return false.
     */
    public static boolean isRedirectCode(int code) {
        return code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP ||
                code == 307;
    }

    /**
     * Returns null for a null connection, empty original url or no Location header. The header is
     * looked up under "Location" and then "location".
     */
    public static String getRedirectUrl(HttpURLConnection conn,
                                        String url) throws MalformedURLException {
        if (conn == null || TextUtils.isEmpty(url)) {
            return null;
        }
        String newUrl = conn.getHeaderField("Location");
        if (TextUtils.isEmpty(newUrl)) {
            newUrl = conn.getHeaderField("location");
        }
        if (TextUtils.isEmpty(newUrl)) {
            return null;
        }
        if (!newUrl.startsWith("http://") && !newUrl.startsWith("https://")) {
            URL tempUrl = new URL(url);
            newUrl = tempUrl.getProtocol() + "://" + tempUrl.getAuthority() + newUrl;
        }
        return newUrl;
    }

    // Data starts with "<13-digit ms timestamp>-<max age in seconds> "
    public static boolean isExpired(byte[] tsData) {
        // Returns false, meaning not expired, whenever the header is invalid, so callers cannot
        // tell invalid from fresh. The two parts are the 13 timestamp bytes and the bytes between
        // the dash and the first space.
        String[] parts = null;

        if (isValidTimestamp(tsData)) {
            parts = new String[]{
                    new String(sliceBytes(tsData, 0, 13)),
                    new String(sliceBytes(tsData, 14, findByteIndex(tsData, ' ')))
            };
        }

        if (parts == null || parts.length != 2) {
            return false;
        }

        String tsStr = parts[0];

        // Leading zeros written by buildTimestampId are stripped before parsing.
        while (tsStr.startsWith("0")) {
            tsStr = tsStr.substring(1, tsStr.length());
        }

        long ts = Long.valueOf(tsStr);
        long age = Long.valueOf(parts[1]);

        // Expired once now exceeds the timestamp plus the age converted to milliseconds. Example:
        // "0000000001000-5 " gives ts 1000 and age 5, so it counts as expired whenever the clock
        // is past 6000 ms.
        return System.currentTimeMillis() > ts + age * 1000L;
    }

    /**
     * Pads the current epoch milliseconds with leading zeros to at least 13 digits and appends
     * "-", the age and a space, the header shape isValidTimestamp accepts. Example: age 60 gives
     * "<13 digits>-60 ".
     */
    public static String buildTimestampId(int age) {
        String ts = System.currentTimeMillis() + "";
        while (ts.length() < 13) {
            ts = "0" + ts;
        }
        return ts + "-" + age + " ";
    }

    public static boolean isValidTimestamp(byte[] data) {
        // At least 16 bytes are needed: 13 timestamp digits, the dash, one age digit and the
        // space.
        if (data == null || data.length <= 15) {
            return false;
        }
        // The dash must be at index 13 and the first space at index 15 or later, so an empty age
        // field fails. The age digits themselves are not checked here; only the timestamp part
        // must parse as a long.
        if (data[13] != '-' || findByteIndex(data, ' ') <= 14) {
            return false;
        }
        try {
            Long.parseLong(new String(sliceBytes(data, 0, 13)));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Output is zlib-format deflate encoded with Base64.DEFAULT, which adds line breaks. The input
     * string is encoded with the platform default charset. An empty string gives "".
     */
    public static String deflateToBase64(String s) {
        // A null input throws NullPointerException here, before any try block.
        byte[] byteArray = s.getBytes();
        byte[] compByteArray = new byte[0];
        Deflater compresser = null;
        if (byteArray != null && byteArray.length > 0) {
            compresser = new Deflater();
            compresser.reset();
            compresser.setInput(byteArray);
            compresser.finish();
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream(byteArray.length);
                byte[] buff = new byte[1024];
                // Deflates in 1024-byte chunks until the deflater reports all input consumed and
                // flushed; finish() must be called before the loop or finished() would never
                // become true.
                while (!compresser.finished()) {
                    int readLen = compresser.deflate(buff);
                    bos.write(buff, 0, readLen);
                }
                compByteArray = bos.toByteArray();
            } catch(Exception e) {
                printException(e);
            } finally {
                if (bos != null) {
                    try {
                        bos.close();
                    } catch (IOException e) {
                        printException(e);
                    }
                }
                if (compresser != null) {
                    // end() releases the deflater's native memory; it runs in finally so it
                    // happens even if writing fails, which leaves an empty array and an empty
                    // encoded result.
                    compresser.end();
                }
            }
        }
        return Base64.encodeToString(compByteArray, Base64.DEFAULT);
    }

    /**
     * Returns the SIM's MCC followed by MNC as digits, or "" when unknown, the context is null or
     * there is no TelephonyManager. Exceptions are not caught.
     */
    public static String getSimOperator(Context context) {
        if (context == null) {
            return "";
        }
        TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        String simOperator = tm.getSimOperator();
        if (TextUtils.isEmpty(simOperator)) {
            simOperator = "";
        }
        return simOperator;
    }

    /**
     * From JELLY_BEAN_MR1 it needs ACCESS_COARSE_LOCATION and returns null without it or when no
     * cells are reported; otherwise it returns a map with keys such as cellId, mcc, mnc, lac and
     * signal in dBm. Nothing here catches exceptions, so a failure inside TelephonyManager reaches
     * the caller.
     */
    @Nullable
    public static Map<String, Object> getCellInfo(Context context) {
        if (context == null) {
            return null;
        }
        Map<String, Object> cellInfo = null;
        TelephonyManager tm =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        do {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    break;
                }
                @SuppressLint("MissingPermission")
                List<CellInfo> allCellInfo = tm.getAllCellInfo();
                if (allCellInfo == null || allCellInfo.size() == 0) {
                    break;
                }
                // Every path in the loop below ends in a break; an unrecognized first entry, or a
                // WCDMA, TD-SCDMA or NR entry on an API level too low for its branch, leaves this
                // map empty but non-null.
                cellInfo = new HashMap<>();
                // only the first cell is reported
                for (CellInfo info : allCellInfo) {
                    if (info instanceof CellInfoGsm) {
                        CellInfoGsm cellInfoGsm = (CellInfoGsm) info;
                        CellIdentityGsm cellIdentity = cellInfoGsm.getCellIdentity();
                        CellSignalStrengthGsm cellSignalStrength = cellInfoGsm.getCellSignalStrength();
                        cellInfo.put("cellId", cellIdentity.getCid());
                        // On P and later the string getters are stored directly, so an unknown MCC
                        // or MNC is a real null; earlier the int getters go through
                        // String.valueOf.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            cellInfo.put("mcc", cellIdentity.getMccString());
                            cellInfo.put("mnc", cellIdentity.getMncString());
                        } else {
                            cellInfo.put("mcc", String.valueOf(cellIdentity.getMcc()));
                            cellInfo.put("mnc", String.valueOf(cellIdentity.getMnc()));
                        }
                        cellInfo.put("lac", String.valueOf(cellIdentity.getLac()));
                        cellInfo.put("signal", cellSignalStrength.getDbm());
                        break;
                    }

                    // CDMA reports only the base-station id and signal, with no mcc, mnc or lac.
                    if (info instanceof CellInfoCdma) {
                        CellInfoCdma cellInfoCdma = (CellInfoCdma) info;
                        CellSignalStrengthCdma cellSignalStrength = cellInfoCdma.getCellSignalStrength();
                        cellInfo.put("cellId", cellInfoCdma.getCellIdentity().getBasestationId());
                        cellInfo.put("signal", cellSignalStrength.getDbm());
                    } else if (info instanceof CellInfoLte) {
                        CellInfoLte cellInfoLte = (CellInfoLte) info;
                        CellSignalStrengthLte cellSignalStrength = cellInfoLte.getCellSignalStrength();
                        CellIdentityLte cellIdentity = cellInfoLte.getCellIdentity();
                        cellInfo.put("cellId", cellIdentity.getCi());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            cellInfo.put("mcc", cellIdentity.getMccString());
                            cellInfo.put("mnc", cellIdentity.getMncString());
                        } else {
                            cellInfo.put("mcc", String.valueOf(cellIdentity.getMcc()));
                            cellInfo.put("mnc", String.valueOf(cellIdentity.getMnc()));
                        }
                        // For LTE the tracking area code is stored under the "lac" key.
                        cellInfo.put("lac", String.valueOf(cellIdentity.getTac()));
                        cellInfo.put("signal", cellSignalStrength.getDbm());
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        break;
                    } else {
                        if (info instanceof CellInfoWcdma) {
                            CellInfoWcdma cellInfoWcdma = (CellInfoWcdma) info;
                            CellSignalStrengthWcdma cellSignalStrength = cellInfoWcdma.getCellSignalStrength();
                            CellIdentityWcdma cellIdentity = cellInfoWcdma.getCellIdentity();
                            cellInfo.put("cellId", cellIdentity.getCid());
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                // String.valueOf turns an unknown MCC or MNC into the text "null"
                                // here, unlike the GSM and LTE branches.
                                cellInfo.put("mcc", String.valueOf(cellIdentity.getMccString()));
                                cellInfo.put("mnc", String.valueOf(cellIdentity.getMncString()));
                            } else {
                                cellInfo.put("mcc", String.valueOf(cellIdentity.getMcc()));
                                cellInfo.put("mnc", String.valueOf(cellIdentity.getMnc()));
                            }
                            cellInfo.put("lac", String.valueOf(cellIdentity.getLac()));
                            cellInfo.put("signal", cellSignalStrength.getDbm());
                            break;
                        }
                        // TD-SCDMA and NR need Q or later; on lower levels the search ends here.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                            break;
                        }
                        if (info instanceof CellInfoTdscdma) {
                            CellInfoTdscdma cellInfoTdscdma = (CellInfoTdscdma) info;
                            CellSignalStrengthTdscdma cellSignalStrength = cellInfoTdscdma.getCellSignalStrength();
                            CellIdentityTdscdma cellIdentity = cellInfoTdscdma.getCellIdentity();
                            cellInfo.put("cellId", cellIdentity.getCid());
                            cellInfo.put("mcc", String.valueOf(cellIdentity.getMccString()));
                            cellInfo.put("mnc", String.valueOf(cellIdentity.getMncString()));
                            cellInfo.put("lac", String.valueOf(cellIdentity.getLac()));
                            cellInfo.put("signal", cellSignalStrength.getDbm());
                            break;
                        } else if (info instanceof CellInfoNr) {
                            CellInfoNr cellInfoNr = (CellInfoNr) info;
                            CellSignalStrengthNr cellSignalStrength = (CellSignalStrengthNr) cellInfoNr.getCellSignalStrength();
                            CellIdentityNr cellIdentity = (CellIdentityNr) cellInfoNr.getCellIdentity();
                            // For NR, cellId holds the physical cell id and lac holds the tracking
                            // area code.
                            cellInfo.put("cellId", cellIdentity.getPci());
                            cellInfo.put("mcc", String.valueOf(cellIdentity.getMccString()));
                            cellInfo.put("mnc", String.valueOf(cellIdentity.getMncString()));
                            cellInfo.put("lac", String.valueOf(cellIdentity.getTac()));
                            cellInfo.put("signal", cellSignalStrength.getDbm());
                            break;
                        }
                    }
                    break;
                }
                // Leaves the do block so the legacy CellLocation code below runs only below
                // JELLY_BEAN_MR1.
                break;
            }
            // Legacy path, reached only below JELLY_BEAN_MR1 and without a permission check: GSM
            // gives cellId and lac, CDMA gives the base-station id, and any other location yields
            // an empty map.
            cellInfo = new HashMap<>();
            @SuppressLint("MissingPermission")
            CellLocation cellLocation = tm.getCellLocation();
            if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation location = (GsmCellLocation) cellLocation;
                cellInfo.put("cellId", location.getCid());
                cellInfo.put("lac", String.valueOf(location.getLac()));
            } else if (cellLocation instanceof CdmaCellLocation) {
                CdmaCellLocation location = (CdmaCellLocation) cellLocation;
                cellInfo.put("cellId", location.getBaseStationId());
            }
        } while (false);
        return cellInfo;
    }

    /**
     * Joins ABIs with commas in the platform's order of preference, for example
     * "arm64-v8a,armeabi-v7a". Before Lollipop it uses CPU_ABI then CPU_ABI2; when only the second
     * is set the result begins with a comma. Failure or an empty list gives "".
     */
    public static String getCpuAbi() {
        StringBuilder builder = new StringBuilder();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String[] cpuAbis = Build.SUPPORTED_ABIS;
                if (cpuAbis == null || cpuAbis.length == 0) {
                    return builder.toString();
                }
                for (int i = 0; i < cpuAbis.length; i++) {
                    String cpuAbi = cpuAbis[i];
                    builder.append(cpuAbi);
                    if (i < cpuAbis.length - 1) {
                        builder.append(",");
                    }
                }
            } else {
                String cpu_abi = Build.CPU_ABI;
                String cpu_abi2 = Build.CPU_ABI2;
                if (!TextUtils.isEmpty(cpu_abi)) {
                    builder.append(cpu_abi);
                }
                if (!TextUtils.isEmpty(cpu_abi2)) {
                    builder.append(",");
                    builder.append(cpu_abi2);
                }
            }
        } catch (Exception e) {
            printException(e);
        }
        return builder.toString();
    }

    /**
     * Encodes each byte as two lowercase hex digits: {0x0F, (byte) 0xA0} gives "0fa0". Null or
     * empty input returns null, not "". The builder is pre-sized to two characters per byte.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder(bytes.length << 1);
        for (byte b : bytes) {
            // Masking with 0xFF keeps negative bytes from expanding to eight hex digits; the "0"
            // below pads single-digit values.
            String hString = Integer.toHexString(b & 0xFF);
            if (hString.length() == 1) {
                builder.append("0");
            }
            builder.append(hString);
        }
        return builder.toString();
    }

    /**
     * Prints only when exceptionLogEnabled is set, independent of debugEnabled.
     */
    public static void printException(Exception e) {
        if (exceptionLogEnabled && e != null) {
            e.printStackTrace();
        }
    }

    /**
     * Reads an asset with the platform default charset and joins its lines with no separator, then
     * parses the text. An IOException keeps whatever was read before it; empty text or invalid
     * JSON gives null. Only I/O and JSON errors are caught, so a null context throws.
     */
    public static JSONObject readJsonAsset(Context context, String fileName) {
        String json = "";
        try {
            StringBuilder builder = new StringBuilder();
            try (InputStream is = context.getAssets().open(fileName);
                 BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } catch (IOException e) {
                logException(e);
            }

            json = builder.toString();
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            return new JSONObject(json);
        } catch (JSONException e) {
            logException(e);
            return null;
        }
    }

    /**
     * Decodes the stream as UTF-8 and ends every line, including the last, with "\n": "a\r\nb"
     * becomes "a\nb\n". Any failure returns "" and prints its trace regardless of the logging
     * flags. The reader and the stream are both closed in finally; the stream is also closed once
     * before returning.
     */
    public static String readStream(InputStream is) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line = null;
            StringBuilder builder = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                builder.append(line)
                        .append("\n");
            }
            is.close();
            return builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Returns {Boolean support, String OAID}, defaulting to {false, ""} for empty input, invalid
     * JSON or missing keys. Keys are case-sensitive: {"support":true,"OAID":"abc"} gives {true,
     * "abc"}.
     */
    public static Object[] parseOaidJson(String jsonStr) {
        Object[] items = new Object[]{false, ""};
        if (TextUtils.isEmpty(jsonStr)) {
            return items;
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            items[0] = json.optBoolean("support", false);
            items[1] = json.optString("OAID", "");
        } catch (JSONException e) {
            printException(e);
        }
        return items;
    }
}
