// Stand-in for the Android Support Library class of the same name (com.android.support, served only
// by Google's repository, not by Maven Central). The served SmartRefreshLayout 2.x kernel
// (io.github.scwang90:refresh-layout-kernel) was built against the support library, not AndroidX;
// AndroidX's helper of the same name does the work.
package android.support.v4.view;

import android.view.ViewGroup;

public class NestedScrollingParentHelper extends androidx.core.view.NestedScrollingParentHelper {
    public NestedScrollingParentHelper(ViewGroup viewGroup) {
        super(viewGroup);
    }
}
