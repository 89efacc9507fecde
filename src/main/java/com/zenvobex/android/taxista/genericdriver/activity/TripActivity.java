/*
 * Runs the driver's in-trip screen: it shows passenger and address details, draws pickup and
 * drop-off markers on a Mapbox map, and moves a trip through its steps (arrived at origin,
 * passenger on board, arrived at destination). onCreate decodes the trip and its operation JSON
 * from the intent extras, builds a TripActivityController and maps each StatusOperation to the
 * button that show() reveals for it. Button taps show a spinner and send a message through
 * DriverSocketMessageSender when DriverMessageHandler.mConnection is up; reply handlers such as
 * onHoldingUser and onInTransactionTrip take JSON, clear the spinner and set the controller state.
 * A push-to-talk mic button works through a GestureDetector, a shared mPushButtonDown flag and a
 * 10 s stop timer.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.InTransactionDialog;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.ReasonDialog;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.views.TripRecordButton;
import com.google.android.gms.location.LocationRequest;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.splunk.mint.Mint;
import com.oblania.common.trip.SmsType;
import com.oblania.common.trip.StatusOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.android.tools.Quick;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so onMapReady receives the map requested by getMapAsync in
 * onCreate, and ReasonDialog.OnReasonDialogListener so a typed cancellation reason comes back
 * through onSendReasonClick.
 */
public class TripActivity extends DriverFragmentActivity implements OnMapReadyCallback, ReasonDialog.OnReasonDialogListener {
    /**
     * Time in milliseconds before a held mic broadcast is ended automatically; only the long-press
     * timer uses it.
     */
    private static final int STOP_RECORDING_DELAY = 10000;
    public static boolean mMapIsTouched;
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000)
            .setFastestInterval(16)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    /**
     * Trip shown on screen; decoded from the launch extras in onCreate and replaced each time a
     * TripDialogListener is constructed with the trip read back from a dialog bundle.
     */
    public DriverTrip mTrip;
    @Inject.Content
    public TextView tvAddress;
    @Inject.Content
    public TextView tvFloorApartment;
    @Inject.Content
    public TextView tvNamePassenger;
    @Inject.Content
    public TextView tvCompanyPassenger;
    @Inject.Content
    public TextView tvCostCenterPassenger;
    @Inject.Content
    public View divider2;

    @Inject.Content
    public Button arrivedAtOrigin;
    @Inject.Content
    public Button passengerOnBoard;
    @Inject.Content
    public Button arrivedAtDestination;
    @Inject.Content
    public ImageButton directionsButton;
    @Inject.Content
    public TextView tvCostTrip;
    @Inject.Content
    public ImageButton viewMarker;
    @Inject.Content
    public ProgressBar loadingChangeStatusOperation;
    @Inject.Content
    public LinearLayout actionContact;
    @Inject.Content
    public TextView detailTextView;
    @Inject.Content
    public TripRecordButton mapMic;
    @Inject.Content
    public MapView mapViewTechno;
    @Inject.Content
    public LinearLayout lyViewFareCalc;
    @Inject.Content
    public LinearLayout lyViewPassenger;
    /**
     * Maps each trip status to the view that show() makes visible for it; PENDING and COMPLETED
     * map to fresh views that are not in the layout, so those states reveal no action button.
     */
    private Map<StatusOperation, View> buttonSets;
    /**
     * Built on the first showBottomSheet call and reused afterwards, together with its listener.
     */
    private BottomSheet.Builder bottomSheet;
    /**
     * Fare parts from the last onFareCalculator message; price holds their sum.
     */
    private double time_cost = 0.0;
    private double price = 0.0;
    private double distance_cost = 0.0;
    /**
     * True only when both destination coordinates are non-zero; decided once in onCreate and read
     * by onMapReady and setDataDestinationTrip.
     */
    private boolean existsDestination = false;
    /**
     * True while the address panel shows the origin; viewMarker_OnClick reads it to switch to the
     * other end of the trip.
     */
    private boolean isVisibilityOrigin = false;
    /**
     * Set when a long press starts a broadcast, and cleared by whichever of finger release or the
     * stop timer ends the hold first.
     */
    private boolean mPushButtonDown;
    /** Holds the timer of the current hold; emptied at each new hold and at destroy. */
    private final Handler mStopRecordingHandler = new Handler();
    private GestureDetector myGesture;
    /**
     * Coordinates of the trip ends, set in onMapReady; null until then, and the destination stays
     * null when existsDestination is false.
     */
    private LatLng latLngOriginBox;
    private LatLng latLngDestinationBox;
    private Marker markerBoxOrigin;
    private Marker markerBoxDestination;

    /**
     * Null until onMapReady runs; showMarkerMapBox checks it because setDataTrip can run from
     * onResume before the map is ready.
     */
    public MapboxMap mainMapBoxMap;


    /**
     * onCreate stores a TripActivityController in mController, and this cast relies on that having
     * happened first.
     */
    private TripActivityController getMyController() {
        return (TripActivityController) mController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectSocket();
        dS.restoreSession();
        setContentView(R.layout.trip);
        DriverMessageHandler.instance().setActivity(this);

        // Built after setContentView, so the map holds the button fields as they are at this
        // point; show() reads it on each state change.
        this.buttonSets = Quick.map(
                StatusOperation.PENDING, new View(this),
                StatusOperation.ASSIGNED_TAXI, arrivedAtOrigin,
                StatusOperation.HOLDING_USER, passengerOnBoard,
                StatusOperation.IN_TRANSACTION, arrivedAtDestination,
                StatusOperation.COMPLETED, new View(this));

        // Both the trip and its operation JSON come from the launching intent's extras.
        Bundle extras = getIntent().getExtras();
        mTrip = DriverTrip.fromBundle(extras);
        // The controller must exist before the status is applied, because the default branch of
        // updateViewOperationStatusBased calls setTripState on it.
        mController = new TripActivityController(this, mTrip);

        // A malformed OPERATION string is only printed, and the status update is skipped.
        try {
            JSONObject operation = new JSONObject(extras.getString("OPERATION"));
            updateViewOperationStatusBased(operation);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Marks the driver as in travel and records this trip's id, turned into text, as the
        // current operation id.
        dS.setState(FullDriverState.DriverState.INTRAVEL);
        dS.setOpId(String.valueOf(mTrip.id));
        setupGoogleVoice();
        setRadioAvailability();

        // Compared as floats, so both values must be non-zero: a destination at lat -34.6, lng 0.0
        // counts as no destination.
        if (mTrip.addressToLat.floatValue() != 0.0F && mTrip.addressToLng.floatValue() != 0.0F)
            existsDestination = true;

        // MapView needs its onCreate before getMapAsync; the map then arrives later in onMapReady.
        mapViewTechno.onCreate(savedInstanceState);
        mapViewTechno.getMapAsync(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        mapViewTechno.onResume();
        // Refreshes the passenger and address views each time the activity comes back to the
        // front, and registers this activity with DriverMessageHandler again.
        setDataTrip();
        DriverMessageHandler.instance().setActivity(this);
    }

    /**
     * Stores the map, turns on the location layer, centres the camera on the pickup and adds the
     * pickup marker plus the drop-off marker when a destination exists.
     */
    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        this.mainMapBoxMap = mapboxMap;
        mainMapBoxMap.setStyleUrl("mapbox://styles/mapbox/streets-v8");
        if (mainMapBoxMap != null) {
            // When neither fine nor coarse location permission is granted the method returns here,
            // so the camera move, the markers and latLngOriginBox/latLngDestinationBox are all
            // skipped.
            if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                return;
            }
            mainMapBoxMap.setMyLocationEnabled(true);
        }

        // The camera starts at the origin with zoom 14 and a 45 degree tilt, the same framing that
        // showMarkerMapBox animates to.
        final CameraPosition myPosition = new CameraPosition.Builder()
                .target(new LatLng(mTrip.addressFromLat.floatValue(), mTrip.addressFromLng.floatValue()))
                .zoom(14)
                .tilt(45)
                .build();
        mainMapBoxMap.moveCamera(CameraUpdateFactory.newCameraPosition(myPosition));
        // Marker errors are only printed; a failure on the origin marker also skips the
        // destination marker.
        try {
            this.latLngOriginBox = new LatLng(mTrip.addressFromLat.floatValue(), mTrip.addressFromLng.floatValue());
            markerBoxOrigin = addMarkerMapBox(latLngOriginBox, getResources().getString(R.string.origin), mTrip.getFullAddressFrom(), R.drawable.ic_details_pinpickup);
            if (existsDestination) {
                this.latLngDestinationBox = new LatLng(mTrip.addressToLat.floatValue(), mTrip.addressToLng.floatValue());
                markerBoxDestination = addMarkerMapBox(latLngDestinationBox, getResources().getString(R.string.destination), mTrip.getFullAddressTo(), R.drawable.ic_details_pindropoff);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The map lifecycle callbacks forward to mapViewTechno, which a Mapbox MapView requires of its
     * host activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapViewTechno.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapViewTechno.onLowMemory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mapViewTechno.onDestroy();
        getMyController().onDestroy();
        // Drops any pending stop-recording timer so it cannot touch mapMic or the controller after
        // the activity is gone.
        mStopRecordingHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapViewTechno.onSaveInstanceState(outState);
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
     * Adds one marker with title, snippet and custom icon; it uses mainMapBoxMap without a null
     * check, so it runs only from onMapReady.
     */
    private Marker addMarkerMapBox(LatLng latLng, String title, String subTitle, int icon) {
        return mainMapBoxMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title(title)
                .icon(Utils.getCustomIcon(this, icon))
                .snippet(subTitle));
    }

    /**
     * Animates, rather than jumps, to the point with the same zoom and tilt as the initial camera;
     * does nothing while the map is not ready.
     */
    private void showMarkerMapBox(LatLng latLng) {
        CameraPosition myPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(14)
                .tilt(45)
                .build();
        if (mainMapBoxMap != null) {
            mainMapBoxMap.animateCamera(CameraUpdateFactory.newCameraPosition(myPosition));
        }
    }

    /**
     * Fills the address panel with the pickup, builds the floor and apartment suffix, moves the
     * camera to the origin and records that the origin is shown.
     */
    public void setDataOriginTrip() {
        try {
            tvAddress.setText(mTrip.getFullAddressFrom());
            // Example: floor "3" and apartment "B" give " | <floor text> 3 | <dept text> B";
            // apartment alone gives " | <dept text> B"; both empty leaves the string empty and
            // hides the line.
            String floorAptFrom = "";
            if (!mTrip.addressFromFloor.equals("")) {
                floorAptFrom = " | " + this.getResources().getString(R.string.floor) + " " + mTrip.addressFromFloor;
            }
            if (!mTrip.addressFromApartment.equals("")) {
                floorAptFrom += " | " + this.getResources().getString(R.string.dept) + " " + mTrip.addressFromApartment;
            }
            if (!floorAptFrom.equals("")) {
                tvFloorApartment.setText(floorAptFrom);
                tvFloorApartment.setVisibility(View.VISIBLE);
            } else {
                tvFloorApartment.setVisibility(View.GONE);
            }
            showMarkerMapBox(latLngOriginBox);
            viewMarker.setImageDrawable(getResources().getDrawable(R.drawable.ic_details_pinpickup));
            isVisibilityOrigin = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the origin case; without a destination it shows the unspecified-destination text and
     * keeps the camera on the origin. In both branches the icon switches to drop-off and
     * isVisibilityOrigin becomes false.
     */
    public void setDataDestinationTrip() {
        try {
            if (existsDestination) {
                String floorAptTo = "";
                tvAddress.setText(mTrip.getFullAddressTo());
                if (!mTrip.addressToFloor.equals("")) {
                    floorAptTo = " | " + this.getResources().getString(R.string.floor) + " " + mTrip.addressToFloor;
                }
                if (!mTrip.addressToApartment.equals("")) {
                    floorAptTo += " | " + this.getResources().getString(R.string.dept) + " " + mTrip.addressToApartment;
                }
                if (!floorAptTo.equals("")) {
                    tvFloorApartment.setText(floorAptTo);
                    tvFloorApartment.setVisibility(View.VISIBLE);
                } else {
                    tvFloorApartment.setVisibility(View.GONE);
                }
                showMarkerMapBox(latLngDestinationBox);
            } else {
                showMarkerMapBox(latLngOriginBox);
                tvAddress.setText(getResources().getString(R.string.unspecified_destination));
                tvFloorApartment.setVisibility(View.GONE);
            }
            viewMarker.setImageDrawable(getResources().getDrawable(R.drawable.ic_details_pindropoff));
            isVisibilityOrigin = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Feeds every mic touch to the gesture detector for tap, long-press and double-tap handling,
     * and ends a held broadcast when the finger is lifted.
     */
    private void setupGoogleVoice() {
        this.myGesture = new GestureDetector(this, new TripGestureListener());
        mapMic.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                myGesture.onTouchEvent(event);
                // Only a release after a long press started recording sends the broadcast; a plain
                // tap leaves mPushButtonDown false. Clearing the flag keeps the stop timer from
                // sending a second time.
                if (event.getAction() == MotionEvent.ACTION_UP && mPushButtonDown) {
                    mapMic.setState(TripRecordButton.SENDING);
                    TripActivity.this.getMyController().onEndPressBroadcast();
                    mPushButtonDown = false;
                }
                // Returning false lets the view's own touch handling run as well.
                return false;
            }
        });
    }

    /**
     * Chooses the panel by controller state: IN_TRANSACTION shows the destination and hides the
     * contact bar, and every other state shows the origin.
     */
    public void setDataTrip() {
        this.setDataPassenger();
        if (getMyController().getTripState() == StatusOperation.IN_TRANSACTION) {
            this.setDataDestinationTrip();
            actionContact.setVisibility(View.GONE);
        } else {
            this.setDataOriginTrip();
        }
    }

    /**
     * Company and cost center are only ever made visible here, never hidden, so they keep the
     * layout's visibility until data arrives. A company name containing the text "null" counts as
     * absent.
     */
    public void setDataPassenger() {
        tvNamePassenger.setText(mTrip.client);

        if (mTrip.companyName != null && !mTrip.companyName.contains("null")) {
            tvCompanyPassenger.setVisibility(View.VISIBLE);
            tvCompanyPassenger.setText(mTrip.companyName);
        }
        if (mTrip.costCenter != null && !mTrip.costCenter.isEmpty()) {
            // The divider appears only when both company and cost center are shown, which works
            // because the company view was already set above.
            if (tvCompanyPassenger.getVisibility() == View.VISIBLE) {
                divider2.setVisibility(View.VISIBLE);
            }
            tvCostCenterPassenger.setVisibility(View.VISIBLE);
            tvCostCenterPassenger.setText("Dept. " + mTrip.costCenter);

        }
    }


    /**
     * Switches the address panel between pickup and drop-off according to isVisibilityOrigin.
     */
    @Inject.Listener
    public void viewMarker_OnClick(View v) {
        if (isVisibilityOrigin)
            this.setDataDestinationTrip();
        else
            this.setDataOriginTrip();
    }

    /*Update the trip state based on the operation status*/
    public void updateViewOperationStatusBased(JSONObject operation) {
        // Without a status key nothing changes; if reading it fails, an empty string goes to
        // detectTypeOperation. CANCELED opens the same cancel prompt as the back button, COMPLETED
        // goes to the payment step, and any other status only updates the controller state.
        if (operation.has("status")) {
            String status = "";
            try {
                status = operation.getString("status");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            StatusOperation typeOperation = StatusOperation.detectTypeOperation(status);

            switch (typeOperation) {
                case CANCELED:
                    this.cancelTrip();
                    break;
                case COMPLETED:
                    this.onFinishTrip(operation);
                    break;
                default:
                    getMyController().setTripState(typeOperation);
                    break;
            }
        }
    }

    /**
     * Hides the mic when the credentials lack digital radio; hideLoadingChangeStatusOperation
     * checks the same flag before showing the mic again.
     */
    private void setRadioAvailability() {
        if (!dS.getCredentials().digitalRadio) {
            mapMic.setVisibility(View.GONE);
        }
    }

    /**
     * First hides the three action buttons, then shows the view mapped to currentState; every
     * other entry keeps its visibility. Example: HOLDING_USER leaves passengerOnBoard as the only
     * visible button, while PENDING leaves all three hidden.
     */
    void show(StatusOperation currentState) {

        ArrayList<View> views = new ArrayList<>();
        views.add(arrivedAtOrigin);
        views.add(passengerOnBoard);
        views.add(arrivedAtDestination);

        for (View view : views)
            view.setVisibility(View.GONE);
        for (Map.Entry<StatusOperation, View> entry : buttonSets.entrySet()) {

            StatusOperation state = entry.getKey();
            View view = entry.getValue();

            view.setVisibility(state == currentState ? View.VISIBLE : view.getVisibility());
        }
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the screen directly; it asks to cancel the trip instead.
        this.cancelTrip();
    }

    /**
     * Confirms the cancellation; on choice 1 it either opens ReasonDialog, whose text comes back
     * through onSendReasonClick, or cancels at once with an empty reason, depending on
     * driverCancellationReason.
     */
    void cancelTrip() {
        showChoice(getString(R.string.operation_list_cancel_popup_message), getString(R.string.operation_list_cancel_popup_success),
                getString(R.string.operation_list_cancel_popup_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {
                        if (which == 1) {

                            if (dS.getCredentials().driverCancellationReason) {
                                ReasonDialog reasonDialog = ReasonDialog.newInstance(TripActivity.this);
                                reasonDialog.show(getSupportFragmentManager(), "REASON_DIALOG");
                            } else
                                cancelTripSocket("");

                        }
                    }
                });
    }

    @Override
    public void onSendReasonClick(String data) {
        cancelTripSocket(data);
    }


    /**
     * Like the other senders in this class, it restores the session and sends only while the
     * shared connection is up; otherwise it calls connectSocket and withoutConnection, and this
     * request is not sent.
     */
    private void cancelTripSocket(String reason) {

        dS.restoreSession();
        if (DriverMessageHandler.mConnection.isConnected()) {
            DriverSocketMessageSender.getInstance(dS).cancelTrip(mTrip.id, reason);
        } else {
            connectSocket();
            withoutConnection();
        }

    }

    /**
     * Same connect-or-fall-back pattern as cancelTripSocket, here for the request to ring the
     * passenger.
     */
    private void ringUserSocket() {

        dS.restoreSession();
        if (DriverMessageHandler.mConnection.isConnected()) {
            DriverSocketMessageSender.getInstance(dS).ringUser(mTrip.id);
        } else {
            connectSocket();
            withoutConnection();
        }

    }

    @Inject.Listener
    public void arrivedAtOrigin_OnClick(View view) {
        // The spinner replaces the mic before sending and stays until
        // hideLoadingChangeStatusOperation runs, which happens in onHoldingUser,
        // onInTransactionTrip and onFinishTrip; with no connection nothing hides it here.
        showLoadingChangeStatusOperation();
        this.atOriginSocket();
    }

    private void atOriginSocket() {

        dS.restoreSession();
        if (DriverMessageHandler.mConnection.isConnected()) {
            DriverSocketMessageSender.getInstance(dS).atTripOrigin(mTrip.id);
        } else {
            connectSocket();
            withoutConnection();
        }

    }

    /**
     * Ignores the response and goes back to the main screen.
     */
    public void cancelTrip(JSONObject respObject) {
        returnToMainActivity();
    }

    @Override
    public void onSetAmount(JSONObject jsonObject) {

        // Example: amount "150" gives " $150" after the completed-from-panel message; with no
        // amount key the text stays " $0". OK returns to the main screen.
        String txtAmount = " $0";

        try {

            if (jsonObject.has("amount")) {
                txtAmount = " $" + jsonObject.getString("amount");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(getString(R.string.trip_was_completed_from_panel) + txtAmount);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                returnToMainActivity();
            }
        });
        dialog.create().show();
    }

    /**
     * Tells the driver the passenger was rung and moves the trip to HOLDING_USER without touching
     * the spinner.
     */
    public void onRingUser(JSONObject respObject) {
        showMessage(R.string.socket_driver_ring_user);
        getMyController().setTripState(StatusOperation.HOLDING_USER);
    }

    /**
     * State is set before the fare view is tried, because showFareCalculatorAnimation checks for
     * HOLDING_USER.
     */
    public void onHoldingUser(JSONObject respObject) {
        hideLoadingChangeStatusOperation();
        getMyController().setTripState(StatusOperation.HOLDING_USER);
        showFareCalculatorAnimation();
    }

    @Inject.Listener
    public void passengerOnBoard_OnClick(View view) {
        showLoadingChangeStatusOperation();
        this.passengerOnBoardSocket();
    }

    /**
     * When connected, the drop-off panel is shown right after sending, before any reply arrives;
     * the driver state is set to INTRAVEL in both branches.
     */
    private void passengerOnBoardSocket() {

        dS.restoreSession();
        if (DriverMessageHandler.mConnection.isConnected()) {
            DriverSocketMessageSender.getInstance(dS).passengerOnBoard(mTrip.id);
            this.setDataDestinationTrip();
            actionContact.setVisibility(View.GONE);
        } else {
            connectSocket();
            withoutConnection();
        }
        dS.setState(FullDriverState.DriverState.INTRAVEL);
    }

    /**
     * The contact bar and spinner are cleared for any reply, but the state moves to IN_TRANSACTION
     * only when the reply's id matches this trip; the fare view is animated only if it is not
     * already visible.
     */
    public void onInTransactionTrip(JSONObject respObject) {
        actionContact.setVisibility(View.GONE);
        hideLoadingChangeStatusOperation();
        if (this.isOpIdValid(respObject)) {
            getMyController().setTripState(StatusOperation.IN_TRANSACTION);
            if (lyViewFareCalc.getVisibility() != View.VISIBLE)
                showFareCalculatorAnimation();
        }
    }

    @Inject.Listener
    public void arrivedAtDestination_OnClick(View view) {
        showLoadingChangeStatusOperation();
        this.atDestinationSocket();
    }

    /**
     * With the fare calculator or required payment, the payment screen opens with the stored
     * operation instead of sending finishTrip; otherwise finishTrip is sent when connected.
     */
    private void atDestinationSocket() {

        dS.restoreSession();
        if (dS.getCredentials().isFareCalculatorActive || dS.getCredentials().hadPaymentRequired) {
            showPaymentActivity(mTrip.operation);
        } else {
            if (DriverMessageHandler.mConnection.isConnected()) {
                DriverSocketMessageSender.getInstance(dS).finishTrip(mTrip.id);
            } else {
                connectSocket();
                withoutConnection();
            }
        }

    }

    /*
    * MUST END TRIP
    * */
    public void onFinishTrip(JSONObject respObject) {
        // Also reached from a COMPLETED status in updateViewOperationStatusBased; the payment
        // screen gets the JSON passed in.
        hideLoadingChangeStatusOperation();
        showPaymentActivity(respObject);
    }

    /**
     * Spinner and mic share the same spot: the mic becomes INVISIBLE, keeping its space, while a
     * status change is pending.
     */
    private void showLoadingChangeStatusOperation() {
        this.loadingChangeStatusOperation.setVisibility(View.VISIBLE);
        this.mapMic.setVisibility(View.INVISIBLE);
    }

    private void hideLoadingChangeStatusOperation() {
        this.loadingChangeStatusOperation.setVisibility(View.INVISIBLE);
        // The mic returns only with digital radio enabled, matching setRadioAvailability.
        if (dS.getCredentials().digitalRadio) this.mapMic.setVisibility(View.VISIBLE);
    }

    /**
     * Reads "id", falls back to "opid" on any failure, and compares with this trip's id as text.
     * Example: trip 42 and reply {"opid":"42"} give true; a reply with neither key is logged to
     * Mint and gives false.
     */
    private boolean isOpIdValid(JSONObject respObject) {
        boolean valid = false;
        try {
            String id;
            try {
                id = respObject.getString("id");
            } catch (Exception e) {
                id = respObject.getString("opid");
            }
            if (id != null && id.equals(getOperationId())) {
                valid = true;
            }
        } catch (JSONException e) {
            Mint.logException(e);
        }
        return valid;
    }

    /**
     * Tells the driver and goes to the main screen once the dialog is confirmed; the response is
     * not read.
     */
    public void cancelTripPassenger(JSONObject respObject) {
        showInfo(getString(R.string.in_transaction_alert), getString(R.string.in_transaction_alert_text), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                returnToMainActivity();
            }
        });
    }

    @Inject.Listener
    public void detailTextView_OnClick(View view) {
        this.displayTrip(mTrip);
    }

    @Inject.Listener
    public void actionContact_OnClick(View view) {
        showBottomSheet();
    }

    /**
     * Uses the managed-dialog API with id 1; the trip travels as a bundle that onPrepareDialog
     * turns back into a DriverTrip.
     */
    private void displayTrip(DriverTrip trip) {
        showDialog(1, trip.toBundle());
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 1 builds the trip details dialog; any other id goes to the base class.
        return id == 1 ? new InTransactionDialog(this, mTrip, dS) : super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // Dialog 1 is created once by onCreateDialog and prepared again on each showDialog with
        // the trip bundle passed there; create() runs its onCreate first where the host has not.
        dialog.create();
        if (id == 1)
            ((InTransactionDialog) dialog).prepare(args, new TripDialogListener(DriverTrip.fromBundle(args)));
        else
            super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Creating one has a side effect: mTrip becomes the trip decoded from the dialog bundle, which
     * displayTrip built from mTrip itself. onDismiss does nothing.
     */
    class TripDialogListener implements InTransactionDialog.Listener, DialogInterface.OnDismissListener {


        public TripDialogListener(DriverTrip trip) {
            TripActivity.this.mTrip = trip;
        }

        public void onDismiss(DialogInterface dialog) {
        }
    }

    @Override
    public void onLocationChanged(LocationChangedEvent evt) {
        super.onLocationChanged(evt);
    }

    @Override
    public void logout() {
        // Runs only when no alert is already showing. On OK the connection is closed,
        // FinishDriverActivity starts with CLEAR_TOP, MainActivity.finishMain is set and this
        // activity finishes.
        if (!isShowingAlert()) {
            this.showInfo(getString(R.string.driver_logout_title), getString(R.string.driver_logout_message), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    DriverMessageHandler.mConnection.disconnect();
                    Intent intent = new Intent(TripActivity.this.getApplicationContext(), FinishDriverActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // disconnect runs a second time only if the connection still reports connected
                    // after the first call.
                    if (DriverMessageHandler.mConnection.isConnected()) {
                        DriverMessageHandler.mConnection.disconnect();
                    }
                    MainActivity.finishMain = true;
                    TripActivity.this.finish();
                }
            });
        }
    }


    /**
     * Same flow as logout, with a different title and message.
     */
    public void logoutAttack() {
        if (!isShowingAlert()) {
            this.showInfo(getString(R.string.driver_attack_detected_title), getString(R.string.driver_attack_detected_message), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    DriverMessageHandler.mConnection.disconnect();
                    Intent intent = new Intent(TripActivity.this.getApplicationContext(), FinishDriverActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    if (DriverMessageHandler.mConnection.isConnected()) {
                        DriverMessageHandler.mConnection.disconnect();
                    }
                    MainActivity.finishMain = true;
                    TripActivity.this.finish();
                }
            });
        }
    }

    private void showSmsSelector() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TripActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.send_message_dialog, null));
        final Dialog dialog = builder.create();
        dialog.show();

        // The buttons are looked up after show(), since the dialog's content exists only once it
        // is created; each sends one SmsType for this trip and closes the dialog.
        dialog.findViewById(R.id.smsOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TripActivity.this.getMyController().sendSms(mTrip.id, SmsType.OK);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.smsWait).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TripActivity.this.getMyController().sendSms(mTrip.id, SmsType.WAIT);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.smsOnMyWay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TripActivity.this.getMyController().sendSms(mTrip.id, SmsType.ON_MY_WAY);
                dialog.cancel();
            }
        });
        dialog.findViewById(R.id.smsWaiting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TripActivity.this.getMyController().sendSms(mTrip.id, SmsType.WAITING);
                dialog.cancel();
            }
        });
    }

    @Inject.Listener
    public void directionsButton_OnClick(View view) {
        // Directions open through the controller only when Google Maps passes
        // isGoogleMapsInstalled; otherwise the driver is offered its Play Store page.
        if (this.isGoogleMapsInstalled())
            getMyController().showDirections();
        else
            showInstallMaps();
    }

    /**
     * All three checks must pass: the package exists (NameNotFoundException means no), it has a
     * launch intent, and at least one activity resolves that intent with MATCH_DEFAULT_ONLY. An
     * install without a launch activity counts as not installed.
     */
    public boolean isGoogleMapsInstalled() {
        boolean appInstalled;

        final PackageManager pm = getPackageManager();
        try {
            pm.getApplicationInfo("com.google.android.apps.maps", PackageManager.GET_ACTIVITIES);
            Intent intent = pm.getLaunchIntentForPackage("com.google.android.apps.maps");

            if (intent != null) {
                List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                appInstalled = list.size() > 0;
            } else {
                appInstalled = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    /**
     * Changes the mic through runOnUiThread so callers on any thread can use it; on the main
     * thread the change runs at once.
     */
    public void enableBroadcast() {
        runOnUiThread(new Runnable() {
            public void run() {
                mapMic.setEnabled(true);
            }
        });
    }

    public void disableBroadcast() {
        runOnUiThread(new Runnable() {
            public void run() {
                mapMic.setEnabled(false);
            }
        });
    }

    public void callUserSocket() {
        dS.restoreSession();
        assert mTrip.phone != null;

        // Opens the dialer with the passenger's number (ACTION_DIAL fills it in but does not place
        // the call) when the number is non-empty and hadUserNumber is set; a failure to start it,
        // such as no dialer app, shows the error message.
        if (mTrip.phone != null && dS.getCredentials().hadUserNumber && !mTrip.phone.isEmpty()) {

            try {
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mTrip.phone));
                startActivity(callIntent);
            } catch (Exception e) {
                this.showMessage(R.string.call_company_error);
            }

        } else
            this.showMessage(R.string.provider_call_user);
    }

    @Override
    public void showSms(String message, String senderName) {
        // A named sender goes to the base handling; a null sender is treated as the passenger, so
        // the app is raised and a choice dialog offers to answer, where choice 1 opens the
        // quick-message selector.
        if (senderName != null) {
            super.showSms(message, senderName);
        } else {
            setAppToHighPriority();
            maximizeApp();
            String title = getString(R.string.passenger_says);
            String answer = getString(R.string.answer);
            String cancel = getString(R.string.close);
            showChoice(title, message, answer, cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dlg, int which) {
                    if (which == 1) {
                        showSmsSelector();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);
        // Shows the cancel-trip item, keeps the menu in mainMenu and turns off the default
        // home-as-up arrow.
        menu.findItem(R.id.actionbar_cancel_trip).setVisible(true);
        mainMenu = menu;
        if (getSupportActionBar() != null)
            getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCancelTrip() {
        // The menu's cancel action goes through the same confirmation as the back button.
        this.cancelTrip();
    }

    @Inject.Listener
    public void lyViewPassenger_OnClick(View v) {
        // Tapping the passenger card swaps it for the fare view, subject to the checks in
        // showFareCalculatorAnimation.
        this.showFareCalculatorAnimation();
    }

    private void showFareCalculatorAnimation() {
        // Runs only with the fare calculator enabled and the trip in HOLDING_USER, IN_TRANSACTION
        // or IN_TRANSACTION_RADIO_TAXI; in PENDING or ASSIGNED_TAXI nothing happens.
        if (dS.getCredentials().isFareCalculatorActive && (getMyController().getTripState() == StatusOperation.HOLDING_USER || getMyController().getTripState() == StatusOperation.IN_TRANSACTION || getMyController().getTripState() == StatusOperation.IN_TRANSACTION_RADIO_TAXI))
            Utils.startScaleAnimationView(getApplicationContext(), lyViewFareCalc, lyViewPassenger);
    }

    @Inject.Listener
    public void lyViewFareCalc_OnClick(View v) {
        // Returns from the fare view to the passenger card with no state check; the two views are
        // passed in the reverse order from showFareCalculatorAnimation.
        Utils.startScaleAnimationView(getApplicationContext(), lyViewPassenger, lyViewFareCalc);
    }

    public void showBottomSheet() {
        // The contact sheet is not offered in IN_TRANSACTION, once the passenger is on board.
        if (getMyController().getTripState() != StatusOperation.IN_TRANSACTION) {
            if (bottomSheet == null) {
                bottomSheet = new BottomSheet.Builder(this).title(getResources().getString(R.string.contact_passenger)).grid().sheet(R.menu.menu_bottom_sheet).listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (which == R.id.action_quick_message)
                            showSmsSelector();
                        else if (which == R.id.action_ring)
                            ringUserSocket();
                        else if (which == R.id.action_call) {
                            // The number is checked here as well as in callUserSocket, so a
                            // missing number shows not_now rather than the provider message.
                            if (dS.getCredentials().hadUserNumber && mTrip.phone != null && !mTrip.phone.equals(""))
                                callUserSocket();
                            else
                                showMessage(R.string.not_now);
                        }
                    }
                });
                bottomSheet.show();
            } else
                bottomSheet.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled;

        // The hardware menu key opens the contact sheet and is consumed; every other key goes to
        // the base class.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                this.showBottomSheet();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    public void onFareCalculator(JSONObject json) {
        try {
            // price is the sum of both parts, e.g. TIME 3.0 and DISTANCE 12.5 give 15.5, shown
            // through Utils.decimalFormat. If DISTANCE is missing or not numeric, time_cost is
            // already updated but price and the label keep their previous values.
            this.time_cost = json.getDouble("TIME");
            this.distance_cost = json.getDouble("DISTANCE");
            this.price = distance_cost + time_cost;
            Log.d("TIME ----------->> ", String.valueOf(this.time_cost));
            Log.d("PRICE ---------->> ", String.valueOf(this.price));
            Log.d("DISTANCE ------->> ", String.valueOf(this.distance_cost));

            tvCostTrip.setText(Utils.decimalFormat.format(this.price));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Yes opens the Google Maps listing through a market: URI; No only closes the dialog.
     */
    private void showInstallMaps() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.install_maps));
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * Turns mic gestures into broadcast actions: a confirmed single tap cancels, a long press
     * starts recording with a timeout, and a double tap may open trip creation.
     */
    class TripGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {

            int eventAction = e.getAction();
            switch (eventAction) {
                default:
                    break;
            }

            // Returning true reports the down event as handled.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            int eventAction = e.getAction();

            // When the event's action is ACTION_UP, the mic resets to NORMAL and the controller
            // cancels the broadcast; other actions are ignored.
            switch (eventAction) {

                case MotionEvent.ACTION_UP: // press but no hold

                    // PRESS RECORDING LOGIC
                    mapMic.setState(TripRecordButton.NORMAL);
                    getMyController().onCancelBroadcast();
                    break;
                default:
                    break;
            }

            return true;

        }

        @Override
        public void onLongPress(MotionEvent e) {

            int eventAction = e.getAction();

            // GestureDetector passes the down event of the hold here, so the ACTION_DOWN branch is
            // the one taken.
            switch (eventAction) {
                case MotionEvent.ACTION_DOWN: // press hold
                    mapMic.setState(TripRecordButton.RECORDING);
                    getMyController().onStartPressBroadcast();
                    mPushButtonDown = true;
                    // The timer ends a hold the driver never released: after STOP_RECORDING_DELAY
                    // (10000 ms, so 10 s) the broadcast is sent as if the finger were lifted.
                    // Whichever of this timer or the ACTION_UP in the touch listener runs first
                    // clears mPushButtonDown, so onEndPressBroadcast runs once per hold. An earlier
                    // hold's timer is dropped, so it cannot end this one.
                    mStopRecordingHandler.removeCallbacksAndMessages(null);
                    mStopRecordingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mPushButtonDown) {
                                mapMic.setState(TripRecordButton.SENDING);
                                getMyController().onEndPressBroadcast();
                                mPushButtonDown = false;
                            }
                        }
                    }, STOP_RECORDING_DELAY);
                    break;
            }
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            int eventAction = e.getAction();
            // onDoubleTapEvent sees each event of the second tap; acting only on ACTION_UP opens
            // CreateTripActivity once per double tap, and only for drivers with the dispatcher
            // function.
            switch (eventAction) {
                case MotionEvent.ACTION_UP: // press but no hold
                    if (dS.getCredentials().hasDriverDispatcherFunction) {
                        Intent intent = new Intent(TripActivity.this, CreateTripActivity.class);
                        startActivity(intent);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Trip id as text for comparison with reply ids in isOpIdValid; empty when no trip is set.
     */
    private String getOperationId() {
        String opId = "";
        if (mTrip != null) {
            opId = String.valueOf(mTrip.id);
        }
        return opId;
    }
}
