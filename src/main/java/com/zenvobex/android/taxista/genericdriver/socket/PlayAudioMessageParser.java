package com.zenvobex.android.taxista.genericdriver.socket;

import org.json.JSONObject;

/**
 * Reads the voice fields of alertNewAudio / alertNewAudioBroadcast / chat newMessage JSON.
 */
public class PlayAudioMessageParser {

    public String parseFilename(JSONObject message) {
        return first(message, "filename");
    }

    public String parseSender(JSONObject message) {
        return first(message, "sender", "sender_name");
    }

    public String parseData(JSONObject message) {
        return first(message, "data", "bytes");
    }

    // Value of the first key present, "" when none is.
    private static String first(JSONObject message, String... keys) {
        if (message == null) return "";
        for (String key : keys) {
            if (message.has(key) && !message.isNull(key)) return message.optString(key);
        }
        return "";
    }
}
