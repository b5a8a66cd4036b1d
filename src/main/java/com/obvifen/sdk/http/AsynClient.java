package com.obvifen.sdk.http;

import com.google.gson.Gson;

import java.util.Map;

/**
 * The HTTP calls of the app's web services; AsynHttpClient implements them with OkHttp and answers
 * on the main thread.
 */
public interface AsynClient {

    /**
     * PostJson has three forms: a params map plus JSON text, JSON text alone, or an object map as
     * the body.
     */
    void PostJson(String url, Map<String, String> params, String content, ResponseCallback<HttpResponse> callback);

    void PostJson(String url, String content, ResponseCallback<HttpResponse> callback);

    void PostJson(String url, Map<String, Object> body, ResponseCallback<HttpResponse> callback);

    void PostString(String url, Map<String, String> params, String content, ResponseCallback<HttpResponse> callback);

    void PostString(String url, String content, ResponseCallback<HttpResponse> callback);

    /**
     * The binary calls send raw bytes. GetBinary's callback receives byte[] rather than
     * HttpResponse.
     */
    void PostBinary(String url, Map<String, String> params, byte[] content, ResponseCallback<HttpResponse> callback);

    void PostBinary(String url, byte[] content, ResponseCallback<HttpResponse> callback);

    void PutBinary(String url, byte[] content, ResponseCallback<HttpResponse> callback);

    void Delete(String url, Map<String, String> params, ResponseCallback<HttpResponse> callback);

    void Delete(String url, ResponseCallback<HttpResponse> callback);

    void Get(String url, Map<String, String> params, ResponseCallback<HttpResponse> callback);

    void Get(String url, ResponseCallback<HttpResponse> callback);

    void GetBinary(String url, Map<String, String> params, ResponseCallback<byte[]> callback);

    void GetBinary(String url, ResponseCallback<byte[]> callback);

    void authenticate(String url, LoginModel user, ResponseCallback<HttpResponse> callback);

    /**
     * The text body of a 2xx response. Callers read it as body, data, result or content (one value)
     * and map its JSON to a model with parse or the other names, which all do the same.
     */
    class HttpResponse {
        public final String body;
        public final String data;
        public final String result;
        public final String content;

        /**
         * All four fields hold the same String reference, so reading one name instead of another
         * changes nothing.
         */
        public HttpResponse(String body) {
            this.body = body;
            this.data = body;
            this.result = body;
            this.content = body;
        }

        /** Maps the JSON body to an object of the given class (null for an empty body). */
        public <T> T parse(Class<T> type) {
            // A new Gson is made on each call. fromJson returns null for a null or empty body and
            // throws JsonSyntaxException on malformed JSON.
            return new Gson().fromJson(body, type);
        }

        /**
         * This and the names below only forward to parse, so their null and bad-JSON behaviour is
         * the same.
         */
        public <T> T parseAs(Class<T> type) {
            return parse(type);
        }

        public <T> T toObject(Class<T> type) {
            return parse(type);
        }

        public <T> T toModel(Class<T> type) {
            return parse(type);
        }

        public <T> T parseData(Class<T> type) {
            return parse(type);
        }

        public <T> T parseBody(Class<T> type) {
            return parse(type);
        }

        public <T> T parseObject(Class<T> type) {
            return parse(type);
        }

        public <T> T getBodyAsObject(Class<T> type) {
            return parse(type);
        }

        /** The body, as callers that hand the response on as text read it. */
        @Override
        public String toString() {
            // Returns the raw body itself, which is null whenever body is null.
            return body;
        }
    }

    /** The JSON body of the login call. */
    class LoginModel {
        /**
         * The field names are the JSON keys Gson writes, so renaming one changes the request body.
         */
        public String nameOrEmailOrPhone;
        public String password;
    }
}
