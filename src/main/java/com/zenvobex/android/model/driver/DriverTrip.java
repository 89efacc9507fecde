package com.zenvobex.android.model.driver;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A trip read from the server's operation JSON.
 */
public class DriverTrip {
	public long id;
	public JSONObject operation;
	public Double addressFromLat, addressFromLng, addressToLat, addressToLng;
	public String addressFromFloor, addressFromApartment, addressToFloor, addressToApartment;
	public String client, phone, notes, companyName, costCenter;
	public Double amount;
	public boolean isCorporate;

	public DriverTrip(JSONObject operation) {
		this.operation = operation;
		JSONObject from = place("placeFrom"), to = place("placeTo");
		id = operation.optLong("id");
		addressFromLat = from.optDouble("lat", 0);
		addressFromLng = from.optDouble("lng", 0);
		addressToLat = to.optDouble("lat", 0);
		addressToLng = to.optDouble("lng", 0);
		addressFromFloor = from.optString("floor");
		addressFromApartment = from.optString("appartment");
		addressToFloor = to.optString("floor");
		addressToApartment = to.optString("appartment");
		client = operation.optString("client");
		phone = operation.optString("phone");
		notes = operation.optString("notes");
		companyName = operation.optString("companyName");
		costCenter = operation.optString("costCenter");
		amount = operation.optDouble("amount", 0);
		isCorporate = operation.optBoolean("isCorporate");
	}

	private JSONObject place(String name) {
		JSONObject place = operation.optJSONObject(name);
		return place == null ? new JSONObject() : place;
	}

	private static String fullAddress(JSONObject place) {
		return (place.optString("street") + " " + place.optString("streetNumber")).trim();
	}

	public String getFullAddressFrom() {
		return fullAddress(place("placeFrom"));
	}

	public String getFullAddressTo() {
		return fullAddress(place("placeTo"));
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putLong("TRIP_ID", id);
		bundle.putString("CLIENT", client);
		bundle.putString("PHONE_USER", phone);
		bundle.putString("NOTES", notes);
		bundle.putString("OPERATION", operation.toString());
		return bundle;
	}

	public static DriverTrip fromBundle(Bundle bundle) {
		try {
			return new DriverTrip(new JSONObject(bundle.getString("OPERATION")));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
