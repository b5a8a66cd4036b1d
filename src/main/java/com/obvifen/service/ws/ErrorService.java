/*
 * Turns a JSON error body from the server into messages for the user. Each handler parses the text
 * into an HttpException with Json.fromJson, branches on its errorCode, and shows a toast through
 * ToastHelper; the toast holds a fixed text, a string resource or the server's own message. The
 * handlers share only mContext, which is set at construction. addEcgError shows nothing and
 * instead leaves its parsed result in the public ecgDataModel field for callers to read.
 * loginError also hides the loading dialog before it parses.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.google.gson.Gson;
import com.obvifen.R;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.HttpException;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.Json;
import com.obvifen.utils.ToastHelper;

public class ErrorService {

    /**
     * Null until addEcgError runs. After that it holds the whole response body parsed as
     * EcgDataModel, and each later call replaces it.
     */
    public EcgDataModel ecgDataModel = null;
	Context mContext;

	public ErrorService(Context context) {
		mContext = context;
	}
	
	public void addUserError(String result){
		HttpException exception = Json.fromJson(result, HttpException.class);
		int code = exception.errorCode;
		// Code 999 shows a toast only when the phone field error is present. A 999 without it
		// shows nothing, and so does a 1000 whose message lacks the matched text.
		if (code == 999) 
		{
			if(exception.fieldErrors.phone != null){
				ToastHelper.showToast(mContext, "该手机号不可重复添加");
			}
			
		}else if (code == 1000) 
		{
			if (exception.message.contains("服务机构")) 
			{
				ToastHelper.showToast(mContext, "服务机构代码不存在！");
			}
		}else{
			ToastHelper.showToast(mContext, "添加用户失败！");
		}
	}

	public void registerError(String result)
	{
		HttpException exception = Json.fromJson(result, HttpException.class);
        int code = exception.errorCode;

        // The server message is toasted for every code, and codes 10004 and 10001 toast it a
        // second time.
        ToastHelper.showToast(mContext, exception.message);

        if(code == 10004)
        {
            ToastHelper.showToast(mContext, exception.message);
        }else if(code == 10001){
            ToastHelper.showToast(mContext, exception.message);
        }
	}
	
	public void forgetPasswordError(String result)
	{
		HttpException exception = Json.fromJson(result, HttpException.class);
		int code = exception.errorCode;
		
		if(code == 999)
		{
			if(exception.fieldErrors.verificationcode != null)
			{
				ToastHelper.showToast(mContext, mContext.getString(R.string.verification_code_error));
			}	
		}else if (code == 1000) {
			ToastHelper.showToast(mContext, mContext.getString(R.string.number_not_register));
		}else{
			// For unmatched codes the raw response text comes first, then a comma, then the
			// resource string.
			ToastHelper.showToast(mContext,result +"," +mContext.getString(R.string.modify_verification_code_fail));
		}
	}
	
	//updateUserError
	public void updateUserError(String result){
		HttpException exception = Json.fromJson(result, HttpException.class);
		int code = exception.errorCode;
		
		if(code==999){
			if(exception.fieldErrors.phone!=null){				
				ToastHelper.showToast(mContext, "该手机号不可重复添加");
			}
		}else if(code==1000){
			String message=exception.message;
			if(message.contains("服务机构")) {
				ToastHelper.showToast(mContext, "服务机构代码不存在！");
			}
			
		}else{
			ToastHelper.showToast(mContext, "修改用户信息失败！");
		}
	}

	public void addEcgError(String result){
		HttpException exception = Json.fromJson(result, HttpException.class);
		int code = exception.errorCode;
		String message = exception.message;
		// The same body is parsed a second time, with Gson into EcgDataModel, and stored on the
		// field.
		ecgDataModel = new Gson().fromJson(result, EcgDataModel.class);
	}
	
	//VerifyCodeError
		public void verifyCodeError(String result){
			HttpException exception = Json.fromJson(result, HttpException.class);
			int code = exception.errorCode;
			
			// Codes 1000 and 999 toast the same text, and only when the verificationcode field
			// error is set. Any other code shows nothing.
			if(code==1000){
				if(exception.fieldErrors.verificationcode!=null){	
					ToastHelper.showToast(mContext, "验证码错误");
				}
			}else if(code==999){
				if(exception.fieldErrors.verificationcode!=null){	
					ToastHelper.showToast(mContext, "验证码错误");
				}
			}
			
		}
	
	public void loginError(String result) {
		// The dialog is hidden first, so it goes away even when no toast follows, for example code
		// 1000 with a message that matches neither check.
		LoadingDialog.hideLoadingDialog();
		HttpException exception = Json.fromJson(result, HttpException.class);
		int code = exception.errorCode;
		String message = exception.message;
		if (code == 1000) {
			if (message.contains("未注册")) {
				ToastHelper.showToast(mContext, "该账号未注册，请先注册");

			}else if(message.contains("密码")){
				ToastHelper.showToast(mContext, "密码错误");

			}
		}else {
			ToastHelper.showToast(mContext, "登录失败");
		}
	}
	
}
