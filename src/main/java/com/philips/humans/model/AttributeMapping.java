package com.philips.humans.model;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Mapping between table and attributes.
 */
@SuppressFBWarnings(value = "SE_TRANSIENT_FIELD_NOT_RESTORED",
    justification = "fields are intended only for use during runtime validation (valid) so, such fields must not be serialized")
public class AttributeMapping implements Serializable {
    /**
     * Serial version id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Table name.
     */
    private String table;

    /**
     * Attribute mappings for this table.
     */
    private Collection<AttributeInfo> mappings;
    
    /**
     * Not transient, so it is serialized with the mapping. It is keyed by column name.
     */
    private final Map<String, ColumnProperties> columnsProperties = new HashMap<>();

    /**
     * Flag to identify and disable inconsistent mappings.
     */
    private transient boolean valid;

    /**
     * Starts with an empty list so getMappings is non-null for default-built instances.
     */
    public AttributeMapping() {
        mappings = new ArrayList<>();
        valid = true;
    }

    /**
     * Creates an instance with a table name and attributes mappings.
     * 
     * @param table
     *        name of the table
     * @param mappings
     *        attribute mappings for this table
     */
    public AttributeMapping(final String table,
                            final Collection<AttributeInfo> mappings) {
        this.table = table;
        // A null argument becomes an empty list. Any other collection is kept by reference.
        this.mappings = mappings == null ? new ArrayList<>() : mappings;
        this.valid = true;
    }

    /**
     * Returns the table name.
     * 
     * @return the table name
     */
    public String getTable() {
        return table;
    }

    public void setTable(final String table) {
        this.table = table;
    }

    /**
     * Returns mappings for this table.
     * 
     * @return mappings for this table
     */
    public Collection<AttributeInfo> getMappings() {
        return mappings;
    }

    /**
     * Unlike the constructor, this accepts null; getAllAttributes then returns an empty set.
     */
    public void setMappings(final Collection<AttributeInfo> mappings) {
        this.mappings = mappings;
    }

    /**
     * Get all attributes from different mappings for this table.
     * 
     * @return attributes from mappings
     */
    public Set<String> getAllAttributes() {
        if (mappings == null) {
            return Collections.emptySet();
        }
        // Only valid AttributeInfo entries contribute, and duplicates collapse, e.g. {a,b} and
        // {b,c} give {a,b,c}. Each getAttributes call yields a fresh copy.
        return mappings.stream()
            .filter(e -> e.getAttributes() != null)
            .filter(AttributeInfo::isValid)
            .map(e -> (Set<String>) e.getAttributes())
            .collect(Collectors.toSet())
            .stream()
            .flatMap(Set::stream)
            .collect(Collectors.toSet());
    }

    public void invalidate() {
        this.valid = false;
    }

    public boolean isValid() {
        return valid;
    }
    
    /**
     * A second put for the same name replaces the earlier properties.
     */
    public void addColumnProperty(String name, ColumnProperties columnProperties){
    	this.columnsProperties.put(name, columnProperties);
    }
    
    /**
     * Returns null for a name never added.
     */
    public ColumnProperties getColumnProperty(String name){
    	return columnsProperties.get(name); 
    }

}
