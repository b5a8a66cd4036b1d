// Stand-in for the Baidu location SDK's Poi (com.baidu.location): a point of interest near a fix.
// Android's LocationManager gives none, so BDLocation's list stays empty.
package com.baidu.location;

public class Poi {
    private final String name;

    public Poi(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
