package com.oblania.common.audio;

import com.google.gson.JsonObject;
import com.oblania.common.users.UserService;
import com.splunk.mint.Mint;
import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.model.Audio;

import de.tavendo.autobahn.WebSocketConnection;

import java.io.File;

/**
 * Sends a recorded voice message to the driver's rtaxi as a broadcast over the web socket.
 */
public class AudioBroadcaster {

    private final String mDriverId;
    private final String mAction;
    private final String mRtaxiId;
    private final WebSocketConnection mConnection;

    // url is not used: voice messages go over the socket connection.
    public AudioBroadcaster(String url, String driverId, String action, String rtaxiId, WebSocketConnection connection) {
        mDriverId = driverId;
        mAction = action;
        mRtaxiId = rtaxiId;
        mConnection = connection;
    }

    // Returns whether the message went out (false when disconnected or the file is missing/empty).
    public boolean send(String filePath) {
        if (mConnection == null || !mConnection.isConnected() || filePath == null) return false;
        String bytes = Audio.getAudioFileBytes(filePath);
        if (bytes.isEmpty()) return false;
        JsonObject json = new JsonObject();
        json.addProperty("action", mAction);
        json.addProperty("sender_id", mDriverId);
        json.addProperty("sender", mDriverId);
        json.addProperty("type", 0);
        json.addProperty("type_user", 1);
        json.addProperty("rtaxi_id", mRtaxiId);
        json.addProperty("filename", new File(filePath).getName());
        json.addProperty("bytes", bytes);
        json.addProperty("type_message", 0);
        try {
            UserService service = DriverServiceImpl.getInstance(DriverApplication.getInstance());
            json.addProperty("validation_id", service.userInfo().getId());
            json.addProperty("token", service.session().token);
        } catch (RuntimeException e) {
            Mint.logException(e);
        }
        try {
            mConnection.sendTextMessage(json.toString());
            return true;
        } catch (RuntimeException e) {
            Mint.logException(e);
            return false;
        }
    }
}
