package com.oblania.common.application;

/**
 * Names of the preferences and the server's addresses. The address is a setting (system
 * properties taxi.host, taxi.http.port, taxi.ws.port), this machine by default.
 */
public class CommonSettings {
	public static final String NAME = "driver_settings";

	public static class API {
		private static final String ADDRESS = System.getProperty("taxi.host", "localhost");

		public static final String
			HOST = "http://" + ADDRESS + ":" + System.getProperty("taxi.http.port", "8089") + "/",
			HOST_SOCKET = "ws://" + ADDRESS + ":" + System.getProperty("taxi.ws.port", "8090"),
			HOST_SOCKET_HTTP = HOST + "socket/",
			CHECK_FOR_UPDATES_DRIVER_URL = HOST + "version/driver?platform=android";
	}
}
