/*
 * Exercises the family tab end to end against two server accounts inside one app instance. The app
 * switches accounts by rewriting the token and account id in prefs, then pausing and resuming the
 * main controller. The first test runs the whole round trip. This account sends a request by
 * phone, and the other account sees the badge and agrees. This account then sees the member, their
 * report and their saved place, opens the report, deletes the member and shows a fresh bind
 * request is accepted. The second test sends a request to one's own account. Static helpers open
 * started intents as activities, force RecyclerView layout and build server bodies.
 */
package com.obvifen.ui.family;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.ServerSession;
import com.obvifen.model.UserModel;
import com.obvifen.ui.MainRig;
import com.obvifen.ui.activity.AddActivity;
import com.obvifen.ui.activity.AddFamilyActivity;
import com.obvifen.ui.activity.AgreeActivity;
import com.obvifen.ui.activity.FamilyReportTabActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.NewFamilyActivity;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 7: adding a family member by phone, who agrees on their phone (the same app signed in to the
 * other account), their reports and last place, and deleting them.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {

    @Test
    public void addAgreeOpenAndDeleteAFamilyMember() throws Exception {
        // The other account saves its place before this app launches, so the place tab later has a
        // value to show.
        ServerSession other = new ServerSession();
        JsonObject place = new JsonObject();
        place.addProperty("latitude", 22.5431);
        place.addProperty("longitude", 114.0579);
        other.post("/api/location/saveJson", place, other.token);
        MainRig rig = new MainRig();
        MainActivity main = rig.launch();
        main.findViewById(R.id.navigation_family).performClick();
        // Index 2 of the pager adapter is the family page. Its view and child views are captured
        // once and reused after every pause and resume.
        final View page = ((ViewPagerAdapter) main.viewPager.getAdapter()).getItem(2).getView();
        final View empty = page.findViewById(R.id.ll_empty);
        // A new account has no members yet, so the empty view and the add button are expected.
        MainRig.await(() -> empty.getVisibility() == View.VISIBLE && page.findViewById(R.id.bt_add).getVisibility() == View.VISIBLE);

        // add by phone, send the request
        page.findViewById(R.id.bt_add).performClick();
        Activity find = open(shadowOf(main).getNextStartedActivity(), AddFamilyActivity.class);
        ((EditText) find.findViewById(R.id.et_phone)).setText(other.phone);
        find.findViewById(R.id.bt_add_request).performClick();
        // The send screen opens only after the lookup replies, so the test waits for a started
        // activity before taking it.
        MainRig.await(() -> shadowOf(find).peekNextStartedActivity() != null);
        Activity send = open(shadowOf(find).getNextStartedActivity(), AddActivity.class);
        assertEquals(other.phone, ((TextView) send.findViewById(R.id.tv_number)).getText().toString());
        ((EditText) send.findViewById(R.id.et_verification)).setText("It's Ann");
        send.findViewById(R.id.tv_right).performClick();

        // on the other phone: the badge, the new request, agree
        signIn(rig, other.token, other.accountId);
        // Pausing and resuming the main controller is what the test relies on to make the family
        // page load again as the newly signed-in account.
        rig.controller.pause().resume();
        final TextView badge = page.findViewById(R.id.tv_count);
        // The badge must read exactly "1": the single pending request just sent.
        MainRig.await(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        page.findViewById(R.id.rl_new_familly).performClick();
        Activity requests = open(shadowOf(main).getNextStartedActivity(), NewFamilyActivity.class);
        RecyclerView list = requests.findViewById(R.id.rv_familly_list);
        MainRig.await(() -> list.getAdapter().getItemCount() == 1);
        // Rows exist as child views only after measure and layout, so getChildAt(0) needs the
        // forced layout first.
        layout(list).getChildAt(0).findViewById(R.id.rl_info).performClick();
        Activity agree = open(shadowOf(requests).getNextStartedActivity(), AgreeActivity.class);
        assertEquals("It's Ann", ((TextView) agree.findViewById(R.id.tv_verification)).getText().toString());
        agree.findViewById(R.id.bt_agree).performClick();
        // Agreeing finishes the screen once the reply arrives.
        MainRig.await(agree::isFinishing);

        // back on this phone: the member, their reports and last place
        signIn(rig, rig.session.token, rig.session.accountId);
        // The report is recorded under the other account after the link exists. Its id is checked
        // later as the extra passed when a report row is opened.
        int report = recordOf(other);
        rig.controller.pause().resume();
        final RecyclerView members = page.findViewById(R.id.list);
        MainRig.await(() -> members.getAdapter().getItemCount() == 1);
        layout(members).getChildAt(0).findViewById(R.id.rl_familly).performClick();
        Activity tabs = open(shadowOf(main).getNextStartedActivity(), FamilyReportTabActivity.class);
        RecyclerView reports = tabs.findViewById(R.id.rv_report);
        // Waits for both the list being visible and exactly one item, the report just recorded.
        MainRig.await(() -> reports.getVisibility() == View.VISIBLE && reports.getAdapter().getItemCount() == 1);
        final TextView address = tabs.findViewById(R.id.tv_address);
        MainRig.await(() -> address.getText().length() > 0);
        tabs.findViewById(R.id.ll_location).performClick();
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.mv).getVisibility());
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.rl_location).getVisibility());
        // The expected text is built from the latitude and longitude saved at the start, each
        // followed by its hemisphere letter.
        assertEquals("22.5431 N 114.0579 E号", address.getText().toString());
        // Lays out the reports again so row 0 exists once the report tab is shown.
        layout(reports);
        tabs.findViewById(R.id.ll_report).performClick();
        layout(reports).getChildAt(0).performClick();
        // The default of -1 makes the assertion fail if the extra is absent.
        assertEquals(report, shadowOf(tabs).getNextStartedActivity().getIntExtra("ecgId", -1));
        // left on the place tab before the replies arrive: they find the map gone
        ActivityController<FamilyReportTabActivity> left = Robolectric.buildActivity(FamilyReportTabActivity.class, tabs.getIntent()).create();
        left.get().findViewById(R.id.ll_location).performClick();
        left.destroy();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // delete the member
        layout(members).getChildAt(0).findViewById(R.id.iv_delet).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).confirmBtn.performClick();
        // Deletion goes through the CommonDialog confirm button, then waits for an empty list and
        // the empty view.
        MainRig.await(() -> members.getAdapter().getItemCount() == 0 && empty.getVisibility() == View.VISIBLE);
        // After deletion a new bind request to the same account is accepted and returns an id.
        assertTrue(rig.session.post("/api/account/bindRequest", bind(other.accountId), rig.session.token).has("id"));
    }

    @Test
    public void aRefusedRequestKeepsTheScreenAndItsNote() throws Exception {
        // The target is the session's own account, both id and phone.
        ServerSession me = new ServerSession();
        UserModel self = new UserModel();
        self.id = me.accountId;
        self.phone = me.phone;
        Activity send = open(new Intent(RuntimeEnvironment.getApplication(), AddActivity.class).putExtra("UserModel", self), AddActivity.class);
        ((EditText) send.findViewById(R.id.et_verification)).setText("It's Ann");
        send.findViewById(R.id.tv_right).performClick();
        // A toast marks the reply. The screen must stay open with the note still typed.
        MainRig.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(send.isFinishing());
        assertEquals("It's Ann", ((EditText) send.findViewById(R.id.et_verification)).getText().toString());
    }

    static JsonObject bind(long target) {
        JsonObject body = new JsonObject();
        // The target account id is sent as a string, not a number.
        body.addProperty("targetAccountId", String.valueOf(target));
        return body;
    }

    /**
     * Opens a type 2 ECG record, then closes it with an end time and status 2. It returns the id
     * from the open reply.
     */
    static int recordOf(ServerSession who) throws Exception {
        JsonObject open = new JsonObject();
        open.addProperty("type", 2);
        int id = who.post("/api/ecg/record", open, who.token).get("id").getAsInt();
        JsonObject close = new JsonObject();
        close.addProperty("timeend", "2025-03-02 09:00:30");
        close.addProperty("status", 2);
        who.post("/api/ecg/" + id + "/close", close, who.token);
        return id;
    }

    static void signIn(MainRig rig, String token, long accountId) {
        // Only prefs change here; screens pick up the account when they next load.
        PrefsHelper.setToken(rig.app, token);
        PrefsHelper.setAccountId(rig.app, String.valueOf(accountId));
    }

    /**
     * Asserts the intent targets the expected screen, then drives a new instance through setup
     * with that same intent so its extras arrive.
     */
    static Activity open(Intent intent, Class<? extends Activity> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static RecyclerView layout(RecyclerView list) {
        // Measure specs of 0 mean UNSPECIFIED with no size. The fixed 720×2000 layout then makes
        // the adapter's rows into child views.
        list.measure(0, 0);
        list.layout(0, 0, 720, 2000);
        return list;
    }
}
