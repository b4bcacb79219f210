package com.philips.humans.model;

/**
 * Operation type.
 */
public enum OperationType {
    /**
     * Process data as rows.
     */
    ROW,

    /**
     * Process data as bulk.
     */
    BULK

}
