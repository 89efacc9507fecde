/*
 * Base screen for the driver app's activities. It wraps the driver service in an asynchronous
 * proxy and registers for location events, then handles the shared websocket connection,
 * connectivity polling, sidebar, sounds, payment screens, error messages and action-bar navigation
 * that subclasses inherit. onResume runs the recurring work: it checks for app updates, shows or
 * hides the no-connection alert from the socket state, fills the sidebar from the credentials, and
 * starts a poll that force-disconnects the socket when the network drops. The socket lives
 * statically on DriverMessageHandler, so all screens share one connection. Several branches depend
 * on mController and the class of its mActivity.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.service.QueryString;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.Settings;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.PaymentDialog;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.DropdownAlertView;
import com.zenvobex.android.taxista.genericdriver.views.Sidebar;
import com.elvavo.Exceptions;
import com.splunk.mint.Mint;
import com.oblania.common.activity.DTFragmentActivity;
import com.oblania.common.application.CommonSettings;
import com.oblania.common.payment.PaymentMethods;
import com.winsontan520.wversionmanager.library.WVersionManager;

import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketOptions;

import java.util.Map;

import me.android.tools.Quick;
import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONObject;

public class DriverFragmentActivity extends DTFragmentActivity implements LocationEventListener {

	/**
	 * Delay in milliseconds between connectivity checks in checkInternetConnection.
	 */
	private static final int CHECK_INTERNET_CONNECTION_TIMER = 5000;
	/**
	 * The wake lock in setAppToHighPriority is held for 60000 ms, which is one minute.
	 */
	private static final int HIGH_PRIORITY_WAKE_TIMER = 60000;
	/**
	 * Static, so the last known connectivity is shared by every screen. A forced disconnect fires
	 * only on a change from true to false. The default is false, so the first poll after the
	 * process starts never disconnects.
	 */
	private static boolean lastIsInternetAvailable;

	/** Available trips badge */
	public MenuItem availableTripsBadge;
	
	public final String TAG = DriverFragmentActivity.class.getSimpleName();

	/**
	 * Maps server status codes to string resources for showError. For a code with no entry, get
	 * returns null, and passing it to getString fails when it is unboxed to int. showError catches
	 * that failure and falls back to error_unexpected.
	 */
	public static final Map<Integer,Integer> ERR_MESSAGES = Quick.map(109,R.string.error_create_user_minimal_email_empty
			,101,R.string.error_create_user_minimal_save_user
			,108,R.string.error_is_aviable_null_mail
			,144,R.string.error_geocode_unexpected
			,1, R.string.error_gen_invalid_user
			,2, R.string.error_phone_size
			,3, R.string.error_gen_invalid_token
			,16,R.string.error_geocode_place_empty
			,9, R.string.error_create_trip_invalid_address 
			,123,R.string.error_create_trip_city_disable 
			,126,R.string.error_create_trip_online_taxi 
			,122,R.string.error_create_trip_operation_not_exist 
			,120,R.string.error_create_trip_operation_id_not_exist //cuando recibo una id que no existe 
			,119,R.string.error_create_trip_unexpected 
			,121,R.string.error_create_trip_empty_address_from //address is null or empty 
			,125,R.string.error_cancel_trip_empty_operation
			,125,R.string.error_cancel_trip_invalid_user_for_operation 
			,104,R.string.error_login_invalid_user
			,105,R.string.error_login_user_disable //THe user is disabled in the system 
			,106,R.string.error_login_expired_account //THe user's account is expired
			,107,R.string.error_login_block_account //THe user's account is locked 
			,116,R.string.error_login_expired_pass //The user's password is expired 
			,103,R.string.error_login_user_incorrect_role //THe user does not have proper privileges 
			,14,R.string.error_forgot_pass_empty_mail
			,15,R.string.error_forgot_pass_invalid_user
			,3, R.string.error_change_pass_size_min_invalid
			,4, R.string.error_change_pass_current_pass
			,5, R.string.error_edit_settings_empty
			,113,R.string.error_login_email_empty
			,410,R.string.invalid_user_or_password_error
			,411,R.string.invalid_user_or_password_error
			,412,R.string.user_disabled_error
			,413,R.string.Account_expired
			,414,R.string.Account_blocked
			,415,R.string.Password_expired
			,416,R.string.Insufficient_privileges);

	/**
	 * Set in onCreate to an Async proxy over the DriverServiceImpl singleton. It is null before
	 * onCreate.
	 */
	protected DriverService dS;
	protected DriverActivityController mController;
	protected Menu mainMenu;
	/**
	 * Holds the single player created by playSound. It is released before a replacement is created
	 * and again in onDestroy.
	 */
	public MediaPlayer mediaPlayer;
	/** Used to include sidebar to this context */
	private Sidebar mSidebar = null;
	/** When true, restarting this activity sends the user back to the splash activity. */
	protected boolean GO_TO_SPLASH_ON_RESTART = true;
	/**
	 * The default notification tone, loaded in onCreate. It may be null, so every use checks for
	 * that first.
	 */
	public Ringtone ringtone;
	/**
	 * Created on the first showPaymentDialog call and reused afterwards, so the listener from that
	 * first call stays in effect.
	 */
	private PaymentDialog paymentDialog;
	/**
	 * Passed to every socket connect. setupSocket raises its payload limits just before connect
	 * uses it.
	 */
	private final WebSocketOptions webSocketOptions = new WebSocketOptions();
	/** Runs this screen's connectivity poll; emptied at destroy. */
	private final Handler mInternetCheckHandler = new Handler();

	public DriverService getDS() {
		return dS;
	}

	public DriverActivityController getController() {
		return mController;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Wraps the DriverService interface so its calls go through the executor returned by
		// getSyncdExecutor. Calls that take an Async.Observer, such as getPhoto in
		// setupConnection, deliver their result through that observer.
		dS = new Async(getSyncdExecutor()).wrap(DriverService.class, DriverServiceImpl.getInstance(this));

		// permitAll lifts StrictMode limits for the current thread, so blocking work on the UI
		// thread is not flagged on API 10 and above.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			final StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().
	                permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}

		// GameSound
		initTripPendingAlarm();

		// Registers this screen for location events. onDestroy removes it, so the application
		// stops calling back into a destroyed activity.
		DriverApplication.getInstance().addLocationListener(this);

		// Intentamos guardar el contexto de la app
		Global.setContext(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);

		// availableTripsBadge is only available once the menu is inflated, so setMenu is called
		// from here rather than from onCreate.
		mainMenu = menu;
		availableTripsBadge = mainMenu.findItem(R.id.available_trips_badge);
		setMenu();

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Hides the badge and sidebar entries for features the credential flags turn off. It reads
	 * mSidebar directly, so it does nothing until getSidebar has found a sidebar. Any exception,
	 * such as null credentials or a missing view, is printed and the remaining items keep their
	 * current visibility.
	 */
	public void setMenu(){
		try{

			final Credentials cred = dS.getCredentials();
			if(mSidebar!=null){
				if(!cred.hasDriverDispatcherFunction){
					availableTripsBadge.setVisible(false);
					findViewById(R.id.available_trips_sidebar).setVisibility(View.GONE);
				}
				if(!cred.driverShowScheduleTrips){
					findViewById(R.id.scheduled_trips_sidebar).setVisibility(View.GONE);
				}
				if(!cred.isChatEnabled){
					findViewById(R.id.chat_sidebar).setVisibility(View.GONE);
				}
				if(!cred.isPrePaidActive){
					findViewById(R.id.prepaid_balance).setVisibility(View.GONE);
				}
			}
		}catch(final Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwards configuration changes to the sidebar. Layouts without a sidebar skip this.
		if(getSidebar() != null){
			getSidebar().onConfigurationChanged(newConfig);
		}
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(getSidebar() != null){
			getSidebar().syncState();
		}
	}

	/**
	 * onRestart
	 * <p>
	 * Sends the user back to the splash activity unless the current
	 * activity already is the splash activity.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Go to Splash activity
		if (GO_TO_SPLASH_ON_RESTART) {
			try {
				// If mController is null, the resulting exception is caught and logged, and the
				// screen stays where it is. The splash screen itself never redirects to itself.
				if (mController.mActivity.getClass() != SplashActivity.class) {
					final Intent intent = new Intent(DriverFragmentActivity.this, SplashActivity.class);
					startActivity(intent);
					finish();
				}
			} catch (final Exception e) {
				e.printStackTrace();
				Mint.logException(e);
			}
		}
	}

	/**
	 * onResume
	 */
	@Override
	protected void onResume() {
		// Runs on every resume, including a return from another screen, so the update check can
		// repeat during one session.
		checkUpdates();
		super.onResume();
		setupConnection();
		checkInternetConnection();
	}

	protected void setupConnection() {

		// Mensaje de no conectado al servidor
		if (DriverMessageHandler.isConnected()) {
			onSocketConnectionOpened();
		} else {
			onSocketConnectionClosed();
		}

		try {

			// Runs only when there are credentials and a sidebar. The photo arrives later through
			// the observer. A null bitmap keeps the current picture, and errors are ignored.
			if(dS.getCredentials()!=null && getSidebar()!=null){
				getSidebar().setCredentials(dS.getCredentials());

				dS.getPhoto(new Async.Observer<Bitmap>(){
					@Override
					public void onResult(final Bitmap bitmap) {
						if(bitmap!=null){
							getSidebar().setPicture(bitmap);
						}
					}

					@Override
					public void onError(final Throwable tr) {
					}
				});
			}
		} catch (final Exception e) {
			e.printStackTrace();
			Mint.logException(e);
		}
	}

	@Override
	public void setContentView(final int layoutResID) {
		super.setContentView(layoutResID);
		// Inject.into runs after the layout is set, so any view it looks up already exists.
		Inject.into(this);
	}

	/**
	 * @return SharedPreferences instance with settings stored on it.
	 */
	protected SharedPreferences getSettings() {
		// Private preferences file named by CommonSettings.NAME.
		return getSharedPreferences(CommonSettings.NAME, Context.MODE_PRIVATE);
	}

	//***************************************************************************************
	//Métodos para la gestión de errores

	/**
	 * Shows the message mapped to the response status, or a connection error
	 * for any other kind of error.
	 *
	 * @param error
	 */
	protected void showError(final Throwable error) {

		// For example, status 104 shows error_login_invalid_user under the error title. Status 999
		// has no entry, so it shows error_unexpected and logs "message_missing" with "999". Any
		// other kind of error shows only the connection message.
		if (error instanceof Exceptions.ResponseStatusException) {
			String description = getString(R.string.error_unexpected);
			try{

				description = getString(
						ERR_MESSAGES.get(((Exceptions.ResponseStatusException) error).status));
			}catch(final Exception e){
				e.printStackTrace();
				Mint.logExceptionMessage("message_missing",
						Integer.toString(((Exceptions.ResponseStatusException) error).status), e);
			}

			showInfo(getString(R.string.error_tittle), description);

		} else {
			showInfo(getString(R.string.error_connection));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}


	/**
	 * OnDestroy.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Clearing the handler drops the self-reposting connectivity runnable, so the poll stops
		// when the screen is destroyed.
		DriverApplication.getInstance().removeLocationListener(this);
		mInternetCheckHandler.removeCallbacksAndMessages(null);
		if (mediaPlayer != null) mediaPlayer.release();
	}

	public String getOwnerEmail() {

		final String possibleEmail = "@" + Settings.COMPANY.getRtaxi(this).split("@")[1];
		return possibleEmail;
	}


	/** Location methods */

	@Override
	public void onLocationChanged(final LocationChangedEvent evt) {

	}

	/**
	 * Payment callbacks
	 *
	 * @param paymentMethod
	 */

	public void showPaymentStarted(final String paymentMethod){

		// Compares exactly against the PaymentMethods constants. Any other method shows nothing,
		// and a null method throws NullPointerException.
		if (paymentMethod.equals(PaymentMethods.CREDIT_CARD)) {
			showInfo(getText(R.string.user_paying_credit).toString());
		}
		if (paymentMethod.equals(PaymentMethods.CASH)) {
			showInfo(getText(R.string.user_paying_cash).toString());
		}
	}

	public void showCreditTransactionFinished(final String status, final String amount) {

		// Places the decimal point this many digits from the right: "12345" with 2 decimals gives
		// "123.45". An amount shorter than the decimal count (for example "5" with 2 decimals)
		// gives a negative offset, and insert throws StringIndexOutOfBoundsException. A null amount
		// (a message without result or amount) is left out, so credit_payment_error shows.
		final String displayableAmount = amount == null ? "" :
				new StringBuilder(amount).insert(amount.length() - getDecimalsAmount(), ".").toString();

		// Only the literal statuses "authorised" and "refused" show the amount. Every other status
		// shows the generic error text.
		switch (status) {
			case "authorised":
				showInfo(getString(R.string.credit_payment_authorised).replace("{0}", displayableAmount));
				break;
			case "refused":
				showInfo(getString(R.string.credit_payment_refused).replace("{0}", displayableAmount));
				break;
			default:
				showInfo(getString(R.string.credit_payment_error));
				break;
		}
	}

	/**
	 * The count of decimals comes from a string resource, so "2" gives 2. A non-numeric resource
	 * throws NumberFormatException.
	 */
	protected int getDecimalsAmount() {
		return Integer.parseInt(getString(R.string.decimals_in_currency));
	}

	/**
	 * On API 23 and above without READ_PHONE_STATE, it requests four permissions with code 100,
	 * and the connection waits for onRequestPermissionsResult. Older versions grant permissions at
	 * install, so they connect at once.
	 */
	public void connectSocket(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
			} else {
				connect();
			}
		}else {
			connect();
		}
	}

	/**
	 * Builds the socket query from credentials, location, app version and device id, then opens
	 * the shared connection if it is not already open.
	 */
	private void connect(){
		setupSocket();

		if (dS != null && dS.getCredentials() != null) {
			final Location location = DriverApplication.getInstance().getLocation();

			// Recupera tokens de una sesión previa si fuera necesario.
			dS.restoreSession();

			// Conexion al servidor
			final String wsuri = CommonSettings.API.HOST_SOCKET;
			final QueryString qs =
					new QueryString("id", dS.getCredentials().getId());
			if (dS.getCredentials().getRtaxiId() != null) {
				qs.add("rtaxi", dS.getCredentials().getRtaxiId());
			}
			qs.add("token", dS.session().token);
			qs.add("email", dS.getCredentials().getEmail());
			qs.add("firstName", dS.getCredentials().getFirstName());
			qs.add("lastName", dS.getCredentials().getLastName());
			qs.add("plate", dS.getCredentials().plate);
			qs.add("brandCompany", dS.getCredentials().brandCompany);

			final String model = dS.getCredentials().model.replaceAll("\n", "");

			qs.add("model", model);
			qs.add("device_key", Global.getRegistrationId(getApplicationContext()));

			// A latitude of exactly 0 or 1 counts as no fix, and the stored location from
			// locationSp is used instead. If neither exists, lat and lng are left out of the
			// query.
			if (location != null && location.getLatitude() != 0d && location.getLatitude() != 1d) {
				qs.add("lat", "" + location.getLatitude());
				qs.add("lng", "" + location.getLongitude());
			} else {
				if ((dS.locationSp() != null) && (!dS.locationSp().equals(""))) {
					qs.add("lat", "" + dS.locationSp().getLat());
					qs.add("lng", "" + dS.locationSp().getLng());
				}
			}

			try {
				// If the package lookup fails, both version and serial_number are left out,
				// because they sit in the same try block.
				final PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				qs.add("version", pInfo.versionName);

				final TelephonyManager tManager = (TelephonyManager) DriverFragmentActivity.this
						.getSystemService(Context.TELEPHONY_SERVICE);
				//con atención realmente necesito un identificador del dispositivo.
				if(tManager.getDeviceId() != null){
					qs.add("serial_number", tManager.getDeviceId());
				}else{
					qs.add("serial_number", "UNKNOWN");
				}
			} catch (final PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				Mint.logException(e);
			}

			try {
				// The check keeps repeated calls from opening a second connection on the shared
				// static socket. The URL is HOST_SOCKET, then "/driver?", then the query string.
				if(!DriverMessageHandler.mConnection.isConnected()){
					DriverMessageHandler.mConnection.connect(wsuri + "/driver?" + qs,
							DriverMessageHandler.instance(), webSocketOptions);
				}
			} catch (final WebSocketException e) {
				Log.d("DriverFragmentActivity", e.toString());
				e.printStackTrace();
				Mint.logException(e);
			}
		} else {
			// With no service or no credentials, nothing connects, and only an event is logged.
			Mint.logExceptionMessage("TripActivity", "fail to connect websocket "+dS, new Exception());
		}
	}


	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// Code 100 matches the request in connectSocket. Only the first result, READ_PHONE_STATE,
		// is checked. An empty result from a cancelled request signs the driver out, the same as a
		// denial.
		switch (requestCode) {
			case 100: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// permission was granted.
					connect();

				} else {

					// permission denied: sign out.
					logout();

				}
				return;
			}

		}
	}

	public void setupSocket(){
		// Config para permitir grandes mensajes.
		webSocketOptions.setMaxFramePayloadSize(2048 * 1024);
		// 2048 * 1024 is 2,097,152 bytes, and this limit applies to both frames and whole
		// messages.
		webSocketOptions.setMaxMessagePayloadSize(2048 * 1024);
	}

	public void showPaymentActivity(final JSONObject json) {

		// Chequea orden de pago
		if (!json.has("opid") && !json.has("id")) {
			showMessage("ERROR PAYMENT");
		}

		// Auto calculo de tarifa
		else if (dS.getCredentials().isFareCalculatorActive) {
			showTripCostActivity(json);
		} else if (dS.getCredentials().hadPaymentRequired) {
			showSetAmountActivity(json);
		} else {
			returnToMainActivity();
		}
	}

	public void returnToMainActivity() {

		// The driver state is set to ONLINE before the main screen opens, and this screen is
		// finished so Back does not return to it.
		dS.setState(FullDriverState.DriverState.ONLINE);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	// Muestra la orden de pago para que la complete
	public void showTripCostActivity(final JSONObject json) {

		// Muestra activity trip cost para que el chofer complete datos.
		final Bundle bundle = new Bundle();
		// The whole JSON is passed as a string under the key "data".
		bundle.putString("data", json.toString());

		final Intent i = new Intent(this, TripCostActivity.class);
		i.putExtras(bundle);
		startActivity(i);
	}

	// Muestra la orden de pago para que la complete
	public void showSetAmountActivity(final JSONObject json) {

		// Muestra activity set amount para que el chofer complete datos.
		final Bundle bundle = new Bundle();
		bundle.putString("data", json.toString());

		final Intent i = new Intent(this, SetAmountActivity.class);
		i.putExtras(bundle);
		startActivity(i);
	}

	/**
	 * Each call appends "&rtaxi=" and the rtaxi value to the update URL when credentials exist.
	 * The version dialog cannot be cancelled.
	 */
	private void checkUpdates(){
		final WVersionManager versionManager = new WVersionManager(this);

		String txtRTaxi = "";

		if(dS.getCredentials()!=null){
			txtRTaxi = "&rtaxi="+dS.getCredentials().rtaxi;
		}

		versionManager.setVersionContentUrl(CommonSettings.API.CHECK_FOR_UPDATES_DRIVER_URL + txtRTaxi);
		versionManager.setDialogCancelable(false);
		versionManager.checkVersion();
	}

	/**
	 * Show an SMS message prefixed with its sender.
	 *
	 * @param message
	 */
	public void showSms(final String message, final String sender) {
		// The sender, followed by a colon, is the title and the message is the body.
		showInfo(sender + ":", message);
	}

	//External class to enviroments without sidebar implementation
	public Sidebar getSidebar(){
		if (mSidebar == null) {
			mSidebar = (Sidebar) findViewById(R.id.sidebar);
		}

		if(mSidebar != null){
			mSidebar.init(this);
		}
		return mSidebar;
	}

	public void logout() {

		signOut();
	}

	public void signOut() {

		// Clears the session before disconnecting, then raises MainActivity.finishMain and opens
		// login with FLAG_ACTIVITY_CLEAR_TASK.
		dS.clearSession();
		DriverMessageHandler.mConnection.disconnect();
		if (DriverMessageHandler.mConnection.isConnected()) {
			DriverMessageHandler.mConnection.disconnect();
		}

		MainActivity.finishMain = true;

		final Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish(); // Finish current activity.
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		// Check if the user selected a driver option
		if (getSidebar() != null && getSidebar().onOptionsItemSelected(item)) {
			return true;
		}

		boolean ret = false;

		final int id = item.getItemId();
		if (id == R.id.action_profile) {

			// Selecting the current screen does nothing. MainActivity stays in the back stack,
			// while other screens finish after starting the new one.
			if (this.getClass() != ProfileActivity.class) {

				startActivity(new Intent(this, ProfileActivity.class));
				if (this.getClass() != MainActivity.class) {
					finish();
				}
			}
			ret = true;
		} else if (id == R.id.action_history) {

			if (this.getClass() != HistoryActivity.class) {

				startActivity(new Intent(this, HistoryActivity.class));
				if (this.getClass() != MainActivity.class) {
					finish();
				}
			}
			ret = true;
		} else if (id == R.id.actionbar_submit) {
			onSubmit();
			ret = true;
		} else if (id == R.id.actionbar_send_trip) {
			onSendTrip();
			ret = true;
		} else if (id == R.id.actionbar_cancel_trip) {
			onCancelTrip();
			ret = true;
		} else if (id == R.id.actionbar_send_trip_cost) {
			onSendTripCost();
			ret = true;
		} else if (id == R.id.available_trips_badge) {
			startActivity(new Intent(this, AvailableTripsActivity.class));
			ret = true;
		} else if (id == R.id.action_new_chat) {
			// Consumed with no action.
			ret = true;
		} else if (id == R.id.actionbar_about && this.mController instanceof MainActivityController) {
			// Only the main screen answers with the position dialog.
			Mint.logEvent("About displayed");
			((MainActivityController) this.mController).onPositionRequested();
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * Empty hook called for actionbar_submit. The other hooks below work the same way for their
	 * own items.
	 */
	protected void onSubmit() {
		// Override on subclasses
	}

	protected void onSendTrip() {
		// Override on subclasses
	}

	protected void onCancelTrip() {
		// Override on subclasses
	}

	protected void onSendTripCost() {
		// Override on subclasses
	}

	/**
	 * A full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on. Disabling the keyguard lets
	 * the trip screen show over the lock screen.
	 */
	protected void setAppToHighPriority(){

		final PowerManager pm = (PowerManager) getApplicationContext()
				.getSystemService(Context.POWER_SERVICE);

		final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
		// Held long enough to show the trip; then the screen follows the system's timeout.
		wakeLock.acquire(HIGH_PRIORITY_WAKE_TIMER);
		final KeyguardManager myKM = (KeyguardManager) getApplicationContext()
				.getSystemService(Context.KEYGUARD_SERVICE);
		final KeyguardManager.KeyguardLock keyguardLock = myKM.newKeyguardLock("TAG");
		keyguardLock.disableKeyguard();
	}

	protected void maximizeApp(){
		final Intent broadcastIntent = new Intent(this, MainActivity.class);
		broadcastIntent.setAction(Intent.ACTION_MAIN);
		broadcastIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// setComponent replaces the MainActivity target with this screen's class. The flags bring
		// the existing instance forward, and NEW_TASK is required because the start comes from the
		// application context.
		final ComponentName cn = new ComponentName(this, this.getClass());
		broadcastIntent.setComponent(cn);
		this.getApplicationContext().startActivity(broadcastIntent);
	}

	/**
	 * Open a dialog
	 *
	 * @return the shown dialog
	 */
	public Dialog openDialog(final Context ctx, final int layout, final int title) {

		// The dialog is shown at once and returned so the caller can dismiss it.
		final Dialog dialog = new Dialog(ctx);
		dialog.setContentView(layout);
		dialog.setTitle(title);
		dialog.show();
		return dialog;
	}

	/**
	 * On MainActivity, it hides the alert and redraws the driver state. On TripActivity, it only
	 * hides the alert. In all cases it then asks the socket sender for the current operation.
	 * Errors, such as a layout without the alert view, are logged.
	 */
	public void onSocketConnectionOpened() {

		try {
			if (mController != null) {
				if (getController().mActivity.getClass() == MainActivity.class) {
					hideDropdownAlert();
					((MainActivity) getController().mActivity).displayState(dS.getState(), false);
				} else if (getController().mActivity.getClass() == TripActivity.class) {
					hideDropdownAlert();
				}
			}
			DriverSocketMessageSender.getInstance(dS).getOperation();
		} catch (final Exception e) {
			e.printStackTrace();
			Mint.logException(e);
		}

	}

	/**
	 * Only MainActivity and TripActivity show the no-connection alert. Other screens ignore the
	 * closed connection.
	 */
	public void onSocketConnectionClosed() {
		try {
			if (mController != null) {
				if ((getController().mActivity.getClass() == MainActivity.class)||
						(getController().mActivity.getClass() == TripActivity.class)) {
					showDropdownAlert(getResources().getString(R.string.error_no_connection));
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	public void showDropdownAlert(final String message) {
		// Posting to the UI thread lets this be called from any thread. hideDropdownAlert does not
		// post, so it must run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final DropdownAlertView dav = findDropdownAlertView();
				dav.setVisibility(View.VISIBLE);
				dav.setText(message);
			}
		});
	}

	public void hideDropdownAlert() {
		final DropdownAlertView dav = findDropdownAlertView();
		dav.setVisibility(View.GONE);
	}

	private DropdownAlertView findDropdownAlertView() {
		final DropdownAlertView dav = (DropdownAlertView) findViewById(R.id.dropdownAlert);
		// Throws with a clear message instead of returning null. The socket callbacks above catch
		// this exception.
		if (dav == null) {
			throw new RuntimeException(
					"showDropdownAlert() was called, but this Activity (" + this + ") has no DropdownAlertView in its layout");
		}
		return dav;
	}

	// Polls connectivity and forces a socket disconnect when the connection is lost.
	protected void checkInternetConnection() {
		// The runnable re-posts itself every 5000 ms; a call drops the pending tick first, so each
		// screen runs one poll, until it is destroyed.
		mInternetCheckHandler.removeCallbacksAndMessages(null);
		mInternetCheckHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final boolean isInternetAvailable = Global.isInternetAvailable();
				// Example: a poll that finds the network down after an up reading forces one
				// disconnect. Later polls that still find it down do nothing, because
				// lastIsInternetAvailable is then false.
				if (!isInternetAvailable && lastIsInternetAvailable) {
					try {
						DriverMessageHandler.mConnection.forceDisconnect();
					} catch (final Exception e) {
						e.printStackTrace();
						Mint.logException(e);
					}
				}
				lastIsInternetAvailable = isInternetAvailable;
				checkInternetConnection();
			}
		}, CHECK_INTERNET_CONNECTION_TIMER);
	}

	//************************************************************************************************************
	/**
	* Gestion del sonido de CarreraPendiente
	 */

	public void initTripPendingAlarm(){

		final Uri notification = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// getRingtone can return null, which is why both play methods check ringtone first.
		ringtone = RingtoneManager.getRingtone(getApplicationContext(),
				notification);
	}

	public void playNewSmsSound() {

		if (ringtone != null) {
			// A tone that is already playing restarts from the beginning.
			if (ringtone.isPlaying()) {
				ringtone.stop();
			}
			ringtone.play();
		}
	}

	public void playTripStartSound(){
		// Stops the notification tone so it does not overlap the new-trip sound.
		if(ringtone != null && ringtone.isPlaying()){
			ringtone.stop();
		}
		playNewTripSoundNotification();
	}

	public void playNewTripSoundNotification() {
		playSound(R.raw.new_trip);
	}

	public void playNewAvailableTripSoundNotification() {
		playSound(R.raw.game_sound_correct);
	}

	private void playSound(final int sound){

		try {
			// Only one player exists at a time: the previous one is stopped and released first. If
			// create returns null, start throws, the exception is printed, and no sound plays.
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}

			mediaPlayer = MediaPlayer.create(this, sound);
			mediaPlayer.start(); // no need to call prepare(); create() does
			// that for you

		} catch (final Exception e) {
			e.printStackTrace();
		}
	}


	public void goToTrip(final Bundle bundle){
		// Wakes the device before opening the trip screen with the trip's data. This screen then
		// finishes.
		setAppToHighPriority();

		final Intent i = new Intent(DriverFragmentActivity.this, TripActivity.class);

		// Datos de la carrera
		i.putExtras(bundle);

		startActivity(i);

		finish();
	}

	public void onSetAmount(final JSONObject json){};

	public void onCreditCardPaymentCompleted(final JSONObject json){}

	public void showPaymentDialog(final PaymentDialog.OnPaymentDialogListener onPaymentDialogListener) {
		if (paymentDialog == null) {
			paymentDialog = PaymentDialog.getInstance(onPaymentDialogListener);
			paymentDialog.setCancelable(false);
		}
		// Shows the same dialog instance again on later calls.
		paymentDialog.show(getSupportFragmentManager(), "PaymentDialog");
	}

	/**
	 * Desbloquea el <code>PaymentDialog</code>
	 */
	public void showPaymentCompleted(final boolean isOk) {
		// Does nothing if no payment dialog has been shown yet.
		if (paymentDialog != null) {
			paymentDialog.paymentCompleted(isOk);
		}
	}
	public void withoutConnection(){showMessage(R.string.driver_without_connection);};

}
