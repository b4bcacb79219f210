/*
 * How a table or column missing from the database gets reported.
 */
package com.philips.decepticons.utils;

public enum NotFoundObjectAction {
  FAIL, IGNORE, WARN
}
