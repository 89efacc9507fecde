package com.zenvobex.android.taxista.genericdriver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.service.DriverProtocol;
import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.android.tools.reflect.Async;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

import standin.TaxiServer;

/**
 * What the tests share: the stand-in server, a device as a driver sets it up, a login, and the
 * main looper driven until something happens.
 */
public final class TestHost {
	public static final String ANA = "ana@fleet.example", BETO = "beto@fleet.example", DORA = "dora@fleet.example";
	private static TaxiServer server;
	/** The last screen built here, to drive its lifecycle. */
	public static ActivityController<? extends Activity> screen;

	/** The stand-in server, started once; the app's settings point at it. */
	public static synchronized TaxiServer server() throws Exception {
		if (server == null) {
			server = TaxiServer.start(0, 0, new File("stubs/standin/drivers.json"));
			System.setProperty("taxi.http.port", "" + server.httpPort());
			System.setProperty("taxi.ws.port", "" + server.wsPort());
		}
		return server;
	}

	/** A new device: no session, no socket, the permissions a driver grants. */
	public static TaxiServer reset() throws Exception {
		TaxiServer s = server();
		// The old handler lets go of its screen: its late onClose would reconnect or sign out.
		DriverMessageHandler.instance().setActivity(null);
		if (DriverMessageHandler.mConnection.isConnected()) {
			DriverMessageHandler.mConnection.disconnect();
			waitFor(() -> !DriverMessageHandler.mConnection.isConnected());
		}
		// Messages still on their way when the last test ended were never read: the new device does not get them again.
		s.forgetPending();
		ReflectionHelpers.setStaticField(DriverMessageHandler.class, "_instance", new DriverMessageHandler());
		ReflectionHelpers.setStaticField(DriverServiceImpl.class, "mInstance", null);
		ReflectionHelpers.setStaticField(DriverSocketMessageSender.class, "mInstance", null);
		MainActivity.finishMain = false;
		shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO);
		return s;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Logs the driver in through the app's service, as the login screen does. */
	public static void login(String email, String password) {
		final DriverProtocol.SessionIDResponse[] answer = new DriverProtocol.SessionIDResponse[1];
		new Async(Runnable::run).wrap(com.zenvobex.android.service.DriverService.class, DriverServiceImpl.getInstance(app()))
				.login(new Credentials(email, password, app().getString(R.string.rtaxi)), new Async.Observer<DriverProtocol.SessionIDResponse>() {
					@Override
					public void onResult(DriverProtocol.SessionIDResponse result) {
						answer[0] = result;
					}

					@Override
					public void onError(Throwable error) {
						throw new AssertionError(error);
					}
				});
		waitFor(() -> answer[0] != null);
	}

	/** Logs in, opens the main screen and waits until its socket is open. */
	public static MainActivity online(String email, String password) {
		login(email, password);
		MainActivity main = (MainActivity) (screen = Robolectric.buildActivity(MainActivity.class).setup()).get();
		waitFor(() -> server.connected(email) && DriverMessageHandler.isConnected());
		idle();
		return main;
	}

	/** Runs the main looper until done, for at most 10 seconds. */
	public static void waitFor(BooleanSupplier done) {
		ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
		for (int i = 0; !done.getAsBoolean(); i++) {
			if (i > 100) throw new AssertionError("timed out");
			looper.poll(100);
			looper.idle();
		}
	}

	public static void idle() {
		waitFor(() -> true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The last message of the given action the server received from the driver. */
	public static JsonObject sent(String email, String action) {
		List<JsonObject> in = server.received(email);
		for (int i = in.size() - 1; i >= 0; i--) {
			if (in.get(i).has("action") && in.get(i).get("action").getAsString().equals(action)) return in.get(i);
		}
		return null;
	}

	/** Waits for the server to receive a message of that action. */
	public static JsonObject awaitSent(String email, String action) {
		waitFor(() -> sent(email, action) != null);
		return sent(email, action);
	}

	/** The next screen the app started, created as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return (T) (screen = Robolectric.buildActivity(type, intent).setup()).get();
	}

	/** Waits for the app to start a screen and checks its type (the screen is not built). */
	public static Intent started(Class<? extends Activity> type) {
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Waits for the server to receive a message of that action whose field holds that value. */
	public static JsonObject awaitSent(String email, String action, String field, String value) {
		JsonObject[] hit = new JsonObject[1];
		waitFor(() -> {
			for (JsonObject m : server.received(email)) {
				if (m.has(field) && m.has("action") && m.get("action").getAsString().equals(action)
						&& m.get(field).getAsString().equals(value)) hit[0] = m;
			}
			return hit[0] != null;
		});
		return hit[0];
	}

	/** Waits for the server to receive that action about that operation. */
	public static void awaitSent(String email, String action, long opid) {
		waitFor(() -> server.received(email).stream().anyMatch(m -> m.has("opid") && m.get("opid").getAsLong() == opid
				&& action.equals(m.get("action").getAsString())));
	}

	/** Waits for an alert dialog (not a spinner) to show and returns it. */
	public static AlertDialog awaitDialog() {
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Online, a trip with these fields (JSON) offered by the server and accepted: the trip screen the app opens. */
	public static com.zenvobex.android.taxista.genericdriver.activity.TripActivity trip(String email, String password, String fields) {
		MainActivity main = online(email, password);
		server.offerTrip(com.google.gson.JsonParser.parseString(fields).getAsJsonObject());
		waitFor(() -> main.offerPanel.getVisibility() == android.view.View.VISIBLE);
		main.findViewById(R.id.acceptTrip).performClick();
		return (com.zenvobex.android.taxista.genericdriver.activity.TripActivity) (screen = Robolectric.buildActivity(
				com.zenvobex.android.taxista.genericdriver.activity.TripActivity.class,
				started(com.zenvobex.android.taxista.genericdriver.activity.TripActivity.class)).setup()).get();
	}
}
