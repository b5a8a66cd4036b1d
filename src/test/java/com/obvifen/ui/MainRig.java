package com.obvifen.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;

import com.google.gson.JsonObject;
import com.obvifen.ServerSession;
import com.obvifen.ble.BleManager2;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.model.UserModel;
import com.obvifen.service.FitPatchService;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.PrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Instant;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import hosts.obvifen.FitPatchH1;

/**
 * Where the main screens' tests start: the stand-in servers with a signed-in account (as
 * AppStartActivity leaves it: token, account id, VIP flag and the user in LienBaseApplication), the
 * phone's Bluetooth on, and MainActivity launched, with the system binding FitPatchService for it.
 */
public final class MainRig {

    /**
     * The app, the servers and the looper used here are Robolectric's, fresh for each test.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServerSession session;
    public final UserModel user = new UserModel();
    public ActivityController<MainActivity> controller;

    public MainRig() throws Exception {
        session = new ServerSession();
        // Bluetooth is turned on here, before bind() connects or launch() builds MainActivity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        user.id = session.accountId;
        user.phone = session.phone;
        user.fullName = "Ann " + session.accountId;
        JsonObject profile = new JsonObject();
        profile.addProperty("fullName", user.fullName);
        // The same name goes to the server, so the host's account and the UserModel handed to the
        // app agree.
        session.post("/api/account/saveJson?id=" + session.accountId, profile, session.token);
        // Far ahead of any test run, so the account counts as not yet expired.
        user.expirationTime = "2099-01-01 00:00:00";
        user.isPaceMaker = false;
        LienBaseApplication.getInstance().setUserModel(user);
        PrefsHelper.setVip(app, true);
        PrefsHelper.setLoggedIn(true, app);
        PrefsHelper.setShopUrl("http://" + session.servers.apiAddress() + "/store");
    }

    /**
     * Runs the main looper until the condition holds, its clock keeping pace with the real one (the
     * patch, the servers and the app's worker threads run meanwhile), for at most 40 s.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long last = Instant.now().toEpochMilli();
        // The clock moves by the real time since the last pass, at least 1 ms, so every pass
        // advances it even when less than a millisecond went by.
        for (long end = last + 40000; last < end; ) {
            long now = Instant.now().toEpochMilli();
            ShadowLooper.idleMainLooper(Math.max(now - last, 1), TimeUnit.MILLISECONDS);
            last = now;
            if (condition.call()) {
                return;
            }
            // Leaves the other threads time to run between passes.
            Thread.sleep(10);
        }
        // One last check, so a condition that turned true during the final pass still passes.
        assertTrue("timed out", condition.call());
    }

    /** A record made on the server (as another install of the app would) and closed with a score; its id. */
    public int record(int type, String timebegin, int score) throws Exception {
        JsonObject open = new JsonObject();
        open.addProperty("type", type);
        open.addProperty("status", 1);
        open.addProperty("timebegin", timebegin);
        int id = session.post("/api/ecg/record", open, session.token).get("id").getAsInt();
        JsonObject close = new JsonObject();
        close.addProperty("status", 2);
        close.addProperty("closeType", 1);
        // Keeps timebegin's first 11 characters ("yyyy-MM-dd ") and sets the end to 09:00:00 that
        // day; timebegin must therefore have at least 11 characters.
        close.addProperty("timeend", timebegin.substring(0, 11) + "09:00:00");
        close.addProperty("score", score);
        close.addProperty("level", score);
        close.addProperty("scoreDesc", "score " + score);
        session.post("/api/ecg/" + id + "/close", close, session.token);
        return id;
    }

    /** The patch bound on this phone (as BindDeviceActivity leaves it), connected and its details read. */
    public FitPatchH1 bind(final String mac) throws Exception {
        FitPatchH1 patch = new FitPatchH1(mac, "H1A" + session.accountId);
        patch.setFirmware("1.0.1");
        // The saved address and name come first, as BindDeviceActivity leaves them before the
        // connect.
        PrefsHelper.setBleAddress(app, mac);
        PrefsHelper.setBleName(app, FitPatchH1.NAME);
        BleManager2.getInstance().connectByAddress(mac);
        // Returns only once the patch's row is in the local database, which is how "its details
        // read" is observed.
        await(() -> FitpatchDaoOpe.queryByMac(mac) != null);
        return patch;
    }

    public MainActivity launch() {
        // The binder is registered before the activity is built, because setup() runs onCreate
        // through onResume and a bind made there gets only what is already registered.
        FitPatchService service = Robolectric.setupService(FitPatchService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FitPatchService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }
}
