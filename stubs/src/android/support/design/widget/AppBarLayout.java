// Stand-in for the Android Support Library class of the same name (com.android.support, served only
// by Google's repository, not by Maven Central). The served SmartRefreshLayout 2.x kernel
// (io.github.scwang90:refresh-layout-kernel) was built against the support library, not AndroidX;
// the kernel only asks whether a view is one (and then listens to it); the app's views are
// AndroidX's and Material's, so none is.
package android.support.design.widget;

import android.content.Context;
import android.view.ViewGroup;

public abstract class AppBarLayout extends ViewGroup {
    /**
     * The private constructor lets no instance exist, unlike the support library's AppBarLayout,
     * which apps create. So every instanceof test against this class is false.
     */
    private AppBarLayout(Context context) {
        super(context);
    }

    public abstract int getTotalScrollRange();

    public abstract void addOnOffsetChangedListener(OnOffsetChangedListener listener);

    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }
}
