/*
 * A mutable level and message pair, built by chaining withLevel and withMessage, which both return
 * the same instance; unset fields stay null.
 */
package com.philips.decepticons.validation;

public class ValidationResult {
	private ValidationResultLevel level;
	private String message;

	public ValidationResult withLevel(ValidationResultLevel level) {
		this.level = level;
		return this;
	}

	public ValidationResult withMessage(String message) {
		this.message = message;
		return this;
	}

	public ValidationResultLevel getLevel() {
		return level;
	}

	public String getMessage() {
		return message;
	}
}
