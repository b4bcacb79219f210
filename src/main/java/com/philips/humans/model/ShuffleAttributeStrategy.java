/*
 * Strategy settings for shuffling values, fixed as kind SHUFFLE with operation type BULK, unlike
 * the row-based substitution strategies; it also records a table and a schema name, both null
 * until set.
 */
package com.philips.humans.model;

/**
 * Masking strategy that will internally shuffle the values in the input stream.
 */
public class ShuffleAttributeStrategy extends AttributeStrategy {

    private boolean ignoreNulls;
    private String table;
    private String schema;

    public ShuffleAttributeStrategy() {
        super(StrategyType.SHUFFLE, OperationType.BULK);
    }

    /**
     * Delegates to the no-argument constructor so the kind and operation type are set in one
     * place, then stores the null flag.
     */
    public ShuffleAttributeStrategy(final boolean ignoreNulls) {
        this();
        this.ignoreNulls = ignoreNulls;
    }

    public boolean isIgnoreNulls() {
        return ignoreNulls;
    }

    public void setIgnoreNulls(final boolean ignoreNulls) {
        this.ignoreNulls = ignoreNulls;
    }

    public void setTable(final String table) {
        this.table = table;
    }

    public void setSchema(final String schema) {
        this.schema = schema;
    }

    public String getTable() {
        return table;
    }

    public String getSchema() {
        return schema;
    }
}
