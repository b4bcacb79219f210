/*
 * Describes a database index: owner, name, type, its columns, the table it belongs to, status and
 * storage settings, plus several flags. A new index has process set, status VALID and every other
 * flag false. getCreateIndexSQL turns this state into a CREATE INDEX statement, adding the
 * IndexStorage clause when one is set, and getAlterIndexUnusableSQL gives the statement that marks
 * the index unusable.
 */
package com.philips.decepticons.internal.database.model;

import com.philips.decepticons.utils.IgnoreJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Index {
    private final String name;
    private final IndexType type;
    private final List<Column> columns;
    private final String owner;

    @IgnoreJson
    private Table table;

    private boolean dropAndRecreateIndex;
    private boolean process;
    private boolean unique;
    private boolean visible;
    private boolean valid;
    private IndexStorage indexStorage;
    private boolean processed;
    private IndexStatus status;

    public Index(final String indexOwner, final String indexName, final IndexType indexType) {
        owner = indexOwner;
        name = indexName;
        type = indexType;
        columns = new ArrayList<>();
        process = true;
        status = IndexStatus.VALID;
    }

    public IndexStatus getStatus() {
        return status;
    }

    public void setStatus(final IndexStatus status) {
        this.status = status;
    }

    public boolean isProcess() {
        return process;
    }

    public boolean wasProcessed() {
        return processed;
    }

    public void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public void setProcess(boolean process) {
        this.process = process;
    }

    public boolean isUnique() {
        return unique;
    }

    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(final Table table) {
        this.table = table;
    }

    public void setDropAndRecreateIndex(boolean dropAndRecreateIndex) {
        this.dropAndRecreateIndex = dropAndRecreateIndex;
    }

    public boolean isDropAndRecreateIndex() {
        return dropAndRecreateIndex;
    }

    public String getName() {
        return name;
    }

    public IndexType getType() {
        return type;
    }

    public void addColumn(final Column column) {
        this.columns.add(column);
    }

    public void clearColumns() {
        this.columns.clear();
    }

    public List<Column> getColumns() {
        // Read-only view of the same list, so it reflects later adds, clears and the sort done by
        // getCreateIndexSQL.
        return Collections.unmodifiableList(columns);
    }

    /**
     * Returns the first column whose name equals columnName exactly, case included, or null when
     * none does.
     */
    public Column getColumn(final String columnName) {
        for (Column column : columns) {
            if (columnName.equals(column.getName())) {
                return column;
            }
        }
        return null;
    }

    /**
     * Returns the first column at the given position, or null if none is.
     */
    public Column getColumnByPosition(final int position) {
        for (Column column : columns) {
            if (column.getPosition() == position) {
                return column;
            }
        }
        return null;
    }

    public String getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        return getName();
    }

    public IndexStorage getIndexStorage() {
        return indexStorage;
    }

    public void setIndexStorage(IndexStorage indexStorage) {
        this.indexStorage = indexStorage;
    }

    public void setVisible(final boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setValid(final boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public String getCreateIndexSQL() {
        final StringBuilder sql = new StringBuilder(40).append("CREATE ");
        if (unique) {
            sql.append("UNIQUE");
        }
        sql.append(" INDEX ")
                .append(owner).append('.').append(name).append(" ON ")
                .append(owner).append('.').append(table.getName()).append(" (");
        // Sorts the stored list in place by position, so the index keeps this order after the
        // call, not just in the statement.
        columns.sort(Comparator.comparingInt(Column::getPosition));

        boolean first = true;
        for (Column column : columns) {
            if (first) {
                first = false;
            } else {
                sql.append(", ");
            }
            sql.append(column.getName());
            if (column.isAscendingOrder()) {
                sql.append(" ASC");
            } else {
                sql.append(" DESC");
            }
        }
        // The trailing space separates the column list from the storage clause that may follow.
        sql.append(") ");
        if (indexStorage != null) {
            sql.append(indexStorage.getSQL());
        }
        return sql.toString();
    }

    public String getAlterIndexUnusableSQL() {
        return "ALTER INDEX " + owner + '.' + name + " UNUSABLE";
    }
}
