/*
 * Checks DeviceUtil's readers and helpers against Robolectric shadows: each step sets a device
 * value through a shadow or a static field, then compares it with what DeviceUtil returns. Several
 * steps change process-wide state, such as MdidSdkHelper's fields, SDK_INT and the default time
 * zone, and set it back so later tests see the usual values. app and awaitLog come from
 * SdkTestBase.
 */
package app.device.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import app.sensor.SensorValueCollector;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.dallatro.adserving.sdk.main.SdkTestBase;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.zip.Inflater;

import org.junit.Test;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

public class DeviceUtilTest extends SdkTestBase {

    @Test
    public void readsTheDeviceFacts() throws Exception {
        MdidSdkHelper.supported = true;
        MdidSdkHelper.oaid = "oaid-1";
        // getMsaIds runs on its own thread because on the test thread it throws
        // IllegalStateException, as badInputGivesDefaults checks; get then waits for its result.
        FutureTask<String> msaIds = new FutureTask<>(() -> DeviceUtil.getMsaIds(app));
        new Thread(msaIds).start();
        assertArrayEquals(new Object[]{true, "oaid-1"}, DeviceUtil.parseOaidJson(msaIds.get()));
        // These MdidSdkHelper fields are static, so they are reset here for the other tests.
        MdidSdkHelper.supported = false;
        MdidSdkHelper.oaid = "";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid-1");
        assertEquals("aid-1", DeviceUtil.getAndroidId(app));

        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertTrue(DeviceUtil.isMobileNetwork(app));
        // With only the telephony type set, the reported type is the LTE constant itself.
        assertEquals(TelephonyManager.NETWORK_TYPE_LTE, DeviceUtil.getNetworkType(app));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
        assertTrue(DeviceUtil.isWifiNetwork(app));
        // Once the active network has the wifi transport, getNetworkType returns 0 even though the
        // LTE type is still set, so wifi is checked first.
        assertEquals(0, DeviceUtil.getNetworkType(app));

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 20, 10);
        // registerStats gives 100 total, 20 free and 10 available blocks; with the shadow's
        // 4096-byte blocks the result is {40960, 409600}, available then total, so the free count
        // of 20 is not used.
        assertArrayEquals(new long[]{10 * 4096, 100 * 4096}, DeviceUtil.getStorageInfo());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1000;
        memory.totalMem = 4000;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // The order is available memory first, then total memory.
        assertArrayEquals(new long[]{1000, 4000}, DeviceUtil.getMemoryInfo(app));
        shadowOf(app.getSystemService(BatteryManager.class)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80);
        assertEquals(80, DeviceUtil.getBatteryLevel(app));
        assertTrue(DeviceUtil.getScreenSize(app).x > 0);
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a", "x86_64"});
        assertEquals("arm64-v8a,x86_64", DeviceUtil.getCpuAbi());
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to 22 for this one assert, which expects the address from the
        // WifiInfo set above; SDK_INT is static, so finally restores the real level even if the
        // assert fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try {
            assertEquals("aa:bb:cc:dd:ee:ff", DeviceUtil.getMacAddress(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        // GMT+08:00 gives 8 × 3600 = 28800, so the offset is in seconds; the old default zone is
        // put back right after.
        assertEquals(28800, DeviceUtil.getTimezoneOffset());
        TimeZone.setDefault(zone);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // debugEnabled is switched on so the callback's debug line can be awaited below.
        DeviceUtil.debugEnabled = true;
        // No fix has been simulated yet, so getLocation returns null; the fix simulated next
        // reaches LocationCallback, which logs it.
        assertNull(DeviceUtil.getLocation(app));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.5);
        fix.setLongitude(2.5);
        shadowOf(locations).simulateLocation(fix);
        awaitLog("onLocationChanged: 1.5,2.5");

        shadowOf(app.getSystemService(TelephonyManager.class)).setAllCellInfo(Collections.singletonList(
                CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder()
                        .setCi(77).setTac(5).setMcc("460").setMnc("01").build()).build()));
        // The TreeMap sorts the keys so the text has a fixed order, and the signal entry is
        // removed; ci and tac come back as cellId and lac.
        assertEquals("{cellId=77, lac=5, mcc=460, mnc=01}", new TreeMap<>(DeviceUtil.getCellInfo(app)).toString().replaceAll(", signal=[-0-9]+", ""));
    }

    @Test
    public void helpersReadAndEncodeData() throws Exception {
        // The test assets' ad_config.json names the same "bytd" media that AdapterFactoryRegistry
        // knows.
        assertEquals("bytd", DeviceUtil.readJsonAsset(app, "ad_config.json").getString("mediaName"));
        // Every line gets a newline, the last one included, so "a\nb" comes back as "a\nb\n".
        assertEquals("a\nb\n", DeviceUtil.readStream(new ByteArrayInputStream("a\nb".getBytes(StandardCharsets.UTF_8))));
        // The input has the same shape MsaHelper hands on, and it becomes {support, OAID}.
        assertArrayEquals(new Object[]{true, "x"}, DeviceUtil.parseOaidJson("{\"support\":true,\"OAID\":\"x\"}"));
        byte[] header = DeviceUtil.buildTimestampId(60).getBytes();
        assertTrue(DeviceUtil.isValidTimestamp(header));
        assertFalse(DeviceUtil.isExpired(header));
        // A timestamp of 1 ms with an age of 1 second ran out long ago.
        assertTrue(DeviceUtil.isExpired("0000000000001-1 ".getBytes()));
        // Asking for indices 8 to 12 of a 10-byte array gives its last two bytes, 9 and 10,
        // followed by zeros for the two positions past the end.
        assertArrayEquals(new byte[]{9, 10, 0, 0}, DeviceUtil.sliceBytes(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, 8, 12));
        // Each byte becomes two lower-case hex digits, and the leading zero of 0x0F is kept.
        assertEquals("0fa0", DeviceUtil.bytesToHex(new byte[]{0x0F, (byte) 0xA0}));
        Inflater inflater = new Inflater();
        // A default Inflater expects the zlib header, so this round trip shows that
        // deflateToBase64 writes zlib-wrapped deflate data as Base64.
        inflater.setInput(Base64.decode(DeviceUtil.deflateToBase64("hello hello"), Base64.DEFAULT));
        byte[] out = new byte[64];
        assertEquals("hello hello", new String(out, 0, inflater.inflate(out)));
    }

    @Test
    public void badInputGivesDefaults() {
        // Bad JSON and null both return the default pair instead of throwing.
        assertArrayEquals(new Object[]{false, ""}, DeviceUtil.parseOaidJson("not json"));
        assertArrayEquals(new Object[]{false, ""}, DeviceUtil.parseOaidJson(null));
        assertNull(DeviceUtil.readJsonAsset(app, "missing.json"));
        assertEquals("", DeviceUtil.deflateToBase64(""));
        // Without the space after the age the header is not valid, and a non-digit among the 13
        // digits fails as well.
        assertFalse(DeviceUtil.isValidTimestamp("1234567890123-5".getBytes()));
        assertFalse(DeviceUtil.isValidTimestamp("12345678901x3-5 data".getBytes()));
        assertThrows(IllegalStateException.class, () -> DeviceUtil.getMsaIds(app));
    }

    @Test
    public void sensorCollectorTakesOneReadingThenUnregisters() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(sensor);
        StringBuilder builder = new StringBuilder();
        CountDownLatch latch = new CountDownLatch(1);
        SensorValueCollector collector = new SensorValueCollector(builder, sensors, latch);
        sensors.registerListener(collector, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        // Only the first of the two events is recorded: after it, the collector counts the latch
        // down and unregisters itself, so the second event finds no listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{1f, 2f, 3f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[]{4f, 5f, 6f}).build());
        assertEquals("1.0,2.0,3.0", builder.toString());
        assertEquals(0, latch.getCount());
        assertFalse(shadowOf(sensors).hasListener(collector));
    }
}
