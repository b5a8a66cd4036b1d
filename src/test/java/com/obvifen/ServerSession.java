/*
 * Gives tests a freshly registered, signed-in account on ObviFenServers, plus static helpers that
 * drive app code. The constructor starts the servers, registers an account with a far-future
 * expiration time, logs it in and writes the returned token and account id through PrefsHelper.
 * post sends a JSON body with OkHttp to the server's API address, optionally with an Authorization
 * header, and parses the reply as a JSON object. The helpers wait through await, which advances
 * the Robolectric main looper in 10 ms steps so callbacks posted to it can run.
 */
package com.obvifen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.activity.SleepQualityActivity;
import com.obvifen.utils.PrefsHelper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import hosts.obvifen.ObviFenServers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The stand-in servers with a new account that is signed in the way the app keeps a login
 * (token and account id in its preferences).
 */
public final class ServerSession {

    public final ObviFenServers servers;
    /**
     * The "139" prefix keeps these phones apart from the "136" and "138" numbers built elsewhere;
     * the nanosecond remainder varies them between instances.
     */
    public final String phone = "139" + (System.nanoTime() % 100000000L);
    public final String token;
    public final long accountId;

    public ServerSession() throws Exception {
        servers = ObviFenServers.start();
        JsonObject account = new JsonObject();
        account.addProperty("name", phone);
        // Password "pw-" plus the phone, which LienEntryTest reuses to log into this account.
        account.addProperty("password", "pw-" + phone);
        account.addProperty("expirationTime", "2099-01-01 00:00:00");
        post("/api/register", account, null);
        JsonObject login = new JsonObject();
        login.addProperty("nameOrEmailOrPhone", phone);
        login.addProperty("password", "pw-" + phone);
        JsonObject session = post("/login", login, null);
        token = session.get("token").getAsString();
        accountId = session.get("accountId").getAsLong();
        // Both are written with a null context rather than an application context.
        PrefsHelper.setToken(null, token);
        PrefsHelper.setAccountId(null, String.valueOf(accountId));
    }

    public JsonObject post(String path, JsonObject body, String token) throws Exception {
        Request.Builder request = new Request.Builder().url("http://" + servers.apiAddress() + path)
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString()));
        if (token != null) {
            request.header("Authorization", token);
        }
        // The call runs synchronously on the calling thread, and getAsJsonObject throws if the
        // reply body is not a JSON object.
        return new JsonParser().parse(new OkHttpClient().newCall(request.build()).execute().body().string()).getAsJsonObject();
    }

    /** Puts a sleep quality on record for the signed-in account through the app's own call. */
    public static void sleepQualityOnRecord(Context context) throws Exception {
        // A one-element array lets the anonymous callback set a flag that the lambda below reads,
        // since captured locals must be effectively final.
        final boolean[] put = new boolean[1];
        new UserService(context).putSleepQuality("1", new ResponseCallback<AsynClient.HttpResponse>() {
            public void onSuccess(AsynClient.HttpResponse response) {
                put[0] = true;
            }

            // Failures are ignored, so a failed put shows up as await's "timed out" after about 15
            // s.
            public void onFailure(String message, Throwable error) {
            }
        });
        await(() -> put[0]);
    }

    /** Answers the sleep-quality screen that host started for its result: the second quality, saved and handed back. */
    public static void answerSleepQuality(ShadowActivity host, ShadowActivity.IntentForResult asked) throws Exception {
        // Builds the screen from the intent the host started for a result, so it sees the same
        // extras.
        SleepQualityActivity sleep = Robolectric.buildActivity(SleepQualityActivity.class, asked.intent).setup().get();
        final ListView qualities = sleep.findViewById(R.id.lv_sleep_quality);
        // Waits for the list to hold its three qualities before clicking, since they are not there
        // straight after setup.
        await(() -> qualities.getAdapter().getCount() == 3);
        // Position 1 with id 1 selects the second quality; no row view is passed.
        qualities.performItemClick(null, 1, 1);
        sleep.findViewById(R.id.tv_right).performClick();
        await(sleep::isFinishing);
        // Hands the screen's result code and intent back to the host, which delivers them as that
        // request's result.
        host.receiveResult(asked.intent, shadowOf(sleep).getResultCode(), shadowOf(sleep).getResultIntent());
    }

    /** Runs the main looper's due tasks until the condition holds (real threads run meanwhile), at most 15 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // 1500 rounds with a 10 ms sleep each give roughly 15 s, plus the time spent idling and
        // checking.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // A last check after the loop lets a condition met during the final sleep still pass;
        // otherwise the test fails with "timed out".
        assertTrue("timed out", condition.call());
    }
}
