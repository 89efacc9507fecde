/*
 * Robolectric tests that run TripActivity through a whole trip against a TaxiServer, pushing its
 * messages to the app and waiting through TestHost for the messages the driver sends. Each test
 * opens the activity through ana() or beto(), the two drivers whose settings differ (mic, fare
 * panel, cancel reason), then presses views, menu items or keys and checks the screen, the alerts
 * and the sent messages. Helpers wait for answers that arrive asynchronously by polling
 * TestHost.waitFor or by idling the main looper. After each test closeTrip finishes the trip that
 * test opened, going back online first if the test dropped the socket.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.oblania.common.trip.StatusOperation;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.TestHost;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.InTransactionDialog;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.RecordButton;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class TripActivityTest {
	/**
	 * Trip JSON that the assertions are derived from: street and streetNumber give the "Calle 5
	 * 12" address, floor and appartment give " | Piso 3 | Depto. B", the amount 2500 shows as
	 * "2500.0", and the pickup coordinates reappear in the marker and directions checks.
	 */
	private static final String TRIP = "{client:'Eva Mora',phone:'88881234',notes:'Portón verde',costCenter:'Ventas',amount:2500,"
			+ "options:{pet:true},placeFrom:{street:'Calle 5',streetNumber:'12',floor:'3',appartment:'B',lat:9.93,lng:-84.08},"
			+ "placeTo:{street:'Avenida 2',streetNumber:'40',lat:9.94,lng:-84.1}}";
	private TaxiServer server;
	/**
	 * Kept by trip() so closeTrip can log the same driver back in after a test that disconnected
	 * it.
	 */
	private String mEmail, mPassword;
	/**
	 * The activity of the current test; closeTrip reads it, so every test must open its screen
	 * through trip(), or closeTrip throws a NullPointerException.
	 */
	private TripActivity mTrip;

	@Before
	public void setUp() throws Exception {
		// Gives each test a fresh server, which the tests use to push actions to a driver or to
		// close that driver's socket.
		server = TestHost.reset();
	}

	/** Closes the trip on the server, so later starts find no open operation. */
	@After
	public void closeTrip() {
		// The tests for a second login and for a server close leave the driver offline, so it logs
		// in again before the FinishTrip below can reach the server.
		if (!DriverMessageHandler.isConnected()) TestHost.online(mEmail, mPassword);
		DriverSocketMessageSender.getInstance(mTrip.getDS()).finishTrip(mTrip.mTrip.id);
		TestHost.awaitSent(mEmail, "driver/FinishTrip", mTrip.mTrip.id);
	}

	private TripActivity trip(String email, String password) {
		mEmail = email;
		mPassword = password;
		return mTrip = TestHost.trip(email, password, TRIP);
	}

	private TripActivity ana() {
		return trip(TestHost.ANA, "secret1");
	}

	/**
	 * BETO is the driver whose tests expect the fare panel, a hidden mic and a cancel reason;
	 * ANA's tests expect the mic and a cancel without a reason.
	 */
	private TripActivity beto() {
		return trip(TestHost.BETO, "secret2");
	}

	private static String text(TextView view) {
		return view.getText().toString();
	}

	/** Arrived at the pickup; waits for the server's holdingUser. */
	private static void atOrigin(TripActivity trip) {
		trip.arrivedAtOrigin.performClick();
		// Polls because the server's answer arrives through the socket, not during the click.
		TestHost.waitFor(() -> trip.passengerOnBoard.isShown());
	}

	/** Waits for the alert with that message and presses its positive button. */
	private static void ok(String message) {
		// Compares the message text exactly, so an alert left over from an earlier step with a
		// different text does not count.
		TestHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the click queued (started activities, sent messages) before the caller
		// asserts.
		TestHost.idle();
	}

	private static void fix(Context context) {
		// The fix 9.9, -84.0 becomes the saddr of the directions test; simulateLocation hands it
		// to the listeners registered with the LocationManager.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(9.9);
		fix.setLongitude(-84.0);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		TestHost.idle();
	}

	@Test
	public void showsTheTripAndItsMarkers() {
		TripActivity trip = ana();
		TestHost.idle();
		assertEquals("Calle 5 12", text(trip.tvAddress));
		assertEquals(" | Piso 3 | Depto. B", text(trip.tvFloorApartment));
		assertEquals("Eva Mora", text(trip.tvNamePassenger));
		// The cost center gets the "Dept. " prefix.
		assertEquals("Dept. Ventas", text(trip.tvCostCenterPassenger));
		assertTrue(trip.arrivedAtOrigin.isShown() && trip.mapMic.isShown());
		// A width above zero shows the buttons were laid out, which isShown alone does not prove.
		assertTrue(trip.arrivedAtOrigin.getWidth() > 0 && trip.mapMic.getWidth() > 0);
		assertFalse(trip.passengerOnBoard.isShown() || trip.arrivedAtDestination.isShown());
		List<Marker> markers = trip.mainMapBoxMap.getMarkers();
		// Index 0 is the origin and index 1 the destination, in the order the markers were added.
		assertEquals("Origen", markers.get(0).getTitle());
		assertEquals(9.93, markers.get(0).getPosition().getLatitude(), 1e-5);
		assertEquals("Avenida 2 40", markers.get(1).getSnippet());
		assertEquals(-84.1, markers.get(1).getPosition().getLongitude(), 1e-5);
		// The marker button switches the view to the destination: its address replaces the
		// pickup's and the camera moves to placeTo's latitude 9.94.
		trip.viewMarker.performClick();
		assertEquals("Avenida 2 40", text(trip.tvAddress));
		assertEquals(9.94, trip.mainMapBoxMap.getCameraPosition().target.getLatitude(), 1e-5);
	}

	@Test
	public void drivesTheTripToTheEnd() {
		TripActivity trip = ana();
		atOrigin(trip);
		assertFalse(trip.arrivedAtOrigin.isShown());
		assertTrue(trip.mapMic.isShown());
		trip.passengerOnBoard.performClick();
		// Once the passenger is on board the address turns to the destination and the contact
		// action is hidden.
		assertEquals("Avenida 2 40", text(trip.tvAddress));
		assertFalse(trip.actionContact.isShown());
		// The drop-off button appears only after the server confirms, so the state is checked
		// after this wait.
		TestHost.waitFor(() -> trip.arrivedAtDestination.isShown());
		assertEquals(StatusOperation.IN_TRANSACTION, ((TripActivityController) trip.getController()).getTripState());
		trip.arrivedAtDestination.performClick();
		// Finishing sends FinishTrip with this trip's id and returns to MainActivity.
		TestHost.awaitSent(TestHost.ANA, "driver/FinishTrip", trip.mTrip.id);
		TestHost.started(MainActivity.class);
	}

	@Test
	public void fareCalculatorDriverStaysOnTheRecoveredTripAndSeesTheFare() {
		TripActivity trip = beto();
		// The getOperation of the resume is answered before holdingUser: the recovered trip stays here.
		atOrigin(trip);
		// No activity was started, so the driver stays on the trip screen.
		assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
		assertTrue(trip.lyViewFareCalc.isShown());
		server.send(TestHost.BETO, "{action:'driver/fareCalculator',TIME:12.5,DISTANCE:30}");
		// 42.50 is 12.5 + 30 shown with two decimals.
		TestHost.waitFor(() -> text(trip.tvCostTrip).equals("42.50"));
	}

	@Test
	public void driverWithoutRadioKeepsTheMicHidden() {
		TripActivity trip = beto();
		assertFalse(trip.mapMic.isShown());
		atOrigin(trip);
		assertFalse(trip.mapMic.isShown());
	}

	@Test
	public void driverCancelsAndTheServerSendsHimToMain() {
		TripActivity trip = ana();
		shadowOf(trip).clickMenuItem(R.id.actionbar_cancel_trip);
		ok(trip.getString(R.string.operation_list_cancel_popup_message));
		// opid goes out as a string, and ANA's cancel carries no reason field.
		assertFalse(TestHost.awaitSent(TestHost.ANA, "driver/CancelTrip", "opid", "" + trip.mTrip.id).has("reason"));
		TestHost.started(MainActivity.class);
	}

	@Test
	public void driverCancelsWithAReason() {
		TripActivity trip = beto();
		// The back key opens the same cancel confirmation as the menu item.
		trip.onBackPressed();
		ok(trip.getString(R.string.operation_list_cancel_popup_message));
		TestHost.idle();
		// For BETO, confirming the cancel opens the REASON_DIALOG fragment, and its text goes out
		// as the reason field.
		View dialog = ((DialogFragment) trip.getSupportFragmentManager().findFragmentByTag("REASON_DIALOG")).getView();
		((EditText) dialog.findViewById(R.id.etReason)).setText("No aparece");
		dialog.findViewById(R.id.btnSendReason).performClick();
		assertEquals("No aparece", TestHost.awaitSent(TestHost.BETO, "driver/CancelTrip", "opid", "" + trip.mTrip.id).get("reason").getAsString());
		TestHost.started(MainActivity.class);
	}

	@Test
	public void passengerCancelShowsAnAlert() {
		TripActivity trip = ana();
		// A passenger cancel pushed for this opid shows an alert, and confirming it leads to
		// MainActivity.
		server.send(TestHost.ANA, "{action:'passenger/cancelTrip',opid:" + trip.mTrip.id + "}");
		ok(trip.getString(R.string.in_transaction_alert_text));
		TestHost.started(MainActivity.class);
	}

	@Test
	public void contactSheetRingsCallsAndSendsQuickMessages() {
		TripActivity trip = ana();
		// Item 1 of the sheet rings the passenger, item 2 opens the dialer with the trip's phone
		// and item 0 opens the quick message selector.
		sheet(trip, 1);
		TestHost.waitFor(() -> trip.getString(R.string.socket_driver_ring_user).equals(ShadowToast.getTextOfLatestToast()));
		sheet(trip, 2);
		Intent dial = shadowOf(TestHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:88881234", dial.getDataString());
		sheet(trip, 0);
		sms(R.id.smsOnMyWay, "ON_MY_WAY");
		// A passenger's SMS is answered from the same selector.
		server.send(TestHost.ANA, "{action:'passenger/sendSms',SMS_content:'Ya bajo'}");
		ok("Ya bajo");
		sms(R.id.smsWait, "WAIT");
	}

	/** Opens the contact sheet with the menu key and picks an item (quick message, ring, call). */
	private static void sheet(TripActivity trip, int item) {
		trip.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		// Reads the dialog's private list field through reflection to reach the GridView of the
		// sheet.
		GridView grid = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "list");
		grid.performItemClick(null, item, 0);
	}

	private static void sms(int button, String code) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// Waits for the message with that SMS_code and checks that it carries the HOLDINGUSER
		// status.
		assertEquals("HOLDINGUSER", TestHost.awaitSent(TestHost.ANA, "sendSms", "SMS_code", code).get("status").getAsString());
	}

	@Test
	public void directionsOpenMapsOrOfferItsInstall() throws Exception {
		TripActivity trip = ana();
		// With no maps app installed the first press offers the install, and confirming it opens
		// the store page.
		trip.directionsButton.performClick();
		ok(trip.getString(R.string.install_maps));
		assertEquals("market://details?id=com.google.android.apps.maps", shadowOf(TestHost.app()).getNextStartedActivity().getDataString());
		ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registers a Maps activity with a launcher filter so that the second press resolves to
		// it.
		shadowOf(trip.getPackageManager()).addActivityIfNotPresent(maps);
		shadowOf(trip.getPackageManager()).addIntentFilterForActivity(maps, launcher);
		fix(trip);
		trip.directionsButton.performClick();
		Intent route = shadowOf(TestHost.app()).getNextStartedActivity();
		assertEquals(maps, route.getComponent());
		// The expected daddr widens the float pickup coordinates, so 9.93f becomes
		// 9.930000305175781 and -84.08f becomes -84.08000183105469.
		assertTrue(route.getDataString().contains("saddr=9.9,-84.0&daddr=" + (double) 9.93f + "," + (double) -84.08f + "&"));
	}

	@Test
	public void detailsDialogShowsTheTrip() {
		TripActivity trip = ana();
		trip.detailTextView.performClick();
		InTransactionDialog d = (InTransactionDialog) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals("Eva Mora", text(d.client));
		assertEquals("88881234", text(d.phone));
		// The from address joins the street line with the floor and apartment text.
		assertEquals("Calle 5 12 | Piso 3 | Depto. B", text(d.addressF));
		assertEquals("Avenida 2 40", text(d.addressT));
		assertEquals("2500.0", text(d.amountT));
		assertEquals("Portón verde", text(d.notes));
		// options.pet true shows the pet icon; with no vip option the vip icon stays hidden.
		assertTrue(d.imagePet.isShown() && d.regularPreview.isShown());
		assertFalse(d.imageVip.isShown() || d.corporatePreview.isShown());
	}

	@Test
	public void tripCompletedFromThePanel() {
		TripActivity trip = ana();
		// The amount comes as the string '3000' and is appended to the alert text as " $3000".
		server.send(TestHost.ANA, "{action:'company/setAmount',amount:'3000'}");
		ok(trip.getString(R.string.trip_was_completed_from_panel) + " $3000");
		TestHost.started(MainActivity.class);
	}

	@Test
	public void loginElsewhereEndsOnTheFinishScreen() {
		TripActivity trip = ana();
		// Logging ANA in a second time ends this session on the finish screen.
		TestHost.login(TestHost.ANA, "secret1");
		finished(trip, R.string.driver_logout_message);
	}

	@Test
	public void attackEndsOnTheFinishScreen() {
		TripActivity trip = ana();
		// The server closes ANA's socket with code 3001, and the app ends on the finish screen
		// with the matching message.
		server.close(TestHost.ANA, 3001);
		finished(trip, R.string.driver_attack_detected_message);
	}

	private static void finished(TripActivity trip, int message) {
		ok(trip.getString(message));
		TestHost.started(FinishDriverActivity.class);
		// Both the static MainActivity.finishMain flag and the trip activity must be finishing.
		assertTrue(MainActivity.finishMain && trip.isFinishing());
	}

	@Test
	public void aHoldIsEndedOnlyByItsOwnTimer() {
		TripActivity trip = ana();
		long t = SystemClock.uptimeMillis();
		trip.mapMic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// idleFor advances the main looper's clock, so timers posted by the button run as if the
		// time had passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		trip.mapMic.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		t = SystemClock.uptimeMillis();
		trip.mapMic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The second hold is checked 6 and 11 seconds after the first press, which leaves time for
		// a timer from the first hold to fire; it must not stop this one.
		assertEquals(RecordButton.RECORDING, trip.mapMic.getState());
		// Ten seconds after the first hold began, the second still records.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(RecordButton.RECORDING, trip.mapMic.getState());
		trip.mapMic.dispatchTouchEvent(MotionEvent.obtain(t, t + 6000, MotionEvent.ACTION_UP, 5, 5, 0));
		// The closed trip screen no longer takes the fixes.
		Object controller = trip.getController();
		TestHost.screen.pause().stop().destroy();
		// Reads DriverApplication's private mListeners to check that destroying the screen removed
		// its controller.
		assertFalse(((List<?>) ReflectionHelpers.getField(DriverApplication.getInstance(), "mListeners")).contains(controller));
	}

	@Test
	public void doubleTapOnTheMicCreatesATrip() {
		TripActivity trip = ana();
		fix(trip);
		long t = SystemClock.uptimeMillis();
		// Actions alternate i % 2 between ACTION_DOWN (0) and ACTION_UP (1), giving down, up,
		// down, up within 180 ms, which is a double tap.
		for (int i = 0; i < 4; i++) trip.mapMic.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, i % 2, 5, 5, 0));
		CreateTripActivity create = TestHost.next(CreateTripActivity.class);
		create.street.setText("Calle 9");
		create.streetNumber.setText("45");
		create.findViewById(R.id.sendTrip).performClick();
		// The test expects the server to give the new trip the id right after the current one.
		long created = trip.mTrip.id + 1;
		ok(create.getString(R.string.create_trip_done, created));
		// The new trip is taken and closed, so nothing stays pending for later tests.
		DriverSocketMessageSender.getInstance(null).assignTrip(created);
		DriverSocketMessageSender.getInstance(null).finishTrip(created);
		TestHost.awaitSent(TestHost.ANA, "driver/FinishTrip", created);
	}
}
