/*
 * Robolectric tests of the radio on MainActivity: holding the mic records and sends, incoming
 * voice messages are acknowledged and played one after another, and the mic is off while one
 * plays. Each test brings ANA online through TestHost. ShadowMediaPlayer gets a media info
 * provider that notes which cache files are played and gives each one a 10 s duration. The tests
 * therefore advance the main looper by 11 s to finish a playback.
 */
package com.zenvobex.android.taxista.genericdriver;

import static com.zenvobex.android.taxista.genericdriver.TestHost.ANA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;

import com.zenvobex.android.taxista.genericdriver.activity.MainActivity;
import com.zenvobex.android.taxista.genericdriver.views.RecordButton;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {
	/**
	 * A value unique to this run, used in file contents and names so each test matches only its
	 * own data.
	 */
	private final String mark = "" + System.nanoTime();
	/**
	 * File paths in the order they first played; a path is added only once.
	 */
	private final List<String> played = new ArrayList<>();
	private TaxiServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = TestHost.reset();
		main = TestHost.online(ANA, "secret1");
		// Every stored voice file plays for 10 s; the files played are noted, each once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			// Compares the data source with each file now in the cache dir, so only cache files
			// are recorded.
			for (File f : main.getCacheDir().listFiles()) {
				if (ds.equals(DataSource.toDataSource(f.getPath())) && !played.contains(f.getPath())) played.add(f.getPath());
			}
			return new ShadowMediaPlayer.MediaInfo(10000, 0);
		});
	}

	private void touch(int action, long heldMs) {
		// obtain takes down time 0, event time heldMs, the action, x 0, y 0 and meta state 0; an
		// ACTION_UP with heldMs 1500 means the press lasted 1.5 s.
		main.mic.dispatchTouchEvent(MotionEvent.obtain(0, heldMs, action, 0, 0, 0));
	}

	private String voice(String action, String file, String text) {
		// The text is sent under both "data" and "bytes", the two keys
		// PlayAudioMessageParser.parseData accepts for the content.
		String data = Base64.getEncoder().encodeToString(text.getBytes());
		server.send(ANA, "{action:'" + action + "',filename:'" + file + "',sender:'Central',sender_id:1,type_message:0,data:'" + data
				+ "',bytes:'" + data + "'}");
		// Returns the file name so the caller can wait for the ack that names it.
		return file;
	}

	@Test
	public void heldMicSendsTheRecording() throws Exception {
		// 101 is ANA's id after login; the recording's sent bytes are expected to equal this
		// file's contents.
		File file = new File(main.getCacheDir(), "driver101.3gp");
		touch(MotionEvent.ACTION_DOWN, 0);
		assertEquals(RecordButton.RECORDING, main.mic.getState());
		Files.write(file.toPath(), mark.getBytes()); // what the microphone recorded
		touch(MotionEvent.ACTION_UP, 1500);
		// Passes only when the broadcast's "bytes" field is exactly the file's bytes in Base64.
		TestHost.awaitSent(ANA, "driver/AlertNewAudioBroadcast", "bytes", Base64.getEncoder().encodeToString(mark.getBytes()));
		assertEquals(RecordButton.SUCCESS, main.mic.getState());

		// A short tap drops the recording.
		touch(MotionEvent.ACTION_DOWN, 0);
		Files.write(file.toPath(), mark.getBytes());
		// A 300 ms press brings the button back to NORMAL and must delete the file instead of
		// sending it.
		touch(MotionEvent.ACTION_UP, 300);
		assertEquals(RecordButton.NORMAL, main.mic.getState());
		assertFalse(file.exists());
	}

	@Test
	public void voiceMessagesAreAckedAndPlayedInTurn() throws Exception {
		// Each ack is awaited before the next message is sent, so the two messages arrive in
		// order.
		TestHost.awaitSent(ANA, "ackMessageReceived", "filename", voice("company/alertNewAudio", "a" + mark, "uno"));
		TestHost.awaitSent(ANA, "ackMessageReceived", "filename", voice("company/alertNewAudio", "b" + mark, "dos"));
		// Only the first has played so far; the second waits in the queue while the first's 10 s
		// run.
		assertEquals(1, played.size());
		assertEquals("uno", new String(Files.readAllBytes(new File(played.get(0)).toPath())));
		// 11 s is past the 10 s duration, so the first playback ends and the second one starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(2, played.size());
		assertEquals("dos", new String(Files.readAllBytes(new File(played.get(1)).toPath())));
	}

	@Test
	public void micIsOffWhileAMessagePlays() {
		// A chat voice message off the chat screen plays like a radio message.
		TestHost.awaitSent(ANA, "ackMessageReceived", "filename", voice("messenger/newMessage", "c" + mark, "tres"));
		assertEquals(1, played.size());
		// The mic button is disabled while the message plays.
		assertFalse(main.mic.isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		// Once the 10 s playback has ended, the button is enabled again.
		assertTrue(main.mic.isEnabled());
	}
}
