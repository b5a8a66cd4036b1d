// Stand-in for the Android Support Library class of the same name (com.android.support, served only
// by Google's repository, not by Maven Central). The served SmartRefreshLayout 2.x kernel
// (io.github.scwang90:refresh-layout-kernel) was built against the support library, not AndroidX;
// the kernel's view implements this interface. The methods are the platform ViewParent's.
package android.support.v4.view;

public interface NestedScrollingParent {
}
