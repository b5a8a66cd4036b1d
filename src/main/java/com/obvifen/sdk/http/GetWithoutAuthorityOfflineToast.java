package com.obvifen.sdk.http;

/**
 * Runs on the main thread to show the offline message when GetWithoutAuthority is skipped; the
 * same message as {@link BinaryGetOfflineToast}.
 */
class GetWithoutAuthorityOfflineToast extends BinaryGetOfflineToast {

    GetWithoutAuthorityOfflineToast(AsynHttpClient client) {
        // Adds nothing to BinaryGetOfflineToast; it differs only in type.
        super(client);
    }
}
