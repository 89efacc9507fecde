/*
 * Turns a received Base64 voice message into a file in the app cache and adds its path to the
 * application's play queue. It then asks the radio controller, if there is one, to play the next
 * file in the queue. Empty or null data is ignored, and a failed decode or write deletes the file
 * and returns before the queue is touched, so only fully written files are queued.
 */
package com.zenvobex.android.taxista.genericdriver.audio;

import android.content.Context;
import android.util.Base64;

import com.oblania.common.audio.RadioController;
import com.splunk.mint.Mint;
import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stores received voice messages in the cache dir and queues them for the radio to play.
 */
public class VoiceMessagesController {

    /**
     * Static and atomic, so every instance and thread draws a distinct number within the process.
     */
    private static final AtomicInteger sCounter = new AtomicInteger();
    private final Context mContext;

    public VoiceMessagesController(Context context) {
        mContext = context;
    }

    public void onReceiveMessage(String filename, String sender, String data, Credentials cred) {
        if (data == null || data.isEmpty()) return;
        // Senders reuse one file name, so a counter keeps queued messages apart.
        String name = filename == null ? "" : new File(filename).getName();
        // Example: counter value 3 with "x.3gp" gives "voice3_x.3gp", and with no name gives
        // "voice3_message.3gp".
        File file = new File(mContext.getCacheDir(), "voice" + sCounter.incrementAndGet() + "_" + (name.isEmpty() ? "message.3gp" : name));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(data, Base64.DEFAULT));
        } catch (Exception e) {
            Mint.logException(e);
            // Removes whatever part was written, so no half-written file stays in the cache.
            file.delete();
            return;
        }
        DriverApplication app = DriverApplication.getInstance();
        app.getPlayQueue().add(file.getAbsolutePath());
        RadioController controller = app.getRadioStateMachine().getController();
        // Without a controller the file just stays in the queue until playNext is called.
        if (controller != null) controller.playNext();
    }
}
