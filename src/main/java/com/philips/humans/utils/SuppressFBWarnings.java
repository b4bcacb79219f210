package com.philips.humans.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Tells static analysis which of its warnings are meant, and why.
 */
@Retention(RetentionPolicy.CLASS)
public @interface SuppressFBWarnings {

    /**
     * The warnings to suppress.
     */
    String[] value() default {};

    /**
     * Why they are suppressed.
     */
    String justification() default "";
}
