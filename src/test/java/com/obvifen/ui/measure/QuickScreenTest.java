/*
 * Drives the quick-test page end to end on a bound patch that reports heart rate 64. The home
 * tab's button opens the page and start begins a measurement. The test then waits, touching
 * nothing, until the countdown runs out by itself. It checks the server record (status 2 and an
 * end time), the bytes stored on the oss server under the record's id, and that the countdown
 * label goes back to its idle text.
 */
package com.obvifen.ui.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ecg.measure.TestManager;
import com.obvifen.ui.MainRig;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hosts.obvifen.FitPatchH1;

/** Job 3: the quick test page: the 30 s countdown with the heart rate, then the record uploaded and closed. */
@RunWith(RobolectricTestRunner.class)
public class QuickScreenTest {

    @Test
    public void countsDownThenUploadsAndCloses() throws Exception {
        MainRig rig = new MainRig();
        final FitPatchH1 patch = rig.bind("C4:7F:51:00:17:03");
        patch.setHeartRate(64);
        MainActivity main = rig.launch();
        HomeFragment home = (HomeFragment) ((ViewPagerAdapter) main.viewPager.getAdapter()).getItem(0);
        home.getView().findViewById(R.id.tv_ks).performClick();
        // The quick page is the home fragment's second child, so at least two children must exist
        // before index 1 is read; a battery above 0 shows the patch has reported in.
        MainRig.await(() -> LienBaseApplication.getInstance().getBattery() > 0 && home.getChildFragmentManager().getFragments().size() > 1);
        final View page = home.getChildFragmentManager().getFragments().get(1).getView();
        final TextView heart = page.findViewById(R.id.tv_heart);
        final TextView countdown = page.findViewById(R.id.tv_record);

        page.findViewById(R.id.ll_start).performClick();
        // Waiting for the label to show 20 left, not its start value, proves the countdown is
        // ticking; by then the patch's heart value is shown and start is locked.
        MainRig.await(() -> patch.isMeasuring() && countdown.getText().toString().equals(main.getString(R.string.measure_fast_time, 20L)));
        assertEquals("64", heart.getText().toString());
        assertFalse(page.findViewById(R.id.ll_start).isClickable());
        final int id = TestManager.getInstance().current.ecgModel.id;

        // at 0 the test stops by itself: its data goes to OSS and the record is closed
        MainRig.await(() -> !patch.isMeasuring() && rig.session.servers.api.record(id).get("status").getAsInt() == 2);
        assertFalse(rig.session.servers.api.record(id).get("timeend").isJsonNull());
        byte[] stored = rig.session.servers.oss.object("lifeon", "data/" + id + ".dat");
        // 2 * 125 * 25 = 6250 bytes is only a floor, so a few missing samples at either edge do
        // not fail the test.
        assertTrue(stored.length >= 2 * 125 * 25);
        MainRig.await(() -> main.getString(R.string.record_begin).equals(countdown.getText().toString()));
        patch.shutdown();
    }
}
