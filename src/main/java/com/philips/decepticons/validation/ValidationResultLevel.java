/*
 * Severity levels listed from least to most serious.
 */
package com.philips.decepticons.validation;

public enum ValidationResultLevel {
	INFO,
	WARNING,
	ERROR
}
