/*
 * Runs a database masking pass in three phases that a caller invokes in order. beforeExecution
 * switches off triggers, foreign and primary key constraints and non-unique indexes, and drops
 * selected unique indexes. execute masks each table, running bulk strategies as whole statements
 * and row strategies record by record through a cursor. afterExecution recreates dropped indexes
 * and re-enables constraints, indexes and triggers. Index objects carry state across the phases: a
 * status is set before masking, and a processed flag is set afterwards so later steps skip an
 * index already handled. When the configuration is not in apply mode, each statement is only
 * logged, never run.
 */
package com.philips.decepticons;

import com.philips.decepticons.config.Configuration;
import com.philips.decepticons.internal.database.Command;
import com.philips.decepticons.internal.database.ConnectionPool;
import com.philips.decepticons.internal.database.model.Column;
import com.philips.decepticons.internal.database.model.Constraint;
import com.philips.decepticons.internal.database.model.Index;
import com.philips.decepticons.internal.database.model.IndexStatus;
import com.philips.decepticons.internal.database.model.Table;
import com.philips.decepticons.internal.datasource.Cursor;
import com.philips.decepticons.internal.datasource.DBDataSource;
import com.philips.decepticons.internal.datasource.DataSource;
import com.philips.decepticons.internal.datasource.Record;
import com.philips.decepticons.internal.model.StrategyInfo;
import com.philips.decepticons.internal.strategy.StrategyFactory;
import com.philips.decepticons.utils.ExecutionException;
import com.philips.decepticons.utils.LogHelper;
import com.philips.decepticons.utils.RuntimeExecutionException;
import com.philips.humans.exception.StrategyInvalidConfigException;
import com.philips.humans.model.OperationType;
import com.philips.humans.strategy.Strategy;
import com.philips.humans.utils.Messages;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("SpellCheckingInspection")
public class DataMaskExecutor {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataMaskExecutor.class);

	private final Configuration configuration;
	private final Properties properties;
	private final String schema;

	/**
	 * Disabled in beforeExecution after the triggers and before the primary keys. Re-enabled in
	 * afterExecution after the primary keys.
	 */
	private final Set<Constraint> foreignKeys;
	private final List<Constraint> primaryKeys;
	private final List<Index> uniqueIndexes;
	/**
	 * Marked UNUSABLE in beforeExecution. Step 4 of afterExecution enables only the ones that
	 * earlier steps have not already processed.
	 */
	private final List<Index> nonUniqueIndex;
	private final List<Table> tables;

	private final List<String> triggers;
	private final LogHelper logHelper;

	/**
	 * Number of buffered row updates sent per flush. loadFetchSize overwrites it for each
	 * row-operation table. If the property is absent, the default or the last loaded value stays.
	 */
	private int fetchSize = 1000;

	/**
	 * The collections are stored by reference, so status and processed flags set on their Index
	 * objects during one phase are seen by later phases. The configured schema binds the trigger
	 * commands and the enable-constraint commands.
	 */
	public DataMaskExecutor(Configuration configuration, Set<Constraint> foreignKeys, List<Constraint> primaryKeys,
			List<Index> uniqueIndexes, List<Index> nonUniqueIndex, List<String> triggers, List<Table> tables) {

		this.configuration = configuration;
		this.properties = configuration.getProperties();
		this.schema = properties.getProperty("schema");
		this.foreignKeys = foreignKeys;
		this.primaryKeys = primaryKeys;
		this.uniqueIndexes = uniqueIndexes;
		this.nonUniqueIndex = nonUniqueIndex;
		this.triggers = triggers;
		this.tables = tables;
		this.logHelper = new LogHelper(configuration, LOGGER);

	}

	/**
	 * Disables database restrictions to allow updates
	 * Disables triggers
	 * Disables constraints (foreign and primary keys)
	 * Disables non-unique indexes
	 * Drops unique indexes
	 *
	 * @return true if WITHOUT errors, false otherwise
	 */
	public boolean beforeExecution() {

		LOGGER.info(Messages.getMessage("process.info.preTask.start"));
		boolean withoutErrors = true;

		// Runs through executeStatementOrFail, so in apply mode a failure here raises an
		// exception. It sets the result to false and skips every later step.
		try (PreparedStatement stat = getConnection().prepareStatement(Command.ENABLE_DATABASE_RESTRICT.getQuery())) {
			executeStatementOrFail(stat, Command.ENABLE_DATABASE_RESTRICT.getQuery());

		} catch (SQLException e) {
			LOGGER.error(e.getMessage(), e);
			withoutErrors = false;
		}

		// Steps 1 to 3 each run even if an earlier one failed. withoutErrors only records that
		// something went wrong. Errors in step 4 are logged but do not change the result.
		if (withoutErrors) {
			// Step 1: Disable triggers if exist
			if (!disableTriggers()) {
				withoutErrors = false;
			}

			// Step 2: Disable firstly all foreign keys and subsequently primary keys
			if (!disableConstraints(foreignKeys)) {
				withoutErrors = false;
			}

			if (!disableConstraints(primaryKeys)) {
				withoutErrors = false;
			}

			// Step 3: Disable indexes
			if (!disableIndexes()) {
				withoutErrors = false;
			}

			// Step 4: Drop unique indexes
			String command = Command.VERIFY_INDEX.getQuery();
			try (PreparedStatement stat = getConnection().prepareStatement(command)) {
				for (Index index : uniqueIndexes) {
					stat.setString(1, index.getOwner());
					stat.setString(2, index.getName());

					ResultSet rs = stat.executeQuery();
					// An index is dropped only if the verify query returns a row and the index is
					// flagged for processing. Otherwise its status is left unchanged.
					boolean indexShouldDeleted = rs.next() && index.isProcess();
					if (indexShouldDeleted) {
						String dropCommand = Command.DROP_INDEX.bind(index.getOwner(), index.getName());

						// The warning fires when recreateIndexes will not rebuild the index and
						// hasCorrespondingPrimaryKey finds no primary key for it.
						if (!index.isDropAndRecreateIndex() && !hasCorrespondingPrimaryKey(index)) {
							LOGGER.warn(String.format(
									Messages.getMessage("process.warning.dataMask.index.droppedNotRecreated"),
									index.getName()));
						}

						try (PreparedStatement dropStat = getConnection().prepareStatement(dropCommand)) {
							executeStatement(dropStat, dropCommand);
							// executeStatement swallows execution errors and only logs in dry-run
							// mode, so DROPPED is set whenever the statement could be prepared.
							index.setStatus(IndexStatus.DROPPED);
						} catch (SQLException dropException) {
							if (configuration.isVerbose()) {
								LOGGER.warn(
										String.format(Messages
												.getMessage("process.warning.dataMask.index.errorOnDropping"),
												index.getName(), dropException.getMessage()),
										dropException);
							}

						}
					}
				}
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
			}
			LOGGER.info(Messages.getMessage("process.info.preTask.finish"));

		}
		return withoutErrors;
	}

	/**
	 * Matches a primary key in two ways. The first is by a case-insensitive name match. The second
	 * is by the same table and the same column count, with every constraint column found in the
	 * index by name. Example: an index on (A, B) of table T matches a key on T with columns (B,
	 * A). A key on T with only (A) fails on size.
	 */
	private boolean hasCorrespondingPrimaryKey(Index index) {
		for (Constraint constraint : primaryKeys) {
			if (index.getName().equalsIgnoreCase(constraint.getName())) {
				return true;
			}

			if (index.getTable() != null && constraint.getOwner() != null
					&& index.getTable().getName().equalsIgnoreCase(constraint.getOwner().getName())) {

				// An index with a null or empty column list can only match by name.
				if (index.getColumns() != null && index.getColumns().size() > 0
						&& index.getColumns().size() == constraint.getColumns().size()) {

					boolean allColumnsMatched = true;
					for (Column column : constraint.getColumns()) {
						if (index.getColumn(column.getName()) == null) {
							allColumnsMatched = false;
							break;
						}
					}

					// all columns from constraint have corresponding indexes
					if (allColumnsMatched) {
						return true;
					}

				}
			}
		}
		return false;
	}

	/**
	 * A value that is not numeric throws NumberFormatException. With 0 or a negative value,
	 * applyUpdates never hits equality, so all updates wait for the final flush of the table.
	 */
	private void loadFetchSize() {
		String fetchSizeParam = configuration.getProperty("fetchSize");
		if (fetchSizeParam != null) {
			fetchSize = Integer.parseInt(fetchSizeParam);
		}
	}

	/**
	 * Updates/Masks each table
	 */
	public void execute() {
		LOGGER.info(Messages.getMessage("process.info.mask.start"));

		DataSource dataSource = new DBDataSource(configuration);
		boolean lastProgressMatched = false;
		int currentCount = 0;

		for (Table table : tables) {

			try {
				// The record count is stored on the table before masking, and the cursor can then
				// report it for row progress.
				table.setRecordsCount(dataSource.fetchRecordCount(table));

				// For each table, bulk strategies run before row strategies.
				if (table.getColumns(OperationType.BULK).size() > 0) {
					executeBulkOperations(table, dataSource, OperationType.BULK);
				}

				if (table.getColumns(OperationType.ROW).size() > 0) {
					executeRowOperations(table, dataSource, OperationType.ROW);
				}

				// currentCount counts completed tables and drives the per-table progress message.
				lastProgressMatched = logHelper.verboseProgress(lastProgressMatched, tables.size(), ++currentCount,
						"process.info.progress");

			} catch (Exception e) {
				// Any exception stops the whole run, leaving later tables unmasked. The error is
				// logged and passed on, so the run ends as aborted.
				LOGGER.error(String.format(Messages.getMessage("process.error.tableMasking.aborted"), table.getName(),
						e.getMessage()), e);
				throw new RuntimeExecutionException(e);
			}

		}
		LOGGER.info(Messages.getMessage("process.info.mask.end"));
	}

	/**
	 * Updates/Masks each table using BULK operation. Executes multiple updates in the same statement. Then send all updates
	 * at once
	 *
	 * @throws Exception
	 */
	public void executeBulkOperations(Table table, DataSource dataSource, OperationType operationType) throws Exception {

		// Each field of each strategy gets its own bulk statement, sized by the configured block
		// size. Params are keyed by the simple class names of Table and Column. A strategy
		// configuration error is logged and swallowed, so execute goes on with the row operations
		// and the next table. Any other exception is rethrown, and execute wraps it.
		try {
			List<StrategyInfo> strategyList = table.getStrategies(operationType);
			for (StrategyInfo strategyInfo : strategyList) {
				for (String field : strategyInfo.getFields()) {
					Map<String, Object> params = new HashMap<>();
					params.put(Table.class.getSimpleName(), table);
					params.put(Column.class.getSimpleName(), table.getColumnByName(field));

					LOGGER.info(String.format(Messages.getMessage("process.info.running.bulk"), table.getName(),
							field, configuration.getBlockSize()));

					// calculate statement and applied updates
					dataSource.applyUpdatesBulk(StrategyFactory.getStrategy(strategyInfo)
							.createBulkStatement(params, configuration.getBlockSize()));
				}
			}
		} catch (StrategyInvalidConfigException e) {
			LOGGER.error(String.format(Messages.getMessage("process.error.strategy.init"), table.getName()), e);
		} catch (Exception e) {
			LOGGER.error(String.format(Messages.getMessage("process.error.tableMasking.aborted"), table.getName(),
					e.getMessage()));
			throw e;
		} finally {
			// Tears down only strategies stored on StrategyInfo. This path takes its strategy
			// straight from StrategyFactory.
			releaseStrategies(table, operationType);
		}

	}

	/**
	 * Updates/Masks each table using ROW operation. Updates multiple rows at once. The number of rows per update is
	 * specified by the "fetchSize" parameter in the configuration file
	 *
	 * @throws ExecutionException
	 */
	public void executeRowOperations(Table table, DataSource dataSource, OperationType operationType)
			throws ExecutionException {
		// Reread for every table, so a property change between tables takes effect.
		loadFetchSize();

		// The try-with-resources closes the cursor on every exit, including rethrown errors.
		try (Cursor cursor = dataSource.getCursor(table, operationType)) {
			logHelper.verboseInfoMsgFmt("process.info.currentTable", table.getName());
			Record record = cursor.next();

			// For an empty table no strategy is set up and nothing is applied. The finally block
			// still runs releaseStrategies, which skips null strategies.
			if (record != null) {
				boolean lastRecordProgressMatched = false;
				int countRecords = 0;
				int totalCount = 0;

				// Strategies are created and set up only once a first record exists. If setup
				// fails, the catch logs it and the finally tears down those already set up.
				initStrategies(table, operationType);

				LOGGER.info(String.format(Messages.getMessage("process.info.running.row"), table.getName()));
				table.getStrategies(OperationType.ROW)
						.forEach(s -> s.getColumns().forEach(c -> LOGGER.info(
								String.format(Messages.getMessage("process.info.running.row.detail"),
										s.getStrategy().getClass().getSimpleName(), c.getName()))));

				// countRecords counts records buffered since the last flush, while totalCount
				// counts all records. Example with fetchSize 1000 and 2500 records: flushes happen
				// at 1000 and 2000, and the applyUpdates after the loop sends the last 500.
				do {
					countRecords++;
					totalCount++;
					processRecord(table, record, operationType);
					countRecords = applyUpdates(dataSource, countRecords, operationType);

					// Progress is reported only when the cursor knows a positive total.
					if (cursor.getRecordCount() > 0) {
						lastRecordProgressMatched = logHelper.verboseProgress(lastRecordProgressMatched,
								cursor.getRecordCount(), totalCount, "process.info.record.progress");
					}
					record = cursor.next();
				} while (record != null);

				// Verify if there are pending updates (when number of records is not divisible by fetchSize)
				dataSource.applyUpdates(operationType);
			}
		} catch (StrategyInvalidConfigException e) {
			LOGGER.error(String.format(Messages.getMessage("process.error.strategy.init"), table.getName()), e);
		} catch (ExecutionException e) {
			LOGGER.error(String.format(Messages.getMessage("process.error.tableMasking.aborted"), table.getName(),
					e.getMessage()));
			throw e;
		} finally {
			releaseStrategies(table, operationType);
		}
	}

	/**
	 * Returns 0 after a flush so the caller restarts its buffer count. Only exact equality with
	 * fetchSize triggers a flush.
	 */
	private int applyUpdates(DataSource dataSource, int recordBufferCount, OperationType operationType) {

		if (recordBufferCount == fetchSize) {
			dataSource.applyUpdates(operationType);
			return 0;
		}
		return recordBufferCount;
	}

	/**
	 * Enables disabled database objects
	 */
	public boolean afterExecution() {

		// Every error in these steps is logged and the next step still runs, so the method always
		// returns true.
		LOGGER.info(Messages.getMessage("process.info.postTask.start"));

		// Step 1: Recreate deleted indexes
		recreateIndexes();

		// Step 2: Process indexes used for constraint creation
		processConstraintAssociatedIndexes();

		// Step 3: Enable and validate primary and foreign keys, also using custom escape tablespace if configured
		for (Constraint unique : primaryKeys) {
			postProcessConstraint(unique, true);
		}
		for (Constraint fk : foreignKeys) {
			postProcessConstraint(fk, false);
		}

		// Step 4: Process indexes
		for (Index index : nonUniqueIndex.stream().filter(candidate -> !candidate.wasProcessed()).collect(Collectors
				.toList())) {
			postProcessIndex(index);
		}

		// Step 5: Enable triggers
		for (String triggerName : triggers) {
			String command = Command.ENBABLE_TRIGGER.bind(schema, triggerName);
			try (PreparedStatement triggerStat = getConnection().prepareStatement(command)) {
				executeStatement(triggerStat, command);
			} catch (SQLException e) {
				LOGGER.error(command, e);

			}
		}

		// Step 6: Disable database restrictions
		try (PreparedStatement stat = getConnection().prepareStatement(Command.DISABLE_DATABASE_RESTRICT.getQuery())) {
			executeStatement(stat, Command.DISABLE_DATABASE_RESTRICT.getQuery());
		} catch (SQLException e) {
			LOGGER.error(Command.DISABLE_DATABASE_RESTRICT.getQuery(), e);
		}

		LOGGER.info(Messages.getMessage("process.info.postTask.finish"));
		return true;
	}

	/**
	 * Sends the enable command and then the logging command. The second runs even if the first
	 * failed. The index is marked processed either way, so later steps do not retry it.
	 */
	private void postProcessIndex(Index index) {
		String command = Command.ENABLE_INDEX.bind(index.getOwner(), index.getName());
		try (PreparedStatement stat = getConnection().prepareStatement(command)) {
			executeStatement(stat, command);
		} catch (SQLException e) {
			LOGGER.error(command, e);

		}
		command = Command.LOGGING_INDEX.bind(index.getOwner(), index.getName());
		try (PreparedStatement stat = getConnection().prepareStatement(command)) {
			executeStatement(stat, command);
		} catch (SQLException e) {
			LOGGER.error(command, e);
		}
		index.setProcessed(true);
	}

	private void postProcessConstraint(Constraint constraint, boolean useTablespace) {
		String command;
		// The tablespace form is used only when the caller asks for it and the constraint has a
		// tablespace.
		if (useTablespace && constraint.getTablespace() != null) {
			command = Command.ENABLE_CONSTRAINT_TABLESPACE.bind(schema, constraint.getOwner().getName(),
					constraint.getName(), constraint.getTablespace());
		} else {
			command = Command.ENABLE_CONSTRAINT.bind(schema, constraint.getOwner().getName(), constraint.getName());
		}

		try (PreparedStatement stat = getConnection().prepareStatement(command)) {
			executeStatement(stat, command);
		} catch (SQLException e) {
			LOGGER.error(command, e);
		}
	}

	/**
	 * Gathers unprocessed UNUSABLE indexes from every table. Only those flagged for processing and
	 * matched to a primary key are enabled here, ahead of step 3.
	 */
	private void processConstraintAssociatedIndexes() {

		List<Index> indexes = tables.stream()//
				.map(Table::getIndexes)//
				.flatMap(Collection::stream)//
				.filter(e -> !e.wasProcessed() && IndexStatus.UNUSABLE.equals(e.getStatus()))//
				.collect(Collectors.toList());

		for (Index index : indexes) {
			if (index.isProcess() && hasCorrespondingPrimaryKey(index)) {
				postProcessIndex(index);
			}
		}

	}

	private Connection getConnection() throws SQLException {
		return ConnectionPool.getConnection(properties);
	}

	/**
	 * In apply mode, runs the statement and rethrows after logging. Otherwise it logs the
	 * upper-cased query with params and runs nothing.
	 */
	private void executeStatementOrFail(PreparedStatement statement, String query, Object... params)
			throws SQLException {
		if (configuration.isApply()) {
			try {
				statement.execute();
			} catch (SQLException e) {
				LOGGER.error(query, e);
				throw e;
			}
		} else {
			LogHelper.logCommand(query.toUpperCase(), params);
		}
	}

	/**
	 * Same as executeStatementOrFail but swallows execution errors. Callers' catch blocks
	 * therefore see only connection or prepare failures.
	 */
	private void executeStatement(PreparedStatement statement, String query, Object... params) {
		if (configuration.isApply()) {
			try {
				statement.execute();
			} catch (SQLException e) {
				LOGGER.error(query, e);
			}
		} else {
			LogHelper.logCommand(query.toUpperCase(), params);
		}
	}

	/**
	 * Stops at the first trigger that fails, leaving the rest enabled. afterExecution still
	 * enables every listed trigger.
	 */
	private boolean disableTriggers() {
		for (String triggerName : triggers) {
			String command = Command.DISABLE_TRIGGER.bind(schema, triggerName);
			try (PreparedStatement stat = getConnection().prepareStatement(command)) {
				executeStatement(stat, command);
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Sets UNUSABLE even in dry-run mode. processConstraintAssociatedIndexes relies on that status
	 * to find candidates.
	 */
	private boolean disableIndexes() {
		for (Index index : nonUniqueIndex) {
			String command = Command.DiSABLE_INDEX.bind(index.getOwner(), index.getName());
			try (PreparedStatement stat = getConnection().prepareStatement(command)) {
				executeStatement(stat, command);
				index.setStatus(IndexStatus.UNUSABLE);
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Stops at the first failing constraint. Binds the owner table's own schema rather than the
	 * configured schema.
	 */
	private boolean disableConstraints(Collection<Constraint> constraints) {
		for (Constraint constraint : constraints) {
			Table owner = constraint.getOwner();

			String command = Command.DISABLE_CONSTRAINT.bind(owner.getSchema(), owner.getName(), constraint.getName());
			try (PreparedStatement stat = getConnection().prepareStatement(command)) {
				executeStatement(stat, command);
			} catch (SQLException e) {
				LOGGER.error(e.getMessage(), e);
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores each new strategy on its StrategyInfo so processRecord and releaseStrategies can
	 * reach it. A setup failure propagates, leaving later strategies without a strategy.
	 */
	private void initStrategies(Table table, OperationType operationType) throws StrategyInvalidConfigException {

		List<StrategyInfo> strategyInfos = table.getStrategies(operationType);
		for (StrategyInfo strategyInfo : strategyInfos) {
			Strategy strategy = StrategyFactory.getStrategy(strategyInfo);
			strategyInfo.setStrategy(strategy);
			strategy.setup(strategyInfo.getAttributeInfo());
		}
	}

	/**
	 * Applies strategies in list order to the same record. A strategy with more than one attribute
	 * takes the multi-field path.
	 */
	private void processRecord(Table table, Record record, OperationType operationType) throws ExecutionException {
		for (StrategyInfo strategyInfo : table.getStrategies(operationType)) {
			boolean multipleFields = strategyInfo.getAttributeInfo().getAttributes().size() > 1;
			if (multipleFields) {
				processMultipleFieldsRecord(record, strategyInfo);
			} else {
				processSingleFieldRecord(record, strategyInfo);
			}
		}
	}

	/**
	 * The value returned by the strategy replaces the field value. Extra fields are only read and
	 * passed as extra input.
	 */
	private void processSingleFieldRecord(Record record, StrategyInfo strategyInfo) {
		Strategy strategy = strategyInfo.getStrategy();
		List<String> extraFields = strategyInfo.getExtraFields();

		Object newValue;
		if (extraFields.isEmpty()) {
			newValue = strategy.process(record.getValue(strategyInfo.getField()));
		} else {
			newValue = strategy.process(record.getValue(strategyInfo.getField()), record.getExtraValues(extraFields));
		}
		record.setValue(strategyInfo.getField(), newValue);
	}

	/**
	 * The strategy must return one value per field, in field order. A null result or a length
	 * mismatch throws. Example: fields {A, B} with a three-element result raises
	 * ExecutionException before any field is changed.
	 */
	private void processMultipleFieldsRecord(Record record, StrategyInfo strategyInfo) throws ExecutionException {
		Strategy strategy = strategyInfo.getStrategy();
		List<String> extraFields = strategyInfo.getExtraFields();
		String[] fields = strategyInfo.getFields();
		Object[] currentValues = record.getValues(fields);

		Object[] newValue;
		if (extraFields.isEmpty()) {
			newValue = strategy.process(currentValues);
		} else {
			newValue = strategy.process(currentValues, record.getExtraValues(extraFields));
		}

		if (newValue != null && newValue.length == fields.length) {
			for (int i = 0; i < newValue.length; i++) {
				record.setValue(fields[i], newValue[i]);
			}
		} else {
			String fieldList = String.join(", ", fields);
			throw new ExecutionException(String.format(Messages.getMessage("process.error.multipleFields"),
					currentValues.length, fields.length, fieldList));
		}
	}

	/**
	 * Called from finally blocks. Strategies never set, which stay null, are skipped.
	 */
	private void releaseStrategies(Table table, OperationType operationType) {
		List<StrategyInfo> strategyInfos = table.getStrategies(operationType);
		for (StrategyInfo strategyInfo : strategyInfos) {
			Strategy strategy = strategyInfo.getStrategy();
			if (strategy != null) {
				strategy.tearDown();
			}
		}
	}

	/**
	 * Rebuilds only unique indexes marked for drop-and-recreate, flagged for processing and not
	 * yet processed. An index that is not valid is then set unusable again. It is marked processed
	 * even when a command failed.
	 */
	private void recreateIndexes() {

		uniqueIndexes.stream().filter(e -> e.isDropAndRecreateIndex() && e.isProcess() && !e.wasProcessed())
				.forEach(e -> {
					String command = e.getCreateIndexSQL();
					try (PreparedStatement stat = getConnection().prepareStatement(command)) {
						executeStatement(stat, command);
					} catch (SQLException ex) {
						LOGGER.error(command, ex);
					}
					if (!e.isValid()) {
						String unusableCommand = e.getAlterIndexUnusableSQL();
						try (PreparedStatement stat = getConnection().prepareStatement(unusableCommand)) {
							executeStatement(stat, unusableCommand);
						} catch (SQLException ex) {
							LOGGER.error(unusableCommand, ex);
						}
					}
					e.setProcessed(true);
				});

	}

}
