/*
 * Shared base for substitution strategies: it fixes the kind as SUBSTITUTION with ROW operation,
 * keeps the concrete substitution type, which never changes after construction, and an ignoreNulls
 * flag that is false unless set.
 */
package com.philips.humans.model;

import com.google.gson.annotations.SerializedName;

public abstract class SubstitutionAttributeStrategy extends AttributeStrategy {

    public static final String SUBSTITUTION_TYPE = "substitutionType";

    private boolean ignoreNulls;

    /**
     * Gson reads and writes this field under the key held in SUBSTITUTION_TYPE.
     */
    @SerializedName(value = SUBSTITUTION_TYPE)
    private final SubstitutionType substitutionType;

    protected SubstitutionAttributeStrategy(final SubstitutionType substitutionType) {
        super(StrategyType.SUBSTITUTION, OperationType.ROW);
        this.substitutionType = substitutionType;
    }

    public SubstitutionAttributeStrategy(final SubstitutionType substitutionType,
                                         final boolean ignoreNulls) {
        this(substitutionType);
        this.ignoreNulls = ignoreNulls;
    }

    public boolean isIgnoreNulls() {
        return ignoreNulls;
    }

    public void setIgnoreNulls(final boolean ignoreNulls) {
        this.ignoreNulls = ignoreNulls;
    }

    public SubstitutionType getSubstitutionType() {
        return substitutionType;
    }

}
