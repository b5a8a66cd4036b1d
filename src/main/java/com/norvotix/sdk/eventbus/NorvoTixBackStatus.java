package com.norvotix.sdk.eventbus;

/**
 * Shows (type 0) or hides (type 1) the home screen's back button.
 */
public class NorvoTixBackStatus {
    public NorvoTixBackStatus(int type) {
        this.type = type;
    }

    /**
     * Only 0 and 1 have a stated meaning.
     */
    public int type;
}
