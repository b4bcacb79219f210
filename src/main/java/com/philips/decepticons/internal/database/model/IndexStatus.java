/*
 * Index states; each Index starts as VALID until setStatus changes it.
 */
package com.philips.decepticons.internal.database.model;

public enum IndexStatus {
    VALID,
    DROPPED,
    UNUSABLE,
    INVALID
}
