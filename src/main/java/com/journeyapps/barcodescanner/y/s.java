package com.journeyapps.barcodescanner.y;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.Size;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Orders camera preview sizes by a subclass score (highest first) and supplies the crop Rect for a
 * preview size.
 */
public abstract class s {
    private static final String a = s.class.getSimpleName();

    /**
     * Returns the available preview sizes in order of preference.
     *
     * @param previewSizesList a list of available preview sizes
     * @param viewfinderSize  the size of the viewfinder
     * @return an ordered list of preview sizes.
     */
    public List<Size> a(List<Size> previewSizesList, final Size viewfinderSize) {
        // With no viewfinder size nothing can be scored, so the list comes back as given.
        if (viewfinderSize == null) {
            return previewSizesList;
        }

        // Sorts the caller's list in place. Equal scores keep their input order, so with the
        // default score of 0.5 the order is unchanged.
        Collections.sort(previewSizesList, new Comparator<Size>() {
            public int compare(Size a, Size b) {
                float aScore = s.this.a(a, viewfinderSize);
                float bScore = s.this.a(b, viewfinderSize);
                return Float.compare(bScore, aScore);
            }
        });

        return previewSizesList;
    }

    protected float a(Size p, Size viewfinderSize) {
        // Default implementation
        return 0.5f;
    }

    public abstract Rect b(Size size, Size previewSize);

    public Size b(List<Size> previewSizesList, final Size viewfinderSize) {
        List<Size> preview = a(previewSizesList, viewfinderSize);
        Log.i(a, "Viewfinder size: " + viewfinderSize);
        Log.i(a, "Preview in order of preference: " + preview);
        // An empty size list makes get(0) throw IndexOutOfBoundsException.
        return preview.get(0);
    }
}
