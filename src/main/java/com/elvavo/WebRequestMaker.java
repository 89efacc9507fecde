/*
 * Wraps WebClient so callers deal with a single checked Exceptions.ServiceException, whatever the
 * failure. Every call builds a fresh WebClient, and get also records a Mint event before sending.
 */
package com.elvavo;

import android.util.Log;

import com.splunk.mint.Mint;
import com.oblania.common.application.CommonSettings;

import java.util.Map;

import org.apache.http.HttpResponse;

public class WebRequestMaker {


	public HttpResponse post(String url, Map<String,String> headers, Map<String,String> parameters, String enc)
			throws Exceptions.ServiceException{
		try {
			Log.d("URL WebRequestMaker", url);
			WebClient client = new WebClient();
			return client.post(url,headers,parameters,enc);
		} catch (Exception e) {
			throw new Exceptions.ServiceException(e);
		}
	}


	public HttpResponse get(String url, Map<String,String> headers,
			Map<String,String> parameters, String enc) throws Exceptions.ServiceException{
		try {
			Mint.logEvent("HTTP req. - " + url.replace(CommonSettings.API.HOST, ""));
			Log.d("URL WebRequestMaker", url);
			WebClient client = new WebClient();
			return client.get(url,headers,parameters,enc);
		} catch (Exception e) {
			throw new Exceptions.ServiceException(e);
		}
	}

}
