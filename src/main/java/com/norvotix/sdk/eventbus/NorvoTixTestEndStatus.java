package com.norvotix.sdk.eventbus;

/**
 * Posted when a test has ended; type 1 hands back to the host app.
 */
public class NorvoTixTestEndStatus {
    public NorvoTixTestEndStatus(int type) {
        this.type = type;
    }

    /**
     * Only type 1 is given a meaning: hand back to the host.
     */
    public int type;
}
