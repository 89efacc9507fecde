/*
 * Sends HTTP GET and POST requests through Apache HttpClient and returns the raw response. A GET
 * turns its parameter map into a query string appended to the URL, with values URL-encoded only
 * when a charset is given, then adds the caller's headers and optional basic authentication. A
 * POST copies headers and parameters into name-value pairs, emptying the caller's maps as it goes,
 * and sends the parameters as a UTF-8 form body. Each request runs on a new DefaultHttpClient, and
 * the debug helpers print a tagged line to standard output.
 */
package com.elvavo;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.android.tools.Quick;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class WebClient {
	public static final boolean DEBUG = false;

	/**
	 * Protected, so callers outside the package cannot construct it, but classes in com.elvavo
	 * such as WebRequestMaker can.
	 */
	protected WebClient(){}


	/**
	 * Passes a null charset, so no value is URL-encoded and the wrapped
	 * UnsupportedEncodingException cannot come from encoding.
	 */
	public HttpResponse get(String url, Map<String,String> headers, Map<String,String> params) throws ClientProtocolException, IOException {
		try {
			return get(url, headers, params, null);
		}catch(UnsupportedEncodingException e){
			throw new RuntimeException("Did you cross your fingers?"); 
		}
	}

	public HttpResponse get(String url, Map<String,String> headers, Map<String,String> parameters, String enc) throws ClientProtocolException, IOException {
		return get(url,headers,parameters,enc,null, null);
	}

	public HttpResponse get(String url, Map<String,String> headers, Map<String,String> parameters, String enc,
			String user, String pass) throws ClientProtocolException, IOException {
		List<NameValuePair> params = buildNameValuePairs(parameters,enc);
		List<NameValuePair> hparams = buildNameValuePairs(headers);
		Iterator<NameValuePair> iter = params.iterator();
		if(iter.hasNext()){
			url+="?"; 
			while(iter.hasNext()){
				NameValuePair holder = iter.next();
				url+=holder.getName()+"="+holder.getValue();
				if(iter.hasNext()) url+="&";
			}
		}

		Log.d("URL Web client GET", url);

		HttpGet request = new HttpGet(url);

		// Basic authentication is added only when both user and password are non-null. The
		// Authorization header is built with the UTF-8 charset and the non-proxy form.
		if (user != null && pass != null) {
			Credentials creds = new UsernamePasswordCredentials(user, pass);
			request.addHeader(BasicScheme.authenticate(creds, "UTF-8", false));
		}

		// addHeader appends rather than replaces, so a caller header with the same name as the
		// auth header is sent alongside it.
		for(NameValuePair h : hparams){
			request.addHeader(h.getName(), h.getValue());
		}
		return doRequest(request);
	}

	/**
	 * Both maps must be non-null because buildParameters iterates them directly, and both are
	 * empty after the call. The enc argument is not read.
	 */
	public HttpResponse post(String url,Map<String,String> headers, Map<String,String> parameters, String enc) throws ClientProtocolException, IOException {
		List<NameValuePair> hparams = buildParameters(headers);
		List<NameValuePair> params = buildParameters(parameters);

		Log.d("URL Web client POST", url);

		HttpPost request = new HttpPost(url);

		request.setEntity(new UrlEncodedFormEntity(params,"UTF-8"));

		for(NameValuePair h : hparams){
			request.addHeader(h.getName(), h.getValue());
		}
		return doRequest(request);
	}

	// Entries are removed from the given map as they are copied.
	private List<NameValuePair> buildParameters(Map<String,String> parameters){
		// The list keeps the map's iteration order, and the map must support removal through its
		// entry iterator.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		Iterator<Map.Entry<String,String>> iter = parameters.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry<String,String> val = iter.next();
			params.add(new BasicNameValuePair(val.getKey(),val.getValue()));
			iter.remove();
		}
		return params;
	}

	/**
	 * A new client is created for every call and shares no cookies or connections with earlier
	 * requests. Reading the response entity is left to the caller.
	 */
	private HttpResponse doRequest(HttpUriRequest request) throws ClientProtocolException, IOException {
		HttpClient client = new DefaultHttpClient();
		HttpResponse response = client.execute(request);
		return response;
	}

	private List<NameValuePair> buildNameValuePairs(Map<String,String> mappedPairs) throws UnsupportedEncodingException {
		return buildNameValuePairs(mappedPairs,null);
	}

	/**
	 * Only the value is passed through URLEncoder, and only when enc is non-null. The list
	 * returned by Quick.list() is added to, so it must be mutable.
	 */
	private List<NameValuePair> buildNameValuePairs(Map<String,String> mappedPairs,String enc) throws UnsupportedEncodingException {
		List<NameValuePair> holders = Quick.list();
		if(mappedPairs!=null){
			for(Map.Entry<String,String> entry : mappedPairs.entrySet()){
				String key = entry.getKey();
				String val = entry.getValue();
				if(enc!=null){
					val = URLEncoder.encode(val,enc);
				}
				holders.add(new BasicNameValuePair(key,val));
			}
		}
		return holders;
	}

	public void debugSend(HttpUriRequest r,String s){
		debug(">>> ",r,s);
	}
	public void debugRecv(HttpUriRequest r,String s){
		debug("<<< ",r,s);
	}
	/**
	 * Keeps only the text after the last "@" of the request's toString, or the whole string if
	 * there is none, and prefixes the current thread id. For example, thread 7 and "x@3f" print
	 * ">>> 7@3f: msg".
	 */
	private void debug(String prefix,HttpUriRequest r,String s){
		String objectId = r.toString();
		String[] parts = objectId.split("@");
		objectId = Thread.currentThread().getId()+"@"+parts[parts.length-1];
		System.out.println(prefix+objectId+": "+s);
	}
}
