package com.zenvobex.android.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elvavo.Format;
import com.google.gson.JsonObject;
import com.splunk.mint.Mint;
import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.FullDriverState;
import com.oblania.common.application.CommonSettings;
import com.oblania.common.users.Session;
import com.oblania.common.users.UserInfo;

import me.android.tools.reflect.Async;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * DriverService over DriverRequestMaker. Credentials, session, state, operation id and the last
 * location are kept in the CommonSettings.NAME preferences.
 */
public class DriverServiceImpl implements DriverService {
	private static final String CREDENTIALS = "credentials", TOKEN = "token", STATE = "state",
			OP_ID = "opid", LAT = "lat", LNG = "lng";

	private static DriverServiceImpl mInstance;
	private final DriverRequestMaker mRequests = new DriverRequestMaker();
	private Context mContext;
	private Credentials mCredentials;
	private Session mSession;

	public static synchronized DriverServiceImpl getInstance(Context context) {
		if (mInstance == null) mInstance = new DriverServiceImpl();
		mInstance.mContext = context.getApplicationContext();
		return mInstance;
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE);
	}

	@Override
	public Credentials getCredentials() {
		if (mCredentials == null) {
			String json = prefs().getString(CREDENTIALS, null);
			if (json != null) mCredentials = Format.fromJSON(json, Credentials.class);
		}
		return mCredentials;
	}

	@Override
	public UserInfo userInfo() {
		return getCredentials();
	}

	@Override
	public Session session() {
		return mSession;
	}

	@Override
	public void login(Credentials typed, Async.Observer<DriverProtocol.SessionIDResponse> observer) {
		DriverProtocol.LoginRequest request = new DriverProtocol.LoginRequest();
		request.email = typed.getEmail();
		request.password = typed.getPassword();
		request.rtaxi = typed.rtaxi;
		JSONObject answer = Format.read(mRequests.login(request));
		DriverProtocol.SessionIDResponse r = Format.fromJSON(answer.toString(), DriverProtocol.SessionIDResponse.class);
		mSession = r.toSession();
		saveCredentials(toCredentials(typed, r));
		prefs().edit().putString(TOKEN, mSession.token).apply();
		observer.onResult(r);
	}

	/** The full credentials of a logged-in driver, each answer field in its parameter. */
	static Credentials toCredentials(Credentials typed, DriverProtocol.SessionIDResponse r) {
		StringBuilder additionals = new StringBuilder();
		if (r.additionals != null) {
			for (String a : r.additionals) {
				if (additionals.length() > 0) additionals.append(", ");
				additionals.append(a);
			}
		}
		return new Credentials(typed.getEmail(), typed.getPassword(), typed.rtaxi,
				r.id, r.rtaxiId, r.firstName, r.lastName, r.plate,
				r.brandCompany, r.model, r.poolingTrip, r.poolingTripInTransaction, r.hadPaymentRequired, r.digitalRadio, r.hadUserNumber, r.phone,
				r.currency, r.newOpshowAddressFrom, r.newOpshowAddressTo,
				r.newOpshowCorporate, r.newOpshowUserName, r.newOpshowUserPhone, r.newOpComment,
				r.newOpshowOptions, r.hasDriverDispatcherFunction, r.isFareCalculatorActive, r.fareInitialCost,
				r.fareCostPerKm, r.fareConfigActivateTimePerDistance, r.fareConfigTimeInitialSecWait, r.fareConfigTimeSecWait,
				r.fareCostTimeWaitPerXSeg, additionals.toString(), r.isProfileEditable, r.country, r.adminCode,
				r.countryCode, r.use_admin_code, r.is_chat_enabled, r.disputeTimeTrip, r.driverShowScheduleTrips,
				r.isPrePaidActive, r.isCorporate, r.isVip, r.isRegular, r.driverCancellationReason, Boolean.TRUE.equals(r.has_mobile_payment), r.paypal);
	}

	private void saveCredentials(Credentials credentials) {
		mCredentials = credentials;
		prefs().edit().putString(CREDENTIALS, Format.toJSON(credentials)).apply();
	}

	@Override
	public void restoreSession() {
		String token = prefs().getString(TOKEN, null);
		if (mSession == null && token != null) mSession = new Session(token);
	}

	/**
	 * Ends the session on the server; email and password stay for the next login.
	 */
	@Override
	public void clearSession() {
		restoreSession();
		final Session session = mSession;
		mSession = null;
		Credentials c = getCredentials();
		prefs().edit().remove(TOKEN).remove(STATE).remove(OP_ID).apply();
		if (c != null) saveCredentials(new Credentials(c.getEmail(), c.getPassword(), c.rtaxi));
		if (session != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						mRequests.logout(session.token);
					} catch (Exception e) {
						Mint.logException(e);
					}
				}
			}).start();
		}
	}

	@Override
	public void setState(FullDriverState.DriverState state) {
		prefs().edit().putString(STATE, state.name()).apply();
	}

	@Override
	public FullDriverState.DriverState getState() {
		return FullDriverState.DriverState.valueOf(prefs().getString(STATE, FullDriverState.DriverState.ONLINE.name()));
	}

	@Override
	public void setOpId(String opId) {
		prefs().edit().putString(OP_ID, opId).apply();
	}

	@Override
	public String getOpId() {
		return prefs().getString(OP_ID, "");
	}

	/** Kept for locationSp, from each location fix. */
	public void saveLocation(double lat, double lng) {
		prefs().edit().putString(LAT, Double.toString(lat)).putString(LNG, Double.toString(lng)).apply();
	}

	@Override
	public StoredLocation locationSp() {
		String lat = prefs().getString(LAT, null);
		return lat == null ? null : new StoredLocation(Double.parseDouble(lat), Double.parseDouble(prefs().getString(LNG, "0")));
	}

	@Override
	public String getLocationJson(boolean inTrip) {
		return getLocationJson(inTrip, null);
	}

	@Override
	public String getLocationJson(boolean inTrip, String opId) {
		StoredLocation l = locationSp();
		return l == null ? getLocationJson(0, 0, inTrip, opId) : getLocationJson(l.getLat(), l.getLng(), inTrip, opId);
	}

	@Override
	public String getLocationJson(double lat, double lng, boolean inTrip) {
		return getLocationJson(lat, lng, inTrip, null);
	}

	@Override
	public String getLocationJson(double lat, double lng, boolean inTrip, String opId) {
		JsonObject json = driverJson("updateLocation");
		json.addProperty("lat", lat);
		json.addProperty("lng", lng);
		json.addProperty("inTrip", inTrip);
		if (opId != null) json.addProperty("opid", opId);
		return json.toString();
	}

	@Override
	public String pongDriverJson() {
		return driverJson("pong").toString();
	}

	private JsonObject driverJson(String action) {
		JsonObject json = new JsonObject();
		json.addProperty("action", action);
		if (getCredentials() != null) json.addProperty("id", getCredentials().getId());
		if (mSession != null) json.addProperty("token", mSession.token);
		return json;
	}

	private String token() {
		restoreSession();
		return mSession == null ? "" : mSession.token;
	}

	@Override
	public void getPhoto(Async.Observer<Bitmap> observer) {
		HttpResponse response = mRequests.getDriverPhoto(getCredentials().getEmail());
		Bitmap photo = null;
		try {
			if (response.getStatusLine().getStatusCode() == Format.STATUS_OK)
				photo = BitmapFactory.decodeStream(response.getEntity().getContent());
		} catch (Exception e) {
			Mint.logException(e);
		}
		observer.onResult(photo);
	}

	@Override
	public void sendMail(String from, String to, String subject, String body, Async.Observer<JSONObject> observer) {
		observer.onResult(Format.read(mRequests.sendEmail(from, to, subject, body)));
	}

	@Override
	public void editSettings(Credentials credentials, Async.Observer<JSONObject> observer) {
		JSONObject answer = Format.read(mRequests.editSettings(token(), credentials));
		saveCredentials(credentials);
		observer.onResult(answer);
	}

	@Override
	public void getOperationHistory(String page, Async.Observer<JSONObject> observer) {
		observer.onResult(Format.read(mRequests.getOperationHistory(token(), page)));
	}

	@Override
	public void getBalance(Async.Observer<JSONObject> observer) {
		observer.onResult(Format.read(mRequests.getBalance(token())));
	}

	@Override
	public void balancePayment(Async.Observer<JSONObject> observer) {
		observer.onResult(Format.read(mRequests.balancePayment(token())));
	}

	@Override
	public void createTrip(JSONObject addressFrom, Async.Observer<JSONObject> observer) {
		observer.onResult(Format.read(mRequests.createTrip(token(), addressFrom)));
	}

	@Override
	public void getPendingOperations(String page, Async.Observer<JSONObject> observer) {
		observer.onResult(Format.read(mRequests.getPendingOperations(token(), page)));
	}

	@Override
	public void getQueueOperations(String page, Async.Observer<JSONObject> observer) {
		observer.onResult(Format.read(mRequests.getQueueOperations(token(), page)));
	}

	@Override
	public void getScheduledOperations(String page, Async.Observer<JSONObject> observer) {
		observer.onResult(Format.read(mRequests.getScheduledOperations(token(), page)));
	}

	@Override
	public void getIrc(int page, Async.Observer<JSONObject> observer) {
		observer.onResult(Format.read(mRequests.getIrc(page, token())));
	}
}
