package com.elvavo;

/**
 * Unchecked errors of the web request layer.
 */
public class Exceptions {

	/** Any failure of a request; the cause is kept. */
	public static class ServiceException extends RuntimeException {
		public ServiceException(Throwable cause) {
			super(cause);
		}
	}

	/** The server answered with a status other than the success code. */
	public static class ResponseStatusException extends ServiceException {
		public int status;

		public ResponseStatusException(int status) {
			super(null);
			this.status = status;
		}

		@Override
		public String getMessage() {
			return "status " + status;
		}
	}
}
