/*
 * Checks the Mine tab after arranging server and local state. The arrangement is an activated
 * service card, an expiry set about ten days ahead and a cached ECG file with id 7. The first test
 * opens the tab, at pager index 3, and checks name, VIP icon, service date and expiry tip, and
 * that the tip opens a BottomDialog. It clicks each of ten rows against a parallel array of
 * expected screens, then clears the cache and confirms the file is gone. It ends by logging out
 * through the confirm dialog. The second test starts clearing the cache and destroys the screen at
 * once, still expecting the finished toast.
 */
package com.obvifen.ui.mine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.ui.MainRig;
import com.obvifen.ui.activity.AboutOurActivity;
import com.obvifen.ui.activity.AlarmSettingActivity;
import com.obvifen.ui.activity.BindDeviceActivity;
import com.obvifen.ui.activity.BleUploadActivity;
import com.obvifen.ui.activity.FeedBackActivity;
import com.obvifen.ui.activity.LoginActivity;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ShareServiceActivity;
import com.obvifen.ui.activity.ShopActivity;
import com.obvifen.ui.activity.TutorialsActivity;
import com.obvifen.ui.activity.UserMessageActivity;
import com.obvifen.ui.activity.WifiSetting1Activity;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.dialog.BottomDialog;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.model.UserModel;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.PrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Job 8: the Mine tab: profile, VIP state and expiry, each row's screen, clear cache, log out. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {

    @Test
    public void profileVipExpiryRowsClearCacheAndLogOut() throws Exception {
        MainRig rig = new MainRig();
        // a service card in use; the service runs out in ten days
        JsonObject card = new JsonObject();
        card.addProperty("authCode", rig.session.servers.issueServiceCard(30));
        rig.session.post("/api/activation/authorizationCode/activate", card, rig.session.token);
        // One hour short of ten days from now, formatted as the server's date-time text; the tip
        // is still expected to read 10.
        String expiry = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 10L * 24 * 3600 * 1000 - 3600 * 1000));
        JsonObject user = new JsonObject();
        user.addProperty("expirationTime", expiry);
        rig.session.post("/api/account/saveJson?id=" + rig.session.accountId, user, rig.session.token);
        // 100 zero bytes saved as ECG file 7, which the cache clear must remove.
        EcgFileUtils.saveEcgData(7, new byte[100]);

        final MainActivity main = rig.launch();
        main.findViewById(R.id.navigation_mine).performClick();
        final View page = ((ViewPagerAdapter) main.viewPager.getAdapter()).getItem(3).getView();
        final TextView tip = page.findViewById(R.id.tv_expire_tip);
        MainRig.await(() -> tip.getVisibility() == View.VISIBLE && page.findViewById(R.id.ll_share_service).getVisibility() == View.VISIBLE);
        assertEquals(rig.user.fullName, ((TextView) page.findViewById(R.id.username_msg)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.vip_img).getVisibility());
        // Only the date part before the space is shown after the service-period label.
        assertEquals(main.getString(R.string.service_period) + expiry.split(" ")[0],
                ((TextView) page.findViewById(R.id.expiration_time_msg)).getText().toString());
        assertEquals(main.getString(R.string.vip_expiring, 10), tip.getText().toString());
        tip.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof BottomDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // each row opens its screen
        int[] rows = {R.id.user_msg_layout, R.id.ll_fitpatch_bind, R.id.ll_wifi_setting, R.id.ll_feedback, R.id.ll_about_us,
                R.id.ll_warning, R.id.ll_mall, R.id.ll_tutorial, R.id.ll_ble_upload, R.id.ll_share_service};
        // Parallel to rows: the screen at each index is the one its row must open, so both arrays
        // must keep the same order and length.
        Class<?>[] screens = {UserMessageActivity.class, BindDeviceActivity.class, WifiSetting1Activity.class, FeedBackActivity.class,
                AboutOurActivity.class, AlarmSettingActivity.class, ShopActivity.class, TutorialsActivity.class, BleUploadActivity.class,
                ShareServiceActivity.class};
        for (int i = 0; i < rows.length; i++) {
            page.findViewById(rows[i]).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            // Only the profile row is checked for extras: userFlag "1" and a user model carrying
            // this account's id.
            if (i == 0) {
                assertEquals("1", opened.getStringExtra("userFlag"));
                assertEquals(rig.session.accountId, (long) ((UserModel) opened.getSerializableExtra("userModel")).id);
            }
        }

        // clear cache
        page.findViewById(R.id.ll_clear).performClick();
        MainRig.await(() -> main.getString(R.string.clear_cache_finished).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(EcgFileUtils.isEcgFileExist(7));

        // log out
        page.findViewById(R.id.logout_btn).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).confirmBtn.performClick();
        // Confirming logout starts the login screen, finishes the main screen and clears the
        // logged-in flag.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertFalse(PrefsHelper.isLoggedIn(main));
    }

    @Test
    public void clearingTheCacheFinishesAfterTheScreenIsClosed() throws Exception {
        MainRig rig = new MainRig();
        final MainActivity main = rig.launch();
        main.findViewById(R.id.navigation_mine).performClick();
        ((ViewPagerAdapter) main.viewPager.getAdapter()).getItem(3).getView().findViewById(R.id.ll_clear).performClick();
        // Pauses, stops and destroys the main screen right after the click, so the clear must
        // still finish and show its toast afterwards.
        rig.controller.pause().stop().destroy();
        MainRig.await(() -> main.getString(R.string.clear_cache_finished).equals(ShadowToast.getTextOfLatestToast()));
    }
}
