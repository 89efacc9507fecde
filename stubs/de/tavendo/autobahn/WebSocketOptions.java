// Small working replacement for the web socket options, written for this project.
// WebSocketConnection uses the message limit as the receive limit of the connection.
package de.tavendo.autobahn;

public class WebSocketOptions {
	private int mMaxFramePayloadSize = 128 * 1024;
	private int mMaxMessagePayloadSize = 128 * 1024;

	public void setMaxFramePayloadSize(int size) {
		mMaxFramePayloadSize = size;
	}

	public int getMaxFramePayloadSize() {
		return mMaxFramePayloadSize;
	}

	public void setMaxMessagePayloadSize(int size) {
		mMaxMessagePayloadSize = size;
	}

	public int getMaxMessagePayloadSize() {
		return mMaxMessagePayloadSize;
	}
}
