package com.obvifen.oss;

import com.obvifen.service.ws.BasicService;

/**
 * Where the ECG objects are stored. The system property obvifen.oss (host:port) points the
 * endpoint at another OSS host, e.g. one on this machine for tests; the credential source is on
 * the app's own server, so the obvifen.server setting of BasicService moves it too.
 */
public class OssConfig {

    private static final String SERVER = System.getProperty("obvifen.oss");

    /**
     * An unset or empty obvifen.oss keeps the Shenzhen endpoint. Any other value is used as
     * host:port over plain HTTP, without checks.
     */
    public static final String ENDPOINT = SERVER == null || SERVER.isEmpty()
            ? "http://oss-cn-shenzhen.aliyuncs.com" : "http://" + SERVER;

    /** URL that hands out the temporary (STS) credentials of the bucket. */
    public static final String CREDENTIAL_SOURCE = BasicService.URL + "/api/app/token";
}
