package cgl.narada.service;

/**
 * Stand-in for the broker client's exception.
 */
public class ServiceException extends Exception {
	public ServiceException(String message) {
		super(message);
	}
}
