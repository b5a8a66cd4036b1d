/*
 * Handles sign-up against the server. getRegisterVerifyCode asks for a verification code for a
 * phone number and passes along the captcha the user entered. Either register overload then
 * submits the account. The first overload builds a map of phone, code, name and password; the
 * second serializes a RegisterModel to JSON text and logs it. Both post to URL_REGISTER.
 */
package com.obvifen.service.ws;

import android.content.Context;
import android.util.Log;

import com.obvifen.model.RegisterModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.utils.Json;

import java.util.HashMap;
import java.util.Map;

public class RegisterService extends BasicService{

	Context mContext;
	
	public RegisterService(Context context) 
	{
		mContext = context;
	}
	
	public void getRegisterVerifyCode(String number,String captcha,ResponseCallback<AsynClient.HttpResponse> callback)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("phone", number);
		args.put("captcha", captcha);
		
		AsynHttpClient.defaultInstance(mContext).PostJson(URL_GET_REGISTER_VERIFY_CODE, args, callback);
	}
	
	public void register(String phone,String verifyCode,String name,String pin,ResponseCallback<AsynClient.HttpResponse> callback)
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("phone", phone);
		args.put("verifyCode", verifyCode);
		args.put("name", name);
		// The pin argument is sent under the password key.
		args.put("password", pin);
		
		AsynHttpClient.defaultInstance(mContext).PostJson(URL_REGISTER, args, callback);
	}
	
	public void register(RegisterModel model, ResponseCallback<AsynClient.HttpResponse> callback)
	{
		String data = Json.toJson(model).toString();
		// The whole JSON body is written to debug logcat before it is posted.
		Log.d("注册----", data);
		// This overload posts a string that is already serialized, while the map overload leaves
		// serialization to the client.
		AsynHttpClient.defaultInstance(mContext).PostJson(URL_REGISTER, data, callback);
	}
}
