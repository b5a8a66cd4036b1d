/*
 * Runs the activation flow. The account is loaded into the application first, as login would do,
 * and an issued card is the only code that passes. A wrong code gives the failure toast and starts
 * no screen. A valid code moves to the hospital choice with the new expiry from the server. The
 * chosen hospital is saved to the account, and the result screen shows the expiry date.
 */
package com.obvifen.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.ServerSession;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.LienBaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Activation: a wrong code is refused; an issued one leads through the hospital choice to the new expiry. */
@RunWith(RobolectricTestRunner.class)
public class StepStoneActivityTest {

    @Test
    public void activatesWithAnIssuedCodeChoosesAHospitalAndShowsTheNewExpiry() throws Exception {
        FreshApp.start();
        ServerSession session = new ServerSession();
        // the account as the login keeps it
        new UserService(RuntimeEnvironment.getApplication()).getUserByAccountId(new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                // The activation screens read the user from the application, so the model must be
                // set before StepStoneActivity starts.
                LienBaseApplication.getInstance().setUserModel(response.toModel(UserModel.class));
            }

            // If this fails the model stays null, and the await below does not pass.
            @Override
            public void onFailure(String message, Throwable t) {
            }
        });
        ServerSession.await(() -> LienBaseApplication.getInstance().getUserModel() != null);
        // Issued on the server side, so the activation is the only thing that changes the
        // account's expiry.
        String code = session.servers.issueServiceCard(365);

        StepStoneActivity stone = Robolectric.buildActivity(StepStoneActivity.class).setup().get();
        EditText input = stone.findViewById(R.id.et_activate_code);
        input.setText("WRONG1");
        stone.findViewById(R.id.bt_activate).performClick();
        ServerSession.await(() -> stone.getString(R.string.activate_fail).equals(ShadowToast.getTextOfLatestToast()));
        // No intent may be started after a refused code.
        assertNull(shadowOf(stone).getNextStartedActivity());

        input.setText(code);
        stone.findViewById(R.id.bt_activate).performClick();
        ServerSession.await(stone::isFinishing);
        String expiry = FreshApp.get(session, "/api/account/getJson?id=" + session.accountId)
                .getAsJsonObject().get("expirationTime").getAsString();
        // The next screen must receive the same expiration string the server now stores for the
        // account.
        Intent next = shadowOf(stone).getNextStartedActivity();
        assertEquals(expiry, next.getStringExtra("expirationTime"));

        // the hospital: chosen from the API's list and saved to the account
        ChoiceDoctorActivity choice = Robolectric.buildActivity(ChoiceDoctorActivity.class, next).setup().get();
        choice.findViewById(R.id.hospital_layout).performClick();
        Dialog hospitals = ShadowDialog.getLatestDialog();
        ListView list = hospitals.findViewById(R.id.hospital_list);
        // The hospital list loads asynchronously, and the test expects exactly two entries.
        ServerSession.await(() -> list.getAdapter().getCount() == 2);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // Picks index 1, the second entry. Its name is "Community Clinic" and its id 2 is checked
        // on the account.
        list.performItemClick(list.getChildAt(1), 1, 1);
        hospitals.findViewById(R.id.hospital_confirm_btn).performClick();
        assertEquals("Community Clinic", AboutOurActivityTest.text(choice, R.id.hospital_name_msg));
        choice.findViewById(R.id.tv_right).performClick();
        // The screen finishes only after the save request returns.
        ServerSession.await(choice::isFinishing);
        JsonObject account = FreshApp.get(session, "/api/account/getJson?id=" + session.accountId).getAsJsonObject();
        assertEquals("2", account.get("organizationId").getAsString());

        // the result: the new expiry date
        ActivateResultActivity result = Robolectric.buildActivity(ActivateResultActivity.class,
                shadowOf(choice).getNextStartedActivity()).setup().get();
        // Only the part of the expiry before its first space, the date, is expected at the end of
        // the validity text.
        assertTrue(AboutOurActivityTest.text(result, R.id.tv_validity_period).endsWith(expiry.split(" ")[0]));
    }
}
