// Stand-in for the Android Support Library class of the same name (com.android.support, served only
// by Google's repository, not by Maven Central). The served SmartRefreshLayout 2.x kernel
// (io.github.scwang90:refresh-layout-kernel) was built against the support library, not AndroidX;
// AndroidX's ContextCompat does the work.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int getColor(Context context, int id) {
        return androidx.core.content.ContextCompat.getColor(context, id);
    }
}
