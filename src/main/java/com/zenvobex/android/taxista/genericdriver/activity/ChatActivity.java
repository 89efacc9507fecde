/*
 * Shows the company chat and sends text to it. onCreate connects the socket and loads the message
 * list with getIrc, showing a spinner meanwhile. Each message becomes a "sender: text" string in a
 * plain string adapter. showMessage appends socket messages as they arrive. send_OnClick
 * broadcasts the typed text over the socket and adds the driver's own line locally, without
 * waiting for it to come back.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.Message;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The company's chat channel: the broadcast messages, new ones as they arrive, and a field to send
 * text to every driver of the company.
 */
public class ChatActivity extends DriverFragmentActivity {

    @Inject.Content public ListView messages;
    @Inject.Content public EditText message;

    private ArrayAdapter<String> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        messages.setAdapter(mAdapter);

        mController = new DriverActivityController(this);
        DriverMessageHandler.instance().setActivity(this);
        connectSocket();
        // Messages that reach showMessage before this answer are wiped by the clear in onResult.
        loadMessages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        DriverMessageHandler.instance().setActivity(this);
    }

    private void loadMessages() {
        showSpinner();
        dS.getIrc(1, new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                hideSpinner();
                // The server's list (oldest first) replaces whatever arrived meanwhile, as it holds it too.
                mAdapter.clear();
                JSONArray list = result.optJSONArray("messages");
                for (int i = 0; list != null && i < list.length(); i++) {
                    mAdapter.add(row(list.optJSONObject(i)));
                }
            }

            @Override
            public void onError(Throwable error) {
                hideSpinner();
                showError(error);
            }
        });
    }

    // "sender: text"; voice messages (type_message 0) show a word instead of their audio bytes.
    private String row(JSONObject json) {
        // The default of 1 makes a message without type_message count as text; with type_message 0
        // the row shows the chat_audio string.
        String text = json.optInt("type_message", 1) == 0 ? getString(R.string.chat_audio) : json.optString("bytes");
        // A missing sender_name gives an empty string, so the row reads ": text".
        return json.optString("sender_name") + ": " + text;
    }

    @Inject.Listener
    public void send_OnClick(View v) {
        // Trimming makes a whitespace-only entry count as empty, and the trimmed text is what gets
        // sent.
        String text = message.getText().toString().trim();
        if (text.isEmpty()) return;
        // The text stays in the field, so after reconnecting the driver can tap send again.
        if (!DriverMessageHandler.isConnected()) {
            connectSocket();
            withoutConnection();
            return;
        }
        try {
            Credentials cred = dS.getCredentials();
            // Type 1 matches the text case in row(), and the rtaxi id of the stored credentials
            // selects the channel.
            DriverSocketMessageSender.getInstance(dS).broadcastText(
                    new Message().setBytes(text).setFileName("").setTypeMessage(1), cred.getRtaxiId());
            // Local echo of the driver's own line; with first name "Ana" and an empty last name,
            // the trim gives "Ana: hi".
            mAdapter.add((cred.getFirstName() + " " + cred.getLastName()).trim() + ": " + text);
            // Cleared only after the send call returns without throwing.
            message.setText("");
        } catch (Exception e) {
            e.printStackTrace();
            Mint.logException(e);
        }
    }

    /** A messenger/newMessage from the socket. */
    public void showMessage(JSONObject json) {
        // Appended at the bottom, after the loaded list.
        mAdapter.add(row(json));
    }
}
