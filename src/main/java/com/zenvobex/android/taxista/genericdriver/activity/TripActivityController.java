/*
 * Controls the trip screen's push-to-talk radio, map directions and trip messages, and reaches its
 * TripActivity through getView. The constructor builds a recorder, a player and a RadioController
 * on the app's shared radio state machine. It then registers itself as an observer of that machine
 * and as a location listener; onDestroy removes both. Radio state changes enable or disable the
 * broadcast button, and a finished press uploads the recording while the mic button shows its
 * progress. Directions depend on the state given to setTripState: the pickup point while a taxi is
 * assigned, the destination otherwise.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.model.Driver;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.TripRecordButton;
import com.splunk.mint.Mint;
import com.oblania.common.activity.ButtonBrodcastController;
import com.oblania.common.audio.AudioBroadcaster;
import com.oblania.common.audio.AudioPlayerWithCallback;
import com.oblania.common.audio.RadioController;
import com.oblania.common.audio.RadioStateMachine;
import com.oblania.common.audio.SpeechRecorder;
import com.oblania.common.trip.SmsType;
import com.oblania.common.trip.StatusOperation;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class TripActivityController  extends DriverActivityController
							implements ButtonBrodcastController, Observer, LocationEventListener {
	/**
	 * Last state passed to setTripState; null until then.
	 */
	private StatusOperation mTripState;
	/**
	 * The current trip.
	 */
	private DriverTrip mTrip;
	private DriverApplication mApp;
	private RadioController mRadioController;
    private Driver mDriver;

	/**
	 * Shows the upload result on the mic button. onEndPressBroadcast sets it to SENDING first, and
	 * onCancelBroadcast resets it to NORMAL.
	 */
	final RadioController.UploadListener mAudioRecordListener = new RadioController.UploadListener() {

		@Override
		public void onSuccess() {
			getView().mapMic.setState(TripRecordButton.SUCCESS);
		}

		@Override
		public void onError() {
			getView().mapMic.setState(TripRecordButton.ERROR);
		}

	};

	public TripActivityController(TripActivity activity, DriverTrip trip) {
		super(activity);
		mTrip = trip;
		mApp = DriverApplication.getInstance();

        // The recorder is tagged with "driver" plus the driver id; mActivity and getView already
        // work here because super(activity) ran first.
        SpeechRecorder recorder = new SpeechRecorder(mActivity,
                "driver" + getView().getDS().getCredentials().getId());
        AudioPlayerWithCallback player = new AudioPlayerWithCallback(mActivity);
        mRadioController = new RadioController(mApp.getRadioStateMachine(), recorder, player, mApp.getPlayQueue());
        mApp.getRadioStateMachine().setController(mRadioController);
        // Both this observer and the location listener below live on app-wide objects until
        // onDestroy removes them.
        mApp.getRadioStateMachine().addObserver(this);
        mDriver = new Driver(mRadioController);

		mApp.addLocationListener(this);
	}

	private TripActivity getView(){
		return (TripActivity) mActivity;
	}

	public void onDestroy() {
        mApp.getRadioStateMachine().deleteObserver(this);
		mApp.removeLocationListener(this);
	}

    @Override
    public void onStartPressBroadcast() {
        mDriver.startRecording();
    }

    @Override
    public void onEndPressBroadcast() {
        try {
            // The broadcast carries the action "driver/AlertNewAudioBroadcast", the driver id and
            // the rtaxi id, and goes over the shared handler connection.
            AudioBroadcaster broadcaster = new AudioBroadcaster("", getView().getDS().getCredentials().getId(), "driver/AlertNewAudioBroadcast",
                    getView().getDS().getCredentials().getRtaxiId(), DriverMessageHandler.mConnection);
            mRadioController.prepareForUpload(broadcaster, mAudioRecordListener);
            getView().mapMic.setState(TripRecordButton.SENDING);
        }
        catch (IllegalStateException e) {
            Mint.logException(e);
            mAudioRecordListener.onError();
        }
        // Recording is stopped whether preparing succeeded or not.
        mDriver.stopRecording();
    }

	public void onCancelBroadcast() {
		getView().mapMic.setState(TripRecordButton.NORMAL);
        mDriver.cancelRecording();
	}

    @Override
	public void update(Observable observable, Object data) {
		System.out.println("state: " + data);
		RadioStateMachine machine = (RadioStateMachine) observable;
		if (machine.isRecordingEnabled()) {
			getView().enableBroadcast();
		}
		else {
			getView().disableBroadcast();
		}
	}

	public void sendSms(long tripId, SmsType smsType){
		// Sent with the fixed operation HOLDING_USER, whatever the SMS type.
		StatusOperation operation = StatusOperation.HOLDING_USER;

		DriverSocketMessageSender.getInstance(getView().getDS()).sendSms(tripId, operation, smsType);
	}

	public void setTripState(StatusOperation status){
		mTripState = status;
		getView().show(status);
	}

	public StatusOperation getTripState(){
		return mTripState;
	}

	public void showDirections(){
		// mTripState must be set first, since switching on a null enum throws
		// NullPointerException. Only ASSIGNED_TAXI routes to the pickup point; every other state
		// routes to the destination.
		switch (mTripState){
		case ASSIGNED_TAXI:
			showDirectionsToPassenger();
			break;
		default:
			showDirectionsToDestination();
			break;
		}
	}

	private void showDirectionsToPassenger(){
		showDirectionsTo(mTrip.addressFromLat.floatValue(), mTrip.addressFromLng.floatValue());
	}

	private void showDirectionsToDestination(){
		// A zero latitude or longitude counts as no destination, so a message is shown instead.
		if(mTrip.addressToLat.floatValue() != 0 && mTrip.addressToLng.floatValue() != 0)
			showDirectionsTo(mTrip.addressToLat.floatValue(), mTrip.addressToLng.floatValue());
		else
			getView().showMessage(R.string.user_didnt_set_destination);
	}

	private void showDirectionsTo(double lat, double lng){
	    Location ourLocation = DriverApplication.getInstance().getLocation();
	    // With no known current position, nothing opens and no message is shown.
	    if (ourLocation==null) return;
	    
		String startCoordenates = ourLocation.getLatitude()+","+ourLocation.getLongitude();
		String endCoordenates 	= lat+","+lng;

		String uri = "http://ditu.google.cn/maps?f=d&source=s_d&saddr="+startCoordenates+"&daddr="+endCoordenates+"&hl=zh&t=m&dirflg=d";
		Log.d(TAG,"SENDING TO GOOGLE MAP --> "+uri);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
		// First tries the Google Maps app by its explicit class. If that activity is not found,
		// the same URI goes to any app that handles it, and the install dialog appears only if
		// none does.
		intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
		
		try{
			mActivity.startActivity(intent);
		}catch(ActivityNotFoundException ex){
			try{
				Intent unrestrictedIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				mActivity.startActivity(unrestrictedIntent);
			}catch(ActivityNotFoundException innerEx){
				showInstallMaps();
			}
		}
	}

	@Override
	public void onConnectionStatusUpdated(){
		super.onConnectionStatusUpdated();
	}

	@Override
	public void onGPSAccuracyUpdate() {
		// Accuracy updates reach the base class only once the app has a location.
		Location location = mApp.getLocation();
		if (location != null) {
			super.onGPSAccuracyUpdate();
		}
	}

	@Override
	public void onLocationChanged(LocationChangedEvent evt) {
		onGPSAccuracyUpdate();
	}

	@Override
	public void onCancelTripPassenger(JSONObject jsonObject){
		try {
			// The sound plays for every cancellation message, before the id check; the screen
			// changes only when opid matches this trip's id. A missing opid is logged after the
			// sound has played.
			getView().playNewSmsSound();
			long opid = jsonObject.getLong("opid");
			if(mTrip.id==opid){
				getView().cancelTripPassenger(jsonObject);
			}
		} catch (JSONException e) {
			Mint.logException(e);
			e.printStackTrace();
		}
	}
	
	private void showInstallMaps(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		
		builder.setMessage("Install Google Maps");
		builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            	// Yes opens the store page for Google Maps through a market URI; No only dismisses
            	// the dialog.
            	Intent goToGapps = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                mActivity.startActivity(goToGapps);
            }
        });
		
		AlertDialog diag = builder.create();
		diag.show();
	}

	@Override
	public void showSms(JSONObject sms){
		// Base handling runs first, then the new-message sound.
		super.showSms(sms);
		getView().playNewSmsSound();
	}
}
