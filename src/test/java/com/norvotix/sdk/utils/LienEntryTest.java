/*
 * Drives JumpToActivityUtils.goLienActivity inside a Robolectric application and checks what each
 * entry leaves behind: the callback outcome, the stored account id and token, the cached user
 * model and the intent the host is asked to start. Each test goes through enter, which clears both
 * result slots, makes the call and pumps the main looper until the callback fills one of them. A
 * new phone is registered, a phone with an account logs into it, and empty input fails before any
 * activity starts. goLienExitLoginUser clears the account, so the next entry logs in again.
 */
package com.norvotix.sdk.utils;

import static com.obvifen.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.norvotix.sdk.interfaces.NorvoTixRequestCallback;
import com.norvotix.sdk.status.NorvoTixRequestStatus;
import com.norvotix.sdk.ui.activity.NorvoTixLienMainActivity;
import com.norvotix.sdk.ui.activity.NorvoTixLienReportsListActivity;
import com.obvifen.ServerSession;
import com.obvifen.model.UserModel;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.Json;
import com.obvifen.utils.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

import hosts.obvifen.ObviFenServers;

/** Jobs 1 and 5: the host's entry call looks the phone up, registers or logs in, fetches the user and opens the page. */
@RunWith(RobolectricTestRunner.class)
public class LienEntryTest {

    final Application host = RuntimeEnvironment.getApplication();
    /**
     * The nanosecond clock modulo 100000000 gives up to eight digits after "136", so each test
     * instance gets a phone unlikely to have an account already; for example, nanoTime
     * 12345678901234 gives "13678901234".
     */
    final String phone = "136" + (System.nanoTime() % 100000000L);
    /**
     * Atomic references make a value set by whichever thread runs the callback visible to the test
     * thread that polls them in await.
     */
    final AtomicReference<String> success = new AtomicReference<>();
    final AtomicReference<NorvoTixRequestStatus> failure = new AtomicReference<>();

    final NorvoTixRequestCallback<String> callback = new NorvoTixRequestCallback<String>() {
        public void onSuccess(String s) {
            success.set(s);
        }

        // Only the status is kept, because the tests compare statuses and never the message.
        public void onFailure(String message, NorvoTixRequestStatus status) {
            failure.set(status);
        }
    };

    /**
     * Set only by the test that builds the main screen; closeScreen tears it down.
     */
    ActivityController<NorvoTixLienMainActivity> screen;

    @Before
    public void newProcess() {
        // The flag is static, so without this reset a value left by an earlier test in the same
        // JVM would carry into the next test.
        LienUserInformationUtils.mIsRuning = false;
    }

    @After
    public void closeScreen() {
        if (screen != null) {
            // Steps the activity through the rest of its lifecycle in order before the next test
            // runs.
            screen.pause().stop().destroy();
        }
    }

    void enter(String phone, String password, String partnerCode, JumpToActivityUtils.ACTIVITY_TYPE type) throws Exception {
        // Both slots are cleared so the await below waits for this call's outcome and not an
        // earlier one; the empty-input test calls enter twice and relies on this.
        success.set(null);
        failure.set(null);
        // The first test shows this "2:15" arriving as the "code" extra of the started intent.
        JumpToActivityUtils.goLienActivity(host, phone, password, partnerCode, type, "2:15", callback);
        // Returns as soon as either slot is set, or fails with "timed out" after about 15 s.
        await(() -> success.get() != null || failure.get() != null);
    }

    @Test
    public void aNewPhoneIsRegisteredLoggedInAndTheMainScreenOpens() throws Exception {
        ObviFenServers.start();

        enter(phone, "", "27", JumpToActivityUtils.ACTIVITY_TYPE.LIEN_MAIN_ACTIVITY);

        assertNull(failure.get());
        // The account id is stored as a string, so it is parsed and then boxed, letting
        // assertEquals compare it as a Long with the model's id.
        long accountId = Long.parseLong(PrefsHelper.getAccountId(host));
        assertEquals(Long.valueOf(accountId), LienBaseApplication.getInstance().getUserModel().id);
        assertEquals(phone, LienBaseApplication.getInstance().getUserModel().phone);
        // the host is handed the user info
        assertEquals(phone, Json.fromJson(success.get(), UserModel.class).phone);
        assertTrue(PrefsHelper.isVip(host));
        // Robolectric records the intents the application was asked to start, so this reads the
        // one the entry sent.
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(NorvoTixLienMainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("2:15", opened.getStringExtra("code"));
        // Starting an activity from an application context rather than an activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Builds the screen from the same intent and runs it through setup; a pager with an
        // adapter shows that the screen set up its content.
        screen = Robolectric.buildActivity(NorvoTixLienMainActivity.class, opened).setup();
        assertNotNull(screen.get().viewPager.getAdapter());
        // registered with the partner code and the SDK's default password
        assertEquals("27", PrefsHelper.getCode(host));
        JsonObject login = new JsonObject();
        login.addProperty("nameOrEmailOrPhone", phone);
        login.addProperty("password", "123456");
        // A direct login with the phone and the default password that returns the stored account
        // id shows the account was registered with that password.
        assertEquals(accountId, new ServerSession().post("/login", login, null).get("accountId").getAsLong());
    }

    @Test
    public void aKnownPhoneLogsInToItsAccount() throws Exception {
        // ServerSession registers and logs in its own account and writes its token and account id
        // into the preferences.
        ServerSession other = new ServerSession();
        // With the account id cleared, the session ServerSession stored is not reused, so the
        // token check below can tell whether the entry made its own login.
        PrefsHelper.setAccountId(host, "");

        // Passes the password ServerSession registered with and asks for the reports list instead
        // of the main screen.
        enter(other.phone, "pw-" + other.phone, "27", JumpToActivityUtils.ACTIVITY_TYPE.LIEN_REPORT_ACTIVTITY);

        assertNull(failure.get());
        assertEquals(String.valueOf(other.accountId), PrefsHelper.getAccountId(host));
        assertNotEquals(other.token, PrefsHelper.getToken(host));
        assertEquals(NorvoTixLienReportsListActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyPhoneOrPartnerCodeFailsThroughTheCallback() throws Exception {
        enter("", "", "27", JumpToActivityUtils.ACTIVITY_TYPE.LIEN_MAIN_ACTIVITY);
        assertEquals(NorvoTixRequestStatus.TELEPHONE_EMPTY, failure.get());

        enter(phone, "", "", JumpToActivityUtils.ACTIVITY_TYPE.LIEN_MAIN_ACTIVITY);
        assertEquals(NorvoTixRequestStatus.CODE_EMPTY, failure.get());
        // Neither failing call started an activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void exitLoginForcesAFreshLoginOnTheNextEntry() throws Exception {
        ObviFenServers.start();
        enter(phone, "", "27", JumpToActivityUtils.ACTIVITY_TYPE.LIEN_REPORT_ACTIVTITY);
        String firstToken = PrefsHelper.getToken(host);
        enter(phone, "", "27", JumpToActivityUtils.ACTIVITY_TYPE.LIEN_REPORT_ACTIVTITY);
        // A second entry with the same phone keeps the stored token, so no new login took place.
        assertEquals(firstToken, PrefsHelper.getToken(host));

        // Clears the stored account id, which the next entry then has to restore by logging in
        // again and receiving a new token.
        JumpToActivityUtils.goLienExitLoginUser();
        assertEquals("", PrefsHelper.getAccountId(host));
        enter(phone, "", "27", JumpToActivityUtils.ACTIVITY_TYPE.LIEN_REPORT_ACTIVTITY);

        assertNull(failure.get());
        assertNotEquals(firstToken, PrefsHelper.getToken(host));
        assertNotEquals("", PrefsHelper.getAccountId(host));
    }
}
