/*
 * Robolectric tests of the driver service against the TaxiServer that TestHost.reset prepares
 * before each test. They cover a login's stored credentials and session, a refused login, and a
 * trip's round trip through a Bundle. The first test drops the service singleton to act like a new
 * process that must restore its session from preferences. The second calls the service through
 * Async, as TestHost.login does, and pumps the main looper until the error arrives.
 */
package com.zenvobex.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvavo.Exceptions;
import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.TestHost;
import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;

import me.android.tools.reflect.Async;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DriverServiceTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts as a new device: no session, no open socket and new singletons.
		TestHost.reset();
	}

	@Test
	public void loginKeepsTheFullCredentialsAndSession() {
		TestHost.login(TestHost.ANA, "secret1");
		DriverServiceImpl service = DriverServiceImpl.getInstance(TestHost.app());
		Credentials c = service.getCredentials();
		assertEquals("101", c.getId());
		assertEquals("TSJ-1234", c.plate);
		assertEquals(Integer.valueOf(5000), c.pushLocationInterval);
		// assertArrayEquals checks order too, so the empty first entry must come back in first
		// place.
		assertArrayEquals(new String[]{"", "Peaje", "Espera"}, c.additionals);
		assertTrue(c.isChatEnabled);
		assertFalse(c.hasMobilePayment);
		assertEquals(TestHost.ANA, c.getEmail());

		// A new process finds the session in the preferences; its end keeps email and password.
		String token = service.session().token;
		// Clearing the private static mInstance makes the next getInstance build a new service,
		// while the preferences written at login stay as they are.
		org.robolectric.util.ReflectionHelpers.setStaticField(DriverServiceImpl.class, "mInstance", null);
		service = DriverServiceImpl.getInstance(TestHost.app());
		service.restoreSession();
		assertEquals(token, service.session().token);
		service.clearSession();
		assertNull(service.session());
		assertEquals("secret1", service.getCredentials().getPassword());
	}

	@Test
	public void refusedLoginRaisesTheMappedStatus() {
		final Throwable[] error = new Throwable[1];
		// Wraps the service the same way TestHost.login does, with Runnable::run as the executor
		// passed to Async.
		new Async(Runnable::run).wrap(DriverService.class, DriverServiceImpl.getInstance(TestHost.app()))
				.login(new Credentials(TestHost.ANA, "wrong", "admin@fleet.example"), new Async.Observer<DriverProtocol.SessionIDResponse>() {
					@Override
					public void onResult(DriverProtocol.SessionIDResponse result) {
					}

					@Override
					public void onError(Throwable e) {
						error[0] = e;
					}
				});
		// waitFor pumps the main looper for about 10 seconds at most, until onError has stored the
		// error.
		TestHost.waitFor(() -> error[0] != null);
		// The cast fails the test if the error is of another type; the status is then looked up in
		// ERR_MESSAGES, which must map it to the wrong-user-or-password text.
		int status = ((Exceptions.ResponseStatusException) error[0]).status;
		assertEquals(R.string.invalid_user_or_password_error, (int) DriverFragmentActivity.ERR_MESSAGES.get(status));
		// A refused login must leave no session behind.
		assertNull(DriverServiceImpl.getInstance(TestHost.app()).session());
	}

	@Test
	public void tripComesBackThroughABundle() throws Exception {
		// org.json accepts unquoted keys and single-quoted strings; placeTo has empty texts and
		// zero coordinates, to check that empty values come back too.
		JSONObject op = new JSONObject("{id:7,status:'ASSIGNEDTAXI',client:'Eva',phone:'8888',notes:'Portón',amount:12.5,isCorporate:true,"
				+ "placeFrom:{street:'Calle 5',streetNumber:'12',floor:'3',appartment:'B',lat:9.9,lng:-84.1},"
				+ "placeTo:{street:'',streetNumber:'',floor:'',appartment:'',lat:0,lng:0}}");
		// Everything asserted below must survive toBundle followed by fromBundle.
		DriverTrip trip = DriverTrip.fromBundle(new DriverTrip(op).toBundle());
		assertEquals(7, trip.id);
		// Street and number joined by one space: "Calle 5" and "12" give "Calle 5 12".
		assertEquals("Calle 5 12", trip.getFullAddressFrom());
		assertEquals("3", trip.addressFromFloor);
		assertEquals("B", trip.addressFromApartment);
		// addressToLat is an object with floatValue; placeTo's lat of 0 must come back as 0, not
		// be lost.
		assertEquals(0f, trip.addressToLat.floatValue(), 0);
		assertEquals(-84.1, trip.addressFromLng, 1e-9);
		assertEquals("Eva", trip.client);
		assertEquals(12.5, trip.amount, 0);
		assertTrue(trip.isCorporate);
		// The notes sit in the bundle under the key "NOTES", and the accented text comes back
		// unchanged.
		assertEquals("Portón", new DriverTrip(op).toBundle().getString("NOTES"));
	}
}
