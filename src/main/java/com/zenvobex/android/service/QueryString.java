package com.zenvobex.android.service;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A URL query, each name and value encoded; a null value is sent empty.
 */
public class QueryString {
	private final StringBuilder mQuery = new StringBuilder();

	public QueryString(String name, String value) {
		add(name, value);
	}

	public void add(String name, String value) {
		if (mQuery.length() > 0) mQuery.append('&');
		mQuery.append(encode(name)).append('=').append(encode(value));
	}

	private static String encode(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return mQuery.toString();
	}
}
