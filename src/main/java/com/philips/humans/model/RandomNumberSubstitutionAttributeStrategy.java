package com.philips.humans.model;

/**
 * Masking strategy to replace values with a random number inside a given range.
 */
public class RandomNumberSubstitutionAttributeStrategy extends SubstitutionAttributeStrategy {

    private Double minimumValue;

    private Double maximumValue;

    /**
     * Digits after the decimal point; null counts as 0.
     */
    private Integer scale;

    public RandomNumberSubstitutionAttributeStrategy() {
        super(SubstitutionType.RANDOM_NUMBER);
    }

    /**
     * Creates a new instance.
     * 
     * @param minimumValue
     *        minimum value
     * @param maximumValue
     *        maximum value
     * @param scale
     *        digits after the decimal point
     * @param ignoreNulls
     *        ignore null values
     */
    public RandomNumberSubstitutionAttributeStrategy(final Double minimumValue,
                                                     final Double maximumValue,
                                                     final Integer scale,
                                                     final boolean ignoreNulls) {
        super(SubstitutionType.RANDOM_NUMBER, ignoreNulls);
        this.minimumValue = minimumValue;
        this.maximumValue = maximumValue;
        this.scale = scale;
    }

    public Double getMinimumValue() {
        return minimumValue;
    }

    public Double getMaximumValue() {
        return maximumValue;
    }

    public Integer getScale() {
        return scale;
    }

}
