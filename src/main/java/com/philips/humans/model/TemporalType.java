package com.philips.humans.model;

/**
 * Temporal type, used to specify how the temporal value was managed.
 */
public enum TemporalType {

    /**
     * Value stored represents a date without a time component.
     */
    DATE,

    /**
     * Value stored represents a time without a date component.
     */
    TIME,

    /**
     * Value stored represents a date and time.
     */
    DATETIME

}
