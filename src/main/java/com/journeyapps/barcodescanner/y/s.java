package com.journeyapps.barcodescanner.y;

import android.graphics.Rect;
import android.util.Log;

import com.journeyapps.barcodescanner.v;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class s {
    private static final String a = s.class.getSimpleName();

    /**
     * Returns the available preview sizes in order of preference.
     *
     * @param previewSizesList a list of available preview sizes
     * @param viewfinderSize  the size of the viewfinder
     * @return an ordered list of preview sizes.
     */
    public List<v> a(List<v> previewSizesList, final v viewfinderSize) {
        if (viewfinderSize == null) {
            return previewSizesList;
        }

        Collections.sort(previewSizesList, new Comparator<v>() {
            public int compare(v a, v b) {
                float aScore = s.this.a(a, viewfinderSize);
                float bScore = s.this.a(b, viewfinderSize);
                return Float.compare(bScore, aScore);
            }
        });

        return previewSizesList;
    }

    protected float a(v p, v viewfinderSize) {
        // Default implementation
        return 0.5f;
    }

    public abstract Rect b(v size, v previewSize);

    public v b(List<v> previewSizesList, final v viewfinderSize) {
        List<v> preview = a(previewSizesList, viewfinderSize);
        Log.i(a, "Viewfinder size: " + viewfinderSize);
        Log.i(a, "Preview in order of preference: " + preview);
        return preview.get(0);
    }
}
