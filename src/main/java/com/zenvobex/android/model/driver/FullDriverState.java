package com.zenvobex.android.model.driver;

/**
 * The driver's state as the main screen shows it.
 */
public class FullDriverState {
	public enum DriverState {
		ONLINE, INTRAVEL
	}
}
