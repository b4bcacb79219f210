/*
 * Holds the parts of one logged stack line, set one at a time, and joins them back into the "at
 * package.Class.method(File.java:line)" form. Inside this package the name refers to this class,
 * not java.lang.StackTraceElement.
 */
package com.philips.humans.logging;

/**
 * One "at" line of a logged stack trace.
 */
public class StackTraceElement {

	private String packageName;
	private String className;
	private String methodName;
	private String fileName;
	private int line;

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setLine(int line) {
		this.line = line;
	}

	@Override
	public String toString() {
		// ".java" is appended here, so fileName is kept without its extension; unset strings print
		// as "null" and an unset line prints as 0.
		return "at " + packageName + '.' + className + '.' + methodName + '(' + fileName + ".java:" + line + ')';
	}

}
