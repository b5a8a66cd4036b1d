// Stand-in for the Android Support Library class of the same name (com.android.support, served only
// by Google's repository, not by Maven Central). The served SmartRefreshLayout 2.x kernel
// (io.github.scwang90:refresh-layout-kernel) was built against the support library, not AndroidX;
// the kernel only asks whether a view is one (and then calls it); the app's views are AndroidX's,
// so none is, and the kernel treats them as plain views.
package android.support.v4.widget;

import android.content.Context;
import android.view.ViewGroup;

public abstract class NestedScrollView extends ViewGroup {
    /**
     * The private constructor lets no instance exist, unlike the support library's
     * NestedScrollView, which apps create. So fling is never reached.
     */
    private NestedScrollView(Context context) {
        super(context);
    }

    public abstract void fling(int velocityY);
}
