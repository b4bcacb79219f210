/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception, so callers must catch or declare it.
 */
package com.philips.humans.exception;

public class StrategyInvalidConfigException extends Exception {

	public StrategyInvalidConfigException() {
		super();
	}

	public StrategyInvalidConfigException(String message) {
		super(message);
	}

	public StrategyInvalidConfigException(Throwable cause) {
		super(cause);
	}

	public StrategyInvalidConfigException(String message, Throwable cause) {
		super(message, cause);
	}

}
