/*
 * Sends the two requests of the password reset flow as JSON POSTs. The first asks the server to
 * send a verification code to a phone number. The second submits that code together with the new
 * password. Each method builds a fresh map of body fields and passes it, with the caller's
 * callback, to the shared client; replies arrive only through that callback.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

public class ForgetPasswordService extends BasicService
{

	Context mContext;

	public ForgetPasswordService(Context context) 
	{
		mContext = context;
	}

	public void getForgetPasswordVerifyCode(String number,ResponseCallback<AsynClient.HttpResponse> callback)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("phone", number);

		AsynHttpClient.defaultInstance(mContext).PostJson(URL_GET_FORGET_PASSWORD_VERIFY_CODE, args, callback);
	}
	
	public  void changePassword(String number,String verificationCode,String newpassword,ResponseCallback<AsynClient.HttpResponse> callback)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("phone", number);
		// Key names must match what the server expects. This one is all lowercase, while the
		// register and login calls use verifyCode.
		args.put("verificationcode", verificationCode);
		args.put("newpassword", newpassword);
		
		AsynHttpClient.defaultInstance(mContext).PostJson(URL_FORGET_PASSWORD, args, callback);
	}
}
