/*
 * A thin client for the app's user, family, report, sleep and location web endpoints, where each
 * method builds a URL and a body and hands them to the shared asynchronous HTTP client. URLs come
 * from helpers and constants inherited through BasicService, and some are keyed by ids read from
 * PrefsHelper at call time. No method returns a value or keeps state between calls: every result
 * and error arrives only through the supplied ResponseCallback. The many profile update methods
 * all post a small key map to one account URL, so each changes only the fields it names.
 */
package com.obvifen.service.ws;

import android.content.Context;
import android.util.Log;

import com.obvifen.model.AddUserModel;
import com.obvifen.model.LocationModel;
import com.obvifen.model.SleepQuality;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.utils.Json;
import com.obvifen.utils.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

public class UserService extends BasicService {
    /**
     * Used both to get the shared AsynHttpClient and to read the stored user and account ids, so
     * it must stay valid for as long as requests are issued.
     */
    Context mContext;

    public UserService(Context context) {
        this.mContext = context;
    }

    /**
     * The whole AddUserModel is serialized to JSON and posted to a fixed URL; the model carries no
     * id of its own in the path.
     */
    public void addFamilly(AddUserModel user, ResponseCallback<AsynClient.HttpResponse> callback) {
        String json = Json.toJson(user).toString();
        String url = getAddFamillyUrl();
        AsynHttpClient.defaultInstance(mContext).PostJson(url, json, callback);
    }

    public void addUser(UserModel user, ResponseCallback<AsynClient.HttpResponse> callback) {
        String json = Json.toJson(user).toString();
        Log.d("json==========", json);
        AsynHttpClient.defaultInstance(mContext).PostJson(URL_ADD_USER, json, callback);
    }

    /**
     * The request id travels only in the URL, so the body is the empty JSON object "{}" rather
     * than an empty string.
     */
    public void agreeAddRequest(String id, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = agreeAddUrl(id);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, "{}", callback);
    }

    /**
     * Unlike deleteUser, removal here is a POST of "{}" to the URL built from the id, not an HTTP
     * DELETE.
     */
    public void deleFamilly(String id, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = deletFanilly(id);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, "{}", callback);
    }

    /**
     * Uses the client's Delete verb with no body; the id picks the user in the URL.
     */
    public void deleteUser(String id, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = deleteUserUrl(id);
        AsynHttpClient.defaultInstance(mContext).Delete(url, callback);
    }

    public void getAPPInfo(ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getAPPInfoURL();
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getAddRequestList(ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getRequestRecordUrl();
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * The phone number is sent as a one-key map, {"phone": phone}, using the PostJson overload
     * that takes a Map instead of a ready JSON string.
     */
    public void getAddUserVerifyCode(String phone, ResponseCallback<AsynClient.HttpResponse> callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("phone", phone);
        Log.d("map======", map.toString());
        AsynHttpClient.defaultInstance(mContext).PostJson(URL_GET_ADD_USER_VERIFY_CODE, map, callback);
    }

    public void getAllergyList(ResponseCallback<AsynClient.HttpResponse> callback) {
        AsynHttpClient.defaultInstance(mContext).Get(URL_ALLERGY, callback);
    }

    public void getAuthList(String accountId, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getAuthList(accountId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getDoctorList(String accountId, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = doctorUrl(accountId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getFamillyList(ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getFamillyListUrl();
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * The account id picks whose reports are listed, through the same URL helper name used for ECG
     * data.
     */
    public void getFamillyReportList(String accountId, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getEcgDatasUrl(accountId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getHispitalList(ResponseCallback<AsynClient.HttpResponse> callback) {
        AsynHttpClient.defaultInstance(mContext).Get(URL_HOSPITAL, callback);
    }

    /**
     * The phone number is passed to the user-by-name URL helper, not to getUserByPhoneUrl as in
     * getUserByPhone.
     */
    public void getKangarooUserByPhone(String phone, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getUserByNameUrl(phone);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * Builds a reverse-geocoding query by string concatenation: for lat 31.2 and lng 121.5 the
     * query reads location=31.2,121.5 followed by the fixed output, pois, mcode and ak parameters.
     * It is sent with GetWithoutAuthority, unlike the other reads here, which use Get.
     */
    public void getLocationDetail(double lat, double lng, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = GEOCODER + "/geocoder/v2/?location=" + lat + "," + lng + "&output=json&pois=1&mcode=YOUR_BAIDU_MCODE&ak=YOUR_BAIDU_AK";
        AsynHttpClient.defaultInstance(mContext).GetWithoutAuthority(url, callback);
    }

    /**
     * The helper receives endDate before startDate, the reverse of this method's own parameter
     * order; page and pageSize pass through unchanged.
     */
    public void getReportList(String startDate, String endDate, int page, int pageSize, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getReportsURL(endDate, startDate, page, pageSize);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getSleepQulityList(ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getSleepQulityListUrl();
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getTutoriialsList(ResponseCallback<AsynClient.HttpResponse> callback) {
        AsynHttpClient.defaultInstance(mContext).Get(URL_TUTORIALS, callback);
    }

    /**
     * Reads the stored user id at call time, so a call made before an id is saved builds its URL
     * from whatever PrefsHelper returns then.
     */
    public void getUser(ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getUserUrl(PrefsHelper.getUserId(mContext));
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getUserAuthCodeList(ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getUserAuthCodeListUrl();
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * Same URL helper as getUser(), but keyed by the stored account id instead of the user id.
     */
    public void getUserByAccountId(ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getUserUrl(PrefsHelper.getAccountId(mContext));
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getUserByPhone(String phoneNumber, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getUserByPhoneUrl(phoneNumber);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getUserList(ResponseCallback<AsynClient.HttpResponse> callback) {
        AsynHttpClient.defaultInstance(mContext).Get(URL_GET_USERS, callback);
    }

    public void getUserLocation(String accountId, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getLocationUrl(accountId);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void getUserSleepQuality(ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getSleepQuality();
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    /**
     * The JSON is assembled by hand: the account id is inserted without quotes and the code inside
     * quotes, so for code "ab" the body holds "authCode": "ab" and the account id field is a JSON
     * number only when the stored id is numeric text.
     */
    public void postActiviteInfo(String code, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getActiviteUrl();
        String json = "{ \n"
                + "\"accountId\":" + PrefsHelper.getAccountId(mContext) + ",\n"
                + " \"authCode\": \"" + code + "\"\n"
                + "}";
        AsynHttpClient.defaultInstance(mContext).PostJson(url, json, callback);
    }

    /**
     * The time in milliseconds picks the URL, while only the quality's key goes in the body,
     * giving {"key":"<key>"}; the URL and body are logged before the request.
     */
    public void postUserSleepQuality(SleepQuality quality, long millionseconds, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getFractionUrl(millionseconds);
        String json = "{\"key\":\"" + quality.key + "\"}";
        Log.d("UserService", "url--" + url);
        Log.d("UserService", "json--" + json);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, json, callback);
    }

    /**
     * Posts the full serialized UserModel to the verify-code URL, so the model must already carry
     * whatever fields that endpoint checks.
     */
    public void provingVerifyCode(UserModel user, ResponseCallback<AsynClient.HttpResponse> callback) {
        String json = Json.toJson(user).toString();
        AsynHttpClient.defaultInstance(mContext).PostJson(URL_VERIFY_CODE, json, callback);
    }

    /**
     * Sends the key under the JSON name "sleepKey", not "key" as postUserSleepQuality does.
     */
    public void putSleepQuality(String key, ResponseCallback<AsynClient.HttpResponse> callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("sleepKey", key);
        Log.d("map======", map.toString());
        AsynHttpClient.defaultInstance(mContext).PostJson(URL_PUT_SLEEP_QUALITY, map, callback);
    }

    /**
     * Like every update method from here down, this posts a partial map to the stored account's
     * update URL; only province, city and address are in the body.
     */
    public void updateAddress(String province, String city, String address, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = updateUserInfoUrl(PrefsHelper.getAccountId(mContext));
        Map<String, Object> map = new HashMap<>();
        map.put("province", province);
        map.put("city", city);
        map.put("address", address);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);
    }

    /**
     * Sends a single "allergy" entry to the account update URL.
     */
    public void updateAllergy(String allergy, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = updateUserInfoUrl(PrefsHelper.getAccountId(mContext));
        Map<String, Object> map = new HashMap<>();
        map.put("allergy", allergy);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);
    }

    /**
     * The date string is forwarded as given under "dateOfBirth"; no format check is made here.
     */
    public void updateBirth(String birthday, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = updateUserInfoUrl(PrefsHelper.getAccountId(mContext));
        Map<String, Object> map = new HashMap<>();
        map.put("dateOfBirth", birthday);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);
    }

    /**
     * Contact name and phone go as two separate keys in one request.
     */
    public void updateEmergencyContacts(String contact, String phone, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = updateUserInfoUrl(PrefsHelper.getAccountId(mContext));
        Map<String, Object> map = new HashMap<>();
        map.put("emergencyContacts", contact);
        map.put("emergencyContactsPhone", phone);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);
    }

    /**
     * Gender is sent as a plain int with no range check in this method.
     */
    public void updateGender(int gender, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = updateUserInfoUrl(PrefsHelper.getAccountId(mContext));
        Map<String, Object> map = new HashMap<>();
        map.put("gender", gender);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);
    }

    /**
     * Height is sent as an int, and no unit or range check is applied here.
     */
    public void updateHeight(int height, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = updateUserInfoUrl(PrefsHelper.getAccountId(mContext));
        Map<String, Object> map = new HashMap<>();
        map.put("height", height);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);
    }

    /**
     * The booleans go into the map as Boolean values and sport as a string, all in one request.
     */
    public void updateLife(boolean smoke, boolean drink, String sport, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = updateUserInfoUrl(PrefsHelper.getAccountId(mContext));
        Map<String, Object> map = new HashMap<>();
        map.put("smoke", smoke);
        map.put("drink", drink);
        map.put("sport", sport);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);
    }

    /**
     * The flag is sent under the key "isPaceMaker", which differs from the parameter name.
     */
    public void updatePace(boolean isHasPace, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = updateUserInfoUrl(PrefsHelper.getAccountId(mContext));
        Map<String, Object> map = new HashMap<>();
        map.put("isPaceMaker", isHasPace);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);
    }

    /**
     * Resolves to the inherited URL helper of the same name taking one String, not to this method;
     * the body is "{}".
     */
    public void updateReadFlag(String id, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = updateReadFlag(id);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, "{}", callback);
    }

    /**
     * Serializes the whole model and posts it to the stored account's update URL, so every field
     * the serializer writes is sent, not just changed ones.
     */
    public void updateUserInfo(UserModel user, ResponseCallback<AsynClient.HttpResponse> callback) {
        String json = Json.toJson(user).toString();
        Log.d("json==========", json);
        String url = updateUserInfoUrl(PrefsHelper.getAccountId(mContext));
        Log.d("updateUserInfoUrl===", url);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, json, callback);
    }

    /**
     * The name is sent under the key "fullName".
     */
    public void updateUserName(String name, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = updateUserInfoUrl(PrefsHelper.getAccountId(mContext));
        Map<String, Object> map = new HashMap<>();
        map.put("fullName", name);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);
    }

    /**
     * Weight is sent as an int; no unit or range check is made here.
     */
    public void updateWeight(int weight, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = updateUserInfoUrl(PrefsHelper.getAccountId(mContext));
        Map<String, Object> map = new HashMap<>();
        map.put("weight", weight);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, map, callback);
    }

    /**
     * The raw bytes are posted as a binary body through PostBinary, with no JSON wrapping.
     */
    public void uploadImage(byte[] bm, ResponseCallback<AsynClient.HttpResponse> callback) {
        AsynHttpClient.defaultInstance(mContext).PostBinary(URL_UPLOAD_IMAGE, bm, callback);
    }

    /**
     * The location model is serialized in full and posted to a URL built without any id argument.
     */
    public void uploadLocation(LocationModel model, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = uploadLocationUrl();
        String json = Json.toJson(model).toString();
        AsynHttpClient.defaultInstance(mContext).PostJson(url, json, callback);
    }

    /**
     * Overload of getUser() that takes the id from the caller instead of from stored preferences.
     */
    public void getUser(String id, ResponseCallback<AsynClient.HttpResponse> callback) {
        String url = getUserUrl(id);
        AsynHttpClient.defaultInstance(mContext).Get(url, callback);
    }

    public void updateUserInfo(String id, UserModel user, ResponseCallback<AsynClient.HttpResponse> callback) {
        String json = Json.toJson(user).toString();
        Log.d("update json========", json);
        // The URL is built from the id argument, so the given user's profile is the one updated.
        String url = updateUserInfoUrl(id);
        AsynHttpClient.defaultInstance(mContext).PostJson(url, json, callback);
    }
}
