/*
 * Tests ECGView by drawing into a BitmapSurfaceHolder: viewOn puts the holder into the view's
 * private mHolder by reflection and reports an 800 x 300 surface. The tests then call run()
 * directly to draw. The first test reads the bitmap back pixel by pixel and measures the trace.
 * The second reuses a view after onDetachedFromWindow, then checks that dragging across an empty
 * offline record reports 0 percent.
 */
package com.torvovik.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import hosts.torvovik.BitmapSurfaceHolder;
import hosts.torvovik.WeCardioHost;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ECGViewTest {

    @Test
    public void drawsTheLivePointsOverTheGrid() throws Exception {
        BitmapSurfaceHolder surface = new BitmapSurfaceHolder(800, 300);
        ECGView view = viewOn(surface);

        view.setECGParams(200, 840, 1);
        WeCardioHost source = new WeCardioHost("WeCardio STD", "C0:00:00:00:00:21", new byte[]{1});
        List<Integer> points = new ArrayList<>();
        for (int i = 0; i < 400; i++) points.add(source.nextSample(200, 60, 840, 4096));
        view.addPoints(points, 1);
        // 60 direct run() calls before the bitmap is read.
        for (int frame = 0; frame < 60; frame++) view.run();

        Bitmap frame = surface.getBitmap();
        // top starts at the height and bottom at 0, so the first trace pixel sets both; columns
        // counts x positions holding any trace pixel.
        int top = frame.getHeight(), bottom = 0, columns = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            boolean traced = false;
            for (int y = 0; y < frame.getHeight(); y++) {
                int p = frame.getPixel(x, y);
                // A pixel counts as trace when green is above 160 and red and blue are below 120;
                // white, asserted at (0,0), never passes.
                if (Color.green(p) > 160 && Color.red(p) < 120 && Color.blue(p) < 120) {
                    traced = true;
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
            if (traced) columns++;
        }
        assertEquals(Color.WHITE, frame.getPixel(0, 0));
        // More than 300 of the 800 columns must carry trace.
        assertTrue("columns " + columns, columns > 300);
        // the R wave stands about 1.2 mV over the baseline: 12 mm at 10 mm/mV
        float mm = view.getSmallGridLength();
        // The span covers the whole trace, lowest to highest point, so 14.5 small squares are
        // expected, with heights from 11.5 to 17.5 passing.
        assertEquals(14.5f * mm, bottom - top, 3 * mm);
    }

    @Test
    public void takesNewParamsAfterADetachAndScrollsAnEmptyRecord() throws Exception {
        ECGView view = viewOn(new BitmapSurfaceHolder(800, 300));
        view.setECGParams(200, 840, 1);
        // The detach hook is called directly; the setters and setECGParams that follow must still
        // take effect on the same instance.
        view.onDetachedFromWindow();
        // a detached view is set up again, e.g. by a screen that shows it anew
        view.setLineColor(Color.BLUE);
        view.setOffLineMode(true);
        view.setECGParams(200, 840, 1);
        // An offline record with no points, so any scroll report must be 0 percent.
        view.setPoints(new ArrayList<Integer>(), 1);
        final List<Integer> percents = new ArrayList<>();
        // Keeps start and end percent of each report; the index and passage number are ignored.
        view.setScrollListener((startPercent, endPercent, startIndex, passageNo) -> {
            percents.add(startPercent);
            percents.add(endPercent);
        });
        view.run();
        long t = android.os.SystemClock.uptimeMillis();
        // A press at the centre, then a 100 px drag left 20 ms later; the assertion expects
        // exactly one report, of (0, 0).
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 150, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 300, 150, 0));
        assertEquals(Arrays.asList(0, 0), percents);
    }

    /** An ECGView that draws on the given surface. */
    private static ECGView viewOn(BitmapSurfaceHolder surface) throws Exception {
        ECGView view = new ECGView(RuntimeEnvironment.getApplication());
        // mHolder is private, so it is replaced through reflection; surfaceChanged then gives the
        // view the same 800 x 300 size as the holders the tests build.
        Field holder = ECGView.class.getDeclaredField("mHolder");
        holder.setAccessible(true);
        holder.set(view, surface);
        view.surfaceChanged(surface, 0, 800, 300);
        return view;
    }
}
