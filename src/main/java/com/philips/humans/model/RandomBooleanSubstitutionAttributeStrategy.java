package com.philips.humans.model;

/**
 * Masking strategy to replace values with boolean ones.
 * 
 * @param <T>
 *        true and false values
 */
public class RandomBooleanSubstitutionAttributeStrategy<T> extends SubstitutionAttributeStrategy {

    /**
     * Value used for true values.
     */
    private T trueValue;

    /**
     * Value used for false values.
     */
    private T falseValue;

    /**
     * Leaves both values null and ignoreNulls false. Gson fills the fields from JSON after this
     * runs.
     */
    public RandomBooleanSubstitutionAttributeStrategy() {
        super(SubstitutionType.RANDOM_BOOLEAN);
    }

    /**
     * Creates a new instance.
     * 
     * @param trueValue
     *        true value
     * @param falseValue
     *        false value
     * @param ignoreNulls
     *        ignore null values
     */
    public RandomBooleanSubstitutionAttributeStrategy(final T trueValue,
                                                      final T falseValue,
                                                      final boolean ignoreNulls) {
        // The substitution type is fixed to RANDOM_BOOLEAN whichever constructor is used.
        super(SubstitutionType.RANDOM_BOOLEAN, ignoreNulls);
        this.trueValue = trueValue;
        this.falseValue = falseValue;
    }

    public T getTrueValue() {
        return trueValue;
    }

    public void setTrueValue(final T trueValue) {
        this.trueValue = trueValue;
    }

    public T getFalseValue() {
        return falseValue;
    }

    public void setFalseValue(final T falseValue) {
        this.falseValue = falseValue;
    }

}
