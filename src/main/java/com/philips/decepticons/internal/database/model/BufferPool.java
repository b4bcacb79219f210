/*
 * Buffer pool choices, written by IndexStorage as BUFFER_POOL plus the constant name.
 */
package com.philips.decepticons.internal.database.model;

public enum BufferPool {
    KEEP,
    RECYCLE,
    DEFAULT
}
