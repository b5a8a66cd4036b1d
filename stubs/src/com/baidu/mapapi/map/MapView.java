// Stand-in for the Baidu map SDK's MapView (com.baidu.mapapi.map; no build of the SDK runs on the
// JVM, and no map renderer is rebuilt). A plain view holding a BaiduMap that keeps what it is
// given: overlays and the map status.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaiduMap getMap() {
        return map;
    }

    /** Drops what the map holds. */
    public void onDestroy() {
        map.clear();
    }
}
