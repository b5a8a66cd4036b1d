/*
 * Runs the SDK main screen's real-time, quick and offline tests one after another against a
 * FitPatchH1 patch, the servers and a Flutter engine carrying BlePlugin. Each round opens the main
 * screen through openMain, which waits for the patch to connect and report its battery. The
 * real-time and quick rounds end in handedBack, which checks the call sent back over the plugin
 * channel, and closedRecord waits until the server holds the record's end time. Timers are
 * shortened by moving the record's begin time back or by setting the fragment's counters directly.
 */
package com.norvotix.sdk.ui.fragment;

import static com.obvifen.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.JsonObject;
import com.norvotix.sdk.interfaces.NorvoTixRequestCallback;
import com.norvotix.sdk.status.NorvoTixRequestStatus;
import com.norvotix.sdk.ui.activity.NorvoTixLienMainActivity;
import com.norvotix.sdk.utils.JumpToActivityUtils;
import com.norvotix.sdk.utils.LienUserInformationUtils;
import com.obvifen.R;
import com.obvifen.ServerSession;
import com.obvifen.ble.BleManager2;
import com.obvifen.ecg.measure.TestManager;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.ui.activity.BleUploadActivity;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeUtils;
import com.soltenor.daishu.BlePlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import hosts.obvifen.FitPatchH1;
import hosts.obvifen.ObviFenServers;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;

/** Job 2: the SDK's main screen runs its real-time, quick and offline tests on the patch; an ended test goes back to the host. */
@RunWith(RobolectricTestRunner.class)
public class LienMainTestsTest {

    static final String MAC = "C4:7F:51:00:20:02";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * "134" plus up to eight digits of nanoTime gives a number that differs between runs; it is
     * not zero-padded, so it can be shorter.
     */
    final String phone = "134" + (System.nanoTime() % 100000000L);
    ObviFenServers servers;
    DartExecutor dart;
    ActivityController<NorvoTixLienMainActivity> screen;
    NorvoTixHomeFragment home;
    FitPatchH1 patch;

    @Before
    public void newProcess() {
        LienUserInformationUtils.mIsRuning = false;
    }

    @After
    public void tearDown() {
        // A screen still open after a failed round is closed here; handedBack sets screen to null
        // after closing it itself.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        if (patch != null) {
            patch.shutdown();
        }
    }

    /** The host opens the main screen for its basic record 7; its test pages once the patch's battery is in. */
    ViewPagerAdapter openMain() throws Exception {
        final String[] entered = new String[1];
        // The "2:7" parameter is what handedBack later expects back, its 7 as basicId.
        JumpToActivityUtils.goLienActivity(app, phone, "", "27",
                JumpToActivityUtils.ACTIVITY_TYPE.LIEN_MAIN_ACTIVITY, "2:7", new NorvoTixRequestCallback<String>() {
                    public void onSuccess(String s) {
                        entered[0] = "ok";
                    }

                    public void onFailure(String message, NorvoTixRequestStatus status) {
                        entered[0] = message;
                    }
                });
        await(() -> entered[0] != null);
        screen = Robolectric.buildActivity(NorvoTixLienMainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Page 0 of the main pager is the home fragment, whose own pager holds the test pages: 0
        // real-time, 1 quick, 2 offline.
        home = (NorvoTixHomeFragment) ((ViewPagerAdapter) screen.get().viewPager.getAdapter()).getItem(0);
        await(() -> BleManager2.getInstance().isConnected() && LienBaseApplication.getInstance().getBattery() > 0);
        return (ViewPagerAdapter) home.vp.getAdapter();
    }

    /** The test ended: the screen closed and handed "2:7" back to the host's Dart side. */
    void handedBack() throws Exception {
        await(() -> screen.get().isFinishing());
        List<MethodCall> sent = dart.getSent("bluetooth_plugin_channel");
        // Only the last call on the channel is checked; its arguments are JSON text whose params
        // field is itself JSON text, hence the second parse.
        JSONObject back = JSON.parseObject((String) sent.get(sent.size() - 1).arguments);
        assertEquals("ON_LIEN_CALLBACK", back.getString("type"));
        assertEquals("7", JSON.parseObject(back.getString("params")).getString("basicId"));
        // Clearing the recorded calls makes the next round read only its own call.
        sent.clear();
        screen.pause().stop().destroy();
        screen = null;
    }

    JsonObject closedRecord(final int id) throws Exception {
        // A record that exists with a non-null timeend has been closed.
        await(() -> servers.api.record(id) != null && servers.api.record(id).has("timeend") && !servers.api.record(id).get("timeend").isJsonNull());
        return servers.api.record(id);
    }

    @Test
    public void realTimeQuickAndOfflineTests() throws Exception {
        servers = ObviFenServers.start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FlutterEngine engine = new FlutterEngine(app);
        // Attaching BlePlugin to the engine opens the channel that handedBack reads back through
        // the engine's DartExecutor.
        BlePlugin.getInstance(app).onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(app, engine));
        dart = engine.getDartExecutor();
        // the patch (firmware up to date) as the bind screen leaves it
        patch = new FitPatchH1(MAC, "H1C20250030");
        patch.setFirmware("1.0.1");
        // With the patch's address and name already stored, openMain can connect to it without the
        // bind screen.
        PrefsHelper.setBleAddress(app, MAC);
        PrefsHelper.setBleName(app, FitPatchH1.NAME);

        // real-time: started, heart rate and time run; forty seconds on (the begin moved back) stopped and closed
        ViewPagerAdapter pages = openMain();
        await(() -> {
            DBFitPatch saved = FitpatchDaoOpe.queryByMac(MAC);
            return saved != null && "H1C20250030".equals(saved.serialNumber);
        });
        View realTime = pages.getItem(0).getView();
        realTime.findViewById(R.id.ll_start).performClick();
        await(() -> TestManager.getInstance().isTesting() && patch.isMeasuring());
        int id = TestManager.getInstance().current.ecgModel.id;
        final TextView heart = realTime.findViewById(R.id.tv_heart);
        await(() -> heart.getText().toString().equals("72"));
        // Moving the begin 40 s back makes the elapsed timer reach 00:00:40 at once; the string
        // comparison works because the time is fixed-width HH:MM:SS.
        TestManager.getInstance().current.ecgModel.timebegin = TimeUtils.formatTime(System.currentTimeMillis() - 40000);
        final TextView time = realTime.findViewById(R.id.tv_time);
        await(() -> time.getText().toString().compareTo("00:00:40") >= 0);
        // A second click on the same button stops the test once the confirm dialog's positive
        // button is pressed.
        realTime.findViewById(R.id.ll_start).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // no sleep quality is on record yet: it is asked for (chosen, saved, handed back), then the record is closed
        final ShadowActivity main = shadowOf(screen.get());
        ShadowActivity.IntentForResult asked;
        do {
            await(() -> main.peekNextStartedActivityForResult() != null);
            asked = main.getNextStartedActivityForResult();
        } while (asked.requestCode == -1); // the host's own start of this screen
        ServerSession.answerSleepQuality(main, asked);
        handedBack();
        assertEquals(2, closedRecord(id).get("status").getAsInt());
        assertFalse(patch.isMeasuring());

        // quick: the ring counts down with the heart rate; at 28 s on it runs out, the record is closed
        pages = openMain();
        final NorvoTixQuicklyTestFragment quick = (NorvoTixQuicklyTestFragment) pages.getItem(1);
        quick.getView().findViewById(R.id.ll_start).performClick();
        await(() -> TestManager.getInstance().isTesting() && quick.progress >= 2 && quick.tv_heart.getText().toString().equals("72"));
        id = TestManager.getInstance().current.ecgModel.id;
        // Setting the fragment's counters near their end makes the quick test run out without
        // waiting its full length.
        quick.progress = 28;
        quick.time = 2;
        handedBack();
        JsonObject record = closedRecord(id);
        assertEquals(2, record.get("type").getAsInt());
        // The quick test's data must have been uploaded as data/<id>.dat in the lifeon bucket.
        assertTrue(servers.oss.object("lifeon", "data/" + id + ".dat").length > 0);

        // offline: 12 h chosen, started, the countdown runs; stopped after forty seconds, its data is left for the upload screen
        pages = openMain();
        home.getView().findViewById(R.id.tv_lx).performClick();
        // Runs the page change the offline tab's click posted, so item 2 has its view.
        shadowOf(Looper.getMainLooper()).idle();
        View page = pages.getItem(2).getView();
        page.findViewById(R.id.rl_12).performClick();
        page.findViewById(R.id.ll_start).performClick();
        await(() -> TestManager.getInstance().isTesting() && patch.isMeasuring());
        id = TestManager.getInstance().current.ecgModel.id;
        TestManager.getInstance().current.ecgModel.timebegin = TimeUtils.formatTime(System.currentTimeMillis() - 40000);
        final TextView left = page.findViewById(R.id.tv_total_time);
        // 12 h less 40 s is 11:59:20; a text starting with 11:5 and at most 11:59:21 shows that
        // about 39 s or more have counted off.
        await(() -> left.getText().toString().startsWith("11:5") && left.getText().toString().compareTo("11:59:21") <= 0);
        page.findViewById(R.id.ll_stop).performClick();
        // After stop the upload button must be visible and the record closed as type 3.
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_upload).getVisibility());
        assertEquals(3, closedRecord(id).get("type").getAsInt());
        page.findViewById(R.id.ll_upload).performClick();
        // The upload click must start BleUploadActivity and finish the main screen.
        assertEquals(BleUploadActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }
}
