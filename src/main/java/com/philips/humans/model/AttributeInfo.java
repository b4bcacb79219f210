package com.philips.humans.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Attribute information, maps sensitive columns to attributes, also holds masking strategy.
 *
 * @param <T>
 *        an {@link AttributeStrategy} implementation
 */
@SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED",
    justification = "Some fields are intended only for use during extraction (groupingId) or runtime validation (valid) so, such fields must not be serialized.")
public class AttributeInfo<T extends AttributeStrategy> implements Serializable {

    private static final long serialVersionUID = 1L;

    private Set<String> attributes;

    private T strategy;

    /**
     * Transient, so neither Java serialization nor Gson (which skips transient fields by default)
     * carries this flag. Gson builds through the no-arg constructor, which sets it true. Java
     * deserialization leaves it false.
     */
    private transient boolean valid;

    private transient Long groupingId;

    private transient Integer ruleId;
    
    private ColumnProperties columnProperties;

    public AttributeInfo() {
        valid = true;
    }

    /**
     * Creates a new instance.
     * 
     * @param attributes
     *        the attributes
     * @param strategy
     *        a masking strategy
     */
    public AttributeInfo(final Set<String> attributes,
                         final T strategy) {
        this.attributes = attributes;
        this.strategy = strategy;
        this.valid = true;
    }

    /**
     * Returns all attributes.
     * 
     * @return a copy of the attributes, or an empty Set if none are set
     */
    public Set<String> getAttributes() {
        // Callers get a copy, so changing the returned set never changes this instance; use
        // addAttribute instead. When no set is held, the empty set returned is immutable.
        return attributes == null ? Collections.emptySet() : new HashSet<>(attributes);
    }

    public void setAttributes(final Set<String> attributes) {
        // Keeps the caller's set by reference, so the caller's later changes and addAttribute
        // calls act on the same set.
        this.attributes = attributes;
    }

    /**
     * Adds an Attribute.
     * 
     * @param attribute
     *        name of attribute
     */
    public void addAttribute(final String attribute) {
        // Created lazily so instances built without attributes can still take additions.
        if (attributes == null) {
            attributes = new HashSet<>();
        }
        attributes.add(attribute);
    }

    /**
     * Returns a masking strategy (nulling, substitution...).
     * 
     * @return a masking strategy
     */
    public T getStrategy() {
        return strategy;
    }

    public void setStrategy(final T strategy) {
        this.strategy = strategy;
    }

    /**
     * There is no way back to valid. AttributeMapping.getAllAttributes skips invalid entries.
     */
    public void invalidate() {
        this.valid = false;
    }

    public boolean isValid() {
        return valid;
    }

    public void setGroupingId(final Long groupingId) {
        this.groupingId = groupingId;
    }

    public Long getGroupingId() {
        return groupingId;
    }

    public Integer getRuleId() {
        return ruleId;
    }

    public void setRuleId(final Integer ruleId) {
        this.ruleId = ruleId;
    }

	public void setColumnProperties(ColumnProperties columnProperties) {
		this.columnProperties = columnProperties;
	}
	
	public ColumnProperties getColumnProperties(){
		return columnProperties;
	}

}
