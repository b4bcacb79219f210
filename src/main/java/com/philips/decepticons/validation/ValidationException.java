package com.philips.decepticons.validation;

/**
 * Thrown when the mappings cannot be validated, or their validation reaches the fail level.
 */
public class ValidationException extends Exception {

	public ValidationException(String message) {
		super(message);
	}

	public ValidationException(String message, Throwable cause) {
		super(message, cause);
	}

}
