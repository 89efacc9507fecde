package com.elvavo;

import android.graphics.Bitmap;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * JSON writing and reading of the server's answers.
 */
public class Format {
	public static final int STATUS_OK = 200;

	// Pictures are not data: they are left out of the JSON.
	private static final Gson GSON = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			return f.getDeclaredClass() == Bitmap.class;
		}

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	}).create();

	public static String toJSON(Object o) {
		return GSON.toJson(o);
	}

	public static <T> T fromJSON(String json, Class<T> type) {
		return GSON.fromJson(json, type);
	}

	/**
	 * The answer's JSON body. An HTTP status or a "status" field other than 200 raises
	 * ResponseStatusException; any other failure a ServiceException.
	 */
	public static JSONObject read(HttpResponse response) throws Exceptions.ServiceException {
		int status = response.getStatusLine().getStatusCode();
		if (status != STATUS_OK) throw new Exceptions.ResponseStatusException(status);
		JSONObject json;
		try {
			json = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			throw new Exceptions.ServiceException(e);
		}
		status = json.optInt("status", STATUS_OK);
		if (status != STATUS_OK) throw new Exceptions.ResponseStatusException(status);
		return json;
	}
}
