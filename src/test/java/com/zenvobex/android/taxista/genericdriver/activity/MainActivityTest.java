/*
 * Robolectric tests of the main screen, mostly with driver ANA online after TestHost.reset: the
 * data sent on going online, accepting and losing offers, acks for pushes that reach other
 * screens, socket loss and server close codes, cleanup on destroy, recovery of an open trip, the
 * about dialog, the trips badge and the version offer. offer pushes a trip and waits for the offer
 * panel. finishTrip closes an accepted trip on the server; openOperationIsRecoveredOnConnect shows
 * that an open operation reopens the trip screen on the next connect, so tests that accept a trip
 * call it at their end.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.TestHost;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private TaxiServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.reset();
	}

	private static MainActivity online() {
		return TestHost.online(TestHost.ANA, "secret1");
	}

	/** Offers a trip and waits until the main screen shows it. */
	private long offer(MainActivity main, String fields) {
		// offerTrip takes the trip fields as JSON and its reply carries the id the app will see.
		long id = server.offerTrip(JsonParser.parseString(fields).getAsJsonObject()).get("id").getAsLong();
		TestHost.waitFor(() -> main.offerPanel.getVisibility() == View.VISIBLE);
		return id;
	}

	/** Closes the trip on the server, so later starts find no open operation. */
	private static void finishTrip(MainActivity main, long id) {
		DriverSocketMessageSender.getInstance(main.getDS()).finishTrip(id);
		TestHost.awaitSent(TestHost.ANA, "driver/FinishTrip", id);
	}

	@Test
	public void goingOnlineSendsTheDriverAndShowsTheState() {
		MainActivity main = online();
		// The map holds the values the server recorded for ANA's connection; each one is checked
		// against the profile and the session.
		Map<String, String> q = server.query(TestHost.ANA);
		assertEquals("101", q.get("id"));
		assertEquals("7", q.get("rtaxi"));
		// The same token is checked again at the end, in the pong sent back for the company's
		// ping.
		assertEquals(main.getDS().session().token, q.get("token"));
		assertEquals(TestHost.ANA, q.get("email"));
		assertEquals("TSJ-1234", q.get("plate"));
		assertEquals("Corolla", q.get("model"));
		assertEquals("1.0", q.get("version"));
		assertEquals(main.getString(R.string.main_state_online), main.driverState.getText().toString());
		// dropdownAlert is the banner that shows error_no_connection when the socket is lost, so
		// GONE means connected.
		assertEquals(View.GONE, main.findViewById(R.id.dropdownAlert).getVisibility());
		assertEquals("Ana Solano", ((TextView) main.findViewById(R.id.sidebarName)).getText().toString());
		// The company's ping is answered with the session.
		server.send(TestHost.ANA, "{\"action\":\"company/ping\"}");
		TestHost.awaitSent(TestHost.ANA, "pong", "token", q.get("token"));
	}

	@Test
	public void acceptedOfferOpensTheTrip() {
		MainActivity main = online();
		long id = offer(main, "{client:'Eva',placeFrom:{street:'Calle 5',streetNumber:'12'}}");
		assertEquals("Calle 5 12", main.offerAddress.getText().toString());
		assertEquals("Eva", main.offerPassenger.getText().toString());
		main.findViewById(R.id.acceptTrip).performClick();
		// Accepting sends AssignTrip with the offer's id before the trip screen starts with that
		// id as TRIP_ID.
		TestHost.awaitSent(TestHost.ANA, "driver/AssignTrip", id);
		assertEquals(id, TestHost.started(TripActivity.class).getLongExtra("TRIP_ID", 0));
		assertTrue(main.isFinishing());
		// The screen is woken for the trip, for a minute.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// Sixty-one seconds of main-looper time pass the one-minute hold, after which the lock is
		// released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertFalse(lock.isHeld());
		finishTrip(main, id);
	}

	@Test
	public void messagesForOtherScreensAreStillAcked() {
		// The profile screen is put in front, so the pushes below arrive while the main screen is
		// not shown.
		online().onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
		TestHost.next(ProfileActivity.class);
		// An offer, and a cancel for the trip screen, reach the profile screen.
		server.send(TestHost.ANA, "{action:'company/newTrip',message_id:'p1',message_need_confirmation:true,operation:{id:1}}");
		// Each push asking for confirmation is acked by its message_id even though no matching
		// screen is in front.
		TestHost.awaitSent(TestHost.ANA, "ackPushMessageReceived", "id", "p1");
		server.send(TestHost.ANA, "{action:'driver/cancelTrip',message_id:'p2',message_need_confirmation:true,opid:1}");
		TestHost.awaitSent(TestHost.ANA, "ackPushMessageReceived", "id", "p2");
	}

	@Test
	public void destroyedMainScreenLetsGoOfItsPollAndFixes() {
		Object controller = online().getController();
		ActivityController<?> screen = TestHost.screen;
		// mListeners is read by reflection from the application, and the main screen's controller
		// must be in it while the screen lives.
		List<?> listeners = ReflectionHelpers.getField(DriverApplication.getInstance(), "mListeners");
		assertTrue(listeners.contains(controller));
		// Advancing the main looper five seconds runs the tasks due in that time before the
		// lifecycle ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Pause, stop and destroy are driven in lifecycle order on the controller captured before.
		screen.pause().stop().destroy();
		assertFalse(listeners.contains(controller));
		// No screen is left to poll the network: its loss no longer drops the socket.
		shadowOf((ConnectivityManager) screen.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Another five seconds pass with no network, and the socket stays connected.
		assertTrue(DriverMessageHandler.isConnected());
	}

	@Test
	public void offerTakenByAnotherDriverGoesAway() {
		MainActivity main = online();
		// Beto already has it, so nothing stays pending on the server.
		long id = offer(main, "{status:'ASSIGNEDTAXI'}");
		// anotherDriverAssigned names the offer by opid, and the app hides the panel and shows
		// main_offer_taken.
		server.send(TestHost.ANA, "{action:'company/anotherDriverAssigned',opid:" + id + "}");
		TestHost.waitFor(() -> main.offerPanel.getVisibility() == View.GONE);
		assertEquals(main.getString(R.string.main_offer_taken), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void lostSocketShowsTheBannerUntilReconnected() {
		MainActivity main = online();
		TextView banner = (TextView) main.findViewById(R.id.dropdownAlert);
		DriverMessageHandler.mConnection.forceDisconnect();
		// Running one main-thread task lets the app react to the drop before any reconnect can
		// happen.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertFalse(DriverMessageHandler.isConnected());
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals(main.getString(R.string.error_no_connection), banner.getText().toString());
		// Five seconds let the reconnect go ahead; the wait ends only when the server sees ANA
		// again and the banner is hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		TestHost.waitFor(() -> server.connected(TestHost.ANA) && banner.getVisibility() == View.GONE);
	}

	@Test
	public void serverCloseCodesEndAtLogin() throws Exception {
		MainActivity main = online();
		// 3000: the session ended on the server (a logout, a login on another device).
		server.close(TestHost.ANA, 3000);
		TestHost.started(LoginActivity.class);
		assertTrue(main.isFinishing());

		// A second reset and login give a fresh screen for the 3001 code, which asks through a
		// dialog before going to login and clears the session.
		TestHost.reset();
		MainActivity second = online();
		server.close(TestHost.ANA, 3001);
		AlertDialog d = TestHost.awaitDialog();
		assertEquals(second.getString(R.string.driver_attack_detected_message), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.started(LoginActivity.class);
		assertNull(second.getDS().session());
	}

	@Test
	public void openOperationIsRecoveredOnConnect() throws Exception {
		MainActivity main = online();
		// An empty JSON object offers a trip with no fields set.
		long id = offer(main, "{}");
		main.findViewById(R.id.acceptTrip).performClick();
		// The trip is left open on purpose so the next start has an operation to recover.
		TestHost.started(TripActivity.class);
		// A new start of the app finds the accepted trip on the server.
		TestHost.reset();
		main = online();
		assertEquals(id, TestHost.started(TripActivity.class).getLongExtra("TRIP_ID", 0));
		// The recovered trip also puts the driver state at INTRAVEL.
		assertEquals(FullDriverState.DriverState.INTRAVEL, main.getDS().getState());
		finishTrip(main, id);
	}

	@Test
	public void aboutShowsThePosition() {
		MainActivity main = online();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(9.93);
		fix.setLongitude(-84.05);
		// The simulated GPS fix is sent on the socket as updateLocation, with lat as the string
		// "9.93".
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// The fix is pushed on the socket.
		TestHost.awaitSent(TestHost.ANA, "updateLocation", "lat", "9.93");
		main.onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_about));
		AlertDialog d = TestHost.awaitDialog();
		assertEquals(main.getString(R.string.about), shadowOf(d).getTitle().toString());
		// The message is main_gps_status filled with the unknown text, 9.93, -84.05 and 0.
		assertEquals(main.getString(R.string.main_gps_status, main.getString(R.string.unknown), 9.93, -84.05, 0), shadowOf(d).getMessage().toString());
		// The other screens have the item too, and leave it unanswered.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile));
		// false means the profile screen leaves the about item for others to handle.
		assertFalse(TestHost.next(ProfileActivity.class).onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_about)));
	}

	@Test
	public void availableTripsBadgeOpensTheList() {
		MainActivity main = online();
		// newOperations with total 3 makes the badge visible with "3" as its title; clicking it
		// opens the list.
		server.send(TestHost.ANA, "{action:'company/newOperations',total:3}");
		TestHost.waitFor(() -> main.availableTripsBadge.isVisible());
		assertEquals("3", main.availableTripsBadge.getTitle().toString());
		shadowOf(main).clickMenuItem(R.id.available_trips_badge);
		TestHost.started(AvailableTripsActivity.class);
	}

	@Test
	public void newerVersionIsOffered() throws Exception {
		// version returns the previous version entry, which the finally block puts back so later
		// tests do not see the newer version.
		JsonObject old = server.version(JsonParser.parseString("{version_code:2,version_name:'2.0',content:'Nueva versión'}").getAsJsonObject());
		try {
			online();
			AlertDialog d = TestHost.awaitDialog();
			assertEquals("Nueva versión", shadowOf(d).getMessage().toString());
			// The offer dialog cannot be cancelled, so it has to be answered.
			assertFalse(shadowOf(d).isCancelable());
		} finally {
			server.version(old);
		}
	}
}
