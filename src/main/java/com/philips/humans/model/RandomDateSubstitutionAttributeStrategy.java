/*
 * Substitution strategy settings for random dates between a minimum and a maximum, with a temporal
 * type telling whether values carry a date, a time or both. Because java.util.Date is mutable,
 * each constructor, getter and setter passes the bounds through safeCopy, so callers never share a
 * Date instance with this object.
 */
package com.philips.humans.model;

import java.util.Date;

/**
 * Masking strategy to replace values with a random date inside a given range.
 */
public class RandomDateSubstitutionAttributeStrategy extends SubstitutionAttributeStrategy {

    private Date minimumDate;

    private Date maximumDate;

    /**
     * Both constructors default this to DATETIME; only setFieldType changes it.
     */
    private TemporalType fieldType;

    public RandomDateSubstitutionAttributeStrategy() {
        super(SubstitutionType.RANDOM_DATE);
        this.fieldType = TemporalType.DATETIME;
    }

    /**
     * Creates a new instance.
     * 
     * @param minimumDate
     *        minimum date
     * @param maximumDate
     *        maximum date
     * @param ignoreNulls
     *        ignore null values
     */
    public RandomDateSubstitutionAttributeStrategy(final Date minimumDate,
                                                   final Date maximumDate,
                                                   final boolean ignoreNulls) {
        super(SubstitutionType.RANDOM_DATE, ignoreNulls);
        this.minimumDate = safeCopy(minimumDate);
        this.maximumDate = safeCopy(maximumDate);
        this.fieldType = TemporalType.DATETIME;
    }

    public Date getMinimumDate() {
        return safeCopy(minimumDate);
    }

    public void setMinimumDate(final Date minimumDate) {
        this.minimumDate = safeCopy(minimumDate);
    }

    public Date getMaximumDate() {
        return safeCopy(maximumDate);
    }

    public void setMaximumDate(final Date maximumDate) {
        this.maximumDate = safeCopy(maximumDate);
    }

    /**
     * Copies by epoch milliseconds, so a null bound stays null and a Date at time 1000 yields a
     * new, separate Date at 1000.
     */
    private Date safeCopy(final Date date) {
        if (date == null) {
            return null;
        }
        return new Date(date.getTime());
    }

    public TemporalType getFieldType() {
        return fieldType;
    }

    public void setFieldType(final TemporalType fieldType) {
        this.fieldType = fieldType;
    }

}
