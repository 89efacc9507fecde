/*
 * Receives JSON messages from the driver's WebSocket, sends read receipts for them and routes each
 * action to the screen on display or to that screen's controller. onTextMessage parses the
 * payload, acknowledges messages that carry a message_id, then dispatch maps the action through
 * WebSocketAction.parseAction and calls the matching screen method, followed by sendAck when the
 * server asks for confirmation. The static mConnection is shared by every instance, while
 * mActivity and mController come from setActivity and decide where messages land. onClose handles
 * logout codes, tells the screen, and starts a main-thread retry loop that runs until isConnected
 * turns true.
 */
package com.zenvobex.android.taxista.genericdriver.handler;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.AvailableTripsActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ChatActivity;
import com.zenvobex.android.taxista.genericdriver.activity.DriverActivityController;
import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ProfileActivity;
import com.zenvobex.android.taxista.genericdriver.activity.TripActivity;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.google.gson.JsonObject;
import com.splunk.mint.Mint;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The autobahn connection calls onOpen, onTextMessage and onClose on this handler, so those
 * methods are the only entry points for socket events.
 */
public class DriverMessageHandler extends WebSocketConnectionHandler {
	private static final String TAG = "DRIVER MESSAGE HANDLER";
	/**
	 * Delay in milliseconds between reconnect attempts in reconnect.
	 */
	public static final int RECONNECT_TIMER = 5000;
	/**
	 * Static connection used by isConnected, acknowledge and the reconnect check, whichever
	 * handler instance is in use.
	 */
	public static final WebSocketConnection mConnection = new WebSocketConnection();
    /**
     * Built eagerly, but the constructor is public, so activity and controller state belongs to
     * each instance while the connection does not.
     */
    private static DriverMessageHandler _instance = new DriverMessageHandler();
    /**
     * Screen that receives dispatched messages; while it is null or finishing, dispatch drops
     * every message.
     */
    private DriverFragmentActivity mActivity = null;
    /**
     * Taken from the activity in setActivity; passing null there leaves the previous controller in
     * place.
     */
    private DriverActivityController mController;
    /**
     * Non-null only while a retry loop is scheduled, which stops reconnect from starting a second
     * loop.
     */
    private Handler reconnectHandler;
    private static final String ACK_PUSH_MESSAGE_RECEIVE = "ackPushMessageReceived";
    private static final String ACK_CHAT_RECEIVE = "ackChatReceived";

    public static DriverMessageHandler instance() {
        return _instance;
    }
    
    public DriverMessageHandler(){
    }
    
	@Override
    public void onOpen() {
        Log.d(TAG, "Status: " + "Connected to ");
        // The controller is told first, so its status update still runs if the activity call below
        // throws, for example when no activity is set.
        if(mController != null) mController.onConnectionStatusUpdated();
        try {
	        mActivity.onSocketConnectionOpened();
	    } catch (Exception e) {
	        e.printStackTrace();
	    } 
    }
	
	/**
	 * Posts the first check at once; each run that finds the socket down calls connectSocket and
	 * schedules itself again RECONNECT_TIMER ms later, and the first run that finds it up clears
	 * reconnectHandler so a later close can start a new loop.
	 */
	public void reconnect(){
        if (reconnectHandler == null) {
            Log.d("Reconnecting", "Creating timer");
            reconnectHandler = new Handler(Looper.getMainLooper());
            // Retries the connection every RECONNECT_TIMER ms until it is connected again
            Runnable checkConnection = new Runnable(){
                @Override
                public void run(){
                    if (!DriverMessageHandler.isConnected()){
                        try {
                        	Log.d("Reconnecting", "Trying to reconnect");
                        	mActivity.connectSocket();
                        } catch (Exception e) {
                        	Log.d("Reconnecting", "No connection");
                        }
                        // Rescheduled even when connectSocket threw, so a missing activity does
                        // not end the loop.
                        reconnectHandler.postDelayed (this, RECONNECT_TIMER);
                    }else{
                    	Log.d("Reconnecting", "Already connected");
                        if(reconnectHandler != null) {
                        	reconnectHandler.removeCallbacks(this);
                        	reconnectHandler = null;
                        }
                    }
                }
            };
            reconnectHandler.post(checkConnection);
        }
	}
	
	public static boolean isConnected(){
		return mConnection==null?false:mConnection.isConnected();
	}
    
    @Override
    public void onTextMessage(String payload) {
        Log.d(TAG, "ON TEXT MESSAGE: "+payload);
        
        JSONObject message;
        String action;
        try {
            // Invalid JSON or a missing "action" field is logged to Mint and the message is
            // dropped with no receipt or ack.
            message = new JSONObject(payload);
            action = message.getString("action");
        } catch (JSONException e) {
            e.printStackTrace();
            Mint.logException(e);
            return;
        }

        // The read receipt goes out before dispatch, so the server gets it even when dispatch
        // throws or the screen is finishing.
        try {
            if (message.has("message_id")) acknowledge(message); //Si tiene ID se confirma a WS que se leyo
            dispatch(action, message);
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }
    
    /**
     * Sends a messenger/ReadMessage reply over mConnection directly, unlike sendAck, which goes
     * through DriverSocketMessageSender and only runs when confirmation is requested.
     */
    private void acknowledge(JSONObject message){
        Log.d(TAG, " ACKNOWLEDGE >>>>> "
                + message.toString());
        String messageId = "";
        try {
            messageId = message.getString("message_id");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        JsonObject obj = new JsonObject();
        obj.addProperty("message_id", messageId);
        obj.addProperty("action", "messenger/ReadMessage");
        mConnection.sendTextMessage(obj.toString());
    }

    /**
     * Screen calls guarded by instanceof do nothing on other screens, but the sendAck after them
     * still runs, so the message is confirmed either way.
     */
    private void dispatch(final String action, final JSONObject message){
        Mint.logEvent("WS recd. - "+action);
        if (mActivity != null && !mActivity.isFinishing()) {
        // Unrecognised actions come back as UNKNOWN and fall into an empty branch.
        switch (DriverMessageHandler.WebSocketAction.parseAction(action)) {
            case NEW_TRIP:
                if(mActivity instanceof MainActivity)
                	((MainActivity) mActivity).showNewTrip(message);
                sendAck(message,ACK_PUSH_MESSAGE_RECEIVE);
                break;
            case ACCEPT_TRIP:
            	if(mActivity instanceof AvailableTripsActivity) ((AvailableTripsActivity) mActivity).onAssignTrip(message);
            	else { mController.onAssignTrip(message); }
                sendAck(message, ACK_PUSH_MESSAGE_RECEIVE);
                break;
            case ANOTHER_DRIVER_ASSIGNED:
                if(mActivity instanceof MainActivity)
                	((MainActivity) mActivity).anotherDriverAssigned(message);
                break;
            case RING_USER:
                if(mActivity instanceof TripActivity)
                	((TripActivity) mActivity).onRingUser(message);
                sendAck(message, ACK_PUSH_MESSAGE_RECEIVE);
                break;
            case HOLDING_USER:
                if(mActivity instanceof TripActivity)
                	((TripActivity) mActivity).onHoldingUser(message);
                sendAck(message, ACK_PUSH_MESSAGE_RECEIVE);
                break;
            case IN_TRANSACTION_TRIP:
                if(mActivity instanceof TripActivity)
                	((TripActivity) mActivity).onInTransactionTrip(message);
                sendAck(message, ACK_PUSH_MESSAGE_RECEIVE);
                break;
            case FINISH_TRIP:
                if(mActivity instanceof TripActivity)
                	((TripActivity) mActivity).onFinishTrip(message);
                sendAck(message, ACK_PUSH_MESSAGE_RECEIVE);
                break;
            case SET_AMOUNT:
                mActivity.onSetAmount(message);
                sendAck(message,ACK_PUSH_MESSAGE_RECEIVE);
                break;
            case CANCEL_TRIP:
                // This checks the raw action, prefix included: "passenger/..." or "company/..."
                // goes to the controller, and everything else goes to the trip screen, if shown.
                if (!action.contains("passenger") && !action.contains("company")) {
                    if(mActivity instanceof TripActivity) ((TripActivity) mActivity).cancelTrip(message);
                } else {
                    mController.onCancelTripPassenger(message);
                }
                sendAck(message,ACK_PUSH_MESSAGE_RECEIVE);
                break;
            case PAYMENT_STARTED:
            	// This branch and the audio, credit and ping branches call mController with no
            	// null check, so a null controller throws here and onTextMessage catches and logs
            	// it.
            	mController.onPaymentStarted(message);
                break;
            case SEND_SMS:
            	try {
                	// Reads the full raw action again: "driver/sendSms" is ignored, while
                	// "passenger/sendSms" is shown by the controller; both map to SEND_SMS.
                	String strMessage = message.getString("action");
                	if(!strMessage.contains("driver")) mController.showSms(message);
            	} catch (JSONException e) {
					e.printStackTrace();
				}
                break;
            case GET_OPERATION:
                // Only this controller call is null-guarded; the recovered operation is not
                // acknowledged.
                if (mController != null) {
                	mController.recoverOperation(message);
                }
                break;
            case PARKING:
                if(mActivity instanceof MainActivity)
                	((MainActivity) mActivity).onParkingNotification(message);
                break;
            case RESET_AMOUNT:
                mActivity.showPaymentActivity(message);
                break;
            case ALERT_NEW_AUDIO:
            	mController.onMessagePlayAudio(message);
                break;
            case ALERT_NEW_AUDIO_BROADCAST:
            	mController.onMessagePlayAudio(message);
                break;
            case CREDIT_TRANSACTION_FINISHED:
            	mController.onCreditTransactionFinished(message);
                break;
            case PING:
            	mController.onPing(message);
                break;
            case FARE_CALCULATOR:
                if (mActivity instanceof TripActivity) {
                	((TripActivity) mActivity).onFareCalculator(message);
                }
                break;
            case NEW_OPERATIONS:
                Log.d("NEW OPERATIONS", " DATA >>>>> " + message.toString());
                if(mActivity instanceof MainActivity){
                    ((MainActivity)mActivity).updateAvailableTripsBadgeBySocket(message);
                }
                sendAck(message,ACK_PUSH_MESSAGE_RECEIVE);
                break;
            case NEW_MESSAGE:
            	// Chat messages go to the open chat screen, and otherwise to notifyMessage, which
            	// plays audio or shows a toast; either way they are confirmed with ackChatReceived
            	// rather than the push ack.
            	if(mActivity instanceof ChatActivity) {
            		((ChatActivity) mActivity).showMessage(message);
            	}else{
            		try {
						notifyMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
					}
            	}
                sendAck(message,ACK_CHAT_RECEIVE);
                break;
            case ACCEPT_QUEUE:
            	if(mActivity instanceof AvailableTripsActivity) {
            		// The text comes from string resources on the current screen before the list
            		// refreshes in the background.
            		mActivity.showMessage(mActivity.getResources().getString(R.string.new_car_auction));
            		((AvailableTripsActivity) mActivity).refreshInBackGround();
            	}
                break;
            case JOIN_TO_QUEUE:
            	if(mActivity instanceof AvailableTripsActivity) mActivity.showMessage(mActivity.getResources().getString(R.string.you_join_the_queue));
                break;
            case UNKNOWN:
                break;
            case CREDIT_CARD_PAYMENT_COMPLETED:
            	mActivity.onCreditCardPaymentCompleted(message);
            	sendAck(message, ACK_PUSH_MESSAGE_RECEIVE);
            default:
                break;
        }
        } else {
            Log.e(TAG, "Activity " + mActivity + " is null or finishing, can't deliver message");
        }
    }

    /**
     * Confirms only when message_need_confirmation is true; if that key or message_id is missing,
     * getBoolean or getString throws, the exception is caught, and no ack is sent.
     */
    public void sendAck(JSONObject message, String actionAck) {
        try {
            DriverService dS = mActivity.getDS();
            if (message.getBoolean("message_need_confirmation")) {
                DriverSocketMessageSender.getInstance(dS).ackDriver(message.getString("message_id"),actionAck);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    
    public void notifyMessage(JSONObject json){
		try {
			// type_message and sender_id must both be ints; if either is missing, getInt throws,
			// the catch below swallows it, and nothing is played or shown.
			int type = json.getInt("type_message");
			json.getInt("sender_id");
			// type_message 0 is handled as audio, and any other type shows a short toast with sender_name.
			if(type == 0) {
				mController.onMessagePlayAudio(json);
			}else{
				Toast.makeText(mActivity, "Mensaje nuevo de " + json.getString("sender_name"), Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void onClose(int code, final String reason) {
        Log.d("CLOSED"," >>>>>>>>>>>> "+code+" - "+reason);
        if(mController != null) mController.onConnectionStatusUpdated();
        switch (code) {
            case 3000:
                logout();
                break;
            case 3001:
                // For 3001, TripActivity and MainActivity use their own handler instead of the
                // plain logout, and screens of any other type are left as they are.
                if(mActivity!=null&&mActivity instanceof TripActivity) 
                	((TripActivity) mActivity).logoutAttack();
                else if(mActivity!=null&&mActivity instanceof MainActivity) 
                	((MainActivity) mActivity).logoutAttack();
                else if(mActivity!=null&&mActivity instanceof ProfileActivity) 
                	((ProfileActivity) mActivity).logout();
                break;
        }
        try {
        	assert mActivity != null;
        	// When mActivity is null this call throws and is caught, so the method still goes on
        	// to reconnect.
        	mActivity.onSocketConnectionClosed();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        // Runs after every close, logout codes included, and starts no second loop while one is
        // already pending.
        reconnect();
    }

    /**
     * Only the three listed screen types react; instanceof is false for null, so no activity means
     * no action.
     */
    private void logout(){
    	if(mActivity!=null&&mActivity instanceof TripActivity) ((TripActivity) mActivity).logout();
        else if(mActivity!=null&&mActivity instanceof MainActivity) mActivity.logout();
        else if(mActivity!=null&&mActivity instanceof ProfileActivity) mActivity.logout();
    }
    
    public Activity getActivity() {
        return mActivity;
    }

    /**
     * Callers switch the message target with this; the controller is refreshed only for a non-null
     * activity.
     */
    public void setActivity(DriverFragmentActivity mActivity) {
        this.mActivity = mActivity;
        if(mActivity != null) mController = this.mActivity.getController();
    }
    
    /**
     * Turns the server's action strings into the enum that dispatch switches on.
     */
    public static final class WebSocketAction {
        public enum ACTIONS {
            NEW_TRIP,
            ACCEPT_TRIP,
            ANOTHER_DRIVER_ASSIGNED,
            RING_USER,
            HOLDING_USER,
            IN_TRANSACTION_TRIP,
            FINISH_TRIP,
            CANCEL_TRIP,
            SET_AMOUNT,
            PAYMENT_STARTED,
            SEND_SMS,
            GET_OPERATION,
            PARKING,
            RESET_AMOUNT,
            ALERT_NEW_AUDIO,
            ALERT_NEW_AUDIO_BROADCAST,
            CREDIT_TRANSACTION_FINISHED,
            PING,
            FARE_CALCULATOR,
            NEW_OPERATIONS,
            UNKNOWN,
            NEW_MESSAGE,
            ACCEPT_QUEUE,
            JOIN_TO_QUEUE,
            CREDIT_CARD_PAYMENT_COMPLETED
        }

        /**
         * Keeps the part after the first "/" and then turns camelCase into UPPER_SNAKE_CASE:
         * "passenger/cancelTrip" gives "cancelTrip", then "cancel_Trip", then CANCEL_TRIP.
         */
        public static ACTIONS parseAction(String receivedAction) {
        	
        	// The map is rebuilt on every call, and its keys are the UPPER_SNAKE forms the
        	// conversion below produces.
        	final HashMap<String, ACTIONS> actionsAdapter = new HashMap<String, ACTIONS>() {{
                put("NEW_TRIP", ACTIONS.NEW_TRIP);
                put("ACCEPT_TRIP", ACTIONS.ACCEPT_TRIP);
                put("ANOTHER_DRIVER_ASSIGNED", ACTIONS.ANOTHER_DRIVER_ASSIGNED);
                put("RING_USER", ACTIONS.RING_USER);
                put("HOLDING_USER", ACTIONS.HOLDING_USER);
                put("IN_TRANSACTION_TRIP", ACTIONS.IN_TRANSACTION_TRIP);
                put("FINISH_TRIP", ACTIONS.FINISH_TRIP);
                put("CANCEL_TRIP", ACTIONS.CANCEL_TRIP);
                put("SET_AMOUNT", ACTIONS.SET_AMOUNT);
                put("PAYMENT_STARTED", ACTIONS.PAYMENT_STARTED);
                put("SEND_SMS", ACTIONS.SEND_SMS);
                put("GET_OPERATION", ACTIONS.GET_OPERATION);
                put("PARKING", ACTIONS.PARKING);
                put("RESET_AMOUNT", ACTIONS.RESET_AMOUNT);
                put("ALERT_NEW_AUDIO", ACTIONS.ALERT_NEW_AUDIO);
                put("ALERT_NEW_AUDIO_BROADCAST", ACTIONS.ALERT_NEW_AUDIO_BROADCAST);
                put("CREDIT_TRANSACTION_FINISHED", ACTIONS.CREDIT_TRANSACTION_FINISHED);
                put("FARE_CALCULATOR", ACTIONS.FARE_CALCULATOR);
                put("NEW_OPERATIONS", ACTIONS.NEW_OPERATIONS);
                put("PING", ACTIONS.PING);
                put("NEW_MESSAGE", ACTIONS.NEW_MESSAGE);
                put("ACCEPT_QUEUE", ACTIONS.ACCEPT_QUEUE);
                put("JOIN_TO_QUEUE", ACTIONS.JOIN_TO_QUEUE);
                put("CREDIT_CARD_PAYMENT_COMPLETED", ACTIONS.CREDIT_CARD_PAYMENT_COMPLETED);
            }};
            try{
                // Only the second segment is kept: "a/b/c" gives "b", and "a/" throws
                // ArrayIndexOutOfBoundsException, which is caught and leaves "a/" unchanged, so it
                // maps to UNKNOWN.
                if(receivedAction.contains("/")) receivedAction = receivedAction.split("/")[1];
            }catch(Exception e){
                e.printStackTrace();
            }
            finally{
                // camelCase -> UPPER_SNAKE_CASE
                receivedAction = receivedAction.replaceAll("(.)(\\p{Upper})", "$1_$2").toUpperCase();
            }

            // Any string that is not a key gives UNKNOWN, which dispatch ignores without sending
            // an ack.
            return actionsAdapter.containsKey(receivedAction) ?
                    actionsAdapter.get(receivedAction) : ACTIONS.UNKNOWN;
        }
    }

}
