/*
 * Exercises the account tasks through real Activity instances under Robolectric: first launch
 * through the guide, login, registration and password reset by SMS code, profile editing, weight
 * validation, and the main screen's start-up work. Helper methods act as the user (typing,
 * pressing, reading text, finding dialogs). Other helpers read SMS codes by capturing System.out
 * and set up server state with direct HTTP calls through OkHttp. Screens are chained by taking the
 * Intent the app started last and building that Activity from it, while ServerSession.await polls
 * conditions as background calls complete. setUp starts the servers and tees output, and tearDown
 * restores System.out.
 */
package com.obvifen.ui.account;

import static com.obvifen.ServerSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvifen.R;
import com.obvifen.model.UserModel;
import com.obvifen.service.FitPatchService;
import com.obvifen.ui.activity.AllergyActivity;
import com.obvifen.ui.activity.AppStartActivity;
import com.obvifen.ui.activity.EmergencyContactActivity;
import com.obvifen.ui.activity.ForgetPasswordActivity;
import com.obvifen.ui.activity.LoginActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.RegisterActivity;
import com.obvifen.ui.activity.UserHeightActivity;
import com.obvifen.ui.activity.UserLifeStyleActivity;
import com.obvifen.ui.activity.UserMessageActivity;
import com.obvifen.ui.activity.UserNameActivity;
import com.obvifen.ui.activity.UserSexActivity;
import com.obvifen.ui.activity.UserWeightActivity;
import com.obvifen.ui.activity.WelcomeActivity;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import hosts.obvifen.ObviFenServers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The account jobs run through the screens against the stand-in servers as a user does them:
 * typing into fields, pressing buttons and reading what the screens then show.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountJobsTest {

    Application app;
    /**
     * Started fresh for each test in setUp; its apiAddress is the base of every direct call.
     */
    ObviFenServers servers;
    /** What the stand-in servers print, among it the SMS they send. */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The real System.out, kept so output still reaches the console and so tearDown can put it
     * back.
     */
    PrintStream console;

    @Before
    public void setUp() throws Exception {
        servers = ObviFenServers.start();
        app = RuntimeEnvironment.getApplication();
        // the user allowed what the screens ask for
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Saved before replacing, so the tee below can forward to it.
        console = System.out;
        // Every byte goes both to the real console and to printed; printed is locked because other
        // threads may print while sms reads it on the test thread, and autoflush is on so println
        // output is passed through at once.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                synchronized (printed) {
                    printed.write(b);
                }
            }
        }, true));
    }

    @After
    public void tearDown() {
        // Without this, later tests would keep writing into this test's buffer.
        System.setOut(console);
    }

    // ---- the user's hands and eyes

    static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /**
     * Clicks and then drains the main looper, so handlers posted by the click have run before the
     * test reads the screen; answers arriving from other threads still need await.
     */
    static void press(Activity screen, int view) {
        screen.findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity screen, int view) {
        return ((TextView) screen.findViewById(view)).getText().toString();
    }

    /**
     * Compares only with the latest toast, so an earlier toast with the same text does not count;
     * with no toast it is false, because equals(null) is false.
     */
    static boolean toastSays(String text) {
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** The SMS code last sent to a phone, as its owner reads it; null before one arrives. */
    String sms(String phone) {
        // Locked against the tee writing at the same time.
        synchronized (printed) {
            // Scans all output and keeps the last match, so a code sent later replaces an earlier
            // one.
            Matcher m = Pattern.compile("SMS to " + phone + ": verification code (\\d+)").matcher(printed.toString());
            String code = null;
            while (m.find()) {
                code = m.group(1);
            }
            return code;
        }
    }

    /** The screen started last, once it is the expected one, built and shown. */
    <T extends Activity> T next(Class<T> expected) throws Exception {
        // Only peeks until the head intent names the expected class, so nothing is consumed early;
        // a different screen started first would keep this waiting.
        await(() -> shadowOf(app).peekNextStartedActivity() != null
                && expected.getName().equals(shadowOf(app).peekNextStartedActivity().getComponent().getClassName()));
        // Built from the started intent so its extras reach the screen, and run through setup to
        // create, start, resume and show it.
        return Robolectric.buildActivity(expected, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    /**
     * A user action on an editor screen; it may throw, so awaits and assertions can run inside it.
     */
    interface Step {
        void on(Activity screen) throws Exception;
    }

    /** Opens a row's editor from the profile, does the step there, and hands its answer back. */
    void edit(Activity profile, int row, Class<? extends Activity> editor, Step step) throws Exception {
        // The row starts its editor for a result, so the intent is taken from the profile's
        // started-for-result queue.
        press(profile, row);
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(editor.getName(), started.intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(editor, started.intent).setup().get();
        step.on(screen);
        // The editor finishes itself after confirming, and only then are its result code and data
        // final.
        await(screen::isFinishing);
        // Hands the editor's result to the profile as the system would, which runs the profile's
        // onActivityResult.
        shadowOf(profile).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Searches every dialog shown so far but skips closed ones, and returns the first view with
     * the id; it throws when none shows it, so a missing dialog fails the test at once.
     */
    static View shownDialogView(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.isShowing() ? dialog.findViewById(id) : null;
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("no dialog shows " + id);
    }

    /**
     * The same search by exact text instead of id, returning false rather than throwing so it can
     * serve inside assertTrue.
     */
    static boolean dialogSays(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && saying(dialog.getWindow().getDecorView(), text) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clicks the first showing view whose text matches exactly, then drains the main looper as
     * press does.
     */
    static void pressInDialog(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View view = dialog.isShowing() ? saying(dialog.getWindow().getDecorView(), text) : null;
            if (view != null) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no dialog shows " + text);
    }

    /**
     * Depth-first over the view tree: a matching TextView is returned before any children are
     * tried, and for a view that is not a ViewGroup the loop condition fails at once, so it
     * returns null.
     */
    static View saying(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = saying(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---- the API stand-in, as other phones and earlier sessions left it

    JsonObject call(String method, String path, JsonObject body, String token) throws Exception {
        // A null body leaves the request without one, which GET requires, since OkHttp refuses a
        // body for GET.
        Request.Builder request = new Request.Builder().url("http://" + servers.apiAddress() + path)
                .method(method, body == null ? null : RequestBody.create(MediaType.parse("application/json"), body.toString()));
        // Calls such as register and login pass no token and are sent without the header.
        if (token != null) {
            request.header("Authorization", token);
        }
        // A synchronous call on the test thread; the HTTP status is not checked, only the body is
        // read.
        String answer = new OkHttpClient().newCall(request.build()).execute().body().string();
        // An empty body maps to null, which lets callers poll for data the server does not hold
        // yet.
        return answer.isEmpty() ? null : new JsonParser().parse(answer).getAsJsonObject();
    }

    static String newPhone() {
        // Always 11 digits: "13" followed by a number from 100000000 to 999999999. For example,
        // nanoTime 1234567890123 % 900000000 = 667890123, plus 100000000 gives 767890123, so the
        // phone is 13767890123.
        return "13" + (100000000L + Math.abs(System.nanoTime()) % 900000000L);
    }

    /** An account registered earlier; a name (unique on the host) or an expiry only when given. */
    String account(String name, String password, String expirationTime) throws Exception {
        String phone = newPhone();
        JsonObject account = new JsonObject();
        account.addProperty("phone", phone);
        account.addProperty("password", password);
        // substring(7) appends the phone's last four digits (0123 for 13767890123), which keeps
        // the name unique.
        if (name != null) {
            account.addProperty("name", name + " " + phone.substring(7));
        }
        // Added even when null, in which case Gson stores a JSON null.
        account.addProperty("expirationTime", expirationTime);
        call("POST", "/api/register", account, null);
        return phone;
    }

    /** The account as the host keeps it. */
    JsonObject serverUser() throws Exception {
        // Uses the id and token the app itself saved, so it reads the account the app is signed
        // into.
        return call("GET", "/api/account/getJson?id=" + PrefsHelper.getAccountId(app), null, PrefsHelper.getToken(app));
    }

    /** Logs in through the login screen; the screen the app then opens is returned unbuilt. */
    Intent logIn(String phone, String password) throws Exception {
        // Built directly rather than reached through AppStartActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_user, phone);
        type(login, R.id.et_login_pwd, password);
        press(login, R.id.bt_login);
        // The login screen finishes after a successful login, which marks the end of the round
        // trip.
        await(login::isFinishing);
        // Takes the intent off the queue unbuilt, so the caller can check where the app routed.
        return shadowOf(app).getNextStartedActivity();
    }

    /** A login made earlier on this phone: the login call's answer. */
    JsonObject session(String phone, String password) throws Exception {
        JsonObject login = new JsonObject();
        login.addProperty("nameOrEmailOrPhone", phone);
        login.addProperty("password", password);
        // The answer carries token, expired in seconds and accountId, which startSignedIn copies
        // into preferences.
        return call("POST", "/login", login, null);
    }

    /**
     * The program's start for a phone that logged in before (token, deadline and account id kept,
     * as the login screen keeps them), with Bluetooth on and the system binding FitPatchService:
     * it routes to the main screen.
     */
    MainActivity startSignedIn(JsonObject session) throws Exception {
        // Without this flag set to false, the start screen would route to the guide, as
        // firstLaunchPagesThroughTheGuideToLogin shows.
        PrefsHelper.setFirstLaunch(app, false);
        PrefsHelper.setToken(app, session.get("token").getAsString());
        // Stored in milliseconds: an expired value of 7200 seconds becomes now plus 7200000.
        PrefsHelper.setTokenDeadline(app, System.currentTimeMillis() + session.get("expired").getAsLong() * 1000L);
        PrefsHelper.setAccountId(app, session.get("accountId").getAsString());
        PrefsHelper.setLoggedIn(true, app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        FitPatchService service = Robolectric.setupService(FitPatchService.class);
        // Registers the set-up service's binder as the answer to bindService for that component,
        // so the main screen binds to this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FitPatchService.class), service.onBind(null));
        Robolectric.buildActivity(AppStartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // Advances the main looper's clock two seconds so the start screen's delayed routing runs.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return next(MainActivity.class);
    }

    // ---- the jobs

    @Test
    public void firstLaunchPagesThroughTheGuideToLogin() throws Exception {
        // Launched as a launcher would launch it; nothing here turns first launch off, so routing
        // goes to the guide.
        Robolectric.buildActivity(AppStartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        WelcomeActivity welcome = next(WelcomeActivity.class);
        ViewPager pages = welcome.findViewById(R.id.guide_vp);
        // There are three guide pages, and the enter button must show only on the last one, at
        // index 2.
        assertEquals(3, pages.getAdapter().getCount());
        assertEquals(View.GONE, welcome.findViewById(R.id.enter).getVisibility());
        pages.setCurrentItem(1);
        assertEquals(View.GONE, welcome.findViewById(R.id.enter).getVisibility());
        pages.setCurrentItem(2);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.enter).getVisibility());
        press(welcome, R.id.enter);
        // Enter finishes the guide synchronously, since press has already drained the looper.
        assertTrue(welcome.isFinishing());

        LoginActivity login = next(LoginActivity.class);
        // Passing the guide must have cleared the first-launch flag.
        assertFalse(PrefsHelper.isFirstLaunch(login));
    }

    @Test
    public void loginKeepsTheSessionAndOpensMainOrTheProfileForm() throws Exception {
        // A named account with a far expiry date; after login it is expected to be VIP.
        String named = account("Ann", "pass1234", "2099-01-01 00:00:00");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // an empty password: the button is off and pressing it sends nothing
        type(login, R.id.et_login_user, named);
        assertFalse(login.findViewById(R.id.bt_login).isClickable());
        press(login, R.id.bt_login);
        // a wrong password: the app's message for the server's refusal is shown and nothing is kept
        type(login, R.id.et_login_pwd, "wrong99");
        assertTrue(login.findViewById(R.id.bt_login).isClickable());
        press(login, R.id.bt_login);
        // The refusal comes back from the server on another thread, so the toast is polled for.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // A failed login must store no token and open no screen.
        assertTrue(TextUtils.isEmpty(PrefsHelper.getToken(app)));
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertFalse(login.isFinishing());

        Intent main = logIn(named, "pass1234");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(PrefsHelper.isLoggedIn(app));
        // The deadline was set in the future from the server's expired value.
        assertTrue(PrefsHelper.getTokenDeadline(app) > System.currentTimeMillis());
        assertEquals(named, serverUser().get("phone").getAsString());
        assertEquals(named, LienBaseApplication.getInstance().getUserModel().phone);
        // VIP is on for this account and off for the next one, whose expiry was left null.
        assertTrue(PrefsHelper.isVip(app));

        // an account registered with its phone only is asked for the profile first
        Intent form = logIn(account(null, "pass1234", null), "pass1234");
        // userFlag 2 marks the first-login form, while the profile opened from the Mine tab
        // carries 1, as shown in the profile test.
        assertEquals(UserMessageActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("2", form.getStringExtra("userFlag"));
        assertNull(((UserModel) form.getSerializableExtra("userModel")).fullName);
        assertFalse(PrefsHelper.isVip(app));
    }

    @Test
    public void registerWithTheSmsCodeThenLogIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The link from the login screen to registration.
        press(login, R.id.register_account_txt);
        RegisterActivity register = next(RegisterActivity.class);
        // The captcha image arrives asynchronously, so the test waits for it before filling the
        // form.
        await(() -> ((ImageView) register.findViewById(R.id.iv_captcha)).getDrawable() != null);
        String phone = newPhone();
        type(register, R.id.et_register_phone, phone);
        type(register, R.id.et_captcha, "4821");
        press(register, R.id.tv_getcode);
        // The code is read from the SMS line printed for this phone.
        await(() -> sms(phone) != null);
        // Once the code has been sent, the button is disabled while its countdown runs.
        await(() -> !register.findViewById(R.id.tv_getcode).isClickable());
        type(register, R.id.et_verification_code, sms(phone));
        // substring(7) adds the phone's last four digits, which keeps the name unique.
        type(register, R.id.et_register_name, "Bo " + phone.substring(7));
        type(register, R.id.et_register_pwd, "bo2024");
        press(register, R.id.tv_register);
        // Registration finishes its screen on success, and the success toast is checked after
        // that.
        await(register::isFinishing);
        assertTrue(toastSays(register.getString(R.string.register_success)));

        // Registration returns to the login screen; its intent is consumed here before logging in
        // again.
        next(LoginActivity.class);
        assertEquals(MainActivity.class.getName(), logIn(phone, "bo2024").getComponent().getClassName());
        assertEquals("Bo " + phone.substring(7), serverUser().get("fullName").getAsString());

        // the same phone again: the server's refusal is shown and no countdown starts
        RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(again, R.id.et_register_phone, phone);
        type(again, R.id.et_captcha, "4821");
        press(again, R.id.tv_getcode);
        await(() -> toastSays("该手机号已注册"));
        // Still clickable, because the refusal kept the countdown from starting.
        assertTrue(again.findViewById(R.id.tv_getcode).isClickable());
    }

    @Test
    public void forgottenPasswordIsReplacedWithTheSmsCode() throws Exception {
        // Registered with a name but without an expiry.
        String phone = account("Cy", "old123", null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        press(login, R.id.forget_password_txt);
        ForgetPasswordActivity forget = next(ForgetPasswordActivity.class);
        type(forget, R.id.et_login_user, phone);
        press(forget, R.id.tv_getcode);
        await(() -> sms(phone) != null);
        type(forget, R.id.et_verification_code, sms(phone));
        type(forget, R.id.et_login_pwd, "new");
        // A three-character password is refused with a toast, and the screen stays open for
        // another try.
        press(forget, R.id.tv_sure_change);
        assertTrue(toastSays(forget.getString(R.string.input_4_12_phonenumber)));
        type(forget, R.id.et_login_pwd, "new456");
        press(forget, R.id.tv_sure_change);
        await(forget::isFinishing);
        assertTrue(toastSays(forget.getString(R.string.change_success)));

        // back on the login screen under it
        assertFalse(login.isFinishing());
        // The new password must work, since the old one was replaced on the server.
        type(login, R.id.et_login_user, phone);
        type(login, R.id.et_login_pwd, "new456");
        press(login, R.id.bt_login);
        await(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profileRowsAreSavedOneByOneFromMineAndTheFormOnFirstLogin() throws Exception {
        // An account without an expiry, signed straight in to the main screen.
        MainActivity main = startSignedIn(session(account("Di", "di1234", null), "di1234"));
        // performClick alone; the await below covers the tab loading the user's name from the
        // server.
        main.findViewById(R.id.navigation_mine).performClick();
        await(() -> !TextUtils.isEmpty(text(main, R.id.username_msg)));
        press(main, R.id.user_msg_layout);
        UserMessageActivity profile = next(UserMessageActivity.class);
        // userFlag 1 marks the profile opened from the Mine tab.
        assertEquals("1", profile.getIntent().getStringExtra("userFlag"));

        // Each editor is opened, used and finished in turn, and its result is delivered back
        // before the next row is opened.
        edit(profile, R.id.user_name_layout, UserNameActivity.class, screen -> {
            type(screen, R.id.name, "Dora Li");
            press(screen, R.id.tv_right);
        });
        edit(profile, R.id.user_sex_layout, UserSexActivity.class, screen -> {
            press(screen, R.id.ll_male);
            press(screen, R.id.tv_right);
        });
        edit(profile, R.id.user_height_layout, UserHeightActivity.class, screen -> {
            type(screen, R.id.name, "172");
            press(screen, R.id.tv_right);
        });
        edit(profile, R.id.user_weight_layout, UserWeightActivity.class, screen -> {
            type(screen, R.id.name, "65.5");
            // The field rejects the decimal point, so typing 65.5 leaves it empty and only whole
            // numbers can be entered.
            assertEquals("", text(screen, R.id.name));
            type(screen, R.id.name, "65");
            press(screen, R.id.tv_right);
        });
        edit(profile, R.id.user_life_style_layout, UserLifeStyleActivity.class, screen -> {
            ((CheckBox) screen.findViewById(R.id.cb_smoke)).setChecked(true);
            ListView sports = screen.findViewById(R.id.lv_sport);
            // Picks list position 2, which the server later stores as sport "2".
            sports.performItemClick(null, 2, 2);
            press(screen, R.id.tv_right);
        });
        edit(profile, R.id.user_allergy_layout, AllergyActivity.class, screen -> {
            ListView allergies = screen.findViewById(R.id.allergy_list);
            // The allergy list loads asynchronously, and four entries must be present before any
            // are picked.
            await(() -> allergies.getAdapter().getCount() == 4);
            // Positions 1 and 2 are picked; the row then shows their names while the server keeps
            // their keys, as checked below.
            allergies.performItemClick(null, 1, 1);
            allergies.performItemClick(null, 2, 2);
            press(screen, R.id.tv_right);
        });
        // Reopening the editor and confirming without changes must keep both picks.
        edit(profile, R.id.user_allergy_layout, AllergyActivity.class, screen -> {
            await(() -> ((ListView) screen.findViewById(R.id.allergy_list)).getAdapter().getCount() == 4);
            press(screen, R.id.tv_right);
        });
        edit(profile, R.id.fl_emergency_number, EmergencyContactActivity.class, screen -> {
            type(screen, R.id.et_emergency_name, "Ed Li");
            type(screen, R.id.et_emergency_number, "13912345678");
            press(screen, R.id.tv_right);
        });
        // the birthday popup, then the city picker and the pacemaker dialog, each confirmed
        press(profile, R.id.user_birthday_layout);
        // Confirms the birthday popup without choosing a date; the row then reads 1980-01-01.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.tv_done_birth).performClick();
        press(profile, R.id.user_address_layout);
        // Confirms the city picker without changing its choice.
        pressInDialog("确定");
        press(profile, R.id.user_pace_maker_layout);
        // Selects the tv_has_pace option and then confirms the dialog.
        shownDialogView(R.id.tv_has_pace).performClick();
        shownDialogView(R.id.bt_confirm).performClick();
        // These three rows save through dialogs and popups, so the server is polled until all
        // three fields exist.
        await(() -> serverUser().has("isPaceMaker") && serverUser().has("province") && serverUser().has("dateOfBirth"));

        assertEquals("Dora Li", text(profile, R.id.user_name_msg));
        assertEquals(profile.getString(R.string.male), text(profile, R.id.user_sex_msg));
        assertEquals("172", text(profile, R.id.user_height_msg));
        assertEquals("65", text(profile, R.id.user_weight_msg));
        assertEquals("Sulfonamides,Aspirin", text(profile, R.id.user_allergy_msg));
        assertEquals("Ed Li", text(profile, R.id.tv_emergency_number));
        assertEquals("1980-01-01", text(profile, R.id.user_birthday_msg));
        assertEquals("北京市  北京市", text(profile, R.id.user_address_msg));
        assertEquals(profile.getString(R.string.already_worn), text(profile, R.id.user_pace_maker_msg));
        JsonObject saved = serverUser();
        assertEquals("Dora Li", saved.get("fullName").getAsString());
        // gender 1 for the male choice; the first-login form later leaves 2.
        assertEquals(1, saved.get("gender").getAsInt());
        assertEquals(172, saved.get("height").getAsInt());
        assertEquals(65, saved.get("weight").getAsInt());
        assertTrue(saved.get("smoke").getAsBoolean());
        assertFalse(saved.get("drink").getAsBoolean());
        assertEquals("2", saved.get("sport").getAsString());
        // The row shows display names, while the server keeps keys for the same two choices.
        assertEquals("sulfa,aspirin", saved.get("allergy").getAsString());
        assertEquals("13912345678", saved.get("emergencyContactsPhone").getAsString());
        assertEquals("1980-01-01", saved.get("dateOfBirth").getAsString());
        assertEquals("北京市", saved.get("city").getAsString());
        assertTrue(saved.get("isPaceMaker").getAsBoolean());

        // the avatar: a picture from the gallery, cropped by the system's crop screen, uploaded
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider caches its roots; each test here has a new external storage folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // Reflection reaches the private static map; clearing it makes the next lookup read the
        // current folder.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // A 400 by 300 PNG that the gallery result will point at.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/photo.png");
        picture.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        press(profile, R.id.user_head_layout);
        // Takes the gallery option in the avatar dialog.
        shownDialogView(R.id.from_gallery_txt).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // Answers the pick with the file's Uri, after which the profile starts a crop.
        shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop is expected to write to the file named in EXTRA_OUTPUT, so the test writes a
        // 200 by 200 PNG there itself before answering.
        File cropped = new File(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(cropped)) {
            Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result Intent is empty, so the profile must read the cropped image from the output
        // file.
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        // The upload finishes off the main thread, and the user model's imagepath is set only
        // after it.
        await(() -> LienBaseApplication.getInstance().getUserModel().imagepath != null);
        String avatar = serverUser().get("imagepath").getAsString();
        assertTrue(avatar, avatar.startsWith("/api/images?filename=avatar_"));
        assertEquals(avatar, LienBaseApplication.getInstance().getUserModel().imagepath);

        // first login of an account without a name: the form is filled and saved, then Main opens
        Intent first = logIn(account(null, "ev1234", null), "ev1234");
        // Built from the intent login produced, which carries userFlag 2 and the user model.
        UserMessageActivity form = Robolectric.buildActivity(UserMessageActivity.class, first).setup().get();
        edit(form, R.id.user_name_layout, UserNameActivity.class, screen -> {
            type(screen, R.id.name, "Eva Wu");
            press(screen, R.id.tv_right);
        });
        // Saving the form sends the profile and routes to the main screen.
        press(form, R.id.save);
        await(form::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        saved = serverUser();
        assertEquals("Eva Wu", saved.get("fullName").getAsString());
        // Fields left untouched are saved as well: gender 2 and height 160 are what the form
        // sends.
        assertEquals(2, saved.get("gender").getAsInt());
        assertEquals(160, saved.get("height").getAsInt());
        // The user-state flag is set once the form has been saved.
        assertTrue(PrefsHelper.isUserState(app));
    }

    @Test
    public void aWeightBeyondTheNumberRangeIsRefusedFromTheProfileAndTheForm() {
        // The same check from the profile (flag 1) and from the first-login form (flag 2).
        for (String flag : new String[]{"1", "2"}) {
            UserWeightActivity screen = Robolectric.buildActivity(UserWeightActivity.class,
                    new Intent().putExtra("weight", "65").putExtra("userFlag", flag)).setup().get();
            // A value beyond the weight range must bring up the toast and keep the screen open.
            type(screen, R.id.name, "99999999999");
            press(screen, R.id.tv_right);
            assertTrue(toastSays(screen.getString(R.string.user_weight_enter_toast)));
            assertFalse(screen.isFinishing());
        }
    }

    @Test
    public void mainSwitchesTabsLoadsAlarmsRemindsOfExpiryUploadsTheLocationAndExitsOnBackTwice() throws Exception {
        // Expiry 119 hours ahead (5 * 24 - 1), just under five days, for which the reminder must
        // say 5.
        String expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(5 * 24 - 1)));
        JsonObject session = session(account("Fa", "fa1234", expiry), "fa1234");
        // Alarm settings are saved on the server before start-up, so the main screen loads them:
        // limits 130 and 45, with asys and tac on.
        JsonObject alarms = new JsonObject();
        alarms.addProperty("asys", true);
        alarms.addProperty("tac", true);
        alarms.addProperty("heartRateLimitMax", 130);
        alarms.addProperty("heartRateLimitMin", 45);
        call("POST", "/api/account/" + session.get("accountId").getAsString() + "/ecg/alarmSetting/saveJson", alarms,
                session.get("token").getAsString());
        // A GPS fix set as the last known location, which the main screen uploads during start-up.
        LocationManager locations = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MainActivity main = startSignedIn(session);

        // The reminder is already showing when startSignedIn returns.
        assertTrue(dialogSays(main.getString(R.string.dialog_msg_vip_expiring, 5)));
        await(() -> LienBaseApplication.getInstance().getHeartRateMax() == 130);
        assertEquals(45, LienBaseApplication.getInstance().getHeartRateMin());
        // There are 23 flags; after the settings saved above, indices 0 and 2 are set and index 1
        // is clear.
        boolean[] alarmState = LienBaseApplication.getInstance().getAlarmState();
        assertEquals(23, alarmState.length);
        assertTrue(alarmState[0] && !alarmState[1] && alarmState[2]);
        // call returns null while the server holds no location for the account, so this polls
        // until the upload has arrived.
        await(() -> call("GET", "/api/location/account/" + PrefsHelper.getAccountId(app), null, PrefsHelper.getToken(app)) != null);
        JsonObject uploaded = call("GET", "/api/location/account/" + PrefsHelper.getAccountId(app), null, PrefsHelper.getToken(app));
        assertEquals(31.2304, uploaded.get("latitude").getAsDouble(), 1e-6);
        assertEquals(121.4737, uploaded.get("longitude").getAsDouble(), 1e-6);

        ViewPager pages = main.findViewById(R.id.viewPager_main_activity);
        // Clicked in the order report, family, mine, home, which should land on pages 1, 2, 3 and
        // then back to 0.
        int[] tabs = {R.id.navigation_report, R.id.navigation_family, R.id.navigation_mine, R.id.navigation_home};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals((i + 1) % 4, pages.getCurrentItem());
        }
        // While locked, a tab click must not move the pager, which stays on page 0.
        LienBaseApplication.getInstance().setLock(true);
        main.findViewById(R.id.navigation_mine).performClick();
        assertEquals(0, pages.getCurrentItem());
        LienBaseApplication.getInstance().setLock(false);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press only shows the exit toast.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(toastSays(main.getString(R.string.exit_app)));
        // the second press ends the process: stopped here by a security manager (Java 17 allows one)
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so the test keeps running under this manager.
            @Override
            public void checkPermission(Permission permission) {
            }

            // Turns System.exit into an exception carrying its status, which the catch below
            // checks.
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            // Removed in finally so later tests run without it.
            System.setSecurityManager(null);
        }
        // On the way out, the main screen must have stopped FitPatchService.
        assertEquals(FitPatchService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
