/*
 * Drives the report detail screen end to end. The rig first seeds a record with its score and
 * three server events. An ECG taken offline from a FitPatchH1 patch is uploaded through the OSS
 * client along with HRV and OSA result texts, and a local statistics row is stored. The screen is
 * then opened, and its texts, tags, events, apnea rows, full-screen wave review and WeChat share
 * are checked in one pass. Two smaller tests check that the event and apnea adapters drop to zero
 * rows when emptied. The static helpers lay out RecyclerViews so their rows exist, find views by
 * tag and read private wave-view fields by reflection, which is how strip positions are compared.
 */
package com.obvifen.ui.report;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.mivatia.ecg.StatisticElement;
import com.obvifen.R;
import com.obvifen.localdb.action.StatisticTotalOpe;
import com.obvifen.localdb.model.DBStatisticTotal;
import com.obvifen.localdb.model.EcgEvent;
import com.obvifen.model.SleepBreath;
import com.obvifen.oss.OssConfig;
import com.obvifen.ui.MainRig;
import com.obvifen.ui.activity.AbnormalActivity;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.activity.WaveReviewActivity;
import com.obvifen.ui.adapter.ReportEventsAdapter;
import com.obvifen.ui.adapter.SleepBreathAdapter;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.BottomListDialog;
import com.obvifen.utils.EcgFileUtils;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hosts.obvifen.FitPatchH1;

/** Job 6: one report in full, its wave played full screen, and shared to WeChat. */
@RunWith(RobolectricTestRunner.class)
public class ReportDetailTest {

    @Test
    public void reportShowsItsResultsWaveHrvOsaThenReviewsAndShares() throws Exception {
        MainRig rig = new MainRig();
        // The score passed here, 88, is what the screen later shows in tv_score and, as "score
        // 88", in the conclusion.
        final int id = rig.record(1, "2025-03-01 08:00:00", 88);
        // the server's analysis: two events of one kind, one of another, HRV and OSA results
        rig.session.servers.api.addEvent(id, 10000, 12000, 9, 120);
        // The events at 10000 and 40000 share type 9 and the one at 20000 is type 13, so the event
        // list has three rows while the full-screen kind picker has two.
        rig.session.servers.api.addEvent(id, 20000, 21000, 13, 64);
        rig.session.servers.api.addEvent(id, 40000, 42000, 9, 125);
        FitPatchH1 patch = new FitPatchH1("C4:7F:51:00:17:06", "H1A20250106");
        patch.recordOffline(id, 60);
        byte[] ecg = patch.offlineEcg();
        patch.shutdown();
        OSSClient oss = new OSSClient(rig.app, OssConfig.ENDPOINT, new OSSAuthCredentialsProvider(OssConfig.CREDENTIAL_SOURCE), new ClientConfiguration());
        // All three objects sit under the data/ prefix with the record id: the raw ECG as <id>.dat
        // and the analysis texts with _hrv_out.txt and _osa_out.txt suffixes; the SDNN of 45 and
        // the OSA rows asserted later are read from these texts.
        oss.putObject(new PutObjectRequest("lifeon", "data/" + id + ".dat", ecg));
        oss.putObject(new PutObjectRequest("lifeon", "data/" + id + "_hrv_out.txt",
                (id + " 1 3600 12.5\n0.9 820 45 40 38 30 12 6 1500 400 300 500 300 1.7").getBytes()));
        oss.putObject(new PutObjectRequest("lifeon", "data/" + id + "_osa_out.txt",
                (id + " 6 2 1\n1 120 150\n2 900 960\n08 6").getBytes()));
        // what this phone worked out while measuring it
        StatisticElement statistic = new StatisticElement();
        // Only the heart-rate part of the statistic is filled; toJson turns it into the stored
        // totalStatistic, from which the screen must show 73, 126 and 52.
        statistic.ListHR = new StatisticElement.StrHRelement();
        statistic.ListHR.nMeanHR = 73;
        statistic.ListHR.nMaxHR = 126;
        statistic.ListHR.nMinHR = 52;
        String[] abnormals = rig.app.getResources().getStringArray(R.array.heart_abnormal);
        DBStatisticTotal local = new DBStatisticTotal();
        local.recordId = id;
        local.userId = rig.user.id;
        local.totalStatistic = statistic.toJson();
        local.reportContent = "Sinus rhythm";
        // The abnormal field wraps one entry of the heart_abnormal array in brackets; that entry,
        // index 8, is what the first tag must show.
        local.abnormal = "[" + abnormals[8] + "]";
        // Inserted before the activity starts, so the row for this record id already exists when
        // the screen loads.
        StatisticTotalOpe.insertData(local);

        // opened from the list
        final ReportDetailActivity detail = Robolectric.buildActivity(ReportDetailActivity.class,
                new Intent(rig.app, ReportDetailActivity.class).putExtra("ecgId", id)).setup().get();
        // Loading is asynchronous, so nothing is asserted until the OSA, HRV and event views exist
        // and the application holds the wave samples.
        MainRig.await(() -> detail.findViewById(R.id.rv_osa) != null && detail.findViewById(R.id.tv_sdnn) != null
                && detail.findViewById(R.id.rv_event) != null && LienBaseApplication.getInstance().getEcgSources() != null);
        assertEquals("88", text(detail, R.id.tv_score));
        assertEquals("score 88", text(detail, R.id.tv_conclusion));
        assertEquals("Sinus rhythm", text(detail, R.id.tv_doctor_conclusion));
        assertEquals("73", text(detail, R.id.tv_av_heart_rate));
        assertEquals("126", text(detail, R.id.tv_max_heart_rate));
        assertEquals("52", text(detail, R.id.tv_min_heart_rate));
        assertTrue(text(detail, R.id.tv_sdnn), text(detail, R.id.tv_sdnn).contains("45"));
        RecyclerView osa = layout(detail, R.id.rv_osa);
        // Two apnea entries give three rows: the adapter adds one row to a non-empty list, as
        // theApneaListEmptiedShowsNoRows shows with one entry giving two.
        assertEquals(2 + 1, osa.getAdapter().getItemCount());
        // the wave: downloaded, kept on the phone, filtered for the strip
        assertArrayEquals(ecg, EcgFileUtils.readEcgFile(id));
        assertEquals(ecg.length, LienBaseApplication.getInstance().getEcgSources().length);

        // the tags: this phone's finding and the apnea; a tap opens the glossary
        RecyclerView tags = layout(detail, R.id.rv_abnormal);
        assertEquals(2, tags.getAdapter().getItemCount());
        // The tag for array index 8 must open glossary page 9.html, one past its index in the
        // array.
        assertEquals(abnormals[8], ((TextView) tags.getChildAt(0).findViewById(R.id.tv_abnormal)).getText().toString());
        tags.getChildAt(0).performClick();
        Intent glossary = shadowOf(rig.app).getNextStartedActivity();
        assertEquals(AbnormalActivity.class.getName(), glossary.getComponent().getClassName());
        // The glossary screen is built from the captured intent so that its WebView's last loaded
        // URL can be read.
        AbnormalActivity about = Robolectric.buildActivity(AbnormalActivity.class, glossary).setup().get();
        assertEquals("file:///android_asset/glossary/9.html", shadowOf((WebView) about.findViewById(R.id.wv)).getLastLoadedUrl());

        // the events: a tap moves the strip to the event
        RecyclerView events = layout(detail, R.id.rv_event);
        assertEquals(3, events.getAdapter().getItemCount());
        // Row 1 is the event at 20000, so the strip moves to 20000 * 250 / 1000 - 50 = 4950.
        events.getChildAt(1).performClick();
        assertEquals(20000 * 250 / 1000 - 50, offset(detail.findViewById(R.id.review_wave)));

        // full screen: plays, pauses, pages and jumps between the events of a kind
        detail.findViewById(R.id.iv_full).performClick();
        Intent full = shadowOf(detail).getNextStartedActivity();
        assertEquals(WaveReviewActivity.class.getName(), full.getComponent().getClassName());
        final WaveReviewActivity review = Robolectric.buildActivity(WaveReviewActivity.class, full).setup().get();
        final View wave = review.findViewById(R.id.waveView);
        // The wave view loads its record asynchronously; until its ecgDataModel field is set, play
        // has nothing to advance.
        MainRig.await(() -> field(wave, "ecgDataModel") != null);
        review.findViewById(R.id.iv_play).performClick();
        // Waiting for the offset to reach 140 shows that playback advances on its own.
        MainRig.await(() -> offset(wave) >= 140);
        review.findViewById(R.id.iv_pause).performClick();
        long paused = offset(wave);
        // After pause, the offset must stay put for 300 ms, and the play button must be visible
        // again.
        Thread.sleep(300);
        assertEquals(paused, offset(wave));
        assertEquals(View.VISIBLE, review.findViewById(R.id.iv_play).getVisibility());
        // One tap on next must page forward by twice the view's points field.
        int page = (Integer) field(wave, "points") * 2;
        review.findViewById(R.id.tv_next).performClick();
        assertEquals(paused + page, offset(wave));
        review.findViewById(R.id.tv_event).performClick();
        // The event-kind picker is a popup window; its list is measured and laid out by hand so
        // that its rows exist.
        RecyclerView kinds = (RecyclerView) ((ViewGroup) shadowOf(rig.app).getLatestPopupWindow().getContentView()).findViewById(R.id.rv_events);
        kinds.measure(0, 0);
        kinds.layout(0, 0, 400, 400);
        assertEquals(2, kinds.getAdapter().getItemCount());
        kinds.getChildAt(0).performClick();
        // The first kind is type 9, whose first event at 10000 puts the wave at 10000 * 250 / 1000
        // - 50 = 2450.
        assertEquals(10000 * 250 / 1000 - 50, offset(wave));
        review.findViewById(R.id.tv_next).performClick();
        // Next jumps to the other type-9 event at 40000, landing at 10000 - 100 = 9900, a margin
        // of 100 rather than the 50 used for the first jump.
        assertEquals(40000 * 250 / 1000 - 100, offset(wave));
        // full screen left before its record arrives: the late reply finds the screen gone
        Robolectric.buildActivity(WaveReviewActivity.class, full).create().destroy();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        // shared to WeChat, another program: the request is built and handed to its SDK
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Registers the WeChat package with the shadow package manager so that the phone appears
        // to have it installed.
        shadowOf(rig.app.getPackageManager()).installPackage(weChat);
        final List<BaseReq> sent = new ArrayList<>();
        // The application's IWXAPI is replaced by a proxy: sendReq is recorded and returns true,
        // any other boolean method returns false and the rest return null, so the request stays
        // inside the test.
        LienBaseApplication.getInstance().api = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((BaseReq) args[0]);
                        return true;
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        detail.findViewById(R.id.iv_right).performClick();
        // iv_right opens a dialog; the first view in it tagged with Integer 0 is clicked, which
        // opens the BottomListDialog that is confirmed next.
        withTag(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 0).performClick();
        BottomListDialog share = (BottomListDialog) ShadowDialog.getLatestDialog();
        share.findViewById(R.id.tv_dialog_confirm).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        String path = ((WXMiniProgramObject) req.message.mediaObject).path;
        // The mini-program path must carry a share code of exactly six uppercase hex digits,
        // followed by reveal=01234.
        assertTrue(path, path.matches("pages/detail/detail\\?source=appShare&shareCode=[0-9A-F]{6}&reveal=01234"));
    }

    @Test
    public void theEventListEmptiedByNullShowsNoRows() {
        RecyclerView list = new RecyclerView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        ReportEventsAdapter events = new ReportEventsAdapter();
        list.setAdapter(events);
        EcgEvent event = new EcgEvent();
        event.setEventtype((short) 9);
        event.setInitoffset(10000);
        // The same event twice gives two rows; setting null afterwards must empty the list without
        // throwing.
        events.setAbnormalList(Arrays.asList(event, event));
        assertEquals(2, layout(list).getChildCount());
        events.setAbnormalList(null);
        assertEquals(0, layout(list).getChildCount());
    }

    @Test
    public void theApneaListEmptiedShowsNoRows() {
        RecyclerView list = new RecyclerView(Robolectric.buildActivity(android.app.Activity.class).setup().get());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        SleepBreathAdapter apneas = new SleepBreathAdapter(list.getContext());
        list.setAdapter(apneas);
        apneas.setList(Arrays.asList(new SleepBreath("01:00", "01:01", "60")));
        // One entry yields two rows because the adapter adds a row, but the empty list yields
        // none, not even that extra row.
        assertEquals(2, layout(list).getChildCount());
        apneas.setList(new ArrayList<SleepBreath>());
        assertEquals(0, layout(list).getChildCount());
    }

    static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static RecyclerView layout(android.app.Activity screen, int id) {
        return layout((RecyclerView) screen.findViewById(id));
    }

    /**
     * A RecyclerView has no child views until it is measured and laid out. Measuring with 0
     * (unspecified) and laying out in a 720 by 2000 frame creates the rows these lists need;
     * without it, getChildAt returns null.
     */
    static RecyclerView layout(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 720, 2000);
        return list;
    }

    /**
     * Depth-first search from view that returns the first view whose tag equals tag, or null. The
     * tag 0 passed in is an Integer, so a view tagged with a Long 0 would not match.
     */
    static View withTag(View view, Object tag) {
        if (tag.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withTag(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Where a wave view is in the record (its byte offset). */
    static long offset(View wave) {
        // startOffset must be a long field; reflection returns it boxed, and the cast unboxes it.
        return (Long) field(wave, "startOffset");
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass is not found and the test fails with an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
