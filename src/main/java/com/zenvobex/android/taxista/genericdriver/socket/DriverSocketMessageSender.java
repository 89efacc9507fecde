/*
 * Sends the driver's side of the realtime protocol as JSON over the websocket held in
 * DriverMessageHandler.mConnection. Trip-state messages start from the inherited
 * createOperationJson with an operation id, a status and an action path, gain extra fields, and go
 * out through the inherited sendMessage. Location updates and pongs skip that path and write
 * DriverService's JSON text straight to the socket. Chat messages go either to one contact or as a
 * broadcast, and both are sent only while the socket is connected. Several methods cast mService
 * to DriverService, so those methods need an instance built with a DriverService.
 */
package com.zenvobex.android.taxista.genericdriver.socket;

import android.util.Log;

import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.Audio;
import com.zenvobex.android.taxista.genericdriver.model.Contact;
import com.zenvobex.android.taxista.genericdriver.model.Message;
import com.google.gson.JsonObject;
import com.oblania.common.socket.SocketMessageSender;
import com.oblania.common.trip.StatusOperation;
import com.oblania.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

import java.io.File;
import java.util.Locale;

public class DriverSocketMessageSender extends SocketMessageSender {
    private final static String TAG = "SOCKET MESSAGE SENDER";

    /**
     * Created on the first getInstance call and then reused, so later calls ignore their service
     * argument.
     */
    private static DriverSocketMessageSender mInstance;

    /**
     * Instances made here are separate from the one getInstance hands out.
     */
    public DriverSocketMessageSender(UserService service) {
        super(service);
    }

    public static DriverSocketMessageSender getInstance(DriverService service) {
        if(mInstance==null) {
            mInstance = new DriverSocketMessageSender(service);
        }
        return mInstance;
    }

    @Override
    protected WebSocketConnection getConnection() {
        // Every send in this class reads this static field at call time, so a connection replaced
        // by the handler is picked up without rebuilding the sender.
        return DriverMessageHandler.mConnection;
    }

    public static boolean isConnected() {
        return DriverMessageHandler.mConnection.isConnected();
    }

    /**
     * During a trip the message also carries DriverService's current operation id. The text is
     * written without a connection check.
     */
    public void pushLocation(double lat, double lon, boolean isInATrip){
        DriverService driverService = (DriverService) mService;
        if(!isInATrip) {
            String locationMessage = driverService.getLocationJson(lat, lon, false);
            getConnection().sendTextMessage(locationMessage);
        } else {
            String locationMessage = driverService.getLocationJson(lat, lon, true, driverService.getOpId());
            getConnection().sendTextMessage(locationMessage);
        }
    }

    /**
     * Same as the coordinate version, but DriverService supplies the location itself.
     */
    public void pushLocation(boolean isInATrip) {
        Log.d(TAG, " >>> PUSH LOCATION");

        DriverService driverService = (DriverService) mService;
        if(!isInATrip) {
            String locationMessage = driverService.getLocationJson(false);
            getConnection().sendTextMessage(locationMessage);
        } else {
            String locationMessage = driverService.getLocationJson(true, driverService.getOpId());
            getConnection().sendTextMessage(locationMessage);
        }
    }

    /**
     * The estimated time is always sent as the string "300", and the operation id is added as a
     * decimal string next to the driver's email.
     */
    public void assignTrip(long opid) {
        JsonObject jsonObject = createOperationJson(opid, StatusOperation.ASSIGNED_TAXI, "driver/AssignTrip");
        jsonObject.addProperty("email", mService.userInfo().getEmail());
        jsonObject.addProperty("opid", Long.toString(opid));
        jsonObject.addProperty("timeEstimated", Integer.toString(300));
        sendMessage(jsonObject);
    }

    /**
     * Same message shape as joinToQueue, differing only in the action path.
     */
    public void addToQueue(long opid) {
        JsonObject jsonObject = createOperationJson(opid, StatusOperation.ASSIGNED_TAXI, "driver/addToQueue");
        jsonObject.addProperty("operation_id", Long.toString(opid));
        sendMessage(jsonObject);
    }

    public void joinToQueue(long opid) {
        JsonObject jsonObject = createOperationJson(opid, StatusOperation.ASSIGNED_TAXI, "driver/joinToQueue");
        jsonObject.addProperty("operation_id", Long.toString(opid));
        sendMessage(jsonObject);
    }

    /**
     * Marks the operation COMPLETED and attaches the fare, the extra-charge detail text and the
     * driver id.
     */
    public void setAmount(long opId, double amount, String detail, String driverId) {
        JsonObject jsonObject = createOperationJson(opId, StatusOperation.COMPLETED, "driver/SetAmount");
        jsonObject.addProperty("driver", driverId);
        // Formatted in the US locale, so the server always gets Latin digits and a dot: 7.5 is
        // sent as "7.50".
        jsonObject.addProperty("amount", String.format(Locale.US, "%.2f", amount).replace(",", "."));
        jsonObject.addProperty("additionals", detail);
        sendMessage(jsonObject);
    }

    public void acceptTrip(long opid) {
        JsonObject jsonObject = createOperationJson(opid, StatusOperation.ASSIGNED_TAXI, "driver/AcceptTrip");
        jsonObject.addProperty("email", mService.userInfo().getEmail());
        sendMessage(jsonObject);
    }

    /**
     * The reason must be non-null; an empty reason leaves the field out of the message entirely.
     */
    public void cancelTrip(long opid, String reason) {
        JsonObject jsonObject = createOperationJson(opid, StatusOperation.CANCELED, "driver/CancelTrip");
        if (!reason.isEmpty())
            jsonObject.addProperty("reason", reason);

        sendMessage(jsonObject);
    }

    /**
     * Uses the same HOLDING_USER status as atTripOrigin and differs only in the action path.
     */
    public void ringUser(long opId) {
        JsonObject jsonObject = createOperationJson(opId, StatusOperation.HOLDING_USER, "driver/RingUser");
        sendMessage(jsonObject);
    }

    public void atTripOrigin(long opId) {
        JsonObject jsonObject = createOperationJson(opId, StatusOperation.HOLDING_USER, "driver/HoldingUser");
        sendMessage(jsonObject);
    }

    public void passengerOnBoard(long opId) {
        JsonObject jsonObject = createOperationJson(opId, StatusOperation.IN_TRANSACTION, "driver/InTransactionTrip");
        sendMessage(jsonObject);
    }

    public void finishTrip(long opId) {
        JsonObject jsonObject = createOperationJson(opId, StatusOperation.COMPLETED, "driver/FinishTrip");
        sendMessage(jsonObject);
    }

    /**
     * Sent without the connection check used by the payment and chat messages.
     */
    public void ackAudioReceived(String filename, String driverId){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("action", "ackMessageReceived");
        jsonObject.addProperty("id", driverId);
        jsonObject.addProperty("filename", filename);
        sendMessage(jsonObject);
    }

    public void ackPaymentMethodReceived(String token, String opid, String method) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("action", "PaymentStarted");
        jsonObject.addProperty("token", token);
        jsonObject.addProperty("opid", opid);
        // When the socket is down the acknowledgement is dropped, not queued.
        if (getConnection().isConnected())
            sendMessage(jsonObject);
    }

    /**
     * The action name comes from the caller, so one method serves every acknowledgement type, each
     * keyed by message id.
     */
    public void ackDriver(String messageId, String ackAction){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("action", ackAction);
        jsonObject.addProperty("id", messageId);
        super.sendMessage(jsonObject);
    }

    public void getOperation() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("action", "getOperation");
        sendMessage(jsonObject);
    }

    /**
     * Sends DriverService's pong JSON as raw text, without a connection check.
     */
    public void pong(String token) {
        DriverService driverService = (DriverService) mService;
        String pongDriverJson = driverService.pongDriverJson();
        getConnection().sendTextMessage(pongDriverJson);
    }

    /**
     * For text, the message body travels in the bytes field, and the file name is left empty.
     */
    public void sendText(Contact to, String text, String rtaxiId) {
        Message message = new Message();
        // type_message 1: text
        message.setBytes(text).setFileName("").setTypeMessage(1);
        sendMessage(to, message, rtaxiId);
    }

    /**
     * Only the file's name, not its directory, is sent; "/sdcard/rec/a.3gp" goes out as "a.3gp".
     */
    public void sendAudio(Contact to, String filepath, String rtaxiId) {
        final File file = new File(filepath);
        String bytes = Audio.getAudioFileBytes(filepath);
        Message message = new Message();
        // type_message 0: voice
        message.setBytes(bytes).setFileName(file.getName()).setTypeMessage(0);
        sendMessage(to, message, rtaxiId);
    }

    /**
     * A direct message uses type 1 and names the receiver and its user type, while the sender's
     * user type is fixed at 1.
     */
    private void sendMessage(Contact to, Message message, String rtaxiId){
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("action", "SendMessage");
        jsonObject.addProperty("sender_id", Utils.getUserSession().getId());
        jsonObject.addProperty("type_user_sender", 1);
        jsonObject.addProperty("type", 1);
        jsonObject.addProperty("receiver_id", to.getId());
        jsonObject.addProperty("type_user_receiver", to.getTypeUser());
        jsonObject.addProperty("rtaxi_id", rtaxiId);
        jsonObject.addProperty("filename", message.getFileName());
        jsonObject.addProperty("bytes", message.getBytes());
        jsonObject.addProperty("type_message", message.getTypeMessage());

        if (getConnection().isConnected())
            sendMessage(jsonObject);
    }

    /**
     * The caller's Message is sent as given, so the caller sets its type and body.
     */
    public void broadcastText(Message text, String rtaxiId){
        sendBroadcastMessage(text, rtaxiId);
    }

    public void broadcastAudio(String filepath, String rtaxiId) {
        final File file = new File(filepath);
        Message message = new Message();
        message.setBytes(Audio.getAudioFileBytes(filepath)).setFileName(file.getName()).setTypeMessage(0);
        sendBroadcastMessage(message, rtaxiId);

    }

    /**
     * A broadcast uses type 0, names no receiver, and uses the "type_user" key instead of
     * "type_user_sender". It is logged only when actually sent.
     */
    private void sendBroadcastMessage(Message message, String rtaxiId) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("action", "SendMessage");
        jsonObject.addProperty("sender_id", Utils.getUserSession().getId());
        jsonObject.addProperty("type", 0);
        jsonObject.addProperty("type_user", 1);
        jsonObject.addProperty("rtaxi_id", rtaxiId);
        jsonObject.addProperty("filename", message.getFileName());
        jsonObject.addProperty("bytes", message.getBytes());
        jsonObject.addProperty("type_message", message.getTypeMessage());

        if (getConnection().isConnected()) {
            sendMessage(jsonObject);
            Log.d("SENDER IRC MESSAGE >> ", "SOCKET - " + jsonObject.toString());
        }
    }
}
