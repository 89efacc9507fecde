// Small working replacement for the web socket event handler, written for this project.
// Subclasses override the events they need; callbacks arrive on the main thread.
package de.tavendo.autobahn;

public class WebSocketConnectionHandler {
	public void onOpen() {
	}

	public void onClose(int code, String reason) {
	}

	public void onTextMessage(String payload) {
	}
}
