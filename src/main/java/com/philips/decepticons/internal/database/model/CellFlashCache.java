/*
 * Cell flash cache choices, written by IndexStorage as CELL_FLASH_CACHE plus the constant name.
 */
package com.philips.decepticons.internal.database.model;

public enum CellFlashCache {
    NONE,
    DEFAULT,
    KEEP
}
