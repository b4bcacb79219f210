package com.philips.humans.model;

/**
 * Type of Substitution available
 */
public enum SubstitutionType {

    /**
     * Random boolean values.
     */
    RANDOM_BOOLEAN,

    /**
     * Random Characters values, including alphanumeric characters and whitespaces.
     */
    RANDOM_CHARACTERS,

    /**
     * Random date values.
     */
    RANDOM_DATE,

    /**
     * Random numeric values.
     */
    RANDOM_NUMBER

}
