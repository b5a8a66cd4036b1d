/*
 * Wraps OkHttp to send GET, POST, PUT and DELETE requests asynchronously and delivers each outcome
 * to a ResponseCallback on the main thread. The overloads that take a parameter map build their
 * URL with urlHandler. All methods except GetWithoutAuthority attach the token from PrefsHelper as
 * the Authorization header when one is stored. Calls are enqueued with a ResultCallback for text
 * replies or a BinaryCallback for byte replies; these run on OkHttp's threads, read the body
 * there, and post a notifier Runnable to the main-looper handler, which chooses between success,
 * error and failure handling. Several overloads check connectivity first and, when offline, post a
 * toast instead of sending, without calling the callback.
 */
package com.obvifen.sdk.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.Json;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class AsynHttpClient implements AsynClient{
    /**
     * Holds the application context; the notifier and toast classes read it to show toasts and
     * resolve strings.
     */
    Context mContext;

    /**
     * Set only by the String constructor; the request methods take full URLs and never combine
     * them with this value.
     */
    protected String hostUrl;

    public static final int CONNECTION_TIMEOUT = 3000;

    /**
     * A mutable static, so changing it renames the header for every later request from every
     * instance.
     */
    public static String HTTP_HEAD_AUTHORIZATION = "Authorization";


    public static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json");

    public static final MediaType MEDIA_TYPE_TEXT = MediaType.parse("text/plain");

    public static final MediaType MEDIA_TYPE_BINARY = MediaType.parse("application/binary");

    private OkHttpClient client;

    /**
     * Volatile, so every thread sees the reference written inside the lock in defaultInstance.
     */
    private static volatile AsynHttpClient mInstance;

    /**
     * Bound to the main looper, so every notifier and offline toast posted through it runs on the
     * UI thread, whichever thread sent the request or received the reply.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Creates the shared instance on the first call and returns that same instance afterwards; any
     * context passed on later calls is ignored.
     */
    public static AsynHttpClient defaultInstance(Context context){
        synchronized (AsynHttpClient.class){
            if (mInstance == null) {
                mInstance = new AsynHttpClient(context);
            }
        }
        return mInstance;
    }

    /**
     * Stores the application context rather than the one given, so a long-lived instance does not
     * keep an Activity reachable.
     */
    public AsynHttpClient(Context context){
        mContext =  context.getApplicationContext();
        init();
    }

    /**
     * Sets up like the context constructor, with the application context the program's start gave
     * LienBaseApplication.
     */
    public AsynHttpClient(String hostUrl){
        this(LienBaseApplication.getApplicationContext());
        this.hostUrl = hostUrl;
    }

    private void init(){
        client = new OkHttpClient();
        client.newBuilder().connectTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(CONNECTION_TIMEOUT, TimeUnit.SECONDS)
                .build();
    }

    private String urlHandler(String url, Map<String, String> params){
        StringBuilder urlString = new StringBuilder("");
        urlString.append(url);
        if(url.indexOf("?")<1){
            urlString.append("?");
        }
        for (Map.Entry<String, String> param: params.entrySet()){
            // separate parameters unless the query string is still empty
            if (urlString.charAt(urlString.length() - 1) != '?') {
                urlString.append("&");
            }
            urlString.append(param.getKey());
            urlString.append("=");
            urlString.append(URLEncoder.encode(param.getValue()));
        }
        return urlString.toString();
    }

    /**
     * Sends content unchanged under a JSON media type, with no check that it is valid JSON. This
     * overload skips the connectivity check, so an offline failure reaches the callback's
     * onFailure instead of showing a toast.
     */
    @Override
    public void PostJson(String url, Map<String, String> params, String content, final ResponseCallback<HttpResponse> callback){
        String requestUrl = urlHandler(url, params);
        Request request;

        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, content);

        // A null token sends no Authorization header; any other stored value, including an empty
        // one, is sent as the header value.
        if(PrefsHelper.getToken(mContext) ==null) {
            request = new Request.Builder().url(requestUrl).post(body).build();
        }else {
            request = new Request.Builder().url(requestUrl)
                    .header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext))
                    .post(body).build();
        }
        client.newCall(request).enqueue(new ResultCallback(callback));
    }

    @Override
    public void PostJson(String url, String content, final ResponseCallback<HttpResponse> callback){
        // When offline, only a toast is posted and the method returns, so the callback never
        // receives a result for this call.
        if (!NetworkUtils.isNetworkAvailable()) {
            handler.post(new JsonPostOfflineToast(this));
            return;
        }

        Request request;

        RequestBody body = RequestBody.create(MEDIA_TYPE_JSON, content);

        if(PrefsHelper.getToken(mContext) ==null) {
            request = new Request.Builder().url(url).post(body).build();
        }else {
            request = new Request.Builder().url(url).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).post(body).build();
        }
        client.newCall(request).enqueue(new ResultCallback(callback));
    }

    @Override
    public void PostJson(String url, Map<String, Object> body, final ResponseCallback<HttpResponse> callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            handler.post(new JsonMapPostOfflineToast(this));
            return;
        }

        // Gson serialises the whole map, so nested maps, lists and numbers become JSON structure
        // rather than strings.
        String jsonbody = new Gson().toJson(body);

        Request request;

        RequestBody requestBody = RequestBody.create(MEDIA_TYPE_JSON, jsonbody);

        if (PrefsHelper.getToken(mContext) == null) {
            request = new Request.Builder().url(url).post(requestBody).build();
        } else {
            request = new Request.Builder().url(url).header(HTTP_HEAD_AUTHORIZATION, PrefsHelper.getToken(mContext)).post(requestBody).build();
        }
        client.newCall(request).enqueue(new ResultCallback(callback));
    }

    /**
     * Follows the same flow as the parameterised PostJson, but with a text/plain body and no
     * connectivity check.
     */
    @Override
    public void PostString(String url, Map<String, String> params, String content, final ResponseCallback<HttpResponse> callback){
        String requestUrl = urlHandler(url, params);

        Request request;

        RequestBody body = RequestBody.create(MEDIA_TYPE_TEXT, content);

        if(PrefsHelper.getToken(mContext) ==null) {
            request = new Request.Builder().url(requestUrl).post(body).build();
        }else {
            request = new Request.Builder().url(requestUrl)
                    .header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext))
                    .post(body).build();
        }
        client.newCall(request).enqueue(new ResultCallback(callback));
    }

    /**
     * Has no connectivity check, so offline errors come back through onFailure.
     */
    @Override
    public void PostString(String url, String content, final ResponseCallback<HttpResponse> callback){
        Request request;

        RequestBody body = RequestBody.create(MEDIA_TYPE_TEXT, content);

        if(PrefsHelper.getToken(mContext) ==null) {
            request = new Request.Builder().url(url).post(body).build();
        }else {
            request = new Request.Builder().url(url).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).post(body).build();
        }
        client.newCall(request).enqueue(new ResultCallback(callback));
    }

    /**
     * Sends the bytes as application/binary with query parameters, yet the reply is still read as
     * text through ResultCallback.
     */
    @Override
    public void PostBinary(String url, Map<String, String> params, byte[] content, final ResponseCallback<HttpResponse> callback){
        String requestUrl = urlHandler(url, params);
        Request request;

        RequestBody body = RequestBody.create(MEDIA_TYPE_BINARY, content);

        Request.Builder builder = new Request.Builder();
        if(PrefsHelper.getToken(mContext) ==null){
            request = builder.url(requestUrl).post(body).build();
        }else {
            request = builder.url(requestUrl).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).post(body).build();
        }
        client.newCall(request).enqueue(new ResultCallback(callback));
    }

    @Override
    public void PostBinary(String url, byte[] content, final ResponseCallback<HttpResponse> callback){
        Request request;

        RequestBody body = RequestBody.create(MEDIA_TYPE_BINARY, content);

        if(PrefsHelper.getToken(mContext) ==null){
            request = new Request.Builder().url(url).post(body).build();
        }else {
            request = new Request.Builder().url(url).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).post(body).build();
        }
        client.newCall(request).enqueue(new ResultCallback(callback));
    }

    /**
     * The only PUT method; it sends the bytes as application/binary without a connectivity check
     * and reads the reply as text.
     */
    @Override
    public void PutBinary(String url, byte[] content, final ResponseCallback<HttpResponse> callback) {
        Request request;

        RequestBody body = RequestBody.create(MEDIA_TYPE_BINARY, content);

        if(PrefsHelper.getToken(mContext) ==null){
            request = new Request.Builder().url(url).put(body).build();
        }else {
            request = new Request.Builder().url(url).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).put(body).build();
        }
        client.newCall(request).enqueue(new ResultCallback(callback));
    }

    /**
     * Sends a DELETE with query parameters and no body; unlike the two-argument overload, it skips
     * the connectivity check.
     */
    @Override
    public void Delete(String url, Map<String, String> params,final ResponseCallback<HttpResponse> callback){
        String requestUrl = urlHandler(url, params);
        Request request;

        Request.Builder builder = new Request.Builder();

        if(PrefsHelper.getToken(mContext) ==null)
            request = builder.url(requestUrl).delete().build();
        else
            request = builder.url(requestUrl)
                    .header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext))
                    .delete().build();
        client.newCall(request).enqueue(new ResultCallback(callback));
    }

    @Override
    public void Delete(String url, final ResponseCallback<HttpResponse> callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            handler.post(new DeleteOfflineToast(this));
            return;
        }

        Request request;

        Request.Builder builder = new Request.Builder();

        if(PrefsHelper.getToken(mContext) ==null)
            request = builder.url(url).delete().build();
        else
            request = builder.url(url)
                    .header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext))
                    .delete().build();
        client.newCall(request).enqueue(new ResultCallback(callback));
    }

    /**
     * Sends a GET with query parameters and no connectivity check; the reply is read as text.
     */
    @Override
    public void Get(String url, Map<String, String> params, final ResponseCallback<HttpResponse> callback){
        Request.Builder builder = new Request.Builder();
        String requestUrl = urlHandler(url, params);

        Request request;
        if(PrefsHelper.getToken(mContext) ==null) {
            request = builder.url(requestUrl).build();
        }
        else{
            request = builder.url(requestUrl).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).build();
        }
        client.newCall(request).enqueue(new ResultCallback(callback));
    }

    @Override
    public void Get(String url, final ResponseCallback<HttpResponse> callback){
        if (!NetworkUtils.isNetworkAvailable()) {
            handler.post(new GetOfflineToast(this));
            return;
        }

        Request request;
        // Unlike the other methods, this one treats an empty token like a missing one, so no blank
        // Authorization header is sent.
        if(TextUtils.isEmpty(PrefsHelper.getToken(mContext))) {
            request = new Request.Builder().url(url).build();
        }
        else{
            request = new Request.Builder().url(url).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).build();
        }
        client.newCall(request).enqueue(new ResultCallback(callback));
    }

    /**
     * Never attaches the Authorization header, even when a token is stored; otherwise it behaves
     * like Get(url, callback), including the offline toast.
     */
    public void GetWithoutAuthority(String url, final ResponseCallback<HttpResponse> callback){
        if (!NetworkUtils.isNetworkAvailable()) {
            handler.post(new GetWithoutAuthorityOfflineToast(this));
            return;
        }

        Request request;
        request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new ResultCallback(callback));
    }

    /**
     * Matches the parameterised Get, but the reply body reaches the listener as raw bytes through
     * BinaryCallback.
     */
    @Override
    public void GetBinary(String url, Map<String, String> params,final ResponseCallback<byte[]> callback) {
        Request.Builder builder = new Request.Builder();
        String requestUrl = urlHandler(url, params);

        Request request;
        if(PrefsHelper.getToken(mContext) ==null) {
            request = builder.url(requestUrl).build();
        }
        else{
            request = builder.url(requestUrl).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).build();
        }
        client.newCall(request).enqueue(new BinaryCallback(callback));
    }

    @Override
    public void GetBinary(String url, final ResponseCallback<byte[]> callback) {
        if (!NetworkUtils.isNetworkAvailable()) {
            handler.post(new BinaryGetOfflineToast(this));
            return;
        }

        Request request;
        if(PrefsHelper.getToken(mContext) ==null) {
            request = new Request.Builder().url(url).build();
        }
        else{
            request = new Request.Builder().url(url).header(HTTP_HEAD_AUTHORIZATION,PrefsHelper.getToken(mContext)).build();
        }
        client.newCall(request).enqueue(new BinaryCallback(callback));
    }

    /**
     * Carries a text reply from OkHttp's background thread to the main thread; the notifiers it
     * posts read listener and client from it, so both fields stay package-visible.
     */
    class ResultCallback implements Callback {

        /**
         * Exposes the outer instance so the top-level notifier classes can reach mContext.
         */
        final AsynHttpClient client = AsynHttpClient.this;

        ResponseCallback<HttpResponse> listener;

        public ResultCallback(ResponseCallback<HttpResponse> listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            Log.d(AsynHttpClient.class.getSimpleName(),call.request().url() +" ResultCallback onFailure "+ e.getMessage());
            // The listener is not called here; ResultFailureNotifier calls it later on the main
            // thread.
            handler.post(new ResultFailureNotifier(this, e));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is read fully before checking the status, so error bodies reach the
            // notifier too. A read failure goes to onFailure; a null body throws here and the
            // listener is not notified.
            String body;
            try {
                body = response.body().string();
            } catch (IOException e) {
                onFailure(call, e);
                return;
            }
            if (response.isSuccessful()) {
                handler.post(new ResultSuccessNotifier(this, body));
            } else {
                int code = response.code();
                Log.d(AsynHttpClient.class.getSimpleName(),response.request().url() +" onResponse error code="+ code);
                handler.post(new ResultErrorNotifier(this, body, code));
            }
        }
    }

    /**
     * The byte-array counterpart of ResultCallback, used only by the GetBinary methods; it posts
     * the Binary notifiers.
     */
    class BinaryCallback implements Callback {

        final AsynHttpClient client = AsynHttpClient.this;

        ResponseCallback<byte[]> listener;

        public BinaryCallback(ResponseCallback<byte[]> listener) {
            this.listener = listener;
        }

        @Override
        public void onFailure(Call call, IOException e) {
            handler.post(new BinaryFailureNotifier(this, e));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            byte[] body;
            // Loads the whole body into memory before checking the status, so error replies also
            // carry their bytes; a read failure takes the onFailure path.
            try {
                body = response.body().bytes();
            } catch (IOException e) {
                onFailure(call, e);
                return;
            }
            if (response.isSuccessful()) {
                handler.post(new BinarySuccessNotifier(this, body));
            } else {
                int code = response.code();
                Log.d(AsynHttpClient.class.getSimpleName(),response.request().url() +" onResponse error code="+ code);
                handler.post(new BinaryErrorNotifier(this, code, body));
            }
        }
    }

    /**
     * Serialises the login model with Json.toJson and sends it through the two-argument PostJson,
     * so the offline toast and any stored token also apply to this request.
     */
    @Override
    public void authenticate(String url, LoginModel user, ResponseCallback<HttpResponse> callback){
        PostJson(url, Json.toJson(user).toString(), callback);
    }
}
