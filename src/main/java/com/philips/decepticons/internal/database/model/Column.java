package com.philips.decepticons.internal.database.model;

import com.philips.decepticons.utils.IgnoreJson;

import java.util.Objects;

/**
 * Column of a table or an index. Two columns are equal when their names are, so a table's or a
 * constraint's set keeps one column per name.
 */
public class Column {
    private String name;

    @IgnoreJson
    private final Table table;

    private ColumnType type;
    private boolean unique;
    private int position;
    private boolean ascendingOrder;

    public Column(final String name, final Table table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    /**
     * Puts an index expression in place of the column name, as the index is created with it.
     */
    public void replaceName(final String name) {
        this.name = name;
    }

    public void setType(final ColumnType type) {
        this.type = type;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(final boolean unique) {
        this.unique = unique;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(final int position) {
        this.position = position;
    }

    public boolean isAscendingOrder() {
        return ascendingOrder;
    }

    public void setAscendingOrder(final boolean ascendingOrder) {
        this.ascendingOrder = ascendingOrder;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof Column && Objects.equals(name, ((Column) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
