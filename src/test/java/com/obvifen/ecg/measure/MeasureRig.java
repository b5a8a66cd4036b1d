package com.obvifen.ecg.measure;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvifen.ServerSession;
import com.obvifen.ble.BleManager2;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.UserModel;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.PrefsHelper;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import hosts.obvifen.FitPatchH1;
import hosts.obvifen.ObviFenServers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * What the measurement tests start from: the stand-in servers with a signed-in account whose
 * service is active, and the patch stand-in connected and set up as the app's device.
 */
final class MeasureRig {

    static final String MAC = "C4:7F:51:00:15:01";

    final Context context = RuntimeEnvironment.getApplication();
    final ObviFenServers servers;
    final FitPatchH1 patch;
    final long accountId;

    MeasureRig() throws Exception {
        servers = ObviFenServers.start();
        // Each rig registers a different phone number.
        String phone = "138" + (System.nanoTime() % 100000000L);
        JsonObject account = new JsonObject();
        account.addProperty("phone", phone);
        account.addProperty("password", "secret15");
        post("/api/register", account, null);
        JsonObject login = new JsonObject();
        login.addProperty("nameOrEmailOrPhone", phone);
        login.addProperty("password", "secret15");
        JsonObject session = post("/login", login, null);
        String token = session.get("token").getAsString();
        accountId = session.get("accountId").getAsLong();
        JsonObject card = new JsonObject();
        // Activating a service card is what lets the account start measurements.
        card.addProperty("authCode", servers.issueServiceCard(30));
        post("/api/activation/authorizationCode/activate", card, token);

        // Token, account id and address are saved before connecting, so the app uses this account
        // and this patch.
        PrefsHelper.setToken(context, token);
        PrefsHelper.setAccountId(context, String.valueOf(accountId));
        PrefsHelper.setBleAddress(context, MAC);
        UserModel user = new UserModel();
        user.id = accountId;
        user.isPaceMaker = false;
        LienBaseApplication.getInstance().setUserModel(user);
        // a sleep quality is on record, so a stop closes the record without asking for one
        ServerSession.sleepQualityOnRecord(context);

        // The serial number includes the account id, so the wait below can tell this test's saved
        // patch from one a previous test left.
        patch = new FitPatchH1(MAC, "FP" + accountId);
        BleManager2.getInstance().connectByAddress(MAC);
        // set up once the patch's details are saved (serial numbers differ from test to test)
        await(new Callable<Boolean>() {
            public Boolean call() {
                DBFitPatch saved = FitpatchDaoOpe.queryByMac(MAC);
                return saved != null && ("FP" + accountId).equals(saved.serialNumber);
            }
        });
    }

    JsonObject post(String path, JsonObject body, String token) throws Exception {
        Request.Builder request = new Request.Builder().url("http://" + servers.apiAddress() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString()));
        if (token != null) {
            request.header("Authorization", token);
        }
        // The call is synchronous, and the reply must be a JSON object or parsing throws.
        return new JsonParser().parse(new OkHttpClient().newCall(request.build()).execute().body().string()).getAsJsonObject();
    }

    /**
     * Runs the main looper's due tasks until the condition holds; the patch, the servers and the
     * app's own worker threads run meanwhile (they are real threads), for at most 30 s.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        // 3000 rounds of 10 ms give at most 30 s of sleeping, plus the time spent idling the
        // looper.
        for (int i = 0; i < 3000; i++) {
            // Runs the tasks worker threads have posted to the main looper, which would otherwise
            // stay queued.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // One last check after the loop, so only a condition still false fails, with "timed out".
        assertTrue("timed out", condition.call());
    }

    /** An EcgCallback that keeps what it is told. */
    static final class Results implements EcgCallback {
        final List<Integer> successes = new ArrayList<>();
        final List<Integer> failures = new ArrayList<>();

        /**
         * Callbacks arrive on the app's threads while the test thread reads the lists through
         * told, so both sides lock on this object.
         */
        public synchronized void onSuccess(EcgRecordResult result) {
            successes.add(result.code);
        }

        public synchronized void onFailure(EcgRecordResult result) {
            failures.add(result.code);
        }

        /**
         * Gives a condition for await that is true once the code has been reported on that list.
         */
        Callable<Boolean> told(final List<Integer> list, final int code) {
            return new Callable<Boolean>() {
                public Boolean call() {
                    synchronized (Results.this) {
                        return list.contains(code);
                    }
                }
            };
        }
    }

    /** Switches the patch off and leaves no test current (the BLE poll slows down while one runs). */
    void close() {
        patch.shutdown();
        TestManager.getInstance().current = null;
    }
}
