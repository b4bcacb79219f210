/*
 * Index kinds, fixed when an Index is constructed and never changed afterwards.
 */
package com.philips.decepticons.internal.database.model;

public enum IndexType {
    FUNCTIONAL,
    NORMAL
}
