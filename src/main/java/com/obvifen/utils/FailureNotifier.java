package com.obvifen.utils;

/**
 * When the firmware download fails, offers the retry and cancel buttons again, as
 * {@link ExceptionNotifier} does when saving it fails.
 */
class FailureNotifier extends ExceptionNotifier {

    /**
     * Adds nothing: a failed download shows the same screen as a failed save.
     */
    FailureNotifier(FirmwareDownloadCallback parent) {
        super(parent);
    }

}
