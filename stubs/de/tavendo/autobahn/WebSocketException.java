// Small working replacement for the web socket library's exception, written for this project.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
	public WebSocketException(String message) {
		super(message);
	}
}
