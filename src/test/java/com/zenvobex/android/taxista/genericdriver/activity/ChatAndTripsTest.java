/*
 * Robolectric tests of the chat screen and the available-trips list, run with driver ANA online
 * against the TaxiServer that TestHost.reset returns before each test. Each test instance takes
 * its own mark from System.nanoTime and puts it in message ids, chat text and the offered street,
 * so rows and sent messages from earlier tests on the same server are not counted. The open helper
 * clicks a side-menu item, takes the next started screen and waits for the latest dialog to close.
 * newMessage waits for the app's ack and offer waits for the offer panel, so each assertion runs
 * after the app has handled the push.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import static com.zenvobex.android.taxista.genericdriver.TestHost.ANA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.TestHost;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class ChatAndTripsTest {
	/**
	 * The address ends in a newline so a prefix match takes only this street and number: with mark
	 * 123 it is "Calle 123 4\n", which a row for "Calle 123 41" does not start with.
	 */
	private final String mark = "" + System.nanoTime(), address = "Calle " + mark + " 4\n";
	private TaxiServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = TestHost.reset();
		main = TestHost.online(ANA, "secret1");
	}

	/** Opens a side menu item's screen and waits for its first load. */
	private <T extends Activity> T open(int item, Class<T> type) {
		main.findViewById(item).performClick();
		T screen = TestHost.next(type);
		// The dialog is captured right after the screen starts, so the wait below is for that
		// loading dialog and not for any later one.
		Dialog spinner = ShadowDialog.getLatestDialog();
		TestHost.waitFor(() -> !spinner.isShowing());
		return screen;
	}

	private void newMessage(String fields) {
		// message_need_confirmation is true and message_id is the mark, so the ack awaited on the
		// next line proves the app took in this message before the caller asserts on it.
		server.send(ANA, "{action:'messenger/newMessage',type:0,type_message:1,sender_id:102,sender_name:'Alberto Mora',"
				+ "message_id:'" + mark + "',message_need_confirmation:true," + fields + "}");
		TestHost.awaitSent(ANA, "ackChatReceived", "id", mark);
	}

	/** Positions of the rows starting with text. */
	private static List<Integer> rows(ListView list, String text) {
		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each item is matched through its toString, so the rows compared are the adapter's
			// items, not the drawn views.
			if (list.getItemAtPosition(i).toString().startsWith(text)) out.add(i);
		}
		return out;
	}

	/** Offers a trip from a street of this test's own; its rows start with the address. */
	private long offer() {
		JsonObject op = server.offerTrip(JsonParser.parseString("{placeFrom:{street:'Calle " + mark + "',streetNumber:'4'}}").getAsJsonObject());
		// The offer must be shown on the main screen before the list is opened, or the list could
		// load without it.
		TestHost.waitFor(() -> main.offerPanel.getVisibility() == View.VISIBLE);
		return op.get("id").getAsLong();
	}

	@Test
	public void chatSendsAndShowsMessages() {
		ChatActivity chat = open(R.id.chat_sidebar, ChatActivity.class);
		chat.message.setText("Voy " + mark);
		chat.findViewById(R.id.send).performClick();
		JsonObject out = TestHost.awaitSent(ANA, "SendMessage", "bytes", "Voy " + mark);
		assertEquals(0, out.get("type").getAsInt());
		assertEquals(1, out.get("type_message").getAsInt());
		newMessage("bytes:'Hola " + mark + "'");
		// The driver's own message is listed under her name, and each text appears on exactly one
		// row.
		assertEquals(1, rows(chat.messages, "Ana Solano: Voy " + mark).size());
		assertEquals(1, rows(chat.messages, "Alberto Mora: Hola " + mark).size());
	}

	@Test
	public void textOffTheChatScreenShowsAToast() {
		// The chat screen is not open here, so the new message is announced by a toast instead.
		newMessage("bytes:'Hola'");
		assertEquals("Mensaje nuevo de Alberto Mora", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listedTripIsTakenIntoTheTrip() {
		long id = offer();
		AvailableTripsActivity trips = open(R.id.available_trips_sidebar, AvailableTripsActivity.class);
		List<Integer> at = rows(trips.trips, address); // the trip to take, then its queue
		assertEquals(2, at.size());
		// Only the position counts here; the view is null and the id is 0.
		trips.trips.performItemClick(null, at.get(0), 0);
		Intent trip = TestHost.started(TripActivity.class);
		assertEquals(id, DriverTrip.fromBundle(trip.getExtras()).id);
		assertTrue(trips.isFinishing());
		// The trip is left closed for the next tests.
		DriverSocketMessageSender.getInstance(null).cancelTrip(id, "");
		// Waiting for the cancel to be sent keeps the test from ending before the server is told.
		TestHost.awaitSent(ANA, "driver/CancelTrip", id);
	}

	@Test
	public void queueJoinedAndReloaded() {
		offer();
		AvailableTripsActivity trips = open(R.id.available_trips_sidebar, AvailableTripsActivity.class);
		// Position 1 is the queue row for this offer, the second of the two matched rows.
		trips.trips.performItemClick(null, rows(trips.trips, address).get(1), 0);
		TestHost.waitFor(() -> trips.getString(R.string.you_join_the_queue).equals(ShadowToast.getTextOfLatestToast()));
		// The company's acceptQueue reloads the list: the queue joined is no longer offered.
		server.send(ANA, "{action:'company/acceptQueue'}");
		// After the reload exactly one row remains, the trip itself, and the toast text then comes
		// from that reload.
		TestHost.waitFor(() -> rows(trips.trips, address).size() == 1);
		assertEquals(trips.getString(R.string.new_car_auction), ShadowToast.getTextOfLatestToast());
	}
}
