package com.norvotix.sdk.status;

/**
 * Why an SDK request failed.
 */
public enum NorvoTixRequestStatus {
    /**
     * Empty phone number or code, or a failed login, register or user-info call.
     */
    TELEPHONE_EMPTY,
    CODE_EMPTY,
    LOGIN_INTERFACE_FAIL,
    REGISTER_INTERFACE_FAIL,
    GET_USER_INFO_INTERFACE_FAIL
}
