package com.philips.humans.utils;

import java.time.Duration;
import java.time.LocalTime;

/**
 * Small text and time helpers.
 */
public final class HumansUtil {

    private HumansUtil() {
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * Time between two moments as HH:mm:ss.SSS. An end before the start counts as the next day.
     */
    public static String getDurationFmt(LocalTime start, LocalTime end) {
        Duration duration = Duration.between(start, end);
        if (duration.isNegative()) {
            duration = duration.plusDays(1);
        }
        return String.format("%02d:%02d:%02d.%03d", duration.toHours(), duration.toMinutesPart(),
                duration.toSecondsPart(), duration.toMillisPart());
    }

    /**
     * replaceAll that gives null for a null text.
     */
    public static String safeReplaceAll(String text, String regex, String replacement) {
        return text == null ? null : text.replaceAll(regex, replacement);
    }
}
