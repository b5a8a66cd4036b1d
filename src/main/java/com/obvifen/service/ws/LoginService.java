/*
 * Offers three ways to sign in. login passes the name, email or phone and the password to the
 * client's authenticate call. login2 posts a phone number and a verification code as JSON.
 * getLoginURL only builds a URL string and sends nothing.
 */
package com.obvifen.service.ws;

import android.content.Context;

import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.AsynHttpClient;
import com.obvifen.sdk.http.ResponseCallback;

import java.util.HashMap;
import java.util.Map;

public class LoginService extends BasicService {

	Context mContext;

	public LoginService(Context context) 
	{
		mContext = context;
	}

	public String getLoginURL(String nameOrEmailOrPhone, String password)
	{
		String url = URL_LOGIN;

		// Values are appended without URL encoding, so account a and password b give
		// URL_LOGIN?nameOrEmailOrPhone=a&password=b.
		url += "?nameOrEmailOrPhone=" + nameOrEmailOrPhone ;
		url += "&password=" + password;

		return url;
	}

	public void login(String nameOrEmailOrPhone, String password,
			ResponseCallback<AsynClient.HttpResponse> callback)
	{
		
		AsynClient.LoginModel model = new AsynClient.LoginModel();
		model.nameOrEmailOrPhone = nameOrEmailOrPhone;
		model.password = password;
		
		// This goes through authenticate rather than PostJson, and takes the typed LoginModel
		// instead of a map.
		AsynHttpClient.defaultInstance(mContext).authenticate(URL_LOGIN, model, callback);
	}

	public void login2(String mByUserAccount,String mVerificationcode,ResponseCallback<AsynClient.HttpResponse> callback){
		Map<String, Object> args = new HashMap<String, Object>();
		// These phone and verifyCode keys match the ones the map-based register call sends.
		args.put("phone", mByUserAccount);
		args.put("verifyCode", mVerificationcode);
		AsynHttpClient.defaultInstance(mContext).PostJson(URL_LOGIN2, args, callback);
	}

}
