/*
 * Routes a driver screen's socket messages to that screen. Pings get a pong, and audio messages
 * get an ack and go to the voice controller when digital radio is on. Payment messages are parsed
 * and shown. A recovered operation either opens the payment screen or brings the driver to the
 * trip screen. SMS codes are turned into localized text. Subclasses override the empty hooks and
 * reach the screen through mActivity.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.util.Log;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.audio.VoiceMessagesController;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.zenvobex.android.taxista.genericdriver.socket.PlayAudioMessageParser;
import com.splunk.mint.Mint;
import com.oblania.common.trip.SmsType;
import com.oblania.common.trip.StatusOperation;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Base controller for the driver activities.
 */
public class DriverActivityController {

    /**
     * Every subclass logs under this tag too; none redefines it.
     */
    public static final String TAG = "DriverActController";
    /**
     * The screen every handler reports to; subclasses cast it to their own activity type.
     */
    protected DriverFragmentActivity mActivity;
    /**
     * Set only when an audio message is handled, from the application-wide instance.
     */
    VoiceMessagesController voiceController;

    public DriverActivityController(DriverFragmentActivity activity) {
        this.mActivity = activity;
    }

    protected DriverService getDS() {
        return mActivity.getDS();
    }

    /**
     * The empty hooks below do nothing here; subclasses override the ones their screen needs.
     */
    public void onConnectionStatusUpdated() {
    }

    public void onGPSAccuracyUpdate() {

    }

    public void onCancelTripPassenger(JSONObject message) {
        
    }

    public void onAssignTrip(JSONObject message) {

    }

    public void onPing(JSONObject message) {
        // Answers the server's ping with the current session token; unlike the audio ack, no
        // connection check is made first.
        DriverSocketMessageSender.getInstance(getDS()).pong(getDS().session().token);
    }

    public void onMessagePlayAudio(JSONObject message) {

        // A null activity, service or credentials, or digital radio turned off, drops the message
        // without an ack.
        if (mActivity != null && mActivity.getDS() != null && mActivity.getDS().getCredentials() != null && mActivity.getDS().getCredentials().digitalRadio) {
            PlayAudioMessageParser parser = new PlayAudioMessageParser();
            String filename = parser.parseFilename(message);
            // The ack goes out before playback is queued, using the filename parsed from the same
            // message.
            ackAudioReceived(filename);
            voiceController = DriverApplication.getInstance().getVoiceMessagesController();
            voiceController.onReceiveMessage(filename, parser.parseSender(message), parser.parseData(message), getDS().getCredentials());
        }
    }

    private void ackAudioReceived(String filename) {
        // The ack is sent only while the shared socket connection is up; otherwise it is skipped
        // and not retried.
        if (DriverMessageHandler.mConnection.isConnected())
            DriverSocketMessageSender.getInstance(getDS()).ackAudioReceived(filename, getDS().getCredentials().getId());
    }

    public void onPaymentStarted(JSONObject message) {

        String method;
        String opid;
        // Both "method" and "opid" are required; if either is missing the handler logs and
        // returns, with no ack and no screen change.
        try {
            method = message.getString("method");
            opid = message.getString("opid");
        } catch (JSONException e) {
            Mint.logExceptionMessage("onPaymentStarted", "field 'method' missing in payment start message ", e);
            e.printStackTrace();
            return;
        }

        // The ack echoes the session token, operation id and method, and is sent before the screen
        // shows the payment.
        DriverSocketMessageSender.getInstance(getDS()).ackPaymentMethodReceived(mActivity.getDS().session().token, opid, method);
        mActivity.showPaymentStarted(method);
    }

    public void onCreditTransactionFinished(JSONObject message) {
        String status;
        String amount;
        try {
            // Lower-casing with a fixed locale keeps the result independent of the device
            // language, e.g. "APPROVED" becomes "approved".
            status = message.getString("result").toLowerCase(Locale.US);
            amount = message.getString("amount");
        } catch (JSONException e) {
            // A missing "result" or "amount" still informs the screen, with status "error" and no
            // amount, so it does not wait forever.
            mActivity.showCreditTransactionFinished("error", null);
            Mint.logExceptionMessage("onCreditTransactionFinished", "field 'result' missing in payment start message ", e);
            e.printStackTrace();
            return;
        }
        mActivity.showCreditTransactionFinished(status, amount);
    }

    public void recoverOperation(JSONObject operation) {
        // An operation without "status" is ignored entirely.
        if (operation.has("status")) {
            // Travel state and a location push happen before the status is parsed, so they stay in
            // effect even if parsing fails.
            getDS().setState(FullDriverState.DriverState.INTRAVEL);
            DriverSocketMessageSender.getInstance(getDS()).pushLocation(false);
            try {
                StatusOperation status = StatusOperation.detectTypeOperation(operation.getString("status"));
                // The payment screen opens only for SET_AMOUNT, with mobile payment or the fare
                // calculator active.
                if (status == StatusOperation.SET_AMOUNT && (getDS().getCredentials().hasMobilePayment ||
                        getDS().getCredentials().isFareCalculatorActive)) {
                    mActivity.showPaymentActivity(operation);
                } else {
                    // A trip screen already showing is refreshed in place instead of being
                    // relaunched.
                    if (mActivity instanceof TripActivity)
                        ((TripActivity) mActivity).updateViewOperationStatusBased(operation);
                    // A payment screen stays: its trip is open on the server until the amount is sent.
                    else if (!(mActivity instanceof TripCostActivity || mActivity instanceof SetAmountActivity)) {
                        // Other screens are replaced by a trip screen built from the operation and
                        // then finished, so Back does not return to them.
                        Intent intent = new Intent(mActivity, TripActivity.class);
                        DriverTrip trip = new DriverTrip(operation);
                        try {
                            intent.putExtras(trip.toBundle());
                            mActivity.startActivity(intent);
                            mActivity.finish();
                        } catch (NullPointerException e) {
                            // If a NullPointerException is thrown here, it is logged and the
                            // current screen stays open.
                            e.printStackTrace();
                            Mint.logExceptionMessage("recoverOperation", "operation not recovered", e);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * "SMS_code" takes precedence over "SMS_content"; with neither the text is empty, and the
     * sender stays null when "sender_name" is absent.
     */
    public void showSms(JSONObject sms) {
        try {
            String smsContent = "";
            String sender = null;
            if (sms.has("SMS_code")) {
                String code = sms.getString("SMS_code");
                smsContent = decodeSmsCode(code);
            } else if (sms.has("SMS_content")) {
                smsContent = sms.getString("SMS_content");
            }
            if (sms.has("sender_name")) {
                sender = sms.getString("sender_name");
            }
            mActivity.showSms(smsContent, sender);

        } catch (JSONException e) {
            Log.d(TAG, "Invalid SMS JSON: " + sms.toString());
            Mint.logException(e);
        }
    }

    /**
     * Compares the code with each SmsType's string form; e.g. a code equal to WAIT yields the
     * wait_five_min text, and an unknown code yields "".
     */
    public String decodeSmsCode(String code) {
        String out = "";

        if (code.equals(SmsType.ON_MY_WAY.toString())) {
            out = getString(R.string.on_my_way);
        }
        if (code.equals(SmsType.OK.toString())) {
            out = getString(R.string.ok_login);
        }
        if (code.equals(SmsType.WAIT.toString())) {
            out = getString(R.string.wait_five_min);
        }
        if (code.equals(SmsType.WAITING.toString())) {
            out = getString(R.string.i_am_waiting);
        }
        return out;
    }

    /**
     * Resolves through the activity, so it needs mActivity to be set.
     */
    protected String getString(int resId) {
        return mActivity.getString(resId);
    }
}
