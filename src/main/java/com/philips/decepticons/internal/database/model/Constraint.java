/*
 * Describes a table constraint by name and type, the columns it covers and the constraints it
 * references, with a back link to its owning table and an optional tablespace. Columns and
 * references sit in hash sets, so adding the same entry twice keeps one copy; since Constraint
 * defines no equals, references are told apart by identity.
 */
package com.philips.decepticons.internal.database.model;

import com.philips.decepticons.utils.IgnoreJson;

import java.util.HashSet;
import java.util.Set;

public class Constraint {
    private final String name;
    private final ConstraintType type;

    private final Set<Constraint> references;
    private final Set<Column> columns;

    @IgnoreJson
    private Table owner;
    private String tablespace;

    public Constraint(final String name, final ConstraintType constraintType) {
        this.name = name;
        this.type = constraintType;
        this.columns = new HashSet<>();
        this.references = new HashSet<>();
    }

    public String getName() {
        return name;
    }

    public void setOwner(final Table owner) {
        this.owner = owner;
    }

    public Table getOwner() {
        return owner;
    }

    public ConstraintType getType() {
        return type;
    }

    public void addColumn(final Column column) {
        this.columns.add(column);
    }

    public void addReference(final Constraint reference) {
        this.references.add(reference);
    }

    /**
     * Returns the live set, so changes made by callers alter this constraint.
     */
    public Set<Column> getColumns() {
        return columns;
    }

    public Set<Constraint> getReferences() {
        return references;
    }

    public String getTablespace() {
        return tablespace;
    }

    public void setTablespace(String tablespace) {
        this.tablespace = tablespace;
    }

    @Override
    public String toString() {
        return "Constraint [name=" + name + ", owner=" + owner + ", type=" + type + "]";
    }
}
