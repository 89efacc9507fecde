/*
 * The screen of the online driver. onCreate installs a MainActivityController, registers with
 * DriverMessageHandler and connects the socket. It wires the mic for push-to-talk: press starts
 * recording, a release after at least MIN_HOLD_MS ends it, and a shorter release or a cancel drops
 * it. Trip offers arrive through showNewTrip, which keeps the offered id in mOfferId. Accept sends
 * assignTrip, while reject or anotherDriverAssigned clear the offer. The static finishMain flag
 * lets other code close this screen on its next onResume. Other public methods update the state
 * text, the available-trips badge and info dialogs from socket messages.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.RecordButton;
import com.google.android.gms.maps.model.LatLng;

import me.android.tools.reflect.Inject;

import org.json.JSONObject;

/**
 * The online driver's screen: state, trip offers, push-to-talk and the side menu.
 */
public class MainActivity extends DriverFragmentActivity {

	/** A press shorter than this is a tap and records nothing. */
	private static final int MIN_HOLD_MS = 1000;

	/** Set when a logout elsewhere must close this screen. */
	public static boolean finishMain;

	/**
	 * Hidden in onCreate unless the credentials have digitalRadio set to true.
	 */
	@Inject.Content
	public RecordButton mic;
	@Inject.Content
	public TextView driverState;
	@Inject.Content
	public LinearLayout offerPanel;
	@Inject.Content
	public TextView offerAddress;
	@Inject.Content
	public TextView offerPassenger;

	/** The offered operation, 0 when none. */
	private long mOfferId;

	/**
	 * The cast holds because onCreate assigns a MainActivityController.
	 */
	private MainActivityController getMyController() {
		return (MainActivityController) mController;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag is for an older main screen; a new one starts clear.
		finishMain = false;
		setContentView(R.layout.main);
		mController = new MainActivityController(this);
		DriverMessageHandler.instance().setActivity(this);
		connectSocket();

		Credentials c = dS.getCredentials();
		// Boolean.TRUE.equals treats a null flag as false, so missing credentials or a missing
		// flag hide the mic.
		if (c == null || !Boolean.TRUE.equals(c.digitalRadio)) mic.setVisibility(View.GONE);
		mic.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// getActionMasked strips the pointer index, so the cases match multi-touch events
				// too.
				switch (event.getActionMasked()) {
					case MotionEvent.ACTION_DOWN:
						mic.setState(RecordButton.RECORDING);
						getMyController().onStartPressBroadcast();
						return true;
					case MotionEvent.ACTION_UP:
						// For example, a press at 5000 ms and release at 5800 ms lasts 800 ms,
						// which is under 1000, so it falls through to cancel; a release at 6200 ms
						// ends the broadcast.
						if (event.getEventTime() - event.getDownTime() >= MIN_HOLD_MS) {
							getMyController().onEndPressBroadcast();
							return true;
						}
						// A short tap is dropped like a lost touch.
					case MotionEvent.ACTION_CANCEL:
						getMyController().onCancelBroadcast();
						return true;
					// Moves and other actions are left unhandled.
					default:
						return false;
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (finishMain) {
			// The flag is reset before finishing so the next main screen is not closed too; return
			// skips re-registering with the handler.
			finishMain = false;
			finish();
			return;
		}
		DriverMessageHandler.instance().setActivity(this);
		// On resume the stored state is shown without the fade-in.
		displayState(dS.getState(), false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The controller gets its own cleanup after the activity's.
		getMyController().onDestroy();
	}

	public void enableBroadcast() {
		setMicEnabled(true);
	}

	public void disableBroadcast() {
		setMicEnabled(false);
	}

	private void setMicEnabled(final boolean enabled) {
		// Posting to the UI thread lets the enable/disable calls come from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mic.setEnabled(enabled);
			}
		});
	}

	public void displayState(FullDriverState.DriverState state, boolean animate) {
		// Any state other than INTRAVEL shows the online text.
		driverState.setText(state == FullDriverState.DriverState.INTRAVEL
				? R.string.main_state_intravel : R.string.main_state_online);
		if (animate) driverState.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
	}

	public void showNewTrip(JSONObject message) {
		JSONObject operation = message.optJSONObject("operation");
		// A message without an operation is ignored and any earlier offer stays shown.
		if (operation == null) return;
		DriverTrip trip = new DriverTrip(operation);
		// A new offer replaces the previous id; the panel shows only the latest offer.
		mOfferId = trip.id;
		offerAddress.setText(trip.getFullAddressFrom());
		offerPassenger.setText(trip.client);
		offerPanel.setVisibility(View.VISIBLE);
		playNewTripSoundNotification();
	}

	@Inject.Listener
	public void acceptTrip_OnClick(View v) {
		// The server's acceptTrip opens the trip (MainActivityController.onAssignTrip).
		offerPanel.setVisibility(View.GONE);
		// mOfferId is kept after accepting, so anotherDriverAssigned can still match this trip.
		DriverSocketMessageSender.getInstance(dS).assignTrip(mOfferId);
	}

	@Inject.Listener
	public void rejectTrip_OnClick(View v) {
		offerPanel.setVisibility(View.GONE);
		mOfferId = 0;
	}

	/** Another driver got the offered (or accepted) trip; a message without opid means any offer. */
	public void anotherDriverAssigned(JSONObject message) {
		// For example, with offer 42, opid 42 or no opid closes the panel, while opid 7 is
		// ignored. With no offer (0), every message is ignored.
		if (mOfferId == 0 || message.optLong("opid", mOfferId) != mOfferId) return;
		offerPanel.setVisibility(View.GONE);
		mOfferId = 0;
		showMessage(R.string.main_offer_taken);
	}

	public void onParkingNotification(JSONObject message) {
		// Uses "message", else "parking", else an empty string.
		showInfo(message.optString("message", message.optString("parking")));
	}

	public void updateAvailableTripsBadgeBySocket(JSONObject message) {
		// Returns when the base class has not set the badge item yet.
		if (availableTripsBadge == null) return;
		// Uses "total", else "count", else 0.
		availableTripsBadge.setTitle(String.valueOf(message.optInt("total", message.optInt("count"))));
		Credentials c = dS.getCredentials();
		// The title is updated for everyone, but the badge is shown only to drivers whose
		// hasDriverDispatcherFunction is true.
		availableTripsBadge.setVisible(c != null && Boolean.TRUE.equals(c.hasDriverDispatcherFunction));
	}

	public void logoutAttack() {
		// Shows nothing while another alert is up; the dialog's button signs out.
		if (!isShowingAlert()) {
			showInfo(getString(R.string.driver_attack_detected_title), getString(R.string.driver_attack_detected_message),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							signOut();
						}
					});
		}
	}

	public void showGPSStatus(String address, LatLng position, int satellites) {
		// position must not be null, since its fields are read directly.
		showInfo(getString(R.string.about),
				getString(R.string.main_gps_status, address, position.latitude, position.longitude, satellites));
	}
}
