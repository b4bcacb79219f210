/*
 * Mutable record of one log entry: time, elapsed running time, thread, level, logger class and
 * text, with an optional exception detail attached. Instances are filled through setters, sorted
 * through compareTo and rendered as a single bracketed line by toString.
 */
package com.philips.humans.logging;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * compareTo orders by timestamp and running time while equals stays identity-based, so two
 * distinct messages can compare as 0; the FindBugs warning about that mismatch is silenced here.
 */
@SuppressFBWarnings("EQ_COMPARETO_USE_OBJECT_EQUALS")
public class LogMessage implements Comparable<LogMessage> {

	/**
	 * May be null; toString then prints UNKNOWN TIME and compareTo sorts the message ahead of
	 * timestamped ones.
	 */
	private LocalDateTime timestamp;
	private long runningTime;
	private String threadName;
	private LogLevel logLevel;
	private String fullClassName;
	private String className;
	private String message;
	
	private ExceptionDetail exceptionDetail;

	public LogMessage() {
	}

	public LocalDateTime getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(LocalDateTime timestamp) {
		this.timestamp = timestamp;
	}

	public long getRunningTime() {
		return runningTime;
	}

	public void setRunningTime(long runningTime) {
		this.runningTime = runningTime;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(LogLevel logLevel) {
		this.logLevel = logLevel;
	}

	public String getFullClassName() {
		return fullClassName;
	}

	public void setFullClassName(String fullClassName) {
		this.fullClassName = fullClassName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public int compareTo(LogMessage o) {
		// Timestamps take priority. Messages without one come first, among themselves in running
		// time order, so mixed lists sort in one consistent order.
		if (this.timestamp != null && o.timestamp != null) {
			return this.timestamp.compareTo(o.timestamp);
		}
		if (this.timestamp != null || o.timestamp != null) {
			return this.timestamp == null ? -1 : 1;
		}
		return Long.compare(this.runningTime, o.runningTime);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Builds one line of bracketed fields; a null thread, level or class name is appended as
		// the text null by StringBuilder.
		sb
		.append('[')
		.append(timestamp==null ? "UNKNOWN TIME" : timestamp.format(DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss,SSS")))
		.append(']')
		.append(" [running time: ")
		.append(runningTime)
		.append("] [Thread: ")
		.append(threadName)
		.append("] [Level: ")
		.append(logLevel)
		.append("] [Class: ")
		.append(fullClassName)
		.append("] ")
		.append(message);
		// The exception detail goes on its own tab-indented line, rendered by its toString.
		if (exceptionDetail != null) {
			sb
			.append("\n\t")
			.append(exceptionDetail);
		}
		return sb.toString();
	}

	public ExceptionDetail getExceptionDetail() {
		return exceptionDetail;
	}

	public void setExceptionDetail(ExceptionDetail exceptionDetail) {
		this.exceptionDetail = exceptionDetail;
	}

}
