// Stand-in for the Baidu location SDK's BDAbstractLocationListener (com.baidu.location): what
// LocationClient reports each fix to.
package com.baidu.location;

public abstract class BDAbstractLocationListener {
    public abstract void onReceiveLocation(BDLocation location);
}
