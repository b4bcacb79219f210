/*
 * Collects one logged exception piece by piece (class names, message, then stack lines in the
 * order they are added). toString rebuilds the text from the full class name, a colon and the
 * message, followed by each stack line on a line of its own.
 */
package com.philips.humans.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * The first log line of an exception and the stack lines that follow it.
 */
public class ExceptionDetail {

	private String fullClassName;
	private String simpleName;
	private String message;
	private final List<StackTraceElement> stackTraceElements = new ArrayList<>();

	public void setFullClassName(String fullClassName) {
		this.fullClassName = fullClassName;
	}

	public void setSimpleName(String simpleName) {
		this.simpleName = simpleName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void addStackTraceElement(StackTraceElement element) {
		stackTraceElements.add(element);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder().append(fullClassName).append(": ").append(message);
		for (StackTraceElement element : stackTraceElements) {
			// Each stack line is indented by two tabs, for example "a.Boom: failed\n\t\tat
			// a.b.C.run(C.java:3)".
			sb.append("\n\t\t").append(element);
		}
		return sb.toString();
	}

}
