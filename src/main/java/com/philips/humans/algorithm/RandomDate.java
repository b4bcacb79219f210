/*
 * Replaces a value with a random date-time, calendar date or time of day drawn between configured
 * bounds. setup stores the configuration, creates the random source and calls
 * verifyStrategyConfig. That check rejects reversed bounds and writes defaults back into the
 * strategy for missing ones. For the TIME type it also reduces both bounds to a time of day.
 * process then picks a generator by field type, and the date-time and date generators redraw up to
 * ten times while the draw equals the input.
 */
package com.philips.humans.algorithm;

import com.philips.humans.exception.StrategyInvalidConfigException;
import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.RandomDateSubstitutionAttributeStrategy;
import com.philips.humans.model.TemporalType;
import com.philips.humans.strategy.Strategy;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Random substitution of date field
 * <br>
 *
 */
public class RandomDate implements Strategy {

    private AttributeInfo<RandomDateSubstitutionAttributeStrategy> attributeInfo;
    private Random random;

    @Override
    public void setup(AttributeInfo attributeInfo) throws StrategyInvalidConfigException {

        this.attributeInfo = attributeInfo;
        this.random = new Random();

        Date minimumDate = this.getAttributeInfo().getStrategy().getMinimumDate();
        Date maximumDate = this.getAttributeInfo().getStrategy().getMaximumDate();

        verifyStrategyConfig(minimumDate, maximumDate);

    }

    @Override
    public void tearDown() {
    }

    @Override
    public <T> T process(T atrValue) {

        // Without ignoreNulls, a null input still gets a random replacement; each generator below
        // accepts null.
        if (this.getAttributeInfo().getStrategy().isIgnoreNulls() && atrValue == null) {
            return null;
        }

        // Any other field type, or none, is handled as DATETIME.
        TemporalType fieldType = this.getAttributeInfo().getStrategy().getFieldType();
        switch (fieldType == null ? TemporalType.DATETIME : fieldType) {
            case DATETIME: return getDateTime(atrValue);
            case DATE: return getDate((Date) atrValue);
            case TIME: return getTime();
            default: return getDateTime(atrValue);
        }

    }

    public AttributeInfo<RandomDateSubstitutionAttributeStrategy> getAttributeInfo() {
        return attributeInfo;
    }

    public Random getRandom() {
        return random;
    }

    private void verifyStrategyConfig(Date minimumDate, Date maximumDate) throws StrategyInvalidConfigException {

        // The field type is required only when both bounds are given. With a bound missing, a null
        // type passes here and process treats it as DATETIME.
        if(minimumDate != null && maximumDate != null) {
            if(minimumDate.after(maximumDate) || this.getAttributeInfo().getStrategy().getFieldType() == null)
                throw new StrategyInvalidConfigException();
        }

        if (minimumDate == null) {
            //01-01-1970
            Calendar instance = Calendar.getInstance();
            // Only year, month and day are set, so the default minimum keeps the current time of
            // day and milliseconds in the default zone.
            instance.set(Calendar.YEAR, 1970);
            instance.set(Calendar.MONTH, 0);
            instance.set(Calendar.DAY_OF_MONTH, 1);

            this.getAttributeInfo().getStrategy().setMinimumDate(instance.getTime());
        }

        if (maximumDate == null) { //now
            this.getAttributeInfo().getStrategy().setMaximumDate(new Date());
        }

        // setTimeFormat receives the caller's bounds, which may be null, and then falls back to
        // the defaults written just above.
        if (TemporalType.TIME.equals(this.getAttributeInfo().getStrategy().getFieldType()))
            setTimeFormat(minimumDate, maximumDate);

    }

    /**
     * Formatting as HH:mm:ss and parsing back drops the date and the milliseconds. Each bound
     * becomes that time of day on 1 January 1970 in the default zone, so 14:30:05.250 on any day
     * becomes 14:30:05. A minimum later in the day than the maximum then throws, even if the full
     * dates were in order.
     */
    private void setTimeFormat(Date minimumDate, Date maximumDate) throws StrategyInvalidConfigException {

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

        try {

            Date initDate = minimumDate != null ? minimumDate : this.getAttributeInfo().getStrategy().getMinimumDate();
            Date endDate = maximumDate != null ? maximumDate : this.getAttributeInfo().getStrategy().getMaximumDate();

            this.getAttributeInfo().getStrategy().setMinimumDate(sdf.parse(sdf.format(initDate)));
            this.getAttributeInfo().getStrategy().setMaximumDate(sdf.parse(sdf.format(endDate)));

            if(this.getAttributeInfo().getStrategy().getMinimumDate().getTime() >
               this.getAttributeInfo().getStrategy().getMaximumDate().getTime())
                throw new StrategyInvalidConfigException();

        } catch (ParseException e) {
            throw new StrategyInvalidConfigException("Date format is invalid");
        }

    }

    /**
     * Redraws at most ten times while the draw equals a Date input, and after ten equal draws the
     * last one is returned. Non-Date inputs, including null, skip the comparison.
     */
    private <T> T getDateTime(T rawValue) {
        Date randomDate = getRandomDateTime();

        if (rawValue instanceof Date) {

            for (int i = 0; i < 10; i++) {
                if (((Date) rawValue).equals(randomDate)) {
                    randomDate = getRandomDateTime();
                } else {
                    break;
                }
            }
        }

        return (T) randomDate;
    }

    /**
     * Uses the same redraw as getDateTime. Each draw falls at midnight, so an input with any other
     * time of day never matches.
     */
    private <T> T getDate(Date rawValue) {
        Date randomDate = getRandomDate();

        if (rawValue != null) {

            for (int i = 0; i < 10; i++) {
                if (rawValue.equals(randomDate)) {
                    randomDate = getRandomDate();
                } else {
                    break;
                }
            }
        }

        return (T) randomDate;

    }

    /**
     * Takes both bounds as calendar dates in the default zone and picks a day in the inclusive
     * range. For 1 to 3 March, days is 2 and nextInt(3) adds 0, 1 or 2 days. The result is the
     * start of that day.
     */
    private <T> T getRandomDate() {
        LocalDate minimumDate = this.getAttributeInfo().getStrategy().getMinimumDate()
                .toInstant()
                .atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate maximumDate = this.getAttributeInfo().getStrategy().getMaximumDate()
                .toInstant()
                .atZone(ZoneId.systemDefault()).toLocalDate();

        Long days = Duration.between(minimumDate.atStartOfDay(), maximumDate.atStartOfDay()).toDays();

        LocalDate randomDate = minimumDate.plusDays(getRandom().nextInt(days.intValue() + 1));

        return (T) Date.from(randomDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private Date getRandomDateTime() {

        Date minimumDate = this.getAttributeInfo().getStrategy().getMinimumDate();
        Date maximumDate = this.getAttributeInfo().getStrategy().getMaximumDate();

        // Whole seconds between the bounds, drawn as a long so that any range fits. The +1 makes
        // the last second reachable. The minimum's sub-second part is kept.
        Long timeDifference = (maximumDate.getTime() - minimumDate.getTime()) / 1000;
        return new Date(minimumDate.getTime() + getRandom().longs(1, 0, timeDifference + 1).findFirst().getAsLong() * 1000L);
    }

    /**
     * In setup, TIME bounds were reduced to times of day on the epoch date, so the drawn Date
     * falls on that date with millisecond precision.
     */
    private <T> T getTime() {

        Date minimumDate = this.getAttributeInfo().getStrategy().getMinimumDate();
        Date maximumDate = this.getAttributeInfo().getStrategy().getMaximumDate();

        // The +1 makes the maximum reachable, and bounds at the same time of day valid.
        return (T) new Date(minimumDate.getTime() + new Random().nextInt((int) (maximumDate.getTime() - minimumDate.getTime()) + 1));

    }

}
