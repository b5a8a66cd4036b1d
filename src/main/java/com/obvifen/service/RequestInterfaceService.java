/*
 * Chains the account web calls and stores the login session. doGetAllInfo looks up the phone
 * number, then logs in if the user exists or registers and then logs in if not. The login
 * callbacks turn the server's expiry into an absolute deadline and save the token, account id,
 * code and user limit through PrefsHelper before reporting success. Each method checks for empty
 * input first and reports a Chinese message with code 0 through RequestInterfaceResult. Every
 * result comes back asynchronously from the service callbacks.
 */
package com.obvifen.service;

import android.content.Context;
import android.text.TextUtils;

import com.obvifen.model.LoginResultModel;
import com.obvifen.model.RegisterModel;
import com.obvifen.sdk.http.AsynClient.HttpResponse;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.LoginService;
import com.obvifen.service.ws.RegisterService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.PrefsHelper;

import java.util.Date;

public class RequestInterfaceService {

    /**
     * Entry point for one-step sign-in. Only userName is checked here: an empty password or code
     * is caught later by getLogin or getRegister, on whichever branch is taken.
     */
    public static void doGetAllInfo(Context context, String userName,
                                    String userPwd, String code, final RequestInterfaceResult
                                            result) {
        if (TextUtils.isEmpty(userName)) {
            result.onFailed("手机号码为空", 0);
            return;
        }
        // The lookup's onSuccess picks the branch. If the lookup itself fails, result.onFailed
        // gets the message and neither registration nor login is tried.
        final UserService userService = new UserService(context);
        userService.getUserByPhone(userName, new ResponseCallback<HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                result.onFailed(message, 0);
            }


            @Override
            public void onSuccess(HttpResponse response) {
                // 已注册则登录，否则先注册
                if (!TextUtils.isEmpty(response.body.toString())) {
                    getLogin(context, userName, userPwd, result);
                } else {
                    getRegister(context, userName, userPwd, code, result);
                }
            }
        });
    }

    /**
     * Registers the account and then logs in with the same phone and password. The caller gets the
     * login response, not the registration one.
     */
    public static void getRegister(Context context, String phone, String password, String code, final RequestInterfaceResult result) {
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password) || TextUtils.isEmpty(code)) {
            result.onFailed("用户名 密码 合伙人代码 均不能为空", 0);
            return;
        }
        RegisterModel register = new RegisterModel();
        register.phone = phone;
        // Every account made here is sent with locked set to true and source "ANDROIDSDK".
        register.locked = true;
        register.password = password;
        register.code = code;
        register.source = "ANDROIDSDK";
        // 注册账号
        final RegisterService registerService = new RegisterService(context);
        registerService.register(register, new ResponseCallback<HttpResponse>() {

            @Override
            public void onFailure(String message, Throwable throwable) {
                result.onFailed(message, 0);
            }

            @Override
            public void onSuccess(HttpResponse response) {
                getLogin(context, phone, password, result);
            }
        });
    }

    /**
     * Does the same work as getLogin. The phone is saved as the user number before the request is
     * sent, so it is stored even if the login then fails.
     */
    public static void doGetLogin(Context context, String phone, String password, final RequestInterfaceResult result) {
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            result.onFailed("用户名或者密码为空", 0);
            return;
        }
        PrefsHelper.setUserNumber(phone);
        final LoginService loginService = new LoginService(context);
        loginService.login(phone, password, new ResponseCallback<HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                result.onFailed(message, 0);
            }

            @Override
            public void onSuccess(HttpResponse response) {
                LoginResultModel loginResultModel = (LoginResultModel) response.toObject(LoginResultModel.class);
                long expired = loginResultModel.expired;
                // The server gives the expiry in seconds from now. For example, expired = 7200
                // becomes 7,200,000 ms added to the current epoch time, a deadline two hours
                // ahead.
                long expired2 = expired * 1000 + new Date().getTime();
                long accountId = loginResultModel.accountId;
                int limited = loginResultModel.limitUserNum;
                PrefsHelper.setTokenDeadline(context, expired2);
                PrefsHelper.setToken(context, loginResultModel.token);
                PrefsHelper.setAccountId(context, String.valueOf(accountId));
                int value = loginResultModel.code;
                PrefsHelper.setCode(context, String.valueOf(value));
                // 储存人数
                PrefsHelper.setLimitUserNum(context, limited);
                // The loading dialog is hidden only on success. On failure it is left to the
                // caller.
                LoadingDialog.hideLoadingDialog();
                // The logged-in flag is set last, after the token and its deadline are stored.
                PrefsHelper.setLoggedIn(true, context);
                result.onSuccess(response.body.toString());
            }
        });
    }

    /**
     * Only reports what the lookup returned. An empty body becomes onSuccess(null), not a failure,
     * so callers must check for null to tell that the user is not registered.
     */
    public static void doGetUserInfo(Context context, String phone, final RequestInterfaceResult result) {
        if (TextUtils.isEmpty(phone)) {
            result.onFailed("手机号码为空", 0);
            return;
        }

        final UserService userService = new UserService(context);
        userService.getUserByPhone(phone, new ResponseCallback<HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                result.onFailed(message, 0);
            }


            @Override
            public void onSuccess(HttpResponse response) {

                if (!TextUtils.isEmpty(response.body.toString())) {
                    result.onSuccess(response.body.toString());
                } else {
                    result.onSuccess(null);
                }
            }
        });
    }


    /**
     * Used by doGetAllInfo and getRegister as the last step of the chain. It saves the same
     * preferences as doGetLogin.
     */
    public static void getLogin(Context context, String phone, String password, final RequestInterfaceResult result) {
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password)) {
            result.onFailed("用户名或者密码为空", 0);
            return;
        }
        PrefsHelper.setUserNumber(phone);
        final LoginService loginService = new LoginService(context);
        loginService.login(phone, password, new ResponseCallback<HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable throwable) {
                result.onFailed(message, 0);
            }

            @Override
            public void onSuccess(HttpResponse response) {
                LoginResultModel loginResultModel = (LoginResultModel) response.toObject(LoginResultModel.class);
                long expired = loginResultModel.expired;
                long expired2 = expired * 1000 + new Date().getTime();
                long accountId = loginResultModel.accountId;
                int limited = loginResultModel.limitUserNum;
                PrefsHelper.setTokenDeadline(context, expired2);
                PrefsHelper.setToken(context, loginResultModel.token);
                PrefsHelper.setAccountId(context, String.valueOf(accountId));
                int value = loginResultModel.code;
                PrefsHelper.setCode(context, String.valueOf(value));
                // 储存人数
                PrefsHelper.setLimitUserNum(context, limited);
                LoadingDialog.hideLoadingDialog();
                PrefsHelper.setLoggedIn(true, context);
                result.onSuccess(response.body.toString());
            }
        });
    }

    /**
     * Same registration request as getRegister, but it stops after registering and reports
     * onSuccess with an empty string. The caller must log in separately.
     */
    public static void doGetRegister(Context context, String phone, String password, String code, final RequestInterfaceResult result) {
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(password) || TextUtils.isEmpty(code)) {
            result.onFailed("用户名 密码 合伙人代码 均不能为空", 0);
            return;
        }
        RegisterModel register = new RegisterModel();
        register.phone = phone;
        register.locked = true;
        register.password = password;
        register.code = code;
        register.source = "ANDROIDSDK";
        // 注册账号
        final RegisterService registerService = new RegisterService(context);
        registerService.register(register, new ResponseCallback<HttpResponse>() {

            @Override
            public void onFailure(String message, Throwable throwable) {
                result.onFailed(message, 0);
            }

            @Override
            public void onSuccess(HttpResponse response) {
                result.onSuccess("");
            }
        });
    }
}
