// Small working replacement for the web socket connection, written for this project on top of
// Java-WebSocket: one client per connect, handler callbacks posted to the main looper.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection {
	private static final String TAG = "WebSocketConnection";
	private volatile Client mClient;

	public synchronized void connect(String uri, WebSocketConnectionHandler handler, WebSocketOptions options)
			throws WebSocketException {
		if (mClient != null && !mClient.mDone) {
			throw new WebSocketException("already connecting or connected");
		}
		URI u;
		try {
			u = new URI(uri);
		} catch (URISyntaxException e) {
			throw new WebSocketException("bad URI: " + uri);
		}
		if (u.getHost() == null || !("ws".equals(u.getScheme()) || "wss".equals(u.getScheme()))) {
			throw new WebSocketException("bad URI: " + uri);
		}
		mClient = new Client(u, handler, options.getMaxMessagePayloadSize());
		mClient.connect();
	}

	public boolean isConnected() {
		Client c = mClient;
		return c != null && c.mOpen;
	}

	public void sendTextMessage(String payload) {
		Client c = mClient;
		if (c == null || !c.mOpen) {
			return;
		}
		try {
			c.send(payload);
		} catch (WebsocketNotConnectedException e) {
			Log.w(TAG, "message dropped, socket closed", e);
		}
	}

	public void disconnect() {
		Client c = mClient;
		if (c != null && c.mOpen) {
			c.close();
		}
	}

	public void forceDisconnect() {
		Client c = mClient;
		if (c != null && !c.mDone) {
			c.closeConnection(CloseFrame.ABNORMAL_CLOSE, "connection dropped");
		}
	}

	private static final class Client extends WebSocketClient {
		private final WebSocketConnectionHandler mHandler;
		private final Handler mMain = new Handler(Looper.getMainLooper());
		volatile boolean mOpen;
		volatile boolean mDone;

		Client(URI uri, WebSocketConnectionHandler handler, int maxPayload) {
			super(uri, new Draft_6455(Collections.<IExtension>emptyList(), maxPayload));
			mHandler = handler;
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
			mOpen = true;
			mMain.post(new Runnable() {
				@Override
				public void run() {
					mHandler.onOpen();
				}
			});
		}

		@Override
		public void onMessage(final String message) {
			mMain.post(new Runnable() {
				@Override
				public void run() {
					mHandler.onTextMessage(message);
				}
			});
		}

		@Override
		public void onClose(final int code, final String reason, boolean remote) {
			mOpen = false;
			mDone = true;
			mMain.post(new Runnable() {
				@Override
				public void run() {
					// Passes the close frame's code as it arrives, such as 3001, where Autobahn
					// maps closes to its own constants such as normal or connection lost.
					mHandler.onClose(code, reason);
				}
			});
		}

		@Override
		public void onError(Exception e) {
			// Java-WebSocket follows every fatal error with onClose.
			Log.w(TAG, "socket error", e);
		}
	}
}
