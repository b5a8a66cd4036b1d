/*
 * Runs BlePlugin inside a Flutter engine under Robolectric. Each test sends method calls on the
 * plugin's channel through call(), which runs the main looper and checks a reply came. events()
 * reads back the "onListener" events the plugin sent, returning only those not yet seen.
 * WeCardioHost objects advertise and answer as BLE devices: a scale and thermometer for the
 * generic scan, connect, notify, write and read path, and an ECG patch for the ECG scan. Other
 * tests cover how Dart ints and lists are read, PDF creation from a saved Holter file, and the
 * Lien entry screens.
 */
package com.soltenor.daishu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.norvotix.sdk.ui.activity.NorvoTixLienBindBleDeviceActivity;
import com.norvotix.sdk.ui.activity.NorvoTixLienMainActivity;
import com.norvotix.sdk.ui.activity.NorvoTixLienReportDetailActivity;
import com.obvifen.ServerSession;
import com.soltenor.daishu.utils.SharedPreferencesUtil;
import com.torvovik.blecore.BleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hosts.obvifen.ObviFenServers;
import hosts.torvovik.PdfDocumentStandIn;
import hosts.torvovik.WeCardioHost;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;

/** BlePlugin as its Flutter host calls it: method calls on its channel, events back through "onListener". */
@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
    /**
     * Calls and events in every test go over this one channel name.
     */
    private static final String CHANNEL = "bluetooth_plugin_channel";

    private Application app;
    private BlePlugin plugin;
    private DartExecutor dart;
    /**
     * Count of sent calls that events() has already returned; each events() call moves it to the
     * end of the list.
     */
    private int seen;

    @Before
    public void attach() {
        app = RuntimeEnvironment.getApplication();
        // Bluetooth is switched on in the shadow adapter before the plugin is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the phone has free storage (the ECG and Lien screens open only then)
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // A fresh engine and plugin per test; attaching binds the plugin to this engine, whose
        // DartExecutor the tests use both to call and to read sent events.
        FlutterEngine engine = new FlutterEngine(app);
        plugin = new BlePlugin(app);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, engine));
        dart = engine.getDartExecutor();
    }

    @After
    public void release() {
        // one application per test: the BLE managers start afresh
        BleManager.getInstance().destroy();
    }

    /** Calls method with the named arguments, lets the main looper run, and checks it was answered. */
    private Object call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments come as key, value pairs; an odd count would throw on keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        DartExecutor.Reply reply = dart.call(CHANNEL, method, args);
        // The reply and any events posted to the main thread arrive only once the looper is idled;
        // the assertion then requires an answer with no error code and a known method.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(method + " answered", reply.answered && reply.errorCode == null && !reply.notImplemented);
        return reply.result;
    }

    /** The events sent since the last look, as {type, params}. */
    private List<JSONObject> events() {
        List<MethodCall> sent = dart.getSent(CHANNEL);
        List<JSONObject> list = new ArrayList<>();
        // Only calls after seen are read; each must be onListener with a JSON string argument
        // holding type and params.
        for (MethodCall c : sent.subList(seen, sent.size())) {
            assertEquals("onListener", c.method);
            list.add(JSON.parseObject((String) c.arguments));
        }
        seen = sent.size();
        return list;
    }

    private static String types(List<JSONObject> events) {
        List<String> t = new ArrayList<>();
        for (JSONObject e : events) t.add(e.getString("type"));
        // List.toString gives the "[A, B]" form the tests compare against.
        return t.toString();
    }

    private static JSONObject params(JSONObject event) {
        // params is itself a JSON string inside the event, so it is parsed a second time.
        return JSON.parseObject(event.getString("params"));
    }

    @Test
    public void genericBleScansConnectsSyncsTheTimeAndReads() {
        // a body-fat scale: manufacturer data with its mark, lock 01, unit 01, weight 0x2D5 and impedance 0x1F4
        new WeCardioHost("FAT", "C0:00:00:00:21:01", new byte[]{(byte) 0xff, (byte) 0xff, 0x30, 0x03, 0x03, 0x07, 0x33,
                0, 1, 1, 0, 0, 0x02, (byte) 0xD5, 0x01, (byte) 0xF4}).advertise(-55);
        WeCardioHost thermometer = new WeCardioHost("Bioland-IT", "C0:00:00:00:21:02", new byte[]{1})
                .addCharacteristic(0x1000, 0x1001, BluetoothGattCharacteristic.PROPERTY_WRITE)
                .addCharacteristic(0x1000, 0x1002, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                .addCharacteristic(0x180F, 0x2A19, BluetoothGattCharacteristic.PROPERTY_READ);
        thermometer.advertise(-60);

        call("init");
        call("initScanRule", "serviceUuids", null, "names", null, "mac", null, "isAutoConnect", false);
        call("scan");
        List<JSONObject> scan = events();
        assertEquals("SCAN_START", scan.get(0).getString("type"));
        // each device found is PROCESSING, the scale's packet also ONLESCAN (the two devices come in either order)
        List<JSONObject> found = scan.subList(1, scan.size());
        // Sorting by type fixes the order whatever order the devices were found in; ONLESCAN sorts
        // first, so found.get(0) is the scale's packet.
        found.sort((a, b) -> a.getString("type").compareTo(b.getString("type")));
        assertEquals("[ONLESCAN, PROCESSING, PROCESSING]", types(found));
        JSONObject scale = params(found.get(0));
        // 0x2D5 = 725 is reported as 72.5; 0x1F4 = 500 is reported as is.
        assertEquals("72.5", scale.getString("weight"));
        assertEquals("500", scale.getString("impedance"));
        assertEquals("01", scale.getString("isLock"));
        // Advancing the main looper's clock 15 s lets the scan run to its end, reported as
        // SCAN_SUCCESS listing both devices.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        List<JSONObject> done = events();
        assertEquals("[SCAN_SUCCESS]", types(done));
        assertEquals(2, params(done.get(0)).getJSONArray("scanResultList").size());

        Map<String, Object> device = Collections.<String, Object>singletonMap("mac", "C0:00:00:00:21:02");
        // The 16-bit id 0x1000 placed in the Bluetooth base UUID, matching the service the
        // thermometer's characteristics were added under.
        String service = "00001000-0000-1000-8000-00805F9B34FB";
        call("connectByMac", "bleDevice", device);
        assertEquals("[CONNECT_START, CONNECT_SUCCESS]", types(events()));
        call("notify", "bleDevice", device, "uuid_service", service, "uuid_characteristic_notify", "00001002-0000-1000-8000-00805F9B34FB");
        assertEquals("[SUCCESS]", types(events()));
        call("write", "bleDevice", device, "uuid_service", service, "uuid_characteristic_write", "00001001-0000-1000-8000-00805F9B34FB");
        // 5A 0A type yy MM dd HH mm ss, then 100 + the fields after the header + 2, past 255 reduced mod 255
        byte[] frame = thermometer.lastWritten();
        assertEquals(10, frame.length);
        assertArrayEquals(new byte[]{0x5A, 0x0A, 0}, Arrays.copyOf(frame, 3));
        // Byte 3 is the two-digit year from the phone's clock.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) % 100, frame[3]);
        // The sum starts at 102, the 100 + 2 of the comment above, and adds the seven bytes at
        // indices 2 to 8. For example, if those seven add to 160 the sum is 262, above 255, so the
        // checksum is 262 % 255 = 7. The bytes are signed, but each field here is below 128.
        int sum = 102;
        for (int i = 2; i < 9; i++) sum += frame[i];
        assertEquals(sum > 255 ? sum % 255 : sum, frame[9] & 0xff);

        // the thermometer answers with its serial number, then measures 0x0E6A = 36.9 degrees
        byte[] serial = new byte[18];
        // The serial frame carries 0x55 in byte 0 and the nine ASCII characters at bytes 8 to 16.
        serial[0] = 0x55;
        System.arraycopy("BT2024001".getBytes(), 0, serial, 8, 9);
        thermometer.notify(0x1002, serial);
        byte[] temperature = new byte[18];
        temperature[2] = 0x03;
        // The reading is little-endian across bytes 9 and 10: 0x6A low, 0x0E high, 0x0E6A = 3690,
        // reported as 36.9.
        temperature[9] = 0x6A;
        temperature[10] = 0x0E;
        thermometer.notify(0x1002, temperature);
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> data = events();
        // Both answers come from notifications: the serial as WRITE_SUCCESS, the temperature as
        // READ_SUCCESS.
        assertEquals("[WRITE_SUCCESS, READ_SUCCESS]", types(data));
        assertEquals("BT2024001", params(data.get(0)).getString("data"));
        assertEquals("36.9", params(data.get(1)).getString("data"));
        // a 15-byte serial frame, which getDeviceSN accepts, is reported too
        thermometer.notify(0x1002, Arrays.copyOf(serial, 15));
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> shortSerial = events();
        assertEquals("[WRITE_SUCCESS]", types(shortSerial));
        // Cutting the frame to 15 bytes keeps bytes 8 to 14, the first 7 of the 9 characters, so
        // only a prefix is checked.
        assertTrue(params(shortSerial.get(0)).getString("data").startsWith("BT2024"));

        // 0x180F and 0x2A19 are the standard Battery Service and Battery Level; the read must
        // return the raw byte set here.
        thermometer.setValue(0x2A19, new byte[]{100});
        call("read", "bleDevice", device, "uuid_service", "0000180f-0000-1000-8000-00805f9b34fb",
                "uuid_characteristic_read", "00002a19-0000-1000-8000-00805f9b34fb");
        List<JSONObject> read = events();
        assertEquals("[SUCCESS]", types(read));
        assertArrayEquals(new byte[]{100}, params(read.get(0)).getBytes("data"));

        call("disconnect", "bleDevice", device);
        List<JSONObject> gone = events();
        assertEquals("[DISCONNECT]", types(gone));
        // The disconnect came from this call, and the event marks it as active.
        assertTrue(params(gone.get(0)).getBoolean("isActiveDisConnected"));
        assertFalse(thermometer.isConnected());
    }

    @Test
    public void dartIntsAndListsReachTheSettingsAndTheScanRule() {
        new WeCardioHost("Bioland-IT", "C0:00:00:00:21:11", new byte[]{1}).advertise(-60);
        call("init");
        // Dart ints arrive as Integer, lists as List
        call("globalConfig", "enableLog", true, "retryCount", 2, "interval", 3000, "splitWriteNum", 0,
                "connectOverTime", 8000, "operateTimeout", 0);
        // Both settings come back as longs from BleManager, which shows the Integer values from
        // Dart were read.
        assertEquals(3000L, BleManager.getInstance().getReConnectInterval());
        assertEquals(8000L, BleManager.getInstance().getConnectOverTime());
        call("initScanRule", "serviceUuids", Collections.singletonList("0000fff0-0000-1000-8000-00805f9b34fb"),
                "names", null, "mac", null, "isAutoConnect", false);
        call("scan");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // the thermometer advertises no such service
        List<JSONObject> scan = events();
        // Only start and finish are sent: no PROCESSING event for the filtered-out device, and the
        // result list is empty.
        assertEquals("[SCAN_START, SCAN_SUCCESS]", types(scan));
        assertTrue(params(scan.get(1)).getJSONArray("scanResultList").isEmpty());
    }

    @Test
    public void ecgScanOpensTheHolterScreenOnTheFoundPatch() {
        WeCardioHost patch = new WeCardioHost("WeCardio UN+", "C0:00:00:00:22:01", new byte[]{0x12, 0x34, 0x56})
                .addCharacteristic(0xFFB1, 0xFFB2, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        patch.advertise(-50);
        call("initEcgSdk");
        call("startEcgScan", "ecgType", "27", "stepOrder", "1", "isContinue", false);
        // 100 ms is enough for the scan to start, finish and report the patch; ON_ECG_SCANNING
        // comes after the finish event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<JSONObject> scan = events();
        assertEquals("[ON_ECG_SCAN_STARTED, ON_ECG_SCAN_FINISHED, ON_ECG_SCANNING]", types(scan));
        assertEquals("WeCardio UN+", params(scan.get(2)).getString("torvovikDeviceName"));

        // Finding the patch makes the plugin start EcgHolterViewActivity by itself, through the
        // application.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(EcgHolterViewActivity.class.getName(), intent.getComponent().getClassName());
        call("cancelEcgScan");
        // Building the activity with that intent is what connects to the patch; afterwards the
        // sampling rate "320" is in shared preferences.
        Robolectric.buildActivity(EcgHolterViewActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(patch.isConnected());
        assertEquals("320", SharedPreferencesUtil.getInstance(app).getSP("sampling"));

        // destroyEcg is what disconnects the patch.
        call("destroyEcg");
        assertFalse(patch.isConnected());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = PdfDocumentStandIn.class)
    public void createPdfFromARecordedHolterFileSendsItsMd5() throws Exception {
        // what the Holter screen leaves: 60 s of a WeCardio UN+ (320 Hz, 2 bytes a point) and its settings
        WeCardioHost source = new WeCardioHost("WeCardio UN+", "C0:00:00:00:23:01", new byte[]{1});
        // 320 samples a second for 60 s at 2 bytes each is 38400 bytes.
        byte[] record = new byte[320 * 60 * 2];
        for (int i = 0; i < record.length; i += 2) {
            int v = source.nextSample(320, 70, 800, 2048);
            // Low byte first, then high: each sample is stored little-endian.
            record[i] = (byte) v;
            record[i + 1] = (byte) (v >> 8);
        }
        File holter = new File(app.getFilesDir(), "record.holter");
        try (FileOutputStream out = new FileOutputStream(holter)) {
            out.write(record);
        }
        SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(app);
        String[] settings = {"mHolterPath", holter.getPath(), "sampling", "320", "ADUnit", "800", "passageNumbers", "1",
                "checkTime", "1700000000000", "mac", "C0:00:00:00:23:01", "ecgType", "27", "holterTime", "86400"};
        for (int i = 0; i < settings.length; i += 2) sp.putSP(settings[i], settings[i + 1]);
        // With the file and all settings present, checkDynamicMonitor answers "1".
        assertEquals("1", call("checkDynamicMonitor"));

        call("createPDF", "sex", "M", "age", "42", "name", "Li Lei", "symptom", "");
        List<JSONObject> pdf = new ArrayList<>();
        // The PDF is not ready when the call returns, so the loop polls up to 3000 rounds of 10 ms
        // (about 30 s) and stops at the first event.
        for (int i = 0; i < 3000 && pdf.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            pdf.addAll(events());
        }
        assertEquals("[ON_ECG_PDF]", types(pdf));
        byte[] written = Files.readAllBytes(new File(app.getFilesDir(), "dataPDF.pdf").toPath());
        assertTrue(new String(written, 0, 4).equals("%PDF"));
        // Formats the digest as 32 lowercase hex digits with leading zeros, the form pdfMd5 is
        // compared in.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(written)));
        assertEquals(md5, params(pdf.get(0)).getString("pdfMd5"));
        assertEquals("C0:00:00:00:23:01", params(pdf.get(0)).getString("mac"));
        // After the PDF is made the check answers "0".
        assertEquals("0", call("checkDynamicMonitor"));

        sp.putSP("holterTime", "3600");
        // With holterTime lowered from 86400 (24 h) to 3600 (1 h) the check answers "2"; giving up
        // then returns it to "0".
        assertEquals("2", call("checkDynamicMonitor"));
        call("giveUpDynamicMonitor");
        assertEquals("0", call("checkDynamicMonitor"));
    }

    @Test
    public void lienEntriesOpenTheSdkScreensAndItsCallbackReachesDart() throws Exception {
        // Starts the servers that the Lien SDK's login and registration go to.
        ObviFenServers.start();
        // The number differs between runs, so each run registers a phone that is new to the
        // servers.
        String phone = "138" + (System.nanoTime() % 100000000L);
        // a new phone is registered and logged in, then the bind screen opens
        call("bindLienEcgDevice", "userName", phone, "userPwd", "pw1", "code", "88");
        Intent bind = nextStarted();
        assertEquals(NorvoTixLienBindBleDeviceActivity.class.getName(), bind.getComponent().getClassName());
        // The bind screen gets "1:0" and the measure screen "2:" plus basicId, here "2:7"; the
        // report screen gets the ecgId as an int.
        assertEquals("1:0", bind.getStringExtra("activity"));
        call("goLienEcgMeasure", "userName", phone, "userPwd", "pw1", "code", "88", "basicId", "7");
        Intent main = nextStarted();
        assertEquals(NorvoTixLienMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("2:7", main.getStringExtra("code"));
        call("viewLienEcgReport", "userName", phone, "userPwd", "pw1", "code", "88", "ecgId", "5");
        Intent report = nextStarted();
        assertEquals(NorvoTixLienReportDetailActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(5, report.getIntExtra("ecgId", 0));

        // the SDK hands "type:id" back to its host, which passes it on to Dart
        plugin.lienCallbackFlutter("2:7");
        List<JSONObject> back = events();
        assertEquals("[ON_LIEN_CALLBACK]", types(back));
        // The "2:7" string is split at the colon into callType 2 and basicId 7.
        assertEquals("2", params(back.get(0)).getString("callType"));
        assertEquals("7", params(back.get(0)).getString("basicId"));
    }

    private Intent nextStarted() throws Exception {
        // The screens open only after the SDK's login, which is not finished when the call
        // returns, so this waits for the next started activity before taking it.
        ServerSession.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }
}
