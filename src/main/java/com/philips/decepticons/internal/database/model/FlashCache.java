/*
 * Flash cache choices, written by IndexStorage as FLASH_CACHE plus the constant name.
 */
package com.philips.decepticons.internal.database.model;

public enum FlashCache {
    KEEP,
    NONE,
    DEFAULT
}
