// Stand-in for the Android Support Library class of the same name (com.android.support, served only
// by Google's repository, not by Maven Central). The served SmartRefreshLayout 2.x kernel
// (io.github.scwang90:refresh-layout-kernel) was built against the support library, not AndroidX;
// the kernel only asks whether a view is one. AndroidX views are not.
package android.support.v4.view;

/**
 * Empty, unlike the support library's interface, which declares computeVerticalScrollRange and its
 * kin.
 */
public interface ScrollingView {
}
