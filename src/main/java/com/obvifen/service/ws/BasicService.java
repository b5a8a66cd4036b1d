/*
 * Keeps the server hosts and builds the app's endpoint URLs from them. Host and port fields are
 * set first, may be replaced by the static block, and only then are joined into URL, which
 * prefixes nearly every constant and instance helper below. Subclass services call the instance
 * helpers, which read URL at each call, while the static final constants are computed once when
 * the class initializes.
 */
package com.obvifen.service.ws;

import android.text.TextUtils;

public class BasicService {

    /**
     * Only the static block writes this, setting it to the override host.
     */
    public static String IP = "203.0.113.47";

    /**
     * Base of URL_APP_VERSION alone; it carries its own scheme and, by default, no port, unlike
     * URL.
     */
    public static String APP_VERSION = "http://api.ecg-service.example";

    /**
     * Host name only; URL adds the scheme and ":" + PORT around it.
     */
    public static String BASEURL = "api3.ecg-service.example";
    /**
     * Feeds mqUrl; by default it has no port, so the websocket uses the ws default port, while the
     * override appends PORT.
     */
    public static String BASEURL_Stream = "stream2.ecg-service.example";
    /**
     * Kept as text and joined into URL and the override stream host without parsing.
     */
    public static String PORT = "80";
    public static String BASEURL_Stream1 = "stream2.ecg-service.example";
    /** Host of the reverse geocoder (family member's address), moved with the server too. */
    public static String GEOCODER = "http://api.map.baidu.com";

    // The system property obvifen.server (host:port) points the API, stream and version hosts and
    // IP at one server, e.g. a host on this machine for tests and runs; read before the URLs below
    // are built. Without it the values above stay.
    static {
        // Read only once, when the class initializes; setting the property later changes nothing
        // here.
        String server = System.getProperty("obvifen.server");
        // A missing or empty value leaves every default untouched.
        if (server != null && !server.isEmpty()) {
            // Splitting at the last colon: "devhost:9000" gives host "devhost" and PORT "9000".
            int colon = server.lastIndexOf(':');
            String host = colon < 0 ? server : server.substring(0, colon);
            if (colon >= 0) {
                // The port text is not checked, so "devhost:" leaves PORT empty and URL ends in a
                // bare colon.
                PORT = server.substring(colon + 1);
            }
            IP = host;
            BASEURL = host;
            // The stream host gets the port here because mqUrl adds none of its own.
            BASEURL_Stream = host + ":" + PORT;
            BASEURL_Stream1 = BASEURL_Stream;
            APP_VERSION = "http://" + host + ":" + PORT;
            GEOCODER = APP_VERSION;
        }
    }

    /**
     * Must stay below the static block: static initializers run top to bottom, so a field moved
     * above it would be built from the default hosts. This field is not final, but reassigning it
     * later only reaches the instance helpers, not the constants already built from it.
     */
    public static String URL = "http://" + BASEURL + ":" + PORT;
    /**
     * Uses BASEURL_Stream rather than URL, so the chat socket may sit on a different host than the
     * REST API.
     */
    public static String mqUrl = "ws://" + BASEURL_Stream + "/api/message/room/chat";

    /**************图片地址***********************************************/
    public static String IMAGE_URL = URL + "/api/images?filename=";
    /**************文件地址***********************************************/
    public static String FILE_URL = URL + "/api/files?filename=";
    /**************启动页-引导页***********************************************/
    public static String INTRO_IMAGE_URL1 = IMAGE_URL + "intro1.jpg";
    /**
     * Image addresses are IMAGE_URL plus a file name appended as given, with no encoding.
     */
    public static String INTRO_IMAGE_URL2 = IMAGE_URL + "intro2.jpg";
    public static String INTRO_IMAGE_URL3 = IMAGE_URL + "intro3.jpg";
    //启动页
    public static String APP_START_IMAGE_URL = IMAGE_URL + "welcom.jpg";
    /**************基本接口***********************************************/
    public String getAPPInfoURL(){return URL + "/api/app/info";}
    /**
     * Fixed at class load like every static final URL here; EcgDataService.getEcgSign fetches it.
     */
    public final static String URL_SIGN = URL + "/api/app/sign";
    /**************注册-登录-忘记密码***********************************************/
    public final static String URL_LOGIN = URL + "/login";
    public final static String URL_LOGIN2 = URL + "/login2";
    public final static String URL_REGISTER = URL + "/api/register";
    public final static String URL_PICTURE_CODE = URL + "/api/verification/captcha";
    public final static String URL_GET_REGISTER_VERIFY_CODE = URL + "/api/account/register/verification";
    public final static String URL_FORGET_PASSWORD = URL + "/api/account/changePassword";
    public final static String URL_GET_FORGET_PASSWORD_VERIFY_CODE = URL + "/api/account/changePassword/sendSmsCode";
    /**************我账号信息相关接口***********************************************/
    public final static String URL_PUT_SLEEP_QUALITY = URL + "/api/account/sleep/putSleepQuality";

    //修改用户信息
    public String updateUserInfoUrl(String id){return URL + "/api/account/saveJson?id=" + id;}

    //修改头像
    public final static String URL_UPLOAD_IMAGE = URL + "/api/account/avatar";

    //添加成员
    public final static String URL_ADD_USER = URL + "/account/me/user/add";

    //获取添加成员验证码
    public final static String URL_GET_ADD_USER_VERIFY_CODE = URL + "/account/me/verification/changuserphone";

    //查看账号下所有成员
    public final static String URL_GET_USERS = URL + "/account/me/users";

    /**************设置 相关接口***********************************************/

    public String getSetFitpatchUrl(){return URL + "/api/ecg/fitpatch-h1/saveJson";}

    /**
     * Ends in "?id=", so the caller appends the id; getSetFitpatchUrl gives the same path without
     * a query.
     */
    public final static String URL_SET_FITPATCH = URL + "/api/ecg/fitpatch-h1/saveJson?id=";

    public final static String URL_VERIFY_CODE = URL + "/account/me/user/updateuser/verifycode";

    /**
     * Built from APP_VERSION instead of URL; AppVersionService.getAppVersion fetches it, while
     * URL_FIRMWARE_VERSION below goes to the API host.
     */
    public final static String URL_APP_VERSION = APP_VERSION + "/api/sys/soft/FitPatch-H1/4";

    public final static String URL_FIRMWARE_VERSION = URL + "/api/sys/soft/FitPatch-H1/1";

    //激活
    public final static String URL_AUTH_ACTIVATE = URL + "/account/me/activate";

    //根据激活码查询
    public String getAuthList(String authCode){return  URL + "/api/authcode/"+authCode;}

    //激活码剩余时间
    public final static String URL_REMAIN = URL + "/account/me/getUserAuthCodeList";

    //同意其他用户绑定账号
    public String agreeAddUrl(String accountId){return  URL + "/api/account/bind/" +accountId + "/agree";}

    //更新绑定记录为已读
    public String updateReadFlag(String id){return URL + "/api/account/bind/read?id=" + id;}

    /**************数据 相关接口***********************************************/

    //上传单条日志
    public String getUploadSingleLogURL(){return URL + "/api/sys/log/saveJson";}

    //批量上传日志
    public String getUploadBatchLogURL(){return URL + "/api/sys/log/batchSaveJson";}

    //上传日志文件
    public String getUploadLogFileURL(){return URL + "/api/logfile";}

    //获取报告列表
    public String getReportsURL(String q,String month,int offset, int max){
        // Either branch yields the same string, with month placed under the accountId key: q "a",
        // month "5", offset 20 and max 10 give
        // "/api/ecg/record?q=a&accountId=5&offset=20&limit=10", and a null month is written as
        // "null".
        if (!TextUtils.isEmpty(month)) {
            return URL + "/api/ecg/record?q=" + q + "&accountId=" + month + "&offset=" + offset + "&limit=" + max;
        }else{
            return URL + "/api/ecg/record?q=" + q + "&accountId=" + month + "&offset=" + offset + "&limit=" + max;
        }
    }

    //获取上次未完成的报告
    public String getUnfinishRecordURL(){return URL + "/api/ecg/record/unfinished";}

    //删除已上传的离线记录
    public final static String URL_DELETE_OFFLINE_RECORD = URL + "/api/ecg/record/cleanOfflineData";

    //添加
    public String addDataUrl(long id){return URL + "/api/ecg/" + id + "/data";}

    //根据id查询
    public String getEcgRecord(long id){return URL + "/api/ecg/record/" + id;}
    //删除
    public String deleteEcgDataUrl(long id){return URL + "/api/ecg/record?id=" + id;}

    //添加
    public String addEcgDataUrl(){return URL + "/api/ecg/record";}

    /**
     * The /account/me/user/{userNumber} helpers below splice the number into the path unescaped.
     * EcgDataService passes the account id for reports and the user id for updates.
     */
    public String deleteUserUrl(String userNumber){return URL + "/account/me/user/" + userNumber;}

    public String updateEcgDataUrl(String userNumber,long ecgId){return URL + "/account/me/user/" + userNumber+   "/ecg/" + ecgId + "/update";}

    public String updatePhotoUrl(String userNumber){return URL + "/account/me/user/" + userNumber + "/updateimage";}

    public String getAuditStateUrl(String userNumber,long ecgId){return URL + "/account/me/user/" + userNumber + "/ecg/" + ecgId;}

    public String getReportUrl(String userNumber,long ecgId){return URL + "/account/me/user/" + userNumber + "/ecg/" + ecgId + "/report";}

    /**
     * The /api/ecg/{ecgId}/... helpers differ only in their last segments; ecgId 42 in getTrendUrl
     * gives URL + "/api/ecg/42/trend".
     */
    public String getHrhistUrl(long ecgId){return URL + "/api/ecg/" + ecgId + "/hrhist";}

    public String getTrendUrl(long ecgId){return URL + "/api/ecg/" + ecgId + "/trend";}

    public String getEventTotalUrl(long ecgId){return URL + "/api/ecg/" + ecgId + "/event/total";}

    public String getEventUrl(long ecgId){return URL + "/api/ecg/" + ecgId + "/event";}

    public String getQrsUrl(long ecgId){return URL + "/api/ecg/" + ecgId + "/qrs";}

    public String getFractionUrl(long ecgId){return URL + "/api/ecg/" + ecgId + "/grade";}

    /**
     * Takes an int id, unlike the long ecgIds around it; EcgDataService.getShareCode posts an
     * empty JSON object here.
     */
    public String getShareCodeUrl(int id){return URL + "/api/ecg/shareReport/getShareCode/" + id;}

    public String getResultUrl(long ecgId){return URL + "/api/ecg/" + ecgId + "/report/lasted";}

    public String getTotalStatisticUrl(long ecgId){return URL + "/api/ecg/" + ecgId + "/totalstatistic";}

    public String getIntervalStatisticUrl(long ecgId){return URL + "/api/ecg/" + ecgId + "/intervalstatistic";}

    //查询
    public String getEcgDatasUrl(String accountId){return URL + "/api/ecg/record?accountId=" + accountId;}

    //分段获取数据
    public String getDataUrl(long id,long initOffset,long termOffset){return URL + "/api/ecg/" + id + "/data?initOffset="+initOffset+"&termOffset="+termOffset;}

    //获取fitpatch设置
    public String getFitpatchSetting(String mac){return URL + "/api/ecg/fitpatch-h1?mac=" + mac;}

    //获取睡眠质量数据
    public String getSleepQuality(){return URL + "/api/account/sleep/getSleepQuality";}

    //获取睡眠呼吸数据
    public String getSleepBreath(long ecgId){return URL + "/api/ecg/" + ecgId + "/osa";}

    /**************配置 相关接口***********************************************/
    public final static String URL_TUTORIALS =URL + "/api/news/listjson?category=3";

    //获取绑定请求记录
    public String getRequestRecordUrl(){return URL + "/api/account/bindResponseRecords";}

    //关闭心电
    public String closeEcgMeasureUrl(long ecgId){return URL + "/api/ecg/"+ ecgId +"/close";}

    //根据手机号获取用户信息
    public String getUserByPhoneUrl(String phone){return URL + "/api/account/find?phone=" + phone;}

    //根据用户名获取用户信息
    public String getUserByNameUrl(String name){return URL + "/api/account/find?name=" + name;}

    //删除绑定账号
    public String deletFanilly(String accountId){return URL + "/api/account/unbind/" + accountId;}

    //保存预警设置
    public String setEcgAlarmSettingUrl(String accountId){return  URL + "/api/account/" + accountId + "/ecg/alarmSetting/saveJson";}

    //获取预警设置
    public String getEcgAlarmSettingUrl(String accountId){return  URL + "/api/account/" + accountId + "/ecg/alarmSetting/getJson";}

    //上传定位
    public String uploadLocationUrl(){return URL + "/api/location/saveJson";}

    //获取定位
    public String getLocationUrl(String accountId){return URL + "/api/location/account/" + accountId;}

    //查找机构
    public final static String URL_HOSPITAL = URL + "/api/organization/find";

    //获取机构下的医生
    public  String doctorUrl(String orgId){return URL + "/api/organizationUser/getDoctors?orgId=" + orgId;}
    /**************其他 相关接口***********************************************/
    //获取所有绑定账号
    public String getFamillyListUrl(){return URL + "/api/account/bind/listjson";}

    //获取睡眠质量字典
    public String getSleepQulityListUrl(){return URL + "/api/sys/dict/sleep-quality";}

    //获取过敏列表
    public final static String URL_ALLERGY = URL + "/api/sys/dict/allergy";

    //绑定账号
    public String getAddFamillyUrl(){return URL + "/api/account/bindRequest";}

    /**
     * Activation goes through /api/activation, separate from the /account/me paths of
     * URL_AUTH_ACTIVATE and URL_REMAIN.
     */
    public String getActiviteUrl(){return URL + "/api/activation/authorizationCode/activate";}

    public String getUserAuthCodeListUrl(){return URL + "/api/activation/authorizationCode/getUserAuthCodeList";}

    //获取用户信息
    public String getUserUrl(String id){return URL + "/api/account/getJson?id=" + id;}
}
