package com.obvifen.ui.measure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ecg.measure.TestManager;
import com.obvifen.ui.MainRig;
import com.obvifen.ui.activity.BleUploadActivity;
import com.obvifen.ui.activity.BleUploadActivityTest;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import hosts.obvifen.FitPatchH1;

/** Job 4: the offline (Holter) page: a length the battery allows, start, the countdown, stop, upload through the upload screen, clear the patch. */
@RunWith(RobolectricTestRunner.class)
public class OfflineScreenTest {

    @Test
    public void choosesStartsCountsDownStopsAndClearsThePatch() throws Exception {
        MainRig rig = new MainRig();
        final FitPatchH1 patch = rig.bind("C4:7F:51:00:17:04");
        patch.setBattery(70);
        final MainActivity main = rig.launch();
        final HomeFragment home = (HomeFragment) ((ViewPagerAdapter) main.viewPager.getAdapter()).getItem(0);
        home.getView().findViewById(R.id.tv_lx).performClick();
        // The page is the third child fragment. Waiting for the battery of 70 to reach the app
        // keeps the length check below from seeing an older value.
        MainRig.await(() -> LienBaseApplication.getInstance().getBattery() == 70 && home.getChildFragmentManager().getFragments().size() > 2);
        final View page = home.getChildFragmentManager().getFragments().get(2).getView();
        final TextView countdown = page.findViewById(R.id.tv_total_time);

        // 32 h needs 80 % of battery; 24 h is allowed
        page.findViewById(R.id.rl_32).performClick();
        assertEquals(main.getString(R.string.low_pow), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.rl_24).performClick();
        page.findViewById(R.id.ll_start).performClick();
        MainRig.await(() -> patch.isMeasuring() && page.findViewById(R.id.ll_stop).getVisibility() == View.VISIBLE
                && countdown.getText().toString().startsWith("23:59:5"));
        final int id = TestManager.getInstance().current.ecgModel.id;
        // offlineType holds the chosen length in hours.
        assertEquals(24, rig.session.servers.api.record(id).get("offlineType").getAsInt());

        // stopped after half a minute: the record is closed, the patch's data waits for upload
        MainRig.await(() -> TestManager.getInstance().getTimestamp() >= 31 && countdown.getText().toString().startsWith("23:59:2"));
        page.findViewById(R.id.ll_stop).performClick();
        MainRig.await(() -> !patch.isMeasuring() && rig.session.servers.api.record(id).has("timeend")
                && !rig.session.servers.api.record(id).get("timeend").isJsonNull());
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_upload).getVisibility());
        // 30 s at 125 samples of 2 bytes each is 7500 bytes.
        assertTrue(patch.offlineEcg().length >= 2 * 125 * 30);
        page.findViewById(R.id.ll_upload).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(BleUploadActivity.class.getName(), opened.getComponent().getClassName());

        // the upload screen reads the patch's offline data and sends it to OSS
        byte[] ecg = patch.offlineEcg();
        BleUploadActivity upload = Robolectric.buildActivity(BleUploadActivity.class, opened).setup().get();
        upload.findViewById(R.id.tv_checked).performClick();
        BleUploadActivityTest.confirmUpload();
        // Counted after the confirm, so the later check shows that no further offer appeared.
        long offers = BleUploadActivityTest.uploadOffers();
        MainRig.await(() -> rig.session.servers.oss.object("lifeon", "data/" + id + ".dat") != null);
        assertArrayEquals(ecg, rig.session.servers.oss.object("lifeon", "data/" + id + ".dat"));
        // and the record, left at status 1 by the stop, is closed as uploaded (by this screen and the page behind it);
        // with no events on it, the patch is cleared without a second offer
        MainRig.await(() -> rig.session.servers.api.record(id).get("status").getAsInt() > 1 && patch.offlineEcg().length == 0);
        assertEquals(offers, BleUploadActivityTest.uploadOffers());

        // the page's clear button
        page.findViewById(R.id.tv_clear).performClick();
        ((CommonDialog) ShadowDialog.getLatestDialog()).confirmBtn.performClick();
        // The patch is already empty here, yet the clear still returns the page to its start
        // button.
        MainRig.await(() -> patch.offlineEcg().length == 0 && page.findViewById(R.id.ll_start).getVisibility() == View.VISIBLE);
        assertFalse(TestManager.getInstance().isTesting());
        patch.shutdown();
    }
}
