/*
 * Robolectric tests of the screens before and around the main one: splash routing, login field
 * checks and results, the registration form, the profile, the trip history and the forced-logout
 * screen. Each test starts from TestHost.reset. login builds a fresh LoginActivity, fills both
 * fields and clicks login, and the tests then look at field errors, started screens or the alert
 * text read through message.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ArrayAdapter;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.TestHost;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import standin.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
	private TaxiServer server;

	@Before
	public void setUp() throws Exception {
		server = TestHost.reset();
	}

	private static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	private static LoginActivity login(String email, String password) {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		a.mEmail.setText(email);
		a.mPassword.setText(password);
		a.login.performClick();
		return a;
	}

	@Test
	public void splashGoesToLoginWithoutSessionAndToMainWithOne() {
		// With no session the splash opens login; after TestHost.login the same splash opens the
		// main screen.
		Robolectric.buildActivity(SplashActivity.class).setup();
		TestHost.started(LoginActivity.class);
		TestHost.login(TestHost.ANA, "secret1");
		Robolectric.buildActivity(SplashActivity.class).setup();
		TestHost.started(MainActivity.class);
	}

	@Test
	public void loginShowsTheFirstFieldError() {
		// Cases and errors pair up by index: the first two fail on the email (empty, then
		// "ana@fleet"), the last two on the password (empty, then the four-character "abcd").
		String[][] cases = {{"", "secret1"}, {"ana@fleet", "secret1"}, {TestHost.ANA, ""}, {TestHost.ANA, "abcd"}};
		int[] errors = {R.string.form_error_empty_email, R.string.form_error_invalid_email,
				R.string.login_step2_passager_error_empty_password, R.string.login_step2_passager_error_tooshort_password};
		for (int i = 0; i < cases.length; i++) {
			LoginActivity a = login(cases[i][0], cases[i][1]);
			EditText field = i < 2 ? a.mEmail : a.mPassword;
			assertEquals(a.getString(errors[i]), String.valueOf(field.getError()));
			// The other field carries no error, so only one error is shown at a time.
			assertNull((i < 2 ? a.mPassword : a.mEmail).getError());
		}
		TestHost.idle();
		// After the loop no screen was started, so no attempt got past the form.
		assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
	}

	@Test
	public void acceptedLoginOpensMain() {
		LoginActivity a = login(TestHost.ANA, "secret1");
		TestHost.started(MainActivity.class);
		assertTrue(a.isFinishing());
		// The next login screen finds the saved email and password.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The new login screen fills in the password saved by the accepted login.
		assertEquals("secret1", again.mPassword.getText().toString());
	}

	@Test
	public void refusedLoginShowsItsText() {
		LoginActivity a = login(TestHost.ANA, "wrong1");
		assertEquals(a.getString(R.string.invalid_user_or_password_error), message(TestHost.awaitDialog()));
		// A refused login shows its text in a dialog and starts no screen.
		assertNull(shadowOf(TestHost.app()).getNextStartedActivity());
	}

	@Test
	public void registerFormChecksFieldsThenMailsTheCompany() {
		// Empty fields are entered only to get a login screen; its register button opens the form.
		login("", "").register.performClick();
		RegisterFormActivity form = TestHost.next(RegisterFormActivity.class);
		form.send.performClick();
		String required = form.getString(R.string.field_must_be_filled);
		// Sending the empty form marks each of the four fields as required.
		for (EditText field : new EditText[] {form.name, form.phone, form.email, form.address}) {
			assertEquals(required, String.valueOf(field.getError()));
		}
		// Mails are counted first, so the new mail is found at that index whatever earlier tests
		// sent.
		int mails = server.mails().size();
		form.name.setText("Carla Rojas");
		form.phone.setText("88887777");
		form.email.setText("carla@mail.example");
		form.address.setText("Barrio Escalante");
		form.send.performClick();
		assertEquals(form.getString(R.string.register_sent), message(TestHost.awaitDialog()));
		List<JsonObject> sent = server.mails();
		assertEquals(mails + 1, sent.size());
		JsonObject mail = sent.get(mails);
		assertEquals("carla@mail.example", mail.get("from").getAsString());
		assertEquals("admin@fleet.example", mail.get("to").getAsString());
		// The message lists the address after a colon, ending its own line.
		assertTrue(mail.get("message").getAsString().contains(": Barrio Escalante\n"));
	}

	@Test
	public void profileSavesTheEditedCar() {
		TestHost.login(TestHost.ANA, "secret1");
		ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		assertEquals("Corolla", p.model.getText().toString());
		p.model.setText("Yaris");
		p.onOptionsItemSelected(new RoboMenuItem(R.id.actionbar_submit));
		try {
			assertEquals(p.getString(R.string.profile_saved), message(TestHost.awaitDialog()));
			// Only the model changes; the plate stays as it was, and the finally block puts the
			// model back for later tests.
			assertEquals("Yaris", server.driver(TestHost.ANA).get("model").getAsString());
			assertEquals("TSJ-1234", server.driver(TestHost.ANA).get("plate").getAsString());
		} finally {
			server.driver(TestHost.ANA).addProperty("model", "Corolla");
		}
	}

	@Test
	public void historyListsAFinishedTrip() {
		MainActivity main = TestHost.online(TestHost.ANA, "secret1");
		long id = server.offerTrip(new JsonObject()).get("id").getAsLong();
		DriverSocketMessageSender sender = DriverSocketMessageSender.getInstance(main.getDS());
		// The trip is assigned and finished through the sender directly, without the offer screen.
		sender.assignTrip(id);
		TestHost.started(TripActivity.class);
		sender.finishTrip(id);
		TestHost.awaitSent(TestHost.ANA, "driver/FinishTrip", id);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_history));
		HistoryActivity h = TestHost.next(HistoryActivity.class);
		TestHost.waitFor(() -> h.historyList.getAdapter() != null);
		String row = String.valueOf(((ArrayAdapter<?>) h.historyList.getAdapter()).getItem(0));
		// The row is passed as the assert message so a failure shows it; it must end with the
		// pickup street and the completed text.
		assertTrue(row, row.endsWith("\nAvenida Central 1\n" + h.getString(R.string.history_completed)));
	}

	@Test
	public void forcedLogoutEndsAtLogin() {
		TestHost.login(TestHost.ANA, "secret1");
		FinishDriverActivity f = Robolectric.buildActivity(FinishDriverActivity.class).setup().get();
		assertEquals(f.getString(R.string.finish_driver_message), f.finishMessage.getText().toString());
		// Opening the forced-logout screen clears the session before any click; its OK button
		// leads to login.
		assertNull(f.getDS().session());
		f.findViewById(R.id.finishOk).performClick();
		TestHost.started(LoginActivity.class);
		assertTrue(f.isFinishing());
	}
}
