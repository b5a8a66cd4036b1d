/*
 * Signs in through the app's web service classes against the API server started by ObviFenServers.
 * setUp registers a new phone-number account for each test and then clears the answer, so every
 * test starts from a known password. A single ResponseCallback feeds two AtomicReferences, one for
 * a response and one for a failure message, which the tests poll with await. Besides a normal
 * sign-in, the tests cover a wrong password, a refused token that clears the saved account, and an
 * HTTP body cut off before its declared length.
 */
package com.obvifen.service.ws;

import static com.obvifen.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obvifen.model.LoginResultModel;
import com.obvifen.model.RegisterModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.HttpException;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.utils.Json;
import com.obvifen.utils.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

import hosts.obvifen.ObviFenServers;

/** Signing in against the API stand-in through the app's web services. */
@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * "137" followed by up to eight digits of nanoTime gives a different phone number on each run,
     * so registration creates a new account.
     */
    final String phone = "137" + (System.nanoTime() % 100000000L);
    final AtomicReference<AsynClient.HttpResponse> answer = new AtomicReference<>();
    final AtomicReference<String> failure = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        ObviFenServers.start();
        RegisterModel account = new RegisterModel();
        account.name = phone;
        account.password = "right-pw";
        account.expirationTime = "2099-01-01 00:00:00";
        new RegisterService(context).register(account, callback());
        await(() -> answer.get() != null);
        // Cleared, so each test waits for its own answer rather than the registration's.
        answer.set(null);
    }

    ResponseCallback<AsynClient.HttpResponse> callback() {
        return new ResponseCallback<AsynClient.HttpResponse>() {
            public void onSuccess(AsynClient.HttpResponse response) {
                answer.set(response);
            }

            public void onFailure(String message, Throwable throwable) {
                failure.set(message);
            }
        };
    }

    @Test
    public void logsInAndFetchesTheUser() throws Exception {
        new LoginService(context).login(phone, "right-pw", callback());
        await(() -> answer.get() != null);
        LoginResultModel login = answer.get().toModel(LoginResultModel.class);
        // getUserByAccountId takes no arguments, so the login's token and account id are saved to
        // preferences first.
        PrefsHelper.setToken(context, login.token);
        PrefsHelper.setAccountId(context, String.valueOf(login.accountId));
        answer.set(null);

        new UserService(context).getUserByAccountId(callback());

        await(() -> answer.get() != null);
        UserModel user = answer.get().parseObject(UserModel.class);
        // The fetched user is the one just logged in, with the registered phone.
        assertEquals(Long.valueOf(login.accountId), user.id);
        assertEquals(phone, user.phone);
    }

    @Test
    public void aClientMadeForAHostSignsIn() throws Exception {
        AsynClient.LoginModel model = new AsynClient.LoginModel();
        model.nameOrEmailOrPhone = phone;
        model.password = "right-pw";
        // A client built straight from the base URL, without a Context, authenticates with the
        // same credentials.
        new AsynHttpClient(BasicService.URL).authenticate(BasicService.URL_LOGIN, model, callback());

        await(() -> answer.get() != null);
        assertTrue(answer.get().toModel(LoginResultModel.class).token != null);
    }

    @Test
    public void aWrongPasswordFails() throws Exception {
        new LoginService(context).login(phone, "wrong-pw", callback());

        await(() -> failure.get() != null);
        // The failure message is JSON for an HttpException; a wrong password gives error code
        // 1000.
        HttpException error = Json.fromJson(failure.get(), HttpException.class);
        assertEquals(1000, error.errorCode);
        // The message contains the expected text, and no success answer arrived.
        assertTrue(error.message.contains("密码"));
        assertEquals(null, answer.get());
    }

    @Test
    public void aRefusedTokenSendsTheAppToLogInAgain() throws Exception {
        // A token the server will refuse, with an account id saved alongside it.
        PrefsHelper.setToken(context, "no-longer-valid");
        PrefsHelper.setAccountId(context, "10001");

        new UserService(context).getUserByAccountId(callback());

        await(() -> failure.get() != null);
        // The failure message begins with the 401 status, and the saved account id is reset to
        // empty.
        assertTrue(failure.get().startsWith("401"));
        assertEquals("", PrefsHelper.getAccountId(context));
    }

    @Test
    public void anAnswerCutOffMidBodyFails() throws Exception {
        // Port 0 lets the system pick a free port for a one-shot raw HTTP server.
        final ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                // Reads the request once, then answers without parsing it.
                socket.getInputStream().read(new byte[8192]);
                // The header declares a 100-byte body but only 6 bytes follow before the socket
                // closes, so the client must report a failure, not a success.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"id\":".getBytes());
            } catch (Exception ignored) {
            }
        }).start();

        AsynHttpClient.defaultInstance(context).Get("http://127.0.0.1:" + server.getLocalPort() + "/api/account/getJson", callback());

        await(() -> failure.get() != null);
        assertEquals(null, answer.get());
        // Closes the listening socket after the check.
        server.close();
    }
}
