/*
 * Drives the main screen's push-to-talk radio, GPS status dialog and incoming trip assignments.
 * The constructor builds a RadioController from a speech recorder, a player and the app-wide state
 * machine and play queue, then registers as that machine's observer and as a location listener.
 * Press, release and cancel events start, upload or discard a recording through Driver, and the
 * upload listener moves the mic button through its states. State machine updates turn broadcasting
 * on or off, and assigned trips open the trip screen.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.model.Driver;
import com.zenvobex.android.taxista.genericdriver.views.RecordButton;
import com.google.android.gms.maps.model.LatLng;
import com.splunk.mint.Mint;
import com.oblania.common.activity.ButtonBrodcastController;
import com.oblania.common.audio.AudioBroadcaster;
import com.oblania.common.audio.AudioPlayerWithCallback;
import com.oblania.common.audio.RadioController;
import com.oblania.common.audio.RadioStateMachine;
import com.oblania.common.audio.SpeechRecorder;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityController extends DriverActivityController implements ButtonBrodcastController, Observer, LocationEventListener {

    private RadioController mRadioController;
    /**
     * The application singleton, captured when the controller is created.
     */
    private DriverApplication mApp = DriverApplication.getInstance();
    private Driver mDriver;
    private Geocoder mGeocoder;

    /**
     * Moves the mic button to SUCCESS or ERROR when the upload ends; onError is also called
     * directly when preparing the upload fails.
     */
    final RadioController.UploadListener mAudioRecordListener = new RadioController.UploadListener() {

        @Override
        public void onSuccess() {
            getView().mic.setState(RecordButton.SUCCESS);
        }

        @Override
        public void onError() {
            getView().mic.setState(RecordButton.ERROR);
        }
    };

    public MainActivityController(DriverFragmentActivity activity) {
        super(activity);

        /**
         * Radio Controllers.
         */
        String name = "driver";
        // The recorder name is "driver" plus the driver id, e.g. id 42 gives "driver42"; if
        // credentials can't be read the error is swallowed and the name stays "driver".
        try {
            name += getView().getDS().getCredentials().getId();
        } catch (Exception e){}
        SpeechRecorder speechRecorder = new SpeechRecorder(mActivity, name);
        AudioPlayerWithCallback blankPlayerListener = new AudioPlayerWithCallback(mActivity);
        mRadioController = new RadioController(mApp.getRadioStateMachine(), speechRecorder, blankPlayerListener, mApp.getPlayQueue());
        // The state machine is app-wide. The observer and location listener added here are removed
        // in onDestroy.
        mApp.getRadioStateMachine().setController(mRadioController);
        mApp.getRadioStateMachine().addObserver(this);
        mDriver = new Driver(mRadioController);
        // The geocoder uses the activity's configured locale, so addresses come back in that
        // language.
        mGeocoder = new Geocoder(mActivity, mActivity.getResources().getConfiguration().locale);
        mApp.addLocationListener(this);
    }

    private MainActivity getView() {
        return (MainActivity) mActivity;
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
            // The uploader gets the driver id, rtaxi id and the shared socket connection, with an
            // empty first argument.
            AudioBroadcaster uploader = new AudioBroadcaster("", getView().getDS().getCredentials().getId(),"driver/AlertNewAudioBroadcast", getView().getDS().getCredentials().getRtaxiId(), DriverMessageHandler.mConnection);
            mRadioController.prepareForUpload(uploader, mAudioRecordListener);
            // The button shows SENDING until the upload listener reports success or error.
            getView().mic.setState(RecordButton.SENDING);
        } catch (IllegalStateException e) {
            // An IllegalStateException while preparing the upload is logged and shown as an error
            // on the mic button.
            Mint.logException(e);
            mAudioRecordListener.onError();
        }
        // Recording is stopped after the upload is prepared, and also when preparing failed.
        mDriver.stopRecording();
    }

    public void onCancelBroadcast() {
        // Cancelling puts the button back to NORMAL and discards the recording.
        getView().mic.setState(RecordButton.NORMAL);
        mDriver.cancelRecording();
    }

    @Override
    public void update(Observable observable, Object state) {
        System.out.println("state: " + state);
        // Assumes the only observed object is the radio state machine registered in the
        // constructor.
        RadioStateMachine machine = (RadioStateMachine) observable;
        // Broadcasting is offered exactly when the machine reports recording as enabled.
        if (machine.isRecordingEnabled()) {
            getView().enableBroadcast();
        } else {
            getView().disableBroadcast();
        }
    }

    @Override
    public void onConnectionStatusUpdated() {
        super.onConnectionStatusUpdated();
    }

    @Override
    public void onGPSAccuracyUpdate() {
        super.onGPSAccuracyUpdate();
    }

	@Override
	public void onLocationChanged(LocationChangedEvent evt) {
		// Each location change is treated as a GPS accuracy update, which is empty in this class.
		onGPSAccuracyUpdate();
	}

    /**
     * Returns the first address line of the first match; a null location, no match or an
     * IOException leaves the "unknown" text.
     */
    private String geocodeLocation(Location location){
        String address = getString(R.string.unknown);
        if(location != null) {
            try {
                // Geocoder.getFromLocation runs synchronously on the calling thread.
                List<Address> addresses = mGeocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() != 0) {
                    address = addresses.get(0).getAddressLine(0);
                }
            } catch (IOException exception){
                Mint.logException(exception);
            }
        }
        return address;
    }

    public void onPositionRequested(){
        Location location = mApp.getLocation();
        String address = geocodeLocation(location);
        // With no fix the position stays 0,0 while the address reads "unknown".
        LatLng position = new LatLng(0d, 0d);
        if(location != null)
            position = new LatLng(location.getLatitude(), location.getLongitude());
        // Satellite status comes from a static field on the application.
        int gpsStatus = DriverApplication.satelite;
        getView().showGPSStatus(address, position, gpsStatus);
    }

    @Override
    public void onAssignTrip(JSONObject jsonTrip) {
        // The sound plays before parsing, so it is heard even when the trip can't be opened.
        getView().playTripStartSound();
        try {
            // A message without an "operation" object throws, is logged and opens nothing.
            DriverTrip tripInfo = parseTrip(jsonTrip);
            try {
                String date = tripInfo.operation.getString("createdDate");
                if(isOperationDeprecated(date))
                    return;
            } catch (JSONException e) {
                // A missing "createdDate" is only logged; the trip still opens.
                Mint.logException(e);
            }
            getView().goToTrip(tripInfo.toBundle());
        } catch (JSONException e) {
            Mint.logException(e);
        }
    }

    // Never reports an operation as deprecated; the created date is not checked.
    private boolean isOperationDeprecated(final String createdDate){
        Calendar.getInstance().set(Calendar.MINUTE, -60);
        return false;
    }

    /**
     * Expects the trip fields nested under an "operation" object in the socket message.
     */
    private DriverTrip parseTrip(JSONObject respObject) throws JSONException {
        JSONObject operation = respObject.getJSONObject("operation");
        return new DriverTrip(operation);
    }

}
