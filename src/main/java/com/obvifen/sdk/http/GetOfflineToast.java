package com.obvifen.sdk.http;

/**
 * Runs on the main thread to show the offline message when Get is skipped; the same message as
 * {@link BinaryGetOfflineToast}.
 */
class GetOfflineToast extends BinaryGetOfflineToast {

    GetOfflineToast(AsynHttpClient client) {
        // Adds nothing to BinaryGetOfflineToast; it differs only in type.
        super(client);
    }
}
