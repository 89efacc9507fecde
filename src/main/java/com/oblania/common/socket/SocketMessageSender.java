/*
 * Base class for senders of JSON operation messages over a web socket; subclasses supply the
 * connection. createOperationJson builds the opid, status and action fields, and callers such as
 * sendSms add their own fields. sendMessage then adds the user id and session token, logs the
 * message and sends it as text.
 */
package com.oblania.common.socket;

import android.util.Log;

import com.google.gson.JsonObject;
import com.splunk.mint.Mint;
import com.oblania.common.trip.SmsType;
import com.oblania.common.trip.StatusOperation;
import com.oblania.common.users.UserService;

import de.tavendo.autobahn.WebSocketConnection;

abstract public class SocketMessageSender {
	
	private static final String TAG = "SocketMessageSender";

	protected UserService mService;
	
	public SocketMessageSender(UserService service){
		this.mService = service;
	}
	
	protected abstract WebSocketConnection getConnection();
	
	// Adds the session credentials and sends the message over the web socket connection.
	protected void sendMessage(JsonObject message) {
		// The action is logged as a Mint event; toString on the element keeps the JSON quotes
		// around the string.
		if (message.has("action")) {
			Mint.logEvent("WS sent - " + message.get("action").toString());
		}
		try {
			// If user info or the session is null, the exception is reported and the message is
			// still sent, with whatever credentials were added before the failure.
			message.addProperty("validation_id", mService.userInfo().getId());
			message.addProperty("token", mService.session().token);
		} catch (NullPointerException e) {
			Mint.logException(e);
		}
		Log.d(TAG, "SENDING MESSAGE: " + message.toString());
		getConnection().sendTextMessage(message.toString());
	}
	
	protected JsonObject createOperationJson (long opid, StatusOperation status, String action) {
		JsonObject obj = new JsonObject();
		obj.addProperty("opid", opid);
		// The status is sent as its wire string, so ASSIGNED_TAXI is sent as "ASSIGNEDTAXI".
		obj.addProperty("status", status.toString());
		obj.addProperty("action", action);
		return obj;
	}

	public void sendSms(long opid, StatusOperation status, SmsType smsCode){
		JsonObject obj = this.createOperationJson(opid, status, "sendSms");
		obj.addProperty("SMS_code", smsCode.toString());
		sendMessage(obj);
	}
}
