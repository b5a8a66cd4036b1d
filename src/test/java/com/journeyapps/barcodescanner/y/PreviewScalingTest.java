/*
 * Checks the preview-size strategy s through a subclass whose score prefers sizes near the
 * viewfinder, and through one that keeps the default score.
 */
package com.journeyapps.barcodescanner.y;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Rect;

import com.journeyapps.barcodescanner.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreviewScalingTest {

    /** A strategy scoring a preview size by how little it differs from the viewfinder. */
    private final s closest = new s() {
        @Override
        protected float a(Size p, Size viewfinder) {
            return 1f / (1 + Math.abs(p.width - viewfinder.width) + Math.abs(p.height - viewfinder.height));
        }

        @Override
        public Rect b(Size size, Size previewSize) {
            return new Rect(0, 0, previewSize.width, previewSize.height);
        }
    };

    private static List<Size> sizes() {
        return new ArrayList<>(Arrays.asList(new Size(640, 480), new Size(1920, 1080), new Size(1280, 720)));
    }

    @Test
    public void sizesAreOrderedByScoreAndTheBestIsPicked() {
        Size viewfinder = new Size(1200, 700);
        assertEquals(Arrays.asList(new Size(1280, 720), new Size(640, 480), new Size(1920, 1080)),
                closest.a(sizes(), viewfinder));
        assertEquals(new Size(1280, 720), closest.b(sizes(), viewfinder));

        // without a viewfinder, or with the default score, the camera's order stands
        List<Size> given = sizes();
        // With a null viewfinder the very list passed in is expected back, in the camera's order.
        assertSame(given, closest.a(given, null));
        assertEquals(sizes(), given);
        s plain = new s() {
            @Override
            public Rect b(Size size, Size previewSize) {
                return null;
            }
        };
        // With the default score, 640x480, the first size in the camera's list, is expected as the
        // pick.
        assertEquals(new Size(640, 480), plain.b(sizes(), viewfinder));
    }
}
