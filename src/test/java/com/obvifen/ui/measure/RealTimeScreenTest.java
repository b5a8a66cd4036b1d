/*
 * Drives a real-time ECG measurement from the home page against a simulated FitPatchH1 bound
 * through MainRig. Alarm settings are saved on the server before launch. The first test swaps the
 * wave view's surface holder for a bitmap one so drawing works, then starts and waits for heart
 * rate and clock. It changes the simulated heart rate, leads and battery to check the banner and
 * the alarm sound. It stops after 31 seconds, answers the sleep-quality request and checks the
 * record closed on the server. Finally it resumes an unfinished real-time record through a
 * CloseTestEvent and stops that too. The second test checks the progress ring's gradient arc
 * through a recording Canvas.
 */
package com.obvifen.ui.measure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.SoundPool;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obvifen.R;
import com.obvifen.ServerSession;
import com.obvifen.ecg.measure.TestManager;
import com.obvifen.event.CloseTestEvent;
import com.obvifen.model.EcgDataModel;
import com.obvifen.ui.MainRig;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.component.RealtimeMeasureCircleView;
import com.obvifen.ui.fragment.HomeFragment;
import com.obvifen.ui.fragment.RealTimeTestFragment;
import com.obvifen.utils.TimeUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hosts.obvifen.FitPatchH1;
import hosts.torvovik.BitmapSurfaceHolder;

/**
 * Job 2 (and job 1's banner): a real-time test from the home page: the wave, heart rate and time
 * run; tachycardia, lead-off and low-battery alarms in the banner; stop.
 */
@RunWith(RobolectricTestRunner.class)
public class RealTimeScreenTest {

    @Test
    public void runsRaisesTheTachycardiaAlarmAndStops() throws Exception {
        MainRig rig = new MainRig();
        // the tachycardia alarm and its sound on (as the alarm settings screen saves them)
        JsonObject alarms = new JsonObject();
        alarms.addProperty("asys", true);
        alarms.addProperty("vfvta", true);
        // Tachycardia is on with an upper limit of 100, so the later 140 trips it while the
        // starting 72 does not.
        alarms.addProperty("tac", true);
        alarms.addProperty("tacVoice", true);
        alarms.addProperty("heartRateLimitMax", 100);
        alarms.addProperty("heartRateLimitMin", 50);
        rig.session.post("/api/account/" + rig.session.accountId + "/ecg/alarmSetting/saveJson", alarms, rig.session.token);
        // The patch is bound before launch so the main screen finds it when it starts.
        final FitPatchH1 patch = rig.bind("C4:7F:51:00:17:02");
        MainActivity main = rig.launch();
        final HomeFragment home = (HomeFragment) ((ViewPagerAdapter) main.viewPager.getAdapter()).getItem(0);
        // The first child fragment of the home page is the real-time page.
        RealTimeTestFragment page = (RealTimeTestFragment) home.getChildFragmentManager().getFragments().get(0);
        final View view = page.getView();
        final TextView heart = view.findViewById(R.id.tv_heart);
        final TextView time = view.findViewById(R.id.tv_time);
        // Battery level and alarm state must both be known before starting, or the start may run
        // without them.
        MainRig.await(() -> LienBaseApplication.getInstance().getBattery() > 0 && LienBaseApplication.getInstance().getAlarmState() != null);

        // the wave's display surface (Robolectric's gives no canvas)
        View wave = view.findViewById(R.id.realWaveView);
        Field surface = wave.getClass().getDeclaredField("mholder");
        surface.setAccessible(true);
        // The bitmap holder is sized to the wave view's current width and height.
        surface.set(wave, new BitmapSurfaceHolder(wave.getWidth(), wave.getHeight()));

        view.findViewById(R.id.ll_start).performClick();
        // Proceeds once the patch reports measuring, the heart rate reads 72 and the clock has
        // reached nine seconds.
        MainRig.await(() -> patch.isMeasuring() && "72".equals(heart.getText().toString()) && time.getText().toString().endsWith(":09"));
        // 9 * 125 / 4 is integer arithmetic, 1125 / 4 = 281, so more than 281 points must have
        // been drawn by then.
        assertTrue((Integer) field(wave, "sum_point") > 9 * 125 / 4);
        // Kept so the server's copy of this record can be checked once it stops.
        final int id = TestManager.getInstance().current.ecgModel.id;

        // the heart races: the alarm sounds and shows in the banner
        patch.setHeartRate(140);
        final TextView banner = home.getView().findViewById(R.id.tv_autoscroll);
        // Looks for the entry at index 22 of the heart_abnormal array, together with the visible
        // fall-off banner row.
        MainRig.await(() -> banner.getText().toString().contains(main.getResources().getStringArray(R.array.heart_abnormal)[22])
                && home.getView().findViewById(R.id.ll_fall_off).getVisibility() == View.VISIBLE);
        // The page's SoundPool is private and read by reflection; its shadow records which raw
        // resource was played.
        assertTrue(shadowOf((SoundPool) field(page, "soundPool")).wasResourcePlayed(R.raw.event_alarm));
        // the leads come off and the battery runs low: both join the banner
        patch.setLeadOff(true);
        patch.setBattery(15);
        MainRig.await(() -> banner.getText().toString().contains(main.getString(R.string.daoliantuoluo))
                && banner.getText().toString().contains(main.getString(R.string.power_low_please_charge)));

        // stop once it ran long enough to keep (30 s): no sleep quality is on record, so it is asked for
        // (chosen, saved, handed back); then the record is uploaded and closed
        MainRig.await(() -> time.getText().toString().endsWith(":31"));
        // The same button both starts and stops.
        view.findViewById(R.id.ll_start).performClick();
        // Peek leaves the intent in the queue so the next line can take it.
        MainRig.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        ServerSession.answerSleepQuality(shadowOf(main), asked);
        // Status 2 on the server record together with a non-null end time show it was closed.
        MainRig.await(() -> !patch.isMeasuring() && rig.session.servers.api.record(id).get("status").getAsInt() == 2);
        assertFalse(rig.session.servers.api.record(id).get("timeend").isJsonNull());
        assertFalse(TestManager.getInstance().isTesting());
        // After stopping, the record label goes back to its starting text.
        assertEquals(main.getString(R.string.record_begin), ((TextView) view.findViewById(R.id.tv_record)).getText().toString());

        // it stopped with the leads off; a real-time record left unfinished is resumed and keeps
        // running, then stops as asked
        patch.setLeadOff(false);
        // The server record is created as type 1, status 1 with a begin time of now. The same id,
        // type and begin time are copied into the model handed to the home fragment.
        JsonObject open = new JsonObject();
        open.addProperty("type", 1);
        open.addProperty("status", 1);
        open.addProperty("timebegin", TimeUtils.formatTime(System.currentTimeMillis()));
        final EcgDataModel left = new EcgDataModel();
        left.id = rig.session.post("/api/ecg/record", open, rig.session.token).get("id").getAsInt();
        left.type = 1;
        left.timebegin = open.get("timebegin").getAsString();
        home.unFinishEcgDataModel = left;
        // Posting CloseTestEvent(1) while an unfinished record is set is expected to restart
        // measuring under it.
        EventBus.getDefault().post(new CloseTestEvent(1));
        MainRig.await(() -> patch.isMeasuring() && time.getText().toString().endsWith(":03"));
        assertTrue(TestManager.getInstance().isTesting());
        view.findViewById(R.id.ll_start).performClick();
        MainRig.await(() -> !patch.isMeasuring() && rig.session.servers.api.record(left.id).get("status").getAsInt() == 2);
        // Stops the simulated patch so it does not outlive the test.
        patch.shutdown();
    }

    @Test
    public void eachProgressStepGrowsTheGradientArcByTenDegrees() {
        RealtimeMeasureCircleView ring = new RealtimeMeasureCircleView(RuntimeEnvironment.getApplication());
        // Exact 200×200 specs give the ring a size without a parent layout.
        ring.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        // Nine calls with values 0 through 8; the expected 90-degree sweep is nine steps of 10
        // degrees.
        for (int i = 0; i < 9; i++) {
            ring.setProgress(i);
        }
        final List<Float> arcs = new ArrayList<>();
        // Records only arcs drawn with a shader, the gradient arc, and ignores the rest. A start
        // of -90 is the top of the circle in Android's angle convention.
        ring.draw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint) {
                if (paint.getShader() != null) {
                    arcs.add(startAngle);
                    arcs.add(sweepAngle);
                }
            }
        });
        assertEquals(Arrays.asList(-90f, 90f), arcs);
    }

    /**
     * getDeclaredField looks only at the runtime class itself. A field declared in a superclass
     * throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
