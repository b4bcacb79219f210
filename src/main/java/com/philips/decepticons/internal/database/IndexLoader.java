/*
 * Reads index metadata into Table and Index models. loadAllIndex queries each column of each table
 * and creates or extends indexes with their uniqueness and NORMAL or FUNCTIONAL type.
 * loadFunctionalIndexesByTable only registers functional indexes that are not yet known by name.
 * loadIndexesMetadata rebuilds each given index's columns from the database, replaces column names
 * with expressions by position, and then fills storage, visibility and validity. The two bulk
 * loaders honour the skip-constraints setting and log progress, while the metadata path does
 * neither. Per-index queries bind this loader's schema, whereas the bulk queries bind each table's
 * own schema.
 */
package com.philips.decepticons.internal.database;

import com.philips.decepticons.config.Configuration;
import com.philips.decepticons.internal.database.model.BufferPool;
import com.philips.decepticons.internal.database.model.CellFlashCache;
import com.philips.decepticons.internal.database.model.Column;
import com.philips.decepticons.internal.database.model.FlashCache;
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
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index Loader
 */
public class IndexLoader {

    /**
     * The logger is created with DBMetaDataLoad as its category, so this class's messages are
     * logged under that name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DBMetaDataLoad.class);

    private final LogHelper logHelper;
    private final Configuration configuration;
    private final String schema;

    /**
     * Constructor
     *
     * @param configuration config
     * @param schema        schema name
     */
    public IndexLoader(final Configuration configuration, final String schema) {
        this.configuration = configuration;
        this.logHelper = new LogHelper(this.configuration, LOGGER);
        this.schema = schema;
    }


    /**
     * Load index metadata download columns, owners and statistics
     *
     * @throws ExecutionException
     */
    public void loadIndexesMetadata(final List<Table> allTables, final List<Index> allNormalIndexes) throws ExecutionException {
        // Stops at the first failing index. Indexes processed earlier keep their new metadata, and
        // the failing one may be left with its columns cleared.
        for (final Index index : allNormalIndexes) {
            try {
                loadIndexMetadata(allTables, index);
            } catch (SQLException e) {
                throw new ExecutionException(String.format(Messages.getMessage("load.databaseMetadata.index.error"), index.getName(), e.getMessage()), e);
            }
        }
    }

    private void loadIndexMetadata(final List<Table> allTables, final Index index) throws SQLException {
        // Columns are cleared first so that reloading an index replaces its columns instead of
        // duplicating them.
        index.clearColumns();
        Table indexTable = null;

        // Load index columns
        try (PreparedStatement columnDefStatement = StatementUtil.prepareStatement(Command.LOAD_INDEX_METADATA.getQuery(), Arrays.asList(schema, index.getName()))) {
            try (ResultSet columnDefs = columnDefStatement.executeQuery()) {
                while (columnDefs.next()) {

                    final String tableName = columnDefs.getString(1);
                    final String indexColumn = columnDefs.getString(2);
                    final int columnPos = columnDefs.getInt(3);
                    final String descend = columnDefs.getString(4);

                    // The table is resolved from the first row only. Later rows are assumed to
                    // belong to the same table.
                    if (indexTable == null) {
                        indexTable = findTable(allTables, tableName);
                        if (indexTable == null) {
                            LOGGER.warn(String.format(Messages.getMessage("load.databaseMetadata.index.tableNotFound"), index.getName(), tableName));
                        }

                        // Set even when the lookup failed, so the index may end up with a null
                        // table after the warning.
                        index.setTable(indexTable);
                    }

                    // indexTable can be null here
                    final Column column = new Column(indexColumn, indexTable);
                    column.setPosition(columnPos);
                    // Anything other than "ASC" in any case, including "DESC" or SQL NULL, marks
                    // the column as descending.
                    column.setAscendingOrder("ASC".equalsIgnoreCase(descend));
                    index.addColumn(column);
                }
            }
        }

        // Load index column expressions
        try (PreparedStatement columnDefStatement = StatementUtil.prepareStatement(Command.LOAD_INDEX_EXPRESSIONS.getQuery(), Arrays.asList(schema, index.getName()))) {
            try (ResultSet columnDefs = columnDefStatement.executeQuery()) {
                while (columnDefs.next()) {

                    final int colPos = columnDefs.getInt(1);
                    final String colExpr = columnDefs.getString(2);

                    // Expressions are matched by the positions loaded above. For example, an
                    // expression at position 2 renames the column that was stored with position 2.
                    final Column column = index.getColumnByPosition(colPos);
                    if (column == null) {
                        // When a position has no matching column, the index is flagged as not to
                        // be processed and its remaining expressions are skipped.
                        index.setProcess(false);
                        break;
                    }

                    column.replaceName(colExpr);
                }
            }
        }

        // Load index storage metadata
        loadIndexStorageMetadata(index);
    }

    private Table findTable(List<Table> allTables, String tableName) {
        for (Table table : allTables) {
            // Exact, case-sensitive name comparison. The first match wins, and null is returned
            // when there is none.
            if (tableName.equals(table.getName())) {
                return table;
            }
        }

        return null;
    }

    private void loadIndexStorageMetadata(final Index index) throws SQLException {
        try (PreparedStatement indexStatement = StatementUtil.prepareStatement(Command.LOAD_INDEX_STORAGE.getQuery(), Arrays.asList(schema, index.getName()))) {
            try (ResultSet result = indexStatement.executeQuery()) {
                // Only the first row is used. With no row, storage, visibility and validity are
                // left as they were.
                if (result.next()) {
                    final IndexStorage indexStorage = new IndexStorage();
                    // Columns 1-8 are nullable numbers, read through getIntegerValue so that SQL
                    // NULL stays null.
                    indexStorage.setPctFree(getIntegerValue(result, 1));
                    indexStorage.setIniTrans(getIntegerValue(result, 2));
                    indexStorage.setMaxTrans(getIntegerValue(result, 3));
                    indexStorage.setInitial(getIntegerValue(result, 4));
                    indexStorage.setNext(getIntegerValue(result, 5));
                    indexStorage.setMinExtents(getIntegerValue(result, 6));
                    indexStorage.setMaxExtents(getIntegerValue(result, 7));
                    indexStorage.setPctIncrease(getIntegerValue(result, 8));

                    final String bufferPoolStr = result.getString(9);
                    // wasNull refers to the getString just before it, so an absent value leaves
                    // the setting unset. A present value must exactly match an enum constant name,
                    // or valueOf throws IllegalArgumentException.
                    if (!result.wasNull()) {
                        indexStorage.setBufferPool(BufferPool.valueOf(bufferPoolStr));
                    }

                    final String flashCacheStr = result.getString(10);
                    if (!result.wasNull()) {
                        indexStorage.setFlashCache(FlashCache.valueOf(flashCacheStr));
                    }

                    final String cellFlashCacheStr = result.getString(11);
                    if (!result.wasNull()) {
                        indexStorage.setCellFlashCache(CellFlashCache.valueOf(cellFlashCacheStr));
                    }
                    // Visible only for "VISIBLE" in any case. NULL or any other text gives false.
                    // Validity below follows the same rule with "VALID".
                    index.setVisible("VISIBLE".equalsIgnoreCase(result.getString(12)));
                    indexStorage.setTableSpace(result.getString(13));
                    index.setValid("VALID".equalsIgnoreCase(result.getString(14)));

                    index.setIndexStorage(indexStorage);
                }
            }
        }
    }

    private Integer getIntegerValue(final ResultSet result, final int index) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull is what separates NULL, returned as null, from
        // a real 0.
        final int value = result.getInt(index);
        if (result.wasNull()) {
            return null;
        } else {
            return value;
        }
    }

    /**
     * Bulk loads indexes for tables
     * method can be combined with {@link DBMetaDataLoad#loadFks(List)}
     *
     * @param tables must have values for uniqueConstraints. Otherwise index loading will be incorrect
     * @throws SQLException
     */
    public void loadAllIndex(final List<Table> tables) throws SQLException {

        if (configuration.isSkipConstraintsLoading()) {
            logHelper.verboseWarningMsg("load.indexes.all.skip");
            return;
        }

        final LocalTime logTimer = LocalTime.now();
        logHelper.verboseInfoMsg("load.indexes.all.start");

        // One statement is reused for every table column by rebinding schema, table and column
        // name. This means one query per column of every table.
        try (PreparedStatement indexesStatement = ConnectionPool.getConnection().prepareStatement(Command.LOAD_ALL_INDEXES.getQuery())) {
            // Load from all tables indexes by each column
            final int tablesCount = tables.size();
            int currentProgressValue = 0;
            boolean showProgress = false;
            for (final Table table : tables) {
                for (final Column column : table.getColumns()) {
                    StatementUtil.bindStringParameters(indexesStatement, table.getSchema(), table.getName(), column.getName());

                    try (final ResultSet indexRows = indexesStatement.executeQuery()) {
                        // Iterate over indexes of the column
                        while (indexRows.next()) {
                            final String indexOwner = indexRows.getString(1);
                            final String indexName = indexRows.getString(2);
                            final boolean isUnique = "UNIQUE".equalsIgnoreCase(indexRows.getString(3));
                            // Any type text other than "NORMAL", including NULL, is treated as
                            // FUNCTIONAL.
                            final IndexType indexType = "NORMAL".equalsIgnoreCase(indexRows.getString(4)) ? IndexType.NORMAL : IndexType.FUNCTIONAL;

                            // The type and owner come from the first row that creates the index.
                            // An existing index keeps its type.
                            Index index = table.getIndexByName(indexName);
                            if (index == null) {
                                // Index doesn't exist yet at table metadata
                                index = new Index(indexOwner, indexName, indexType);
                                table.addIndex(index);
                            }
                            // A multi-column index receives one new Column for each table column
                            // it covers, in the order of table.getColumns(). These are fresh
                            // objects, not the table's own Column instances.
                            index.addColumn(new Column(column.getName(), table));
                            // Overwritten on every row, so the last row seen for an index decides
                            // its unique flag.
                            index.setUnique(isUnique);
                        }
                    }
                }
                showProgress = logHelper.verboseProgress(showProgress, tablesCount, ++currentProgressValue, "load.currentLoad.progress");
            }
        }
        logHelper.verboseInfoMsgFmt("load.indexes.all.end", HumansUtil.getDurationFmt(logTimer, LocalTime.now()));
    }

    /**
     * Bulk loads indexes for tables
     * the functional indexes are added only. UKs and PKs must be loaded using other methods
     *
     * @param tables must have values for uniqueConstraints. Otherwise index loading will be incorrect
     * @throws SQLException
     */
    public void loadFunctionalIndexesByTable(final List<Table> tables) throws SQLException {
        if (configuration.isSkipConstraintsLoading()) {
            logHelper.verboseWarningMsg("load.indexes.functional.skip");
            return;
        }

        final LocalTime logTimer = LocalTime.now();
        logHelper.verboseInfoMsg("load.indexes.functional.start");
        try (PreparedStatement indexesStatement = ConnectionPool.getConnection().prepareStatement(Command.LOAD_FUNCTIONAL_INDEXES_BY_TABLE.getQuery())) {
            // Load functional indexes of each table
            final int tablesCount = tables.size();
            int currentProgressValue = 0;
            boolean showProgress = false;
            for (final Table table : tables) {
                // Binds schema and table name, giving one query per table.
                StatementUtil.bindStringParameters(indexesStatement, table.getSchema(), table.getName());

                try (final ResultSet indexRows = indexesStatement.executeQuery()) {
                    // Iterate over indexes of the table
                    while (indexRows.next()) {
                        final String indexOwner = indexRows.getString(1);
                        final String indexName = indexRows.getString(2);

                        // An index already known by name, for example from loadAllIndex or the
                        // unique loader, is left untouched. A new functional index gets no columns
                        // here, and its columns are filled later by loadIndexesMetadata.
                        Index index = table.getIndexByName(indexName);
                        if (index == null) {
                            // Index doesn't exist yet at table metadata
                            index = new Index(indexOwner, indexName, IndexType.FUNCTIONAL);
                            table.addIndex(index);
                        }
                    }
                }
                // Progress advances once per table, after its rows are processed.
                showProgress = logHelper.verboseProgress(showProgress, tablesCount, ++currentProgressValue, "load.currentLoad.progress");
            }
        }
        logHelper.verboseInfoMsgFmt("load.indexes.functional.end", HumansUtil.getDurationFmt(logTimer, LocalTime.now()));
    }
}
