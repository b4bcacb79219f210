/*
 * Holds the metadata of one database table, identified by schema and name. It stores its columns,
 * extra columns, indexes, constraints and per-operation strategy lists, plus two record counters
 * that callers set or increment. Column lists for an operation are not stored. They are derived by
 * flattening the columns of that operation's strategies in the order the strategies were added.
 * Adding an index also links the index back to this table.
 */
package com.philips.decepticons.internal.database.model;

import com.philips.decepticons.internal.model.StrategyInfo;
import com.philips.decepticons.utils.IgnoreJson;
import com.philips.humans.model.OperationType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

public class Table {
    private final String name;
    private final String schema;
    private final Set<Column> columns;
    private final List<Column> extraColumns;
    private final Set<Index> indexes;
    @IgnoreJson
    private final Map<OperationType, List<StrategyInfo>> strategies;
    @IgnoreJson
    private final Set<Constraint> constraints;

    private int recordsCount;

    private int recordsProcessed;

    public Table(String schema, String name) {
        this.name = name;
        this.schema = schema;
        this.columns = new HashSet<>();
        // Only ROW and BULK get a list, so any other operation type finds no list in getStrategies
        // or addStrategy.
        this.strategies = createOperationTypeMap();
        this.indexes = new HashSet<>();
        this.constraints = new HashSet<>();
        this.extraColumns = new ArrayList<>();
    }

    public int getRecordsProcessed() {
        return recordsProcessed;
    }

    public void setRecordsProcessed(int recordsProcessed) {
        this.recordsProcessed = recordsProcessed;
    }

    public void incrementRecordProcessed() {
        ++this.recordsProcessed;
    }

    public String getName() {
        return name;
    }

    public List<Column> getColumns() {
        // Returns a copy, so callers cannot change the set. The order follows HashSet iteration
        // and is not fixed.
        return new ArrayList<>(columns);
    }

    public List<Column> getColumns(final OperationType type) {
        // Concatenates each strategy's columns for this operation in insertion order. A column
        // used by two strategies appears twice.
        return getStrategies(type).stream()
                .map(StrategyInfo::getColumns)
                .flatMap(Collection::stream)
                .collect(toList());
    }

    /**
     * Uniqueness comes from each column's own flag, not from the table's indexes or constraints.
     */
    public List<Column> getColumnsWithoutUniques() {
        return getColumns().stream().filter(column -> !column.isUnique()).collect(toList());
    }

    public List<Column> getUniqueColumns() {
        return getColumns().stream().filter(Column::isUnique).collect(toList());
    }

    public String getSchema() {
        return schema;
    }

    public void addColumn(final Column column) {
        this.columns.add(column);
    }

    public List<Column> getExtraColumns() {
        // A read-only view that still reflects columns added later.
        return Collections.unmodifiableList(extraColumns);
    }

    /**
     * A column read for custom strategies only; its name is the select item, the column under the
     * name its value is handed on with.
     */
    public void addExtraColumn(final Column column) {
        this.extraColumns.add(column);
    }

    public Column getColumnByName(final String columnName) {
        // A linear scan with case-sensitive equals. The first match wins, and null means no column
        // has that name.
        for (final Column column: columns) {
            if (column.getName().equals(columnName)) {
                return column;
            }
        }
        return null;
    }

    /**
     * A null indexName throws, and indexes with a null name are skipped.
     */
    public Index getIndexByName(final String indexName) {
        for (final Index index : indexes) {
            if (indexName.equals(index.getName())) {
                return index;
            }
        }

        return null;
    }

    public void addIndex(final Index index) {
        indexes.add(index);
        // Setting the back-reference here keeps every index added through this method tied to its
        // table.
        index.setTable(this);
    }

    public List<StrategyInfo> getStrategies(final OperationType operation) {
        // A read-only view, so strategies must be added through addStrategy.
        return Collections.unmodifiableList(strategies.get(operation));
    }

    public void addStrategy(final OperationType operation, final StrategyInfo info) {
        this.strategies.get(operation).add(info);
    }

    public List<Index> getUniqueIndexes() {
        return indexes.stream().filter(Index::isUnique).collect(toList());
    }

    public Set<Index> getIndexes() {
        // Returns the live set. Indexes added directly to it skip addIndex and never get their
        // table set.
        return indexes;
    }

    public Set<Index> getIndexesByType(IndexType indexType) {
        return indexes.stream().filter(e -> e.getType() == indexType).collect(toSet());
    }

    public List<Constraint> getConstraints() {
        return new ArrayList<>(constraints);
    }

    public void addConstraint(Constraint constraint) {
        this.constraints.add(constraint);
    }

    public List<Constraint> getUniqueConstraints() {
        return constraints.stream()
                .filter(c -> c.getType() == ConstraintType.PRIMARY_KEY || c.getType() == ConstraintType.UNIQUE_KEY)
                .collect(toList());
    }

    public Constraint getConstraintByName(String name) {
        for (Constraint constraint : constraints) {
            // Unlike getIndexByName, a constraint with a null name throws here, while a null
            // argument simply matches nothing.
            if (constraint.getName().equals(name)) {
                return constraint;
            }
        }

        return null;
    }

    public int getRecordsCount() {
        return recordsCount;
    }

    public void setRecordsCount(int recordsCount) {
        this.recordsCount = recordsCount;
    }

    private Map<OperationType, List<StrategyInfo>> createOperationTypeMap() {
        final Map<OperationType, List<StrategyInfo>> map = new EnumMap<>(OperationType.class);
        // Appends keep strategy order, which getColumns(OperationType) relies on.
        map.put(OperationType.ROW, new LinkedList<>());
        map.put(OperationType.BULK, new LinkedList<>());
        return map;
    }

    @Override
    public String toString() {
        // Only schema and name appear, not the columns or counters.
        return "Table [schema=" + schema + ", name=" + name + "]";
    }
}
