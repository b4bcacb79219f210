/*
 * Severity levels for log entries, plus COMMAND for command-type lines.
 */
package com.philips.humans.logging;

public enum LogLevel {
	
	INFO,
	WARN,
	ERROR,
	DEBUG,
	COMMAND;

}
