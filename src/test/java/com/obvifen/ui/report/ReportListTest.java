/*
 * Seeds twelve reports on the server, one a day at the same hour with score 70 + day, and opens
 * the reports tab. It checks paging: 10 on the first load, then 2 more on load-more. It checks
 * that the newest report comes first with its type and score, and that tapping it starts the
 * detail screen with its id. A DelReportEvent on the event bus drops a report locally until a
 * refresh brings it back from the server, which still holds it.
 */
package com.obvifen.ui.report;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obvifen.R;
import com.obvifen.event.DelReportEvent;
import com.obvifen.ui.MainRig;
import com.obvifen.ui.activity.MainActivity;
import com.obvifen.ui.activity.ReportDetailActivity;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.fragment.ReportFragment;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: the reports tab loads, pages, refreshes and opens a report; a deleted report leaves it. */
@RunWith(RobolectricTestRunner.class)
public class ReportListTest {

    @Test
    public void listPagesOpensDetailAndDropsADeletedReport() throws Exception {
        MainRig rig = new MainRig();
        int[] ids = new int[12];
        for (int day = 1; day <= 12; day++) {
            // Each id is kept at index day - 1, so ids[11] is the newest report (score 70 + 12 =
            // 82) and ids[5] the sixth.
            ids[day - 1] = rig.record(1, String.format("2025-03-%02d 08:00:00", day), 70 + day);
        }
        MainActivity main = rig.launch();
        main.findViewById(R.id.navigation_report).performClick();
        ReportFragment reports = (ReportFragment) ((ViewPagerAdapter) main.viewPager.getAdapter()).getItem(1);
        final RecyclerView list = reports.getView().findViewById(R.id.rv_report);
        SmartRefreshLayout refresh = reports.getView().findViewById(R.id.refreshLayout);
        MainRig.await(() -> list.getAdapter().getItemCount() == 10);
        refresh.autoLoadMore();
        MainRig.await(() -> list.getAdapter().getItemCount() == 12);

        // newest first, with its type and score
        list.measure(0, 0);
        // Without a measure and layout pass the RecyclerView creates no child views and
        // getChildAt(0) would be null; 4000 px is tall enough to hold the first rows.
        list.layout(0, 0, 720, 4000);
        TextView type = list.getChildAt(0).findViewById(R.id.type_msg);
        assertEquals(main.getString(R.string.realtime_measurement_title), type.getText().toString());
        assertEquals("82", ((TextView) list.getChildAt(0).findViewById(R.id.tv_fraction)).getText().toString());
        list.getChildAt(0).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ids[11], opened.getIntExtra("ecgId", -1));

        // a report deleted (as clearing the patch's data does) leaves the list; a refresh that
        // still finds it on the server takes it back
        EventBus.getDefault().post(new DelReportEvent(ids[5]));
        MainRig.await(() -> list.getAdapter().getItemCount() == 11);
        // The refresh is started only once the layout is idle again, so it does not overlap the
        // earlier load.
        MainRig.await(() -> refresh.getState() == RefreshState.None);
        refresh.autoRefresh();
        MainRig.await(() -> list.getAdapter().getItemCount() == 12);
    }
}
