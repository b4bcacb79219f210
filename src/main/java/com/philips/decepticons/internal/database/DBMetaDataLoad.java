/*
 * Loads database metadata for one schema into a list of Table models. Triggers are returned as
 * strings; the other loaders fill the tables in place with unique and primary constraints plus
 * their backing indexes, foreign keys that reference those unique constraints, and column data
 * types. Index work is handed to an IndexLoader built with the same configuration and schema. Call
 * order matters: loadFks reads each table's unique constraints, so loadAllUniques must run first.
 * The index loaders also expect unique constraints to be filled. Each phase logs its start,
 * per-table progress and elapsed time.
 */
package com.philips.decepticons.internal.database;

import com.philips.decepticons.config.Configuration;
import com.philips.decepticons.internal.database.model.Column;
import com.philips.decepticons.internal.database.model.ColumnType;
import com.philips.decepticons.internal.database.model.Constraint;
import com.philips.decepticons.internal.database.model.ConstraintType;
import com.philips.decepticons.internal.database.model.Index;
import com.philips.decepticons.internal.database.model.IndexStorage;
import com.philips.decepticons.internal.database.model.IndexType;
import com.philips.decepticons.internal.database.model.Table;
import com.philips.decepticons.utils.ExecutionException;
import com.philips.decepticons.utils.LogHelper;
import com.philips.humans.utils.HumansUtil;
import com.philips.humans.utils.Messages;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DatabaseMetadata loader
 * <p>Responsibilities</p>
 * <ul>
 * <li>Loading Triggers</li>
 * <li>Loading Indexes</li>
 * <li>loading UKs, FKs, PKs</li>
 * <li>loading column info</li>
 * </ul>
 */
public final class DBMetaDataLoad {

    /**
     * Used both to build the LogHelper and for direct warnings when a unique constraint has no
     * backing index.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DBMetaDataLoad.class);

    private final LogHelper logHelper;
    private final Configuration configuration;
    private final String schema;
    private final IndexLoader indexLoader;

    /**
     * Constructor
     *
     * @param configuration
     * @param schema        related to this loader
     */
    public DBMetaDataLoad(final Configuration configuration, final String schema) {
        this.logHelper = new LogHelper(configuration, LOGGER);
        this.configuration = configuration;
        this.schema = schema;
        // The index loader shares this loader's configuration and schema, so both query the same
        // schema.
        this.indexLoader = new IndexLoader(this.configuration, this.schema);
    }

    /**
     * Queries the triggers of the given tables
     *
     * @return list of triggers, empty if constraints loading is skipped
     */
    public List<String> loadAllTriggers(final List<Table> tables) throws SQLException {
        // When constraint loading is skipped, the result is the immutable empty list, so callers
        // must not add to it.
        if (configuration.isSkipConstraintsLoading()) {
            logHelper.verboseWarningMsg("load.triggers.skip");
            return Collections.emptyList();
        }

        final LocalTime logTimer = LocalTime.now();
        logHelper.verboseInfoMsg("load.triggers.start");

        // tables are queried in batches of 1000
        final int batchSize = 1000;
        final int size = tables.size();
        // For example, 2500 tables give (2500 + 999) / 1000 = 3 batches covering indexes 0-999,
        // 1000-1999 and 2000-2499. An empty list gives 0 batches and an empty result.
        final int itersCount = (size + batchSize - 1) / batchSize; // ceil division
        final List<String> triggers = new ArrayList<>();
        for (int i = 0; i < itersCount; i++) {
            final int startPos = i * batchSize;
            // Math.min keeps the last, shorter batch inside the list. The sublist is a view of
            // tables and is only read here.
            final List<Table> batchTables = tables.subList(startPos, Math.min(size, startPos + batchSize));
            // Results from each batch are appended in batch order.
            triggers.addAll(StatementUtil.executeCommand(schema, batchTables, Command.LOAD_TRIGGERS));
        }

        logHelper.verboseInfoMsgFmt("load.triggers.end", HumansUtil.getDurationFmt(logTimer, LocalTime.now()));
        return triggers;
    }

    /**
     * Bulk loads indexes for tables
     * the functional indexes are added only. UKs and PKs must be loaded using other methods
     *
     * @param tables must have values for uniqueConstraints. Otherwise index loading will be incorrect
     * @throws SQLException
     */
    public void loadFunctionalIndexesByTable(final List<Table> tables) throws SQLException {
        indexLoader.loadFunctionalIndexesByTable(tables);
    }

    /**
     * Handles one result row. Columns 1-5 hold the constraint name, constraint type, index owner,
     * index name and column name, and column 6 holds the tablespace. The row's column is marked
     * unique and added to the backing index and to the constraint, creating either one when it is
     * not yet known by name. Each column of a multi-column constraint arrives as its own row, so
     * this runs once per column.
     */
    private void processUniqueOnColumn(final Table table, final ResultSet resultSet) throws SQLException {
        final String constraintName = resultSet.getString(1);
        final String constraintType = resultSet.getString(2);
        final String indexOwner = resultSet.getString(3);
        final String uniqueIndexName = resultSet.getString(4);
        final String columnName = resultSet.getString(5);

        final Column column = table.getColumnByName(columnName);
        // Rows for columns missing from the table model are dropped entirely, so no index or
        // constraint is created for them.
        if (column == null) {
            // doesn't exist in the allowed columns to store
            return;
        }

        column.setUnique(true);
        // A blank index name only logs a warning. The constraint itself is still recorded below.
        if (HumansUtil.isBlank(uniqueIndexName)) {
            LOGGER.warn(String.format(Messages.getMessage("load.indexes.unique.table.noIndex"), constraintName, table.getName()));
        } else {
            Index uniqueIndex = table.getIndexByName(uniqueIndexName);
            // An index already found by name, for example one added by loadAllIndex, keeps its
            // existing unique flag and storage. Only the column is appended.
            if (uniqueIndex == null) {
                // Index doesn't exist yet at table metadata
                uniqueIndex = new Index(indexOwner, uniqueIndexName, IndexType.NORMAL);
                uniqueIndex.setUnique(true);

                final IndexStorage storage = new IndexStorage();
                storage.setTableSpace(resultSet.getString(6));
                uniqueIndex.setIndexStorage(storage);
                table.addIndex(uniqueIndex);
            }
            uniqueIndex.addColumn(column);
        }

        // The tablespace and type are set only when the constraint is first created. Later rows
        // for the same constraint only add columns.
        Constraint constraint = table.getConstraintByName(constraintName);
        if (constraint == null) {
            constraint = new Constraint(constraintName, ConstraintType.fromString(constraintType));
            constraint.setTablespace(resultSet.getString(6));
            table.addConstraint(constraint);
        }

        constraint.addColumn(column);
        constraint.setOwner(table);
    }

    /**
     * Bulk uniques loader by all available tables
     *
     * @param tables
     * @throws SQLException
     */
    public void loadAllUniques(final List<Table> tables) throws SQLException {
        if (configuration.isSkipConstraintsLoading()) {
            logHelper.verboseWarningMsg("load.indexes.unique.skip");
            return;
        }
        final LocalTime logTimer = LocalTime.now();
        logHelper.verboseInfoMsg("load.indexes.unique.start");
        // One prepared statement is reused for every table by rebinding schema and table name, and
        // it is closed when the loop ends.
        try (PreparedStatement uniquesStatement = ConnectionPool.getConnection().prepareStatement(Command.LOAD_PK_UK_COLUMNS_BY_TABLE.getQuery())) {
            boolean showProgress = false;
            int currentProgressValue = 0;
            for (final Table table : tables) {
                // for each table execute query to retrieve uniques
                StatementUtil.bindStringParameters(uniquesStatement, table.getSchema(), table.getName());

                try (final ResultSet uniqueRows = uniquesStatement.executeQuery()) {
                    // Iterate over column uniques
                    while (uniqueRows.next()) {
                        processUniqueOnColumn(table, uniqueRows);
                    }
                }
                // The counter advances once per table, whatever number of rows it returned.
                showProgress = logHelper.verboseProgress(showProgress, tables.size(), ++currentProgressValue, "load.currentLoad.progress");
            }
        }
        logHelper.verboseInfoMsgFmt("load.indexes.unique.end", HumansUtil.getDurationFmt(logTimer, LocalTime.now()));
    }

    /**
     * Search all tables those contains dependencies this table
     * uniques for 'table' must have to be load filled before executing
     *
     * @param tables need to load dependencies
     * @throws SQLException
     */
    public void loadFks(final List<Table> tables) throws SQLException {
        if (configuration.isSkipConstraintsLoading()) {
            logHelper.verboseWarningMsg("load.foreignKeys.skip");
            return;
        }
        final LocalTime logTimer = LocalTime.now();
        logHelper.verboseInfoMsg("load.foreignKeys.start");
        // One statement is reused for every table and unique constraint pair.
        try (final PreparedStatement fkDependentsStatement = ConnectionPool.getConnection().prepareStatement(Command.LOAD_FK_DEPENDENTS.getQuery())) {

            boolean showProgress = false;
            final int tablesCount = tables.size();
            int currentProgressValue = 0;
            for (final Table table : tables) {
                // If uniques were not loaded beforehand, this list is empty and no foreign keys
                // are found for the table.
                final List<Constraint> uks = table.getUniqueConstraints();
                // foreach uk constraint
                for (final Constraint uk : uks) {
                    // Binds schema, table name and unique constraint name, so the query runs once
                    // per unique constraint.
                    StatementUtil.bindStringParameters(fkDependentsStatement, table.getSchema(), table.getName(), uk.getName());

                    try (final ResultSet fkRows = fkDependentsStatement.executeQuery()) {
                        // Iterate over dependent foreign keys
                        while (fkRows.next()) {
                            final String fkTableName = fkRows.getString(1);
                            final String constraintName = fkRows.getString(2);
                            // Every row creates a new FOREIGN_KEY constraint. It is registered as
                            // a reference of the unique constraint and also attached to the table
                            // that owns it.
                            final Constraint fk = new Constraint(constraintName, ConstraintType.FOREIGN_KEY);
                            uk.addReference(fk);

                            Table fkTable = null;
                            // The owning table is matched by name only, not by schema, through a
                            // linear scan of all tables for each row.
                            final Optional<Table> first = tables.stream().filter(t -> t.getName().equals(fkTableName)).findFirst();
                            if (first.isPresent()) {
                                fkTable = first.get();
                            }

                            if (fkTable == null) {
                                // Table doesn't exist in loaded entities
                                fkTable = new Table(table.getSchema(), fkTableName);
                            }
                            fkTable.addConstraint(fk);
                            fk.setOwner(fkTable);
                        }
                    }
                }
                showProgress = logHelper.verboseProgress(showProgress, tablesCount, ++currentProgressValue, "load.currentLoad.progress");
            }
        }
        logHelper.verboseInfoMsgFmt("load.foreignKeys.end", HumansUtil.getDurationFmt(logTimer, LocalTime.now()));
    }

    /**
     * Fill column info
     *
     * @param tables
     * @throws SQLException
     */
    public void loadColumnInfo(final List<Table> tables) throws SQLException {
        // Unlike the other loaders, this one has no skip check and always runs.
        final LocalTime logTimer = LocalTime.now();
        logHelper.verboseInfoMsg("load.columnsInfo.start");

        boolean showProgress = false;
        final int tablesCount = tables.size();
        int currentProgressValue = 0;
        for (final Table table : tables) {
            // A new statement is prepared for each table and closed with its result set after that
            // table.
            try (final PreparedStatement columnInfoStatement = StatementUtil.prepareColumnInfoStatement(ConnectionPool.getConnection(), table);
                 final ResultSet rs = columnInfoStatement.executeQuery()) {
                while (rs.next()) {
                    // Reads by column label rather than by position.
                    final String columnType = rs.getString("data_type");
                    final String columnName = rs.getString("column_name");
                    final Column column = table.getColumnByName(columnName);
                    // Columns returned by the query but absent from the table model are ignored.
                    if (column != null) {
                        column.setType(ColumnType.byName(columnType));
                    }
                }
            }
            showProgress = logHelper.verboseProgress(showProgress, tablesCount, ++currentProgressValue, "load.currentLoad.progress");
        }

        logHelper.verboseInfoMsgFmt("load.columnsInfo.end", HumansUtil.getDurationFmt(logTimer, LocalTime.now()));
    }

    /**
     * Bulk loads indexes for tables
     * method can be combined with {@link #loadFks(List)}
     *
     * @param tables must have values for uniqueConstraints. Otherwise index loading will be incorrect
     * @throws SQLException
     */
    public void loadAllIndex(final List<Table> tables) throws SQLException {
        // Delegates to IndexLoader, which checks the skip setting itself.
        indexLoader.loadAllIndex(tables);
    }

    /**
     * Load index metadata download columns, owners and statistics
     *
     * @param allTables
     * @param indexes
     * @throws ExecutionException
     */
    public void loadIndexesMetadata(final List<Table> allTables, final List<Index> indexes) throws ExecutionException {
        // Delegates to IndexLoader, which wraps SQL failures in ExecutionException.
        indexLoader.loadIndexesMetadata(allTables, indexes);
    }
}
