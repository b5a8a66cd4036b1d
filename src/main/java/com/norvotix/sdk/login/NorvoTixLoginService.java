/*
 * Wraps the account web services in static, callback-driven calls for phone-number login,
 * registration and user lookup. doGetAllInfo first asks UserService whether the phone number is
 * known; a non-empty reply leads to doGetAll_Login, an empty one to doGetAll_Register, which
 * registers and then chains into the same login. Each successful login writes token, deadline,
 * account id, code and user limit to PrefsHelper and marks the session logged in, and the
 * account-based doGetUserInfo asks callers to log in first when it fails. Every outcome reaches
 * the caller only through NorvoTixRequestCallback, with a status constant marking which step
 * failed.
 */
package com.norvotix.sdk.login;

import android.content.Context;
import android.text.TextUtils;

import com.norvotix.sdk.interfaces.NorvoTixRequestCallback;
import com.obvifen.model.LoginResultModel;
import com.obvifen.model.RegisterModel;
import com.obvifen.model.UserModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.LoginService;
import com.obvifen.service.ws.RegisterService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import static com.norvotix.sdk.constants.NorvoTixConstant.LIEN_SDK_TYPE;
import static com.norvotix.sdk.constants.NorvoTixConstant.USER_INFO_PWD;
import static com.norvotix.sdk.constants.NorvoTixConstant.USER_INFO_SOURCE;
import static com.norvotix.sdk.status.NorvoTixRequestStatus.CODE_EMPTY;
import static com.norvotix.sdk.status.NorvoTixRequestStatus.GET_USER_INFO_INTERFACE_FAIL;
import static com.norvotix.sdk.status.NorvoTixRequestStatus.LOGIN_INTERFACE_FAIL;
import static com.norvotix.sdk.status.NorvoTixRequestStatus.REGISTER_INTERFACE_FAIL;
import static com.norvotix.sdk.status.NorvoTixRequestStatus.TELEPHONE_EMPTY;

public class NorvoTixLoginService {
    public static final String TAG = "NorvoTixLoginService";

    /**
     * 获取全部信息【登陆，注册，获取用户信息】
     */
    public static void doGetAllInfo(final Context context, String phoneNumber, String loginPassword, String partnerCode, final NorvoTixRequestCallback<String> callback) {

        //判断手机号码与合伙人code是否为空
        if (TextUtils.isEmpty(phoneNumber)){callback.onFailure("手机号码不能为空", TELEPHONE_EMPTY) ;return; }
        // Each guard reports through the callback and returns before any request is made, so an
        // empty phone number or partner code never reaches the lookup.
        if (TextUtils.isEmpty(partnerCode)){callback.onFailure("合伙人code不能为空", CODE_EMPTY) ;return; }
        final String password = TextUtils.isEmpty(loginPassword)?USER_INFO_PWD:loginPassword;

        final UserService userService = new UserService(context);
        // Copies into finals so the anonymous callback below can capture them, because the
        // phoneNumber and partnerCode parameters are not declared final.
        final String finalPhoneNumber = phoneNumber;
        final String finalPartnerCode = partnerCode;
        userService.getKangarooUserByPhone(phoneNumber, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable e) {
                // A lookup failure ends the chain here; neither login nor registration is
                // attempted.
                callback.onFailure(message, GET_USER_INFO_INTERFACE_FAIL) ;
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse returnObject) {
                // The reply body picks the branch: any non-empty data text means the number
                // already has an account, so it logs in; empty text sends it to registration,
                // which then logs in.
                if (!TextUtils.isEmpty(returnObject.data.toString())){
                    //登陆
                    NorvoTixLoginService.doGetAll_Login(context,finalPhoneNumber, password,callback);
                }else {
                    //注册
                    NorvoTixLoginService.doGetAll_Register(context, finalPhoneNumber, password, finalPartnerCode, callback);
                }
            }
        });
    }
    /**登陆  --  获取全部信息使用 */
    public static void doGetAll_Login(final Context context, String phoneNumber, String loginPassword, final NorvoTixRequestCallback<String> callback) {
        // 保存登录账号
        PrefsHelper.setUserNumber(phoneNumber);

        // The phone number was saved to prefs before this request, so it stays stored even when
        // the login fails.
        final LoginService loginService = new LoginService(context);
        loginService.login(phoneNumber, loginPassword, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable e) {
                callback.onFailure(message, LOGIN_INTERFACE_FAIL) ;
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse returnObject) {

                LoginResultModel loginBean = (LoginResultModel) returnObject.parseData(LoginResultModel.class);

                // The cast applies to expired before the multiply, so the product is computed in
                // long arithmetic; an expired value of 7200 seconds gives 7,200,000 ms.
                long timestamp = (long) loginBean.expired * 1000;//过期时长
                // The deadline is absolute epoch milliseconds counted from when this reply is
                // handled, so with expired 7200 the token is treated as valid until two hours
                // after this moment.
                long tokenDeadline = (new Date()).getTime() + timestamp;
                long accountId = loginBean.accountId;//用户id
                int limitUserNum = loginBean.limitUserNum;//用户数量上限
                // All these writes happen before setLoggedIn and onSuccess, so a caller reacting
                // to success already finds the token and account data in prefs.
                PrefsHelper.setTokenDeadline(context, tokenDeadline);
                PrefsHelper.setToken(context, loginBean.token);
                PrefsHelper.setAccountId(context, String.valueOf(accountId));
                int code = loginBean.code;
                PrefsHelper.setCode(context, String.valueOf(code));
                PrefsHelper.setLimitUserNum(context,limitUserNum);

                //登录状态
                PrefsHelper.setLoggedIn(true,context);
                // Hands the caller the raw data text of the login reply, not the parsed model.
                callback.onSuccess(returnObject.data.toString());//登陆成功
            }
        });
    }

    /**注册  --  获取全部信息使用 */
    public static void doGetAll_Register(final Context context, final String phoneNumber, final String loginPassword, String partnerCode, final NorvoTixRequestCallback<String> callback) {

        //1，设置基本信息
        RegisterModel mRegisterBean = new RegisterModel();
        //a.手机号码
        mRegisterBean.name = phoneNumber;
        // When the SDK type is 1 and the number contains an underscore, only the text before the
        // first underscore is sent as phone, while name keeps the full string; "abc_1" gives phone
        // "abc" and name "abc_1".
        mRegisterBean.phone = (phoneNumber.contains("_") && LIEN_SDK_TYPE == 1) ? phoneNumber.split("_")[0] : phoneNumber;
        //b.是否激活
        boolean activated = true;
        mRegisterBean.locked = activated;
        //c.登录密码
        mRegisterBean.password = loginPassword;
        //d.截至时间设置
        Date curTime = new Date();
        // Date.getYear counts from 1900 and the deprecated constructor takes the same offset, so
        // adding one yields the same month, day and time a year later; Date rolls over
        // out-of-range days, so a leap-day start lands on the first of March.
        int year = curTime.getYear() + 1;//一年后
        int month = curTime.getMonth();//同月
        int dayOfMonth = curTime.getDate() ;//同当时刻点
        int hourOfDay = curTime.getHours();
        int minute = curTime.getMinutes();
        int second = curTime.getSeconds();
        Date expiredTime = new Date(year,month,dayOfMonth,hourOfDay,minute,second);
        mRegisterBean.expirationTime = TimeUtils.formatDate(expiredTime);
        //e.合伙人code
        mRegisterBean.code = partnerCode;
        //f.说明来源
        mRegisterBean.source = USER_INFO_SOURCE;

        //2,注册
        RegisterService registerService1 = new RegisterService(context);
        // Registration success does not reach the caller directly; it passes the same phone and
        // password to doGetAll_Login, so the caller gets the login result or a login failure.
        registerService1.register(mRegisterBean, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable e) {
                // A failed registration is reported as REGISTER_INTERFACE_FAIL, and no login is
                // tried.
                callback.onFailure(message,REGISTER_INTERFACE_FAIL);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse returnObject) {
                //3,登陆
                NorvoTixLoginService.doGetAll_Login(context, phoneNumber, loginPassword,callback);
            }
        });
    }

    /**
     * 获取登陆
     *
     * @param context       context
     * @param phoneNumber   用户名
     * @param tempPassword    密码
     * @param callback      接口回调
     */
    public static void doGetLogin(final Context context, String phoneNumber, String tempPassword, final NorvoTixRequestCallback<String> callback){
        //判断手机号码是否为空
        if (TextUtils.isEmpty(phoneNumber)){callback.onFailure("手机号码不能为空", TELEPHONE_EMPTY) ;return; }
        final String password = TextUtils.isEmpty(tempPassword)?USER_INFO_PWD:tempPassword;
        // 保存登录账号
        PrefsHelper.setUserNumber(phoneNumber);
        //登陆
        final LoginService loginService = new LoginService(context);
        // Repeats the persistence steps of doGetAll_Login, but without the lookup or registration
        // before it, so the account must already exist.
        loginService.login(phoneNumber, password, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable e) {
                callback.onFailure(message, LOGIN_INTERFACE_FAIL) ;
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse returnObject) {

                LoginResultModel loginBean = (LoginResultModel) returnObject.parseData(LoginResultModel.class);

                long timestamp = (long) loginBean.expired * 1000;//过期时长
                long tokenDeadline = (new Date()).getTime() + timestamp;
                long accountId = loginBean.accountId;//用户id
                int limitUserNum = loginBean.limitUserNum;//用户数量上限
                PrefsHelper.setTokenDeadline(context, tokenDeadline);
                PrefsHelper.setToken(context, loginBean.token);
                PrefsHelper.setAccountId(context, String.valueOf(accountId));
                int code = loginBean.code;
                PrefsHelper.setCode(context, String.valueOf(code));

                PrefsHelper.setLimitUserNum(context,limitUserNum);
                //登录信息
                PrefsHelper.setLoggedIn(true,context);
                callback.onSuccess(returnObject.data.toString());
            }
        });
    }

    /**
     * 注册用户信息
     *  @param context       context
     * @param phoneNumber   手机号
     * @param loginPassword    密码
     * @param partnerCode    code
     * @param callback      接口回调
     */
    public static void doGetRegister(Context context,String phoneNumber, String loginPassword, String partnerCode, final NorvoTixRequestCallback<String> callback){

        //判断手机号码与合伙人code是否为空
        if (TextUtils.isEmpty(phoneNumber)){callback.onFailure("手机号码不能为空", TELEPHONE_EMPTY) ;return; }
        if (TextUtils.isEmpty(partnerCode)){callback.onFailure("合伙人code不能为空", CODE_EMPTY) ;return; }
        final String password = TextUtils.isEmpty(loginPassword)?USER_INFO_PWD:loginPassword;

        //1，设置基本信息
        RegisterModel mRegisterBean = new RegisterModel();
        // Unlike doGetAll_Register, name is set only in the underscore case and no expirationTime
        // is set here.
        if (phoneNumber.contains("_") && LIEN_SDK_TYPE == 1) {
            //手机号在下划线前面
            String registerPhone = phoneNumber.split("_")[0];
            mRegisterBean.phone= registerPhone;
            mRegisterBean.name = phoneNumber;   //记录拼装后的手机号
        } else {
            //手机号
            mRegisterBean.phone= phoneNumber;
        }

        //b.是否激活
        boolean activated = true;
        mRegisterBean.locked = activated;
        //c.登录密码
        mRegisterBean.password = password;

        //e.合伙人code
        mRegisterBean.code = partnerCode;
        //f.说明来源
        mRegisterBean.source = USER_INFO_SOURCE;

        //2,注册
        RegisterService registerService = new RegisterService(context);
        registerService.register(mRegisterBean, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable e) {
                callback.onFailure(message,REGISTER_INTERFACE_FAIL);//注册失败
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse returnObject) {
                // Success is signalled with an empty string and no login follows, so this method
                // writes nothing to PrefsHelper.
                callback.onSuccess("");//注册成功
            }
        });
    }

    /**
     * 获取用户信息
     *
     * @param context     context
     * @param phoneNumber 手机号
     * @param callback    接口回调
     */
    public static void doGetUserInfo(Context context, String phoneNumber, final NorvoTixRequestCallback<String> callback){
        //判断手机号码是否为空
        if (TextUtils.isEmpty(phoneNumber)){callback.onFailure("手机号码不能为空", TELEPHONE_EMPTY) ;return; }

        final UserService userService = new UserService(context);
        userService.getUserByPhone(phoneNumber, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable e) {
                callback.onFailure(message,GET_USER_INFO_INTERFACE_FAIL) ;
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse object) {
                // Empty data text becomes a null success rather than a failure, so callers must
                // read null as the number having no account.
                if (!TextUtils.isEmpty(object.data.toString())) {
                    callback.onSuccess(object.data.toString());
                } else {
                    callback.onSuccess(null);
                }
            }
        });
    }

    /**
     * 获取用户信息
     *
     * @param context     context
     * @param callback    接口回调
     */
    public static void doGetUserInfo(Context context , final NorvoTixRequestCallback<String> callback){

        UserService userService = new UserService(context);
        // The call passes no identifier, and its failure message tells callers to log in first, so
        // this lookup relies on an earlier login.
        userService.getUserByAccountId(new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable e) {
                // getClass() here returns the anonymous callback class, not NorvoTixLoginService,
                // so that is the class the log entry names.
                LogUtil.saveLog(getClass(), null,"getUser", "fail because of:" + message);
                callback.onFailure("获取用户信息失败，需要调用登录相关接口",GET_USER_INFO_INTERFACE_FAIL) ;
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse returnObject) {
                UserModel userBean = (UserModel) returnObject.parseData(UserModel.class);
                // Stores the parsed model on the application singleton before the prefs writes, so
                // it is set even when the expiry date cannot be parsed.
                LienBaseApplication.getInstance().setUserModel(userBean);


                //设置会员标识保存应用偏好
                boolean vipBoolean = false;//false未开通会员

                // VIP is true only when expirationTime parses as yyyy-MM-dd HH:mm:ss and lies
                // strictly after now; an empty, past or unparseable value leaves it false, and a
                // parse error is only printed.
                String expiredTime = userBean.expirationTime;
                if (!TextUtils.isEmpty(expiredTime)) {
                    try {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = new Date(System.currentTimeMillis());
                        if (df.parse(expiredTime).getTime() > date.getTime()) {
                            vipBoolean = true;//是会员
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                PrefsHelper.setVip(LienBaseApplication.getApplicationContext(),vipBoolean);
                //设置用户限制保存应用偏好
                int limitUserNum = userBean.limitUserNum;
                PrefsHelper.setLimitUserNum(LienBaseApplication.getApplicationContext(),limitUserNum);

                // Returns the whole response object's toString, not data.toString() as the other
                // methods in this class do.
                callback.onSuccess(returnObject.toString());
            }
        });
    }
}
