/*
 * Robolectric checks of shared UI pieces, each inside a bare AppCompatActivity that only applies
 * the app theme. They cover BaseFragment's lazy loading in a ViewPager, BottomDialog's two kinds
 * of confirm listener, BottomListDialog's selection order and LinearDividerDecoration's spacing.
 * idle() runs the main looper's pending tasks after each pager change, so fragment transactions
 * and their callbacks have run before the counts are read.
 */
package com.obvifen.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obvifen.R;
import com.obvifen.ui.adapter.ViewPagerAdapter;
import com.obvifen.ui.dialog.BottomDialog;
import com.obvifen.ui.dialog.BottomListDialog;
import com.obvifen.ui.fragment.BaseFragment;
import com.obvifen.utils.LinearDividerDecoration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenFoundationTest {

    public static class Host extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, so AppCompat views are created under the
            // app's AppCompat theme.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    public static class Page extends BaseFragment {
        /**
         * Counters let the test see how often BaseFragment calls each hook.
         */
        int lazyLoads;
        int events;

        @Override
        public View initView(LayoutInflater inflater, ViewGroup container) {
            // A plain TextView is enough of a view for the lifecycle to run.
            return new TextView(inflater.getContext());
        }

        @Override
        public void initEvent() {
            events++;
        }

        @Override
        public void onLazyLoad() {
            lazyLoads++;
        }
    }

    private static void idle() {
        // Runs everything queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Each page of a ViewPager lazy-loads once, when it is first the page shown. */
    @Test
    public void pagesLoadOnceWhenFirstShown() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ViewPager pager = new ViewPager(host);
        // The pager needs an id, because the fragment manager attaches pages to their container by
        // view id.
        pager.setId(View.generateViewId());
        host.setContentView(pager);
        Page first = new Page();
        Page second = new Page();
        pager.setAdapter(new ViewPagerAdapter(host.getSupportFragmentManager(), Arrays.<Fragment>asList(first, second)));
        // After the first pass only page 0 is shown: it has loaded once and run initEvent once,
        // while page 1 has not loaded.
        idle();
        assertEquals(1, first.lazyLoads);
        assertEquals(1, first.events);
        assertEquals(0, second.lazyLoads);

        // Moving 1, then 0, then 1 shows each page again. Loads stay at one each, so returning to
        // a page does not reload it.
        pager.setCurrentItem(1);
        idle();
        pager.setCurrentItem(0);
        idle();
        pager.setCurrentItem(1);
        idle();
        assertEquals(1, first.lazyLoads);
        assertEquals(1, second.lazyLoads);
    }

    /** A plain click listener is told and the dialog closes; the dialog's own listener closes it itself. */
    @Test
    public void bottomDialogClosesOnlyForPlainListeners() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // An array, so that the anonymous listeners can change the count.
        final int[] clicks = new int[1];
        BottomDialog plain = new BottomDialog.Builder(host)
                .setTipMessage("tip")
                .setConfirmClickListener(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clicks[0]++;
                    }
                })
                .create();
        plain.show();
        // With only a confirm listener set, the cancel view is hidden.
        assertEquals(View.GONE, plain.findViewById(R.id.tv_dialog_cancel).getVisibility());
        // A DialogInterface.OnClickListener is called, and the dialog then closes itself.
        plain.findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals(1, clicks[0]);
        assertFalse(plain.isShowing());

        BottomDialog own = new BottomDialog.Builder(host)
                .setTipMessage(R.string.remind)
                .setConfirmClickListener(R.string.confirm, new BottomDialog.OnConfirmClickListener() {
                    @Override
                    public void onClick(BottomDialog dialog) {
                        clicks[0]++;
                    }
                })
                .create();
        own.show();
        own.findViewById(R.id.tv_dialog_confirm).performClick();
        assertEquals(2, clicks[0]);
        assertTrue(own.isShowing());
    }

    /** The share dialog's selection comes back in item order, whatever order the ticks came in. */
    @Test
    public void listDialogSelectionIsInItemOrder() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        BottomListDialog dialog = new BottomListDialog.Builder(host)
                .setTitle(R.string.share_title)
                .addItemList(Arrays.asList("name", "sex", "age", "pace"))
                .checkAll(false)
                .create();
        dialog.show();
        ViewGroup items = dialog.findViewById(R.id.ll_dialog_items);
        // Ticks go 3 on, 0 on, 2 on, then 3 off, leaving 0 and 2 selected, returned as [0, 2] in
        // item order.
        items.getChildAt(3).performClick();
        items.getChildAt(0).performClick();
        items.getChildAt(2).performClick();
        items.getChildAt(3).performClick();
        assertEquals(Arrays.asList(0, 2), dialog.getSelectResult());
    }

    /** A divider of vertical lines is drawn at each item's right edge and has its gap there. */
    @Test
    public void verticalDividerGapIsBesideEachItem() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host, LinearLayoutManager.HORIZONTAL, false));
        // A VERTICAL divider with 4-pixel lines, between items that are laid out horizontally.
        list.addItemDecoration(new LinearDividerDecoration(host, LinearLayoutManager.VERTICAL, 4, Color.GRAY));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View item = new View(parent.getContext());
                // Each item is 100 by 100, which makes the divider's offset easy to read.
                item.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        });
        // Measures with unspecified specs, then lays the list out at 720 by 100.
        list.measure(0, 0);
        list.layout(0, 0, 720, 100);
        // The second item starts at 104: the first item's 100-pixel width plus the 4-pixel gap the
        // decoration leaves on its right.
        assertEquals(104, list.getChildAt(1).getLeft());
    }
}
