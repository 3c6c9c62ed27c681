package com.ixrino.reader.bo;

/**
 * Thrown when a service cannot do its work, such as listening for shakes without an
 * accelerometer. The message is shown to the user.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;
	private int code;

	public ServiceException(String message, int code) {
		super(message);
		this.code = code;
	}

	public String getUserMessage() {
		return getMessage();
	}

}
