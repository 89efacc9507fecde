package com.zenvobex.android.service;

import android.graphics.Bitmap;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.FullDriverState;
import com.oblania.common.users.UserService;

import me.android.tools.reflect.Async;

import org.json.JSONObject;

/**
 * The driver's session and the server's requests. Calls that end in an Observer are made off the
 * main thread by the Async wrapper.
 */
public interface DriverService extends UserService {

	/** The last stored location. */
	class StoredLocation {
		private final double mLat, mLng;

		public StoredLocation(double lat, double lng) {
			mLat = lat;
			mLng = lng;
		}

		public double getLat() {
			return mLat;
		}

		public double getLng() {
			return mLng;
		}
	}

	Credentials getCredentials();

	void login(Credentials credentials, Async.Observer<DriverProtocol.SessionIDResponse> observer);

	void restoreSession();

	void clearSession();

	void setState(FullDriverState.DriverState state);

	FullDriverState.DriverState getState();

	void setOpId(String opId);

	String getOpId();

	StoredLocation locationSp();

	String getLocationJson(boolean inTrip);

	String getLocationJson(boolean inTrip, String opId);

	String getLocationJson(double lat, double lng, boolean inTrip);

	String getLocationJson(double lat, double lng, boolean inTrip, String opId);

	String pongDriverJson();

	void getPhoto(Async.Observer<Bitmap> observer);

	void sendMail(String from, String to, String subject, String body, Async.Observer<JSONObject> observer);

	void editSettings(Credentials credentials, Async.Observer<JSONObject> observer);

	void getOperationHistory(String page, Async.Observer<JSONObject> observer);

	void getBalance(Async.Observer<JSONObject> observer);

	void balancePayment(Async.Observer<JSONObject> observer);

	void createTrip(JSONObject addressFrom, Async.Observer<JSONObject> observer);

	void getPendingOperations(String page, Async.Observer<JSONObject> observer);

	void getQueueOperations(String page, Async.Observer<JSONObject> observer);

	void getScheduledOperations(String page, Async.Observer<JSONObject> observer);

	void getIrc(int page, Async.Observer<JSONObject> observer);
}
