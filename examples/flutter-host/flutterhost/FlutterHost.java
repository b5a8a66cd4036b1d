package flutterhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Environment;
import android.os.Looper;

import com.clj.fastble.utils.HexUtil;
import com.soltenor.daishu.BlePlugin;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hosts.torvovik.WeCardioHost;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;

/**
 * The Flutter app's part for BlePlugin, with Robolectric as the phone: the engine attaches the plugin
 * (nothing registers it, and it has no no-argument constructor), then the Dart side sends method calls
 * on "bluetooth_plugin_channel" and gets the answers and the "onListener" events, which are printed.
 * In range are a Bioland thermometer and a WeCardio UN+ patch (stand-ins in stubs/hosts).
 */
public class FlutterHost {
    /**
     * Has to match the plugin's channel name. Both the calls and the printed events go through it.
     */
    private static final String CHANNEL = "bluetooth_plugin_channel";

    public static void main(String[] args) {
        // The test runs through JUnitCore so that Robolectric's runner supplies the Android
        // classes. Every failure's trace is printed.
        List<Failure> failures = JUnitCore.runClasses(Phone.class).getFailures();
        for (Failure failure : failures) System.out.println(failure.getTrace());
        // Exits with 1 on any failure so a calling script can tell.
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Phone {
        private DartExecutor dart;
        /**
         * How many of the channel's sent events are already printed, so runFor prints each event
         * once.
         */
        private int shown;

        @Test
        public void run() {
            // the phone: Bluetooth on, free storage, the two devices in range
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            // 100000 blocks, of which 50000 are free and 50000 available: half of the data
            // directory is free.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
            WeCardioHost thermometer = new WeCardioHost("Bioland-IT", "C0:00:00:00:31:01", new byte[]{1})
                    .addCharacteristic(0x1000, 0x1001, BluetoothGattCharacteristic.PROPERTY_WRITE)
                    .addCharacteristic(0x1000, 0x1002, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            thermometer.advertise(-60);
            new WeCardioHost("WeCardio UN+", "C0:00:00:00:31:02", new byte[]{0x12, 0x34, 0x56})
                    .addCharacteristic(0xFFB1, 0xFFB2, BluetoothGattCharacteristic.PROPERTY_NOTIFY).advertise(-50);

            // the engine's part: attach the plugin
            FlutterEngine engine = new FlutterEngine(app);
            BlePlugin plugin = BlePlugin.getInstance(app);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, engine));
            dart = engine.getDartExecutor();

            // the Dart side
            call("init");
            call("initScanRule", "names", "Bioland", "isAutoConnect", false);
            call("scan");
            // Fifteen seconds of main-loop time pass, so the scan's delayed work runs before
            // connecting.
            runFor(15000);
            // The device is given only by its "mac" entry.
            Map<String, Object> device = Collections.<String, Object>singletonMap("mac", "C0:00:00:00:31:01");
            // The 16-bit ids 0x1000, 0x1001 and 0x1002 expanded on the Bluetooth base UUID.
            String service = "00001000-0000-1000-8000-00805F9B34FB";
            call("connectByMac", "bleDevice", device);
            // Subscribe before writing, so the thermometer's reply on 0x1002 arrives as an event.
            call("notify", "bleDevice", device, "uuid_service", service, "uuid_characteristic_notify", "00001002-0000-1000-8000-00805F9B34FB");
            call("write", "bleDevice", device, "uuid_service", service, "uuid_characteristic_write", "00001001-0000-1000-8000-00805F9B34FB");
            System.out.println("   thermometer got " + HexUtil.encodeHexStr(thermometer.lastWritten()));
            // the thermometer takes the time and measures 36.9 degrees
            byte[] temperature = new byte[18];
            temperature[2] = 0x03;
            temperature[9] = 0x6A;
            temperature[10] = 0x0E;
            thermometer.notify(0x1002, temperature);
            // Time does not advance. This only runs what the notify queued and prints its events.
            runFor(0);
            call("disconnect", "bleDevice", device);

            call("initEcgSdk");
            call("startEcgScan", "ecgType", "1", "stepOrder", "1", "isContinue", false);
            runFor(100);
            // If no activity was started this is null, getComponent throws, and the test fails.
            System.out.println("   screen opened: " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            call("cancelEcgScan");
            call("checkDynamicMonitor");
            call("destroyEcg");

            // the Lien SDK hands "type:id" back to the app when its flow ends, and the app to Dart
            plugin.lienCallbackFlutter("2:7");
            runFor(0);
        }

        /**
         * Takes keys and values in turns. An odd count throws ArrayIndexOutOfBoundsException, and
         * a non-String key throws ClassCastException. A repeated key keeps its last value.
         * call("scan") sends an empty map.
         */
        private void call(String method, Object... keyValues) {
            Map<String, Object> args = new HashMap<>();
            for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
            DartExecutor.Reply reply = dart.call(CHANNEL, method, args);
            // The order matters: no answer, then not implemented, then an error (errorCode set),
            // then the result.
            System.out.println("-> " + method + args + " = " + (!reply.answered ? "(no answer)" : reply.notImplemented
                    ? "not implemented" : reply.errorCode != null ? "error " + reply.errorMessage : reply.result));
            // Prints the events the call caused, without advancing time.
            runFor(0);
        }

        /** Lets the phone's main loop run for ms, then prints the events the plugin sent. */
        private void runFor(long ms) {
            // Advances the main looper's clock by ms and runs everything due by then. With 0 it
            // runs only what is due now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            List<MethodCall> sent = dart.getSent(CHANNEL);
            // The sent list keeps every call on the channel so far. Only entries from index shown
            // on are new.
            for (MethodCall event : sent.subList(shown, sent.size())) {
                System.out.println("   <- " + event.method + " " + event.arguments);
            }
            shown = sent.size();
        }
    }
}
