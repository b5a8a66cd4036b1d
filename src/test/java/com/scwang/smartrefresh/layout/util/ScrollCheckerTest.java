/*
 * Puts a 100 by 100 ScrollView holding a 300 px tall view inside a page, so the list can scroll
 * 200 px, and checks ScrollChecker at both ends. canScrollUp and canScrollDown are checked on the
 * list itself. isTopAtPoint is checked on the page at a point over the list, in its two-argument
 * form and with false, which give opposite answers at each end. A "fixed" tag on the list makes
 * isTopAtPoint false either way.
 */
package com.scwang.smartrefresh.layout.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollCheckerTest {

    @Test
    public void tellsWhetherTheListUnderThePointCanScrollFurther() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout page = new FrameLayout(context);
        ScrollView list = new ScrollView(context);
        View content = new View(context);
        content.setMinimumHeight(300);
        list.addView(content);
        page.addView(list, new FrameLayout.LayoutParams(100, 100));
        page.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        // Measure and layout give the list its real size; before that it has no height and no
        // scroll room to report.
        page.layout(0, 0, 100, 100);
        PointF point = new PointF(50, 50);

        // at the top: nothing above, more below
        assertFalse(ScrollChecker.canScrollUp(list));
        assertTrue(ScrollChecker.canScrollDown(list));
        assertTrue(ScrollChecker.isTopAtPoint(page, point));
        assertFalse(ScrollChecker.isTopAtPoint(page, point, false));

        // at the bottom: the other way round
        list.scrollTo(0, 200);
        // 300 - 100 = 200 is the largest scroll, so the list is now at its bottom.
        assertTrue(ScrollChecker.canScrollUp(list));
        assertFalse(ScrollChecker.canScrollDown(list));
        assertFalse(ScrollChecker.isTopAtPoint(page, point));
        assertTrue(ScrollChecker.isTopAtPoint(page, point, false));
        // The point passed in is left unchanged by the checks.
        assertTrue(point.equals(50, 50));

        // a child tagged "fixed" under the point stops both checks
        list.setTag("fixed");
        assertFalse(ScrollChecker.isTopAtPoint(page, point));
        assertFalse(ScrollChecker.isTopAtPoint(page, point, true));
    }
}
