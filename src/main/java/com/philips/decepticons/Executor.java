/*
 * Drives one masking run in a fixed order. It builds Table, Column and StrategyInfo objects from
 * the attribute mappings, checks active connections, then loads database metadata and splits
 * constraints and indexes into the lists kept in fields. Those fields are filled by the load steps
 * and handed whole to DataMaskExecutor, so loadFileMetaData must precede loadDBMetaData and both
 * must precede masking. In validate-only mode the run stops after loading; otherwise the
 * executor's before, execute and after phases run, with a per-table summary logged in a finally
 * block.
 */
package com.philips.decepticons;

import com.philips.decepticons.config.Configuration;
import com.philips.decepticons.internal.database.DBMetaDataLoad;
import com.philips.decepticons.internal.database.model.Column;
import com.philips.decepticons.internal.database.model.Constraint;
import com.philips.decepticons.internal.database.model.Index;
import com.philips.decepticons.internal.database.model.Table;
import com.philips.decepticons.internal.model.StrategyInfo;
import com.philips.decepticons.utils.ExecutionException;
import com.philips.decepticons.utils.LogHelper;
import com.philips.decepticons.utils.RuntimeExecutionException;
import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.AttributeMapping;
import com.philips.humans.model.AttributeStrategy;
import com.philips.humans.model.CustomAttributeStrategy;
import com.philips.humans.utils.HumansUtil;
import com.philips.humans.utils.Messages;

import java.sql.SQLException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Executor implements PhilipsDataMask {

	private static final Logger LOGGER = LoggerFactory.getLogger(Executor.class);

	/**
	 * Built at the start of run from the configuration; the verbose messages below go through it.
	 */
	private LogHelper logHelper;

	/**
	 * Taken from the "schema" property; every Table built from the mappings uses it.
	 */
	private String schema;

	private List<String> triggers;

	private List<Table> tables;

	/**
	 * A Set, so a reference reached through more than one unique constraint is kept once.
	 */
	private Set<Constraint> fks;

	/**
	 * Holds every table's unique constraints, not only primary keys.
	 */
	private List<Constraint> pks;

	private List<Index> uniqueIndex;

	private List<Index> notUniqueIndex;

	private Configuration configuration;

	@Override
	public void run(Configuration configuration, List<AttributeMapping> attributeMappings) {
		this.configuration = configuration;
		this.logHelper = new LogHelper(this.configuration, LOGGER);
		this.schema = configuration.getProperties().getProperty("schema");

		// Start of the whole run, used for the total-time line whichever branch is taken.
		LocalTime totalTime = LocalTime.now();

		loadFileMetaData(attributeMappings);

		// Can abort the run by exception before any database metadata is loaded.
		new EnvironmentChecker(configuration).check();

		loadDBMetaData();

		LocalTime time = LocalTime.now();

		// Validate-only still runs both loads and the connection check, then stops without
		// creating DataMaskExecutor.
		if (configuration.isValidateOnly()) {

			LOGGER.info(Messages.getMessage("finish.validateOnly"));
			LOGGER.info(String.format(Messages.getMessage("process.info.totalTime"),
				HumansUtil.getDurationFmt(totalTime, LocalTime.now())));

		} else {

			try {
				DataMaskExecutor dataMaskProcess = new DataMaskExecutor(configuration, this.fks, this.pks,
						this.uniqueIndex, this.notUniqueIndex, this.triggers, this.tables);

				// A false result skips masking but not the afterExecution call below.
				boolean withoutErrors = dataMaskProcess.beforeExecution();

				LOGGER.info(String.format(Messages.getMessage("process.info.preTask.finishTime"),
						HumansUtil.getDurationFmt(time, LocalTime.now())));

				if (withoutErrors) {
					if (configuration.isSkipData()) {
						LOGGER.info(Messages.getMessage("process.info.dataSkipped"));
					} else {
						// If this throws, the afterExecution call below is skipped.
						// executeDataMask then runs it itself, but only when post tasks on error
						// are enabled.
						executeDataMask(dataMaskProcess);
					}
				} else {
					LOGGER.warn(Messages.getMessage("process.warning.dataMask.aborted"));
				}

				time = LocalTime.now();
				dataMaskProcess.afterExecution();

				LOGGER.info(String.format(Messages.getMessage("process.info.postTask.finishTime"),
						HumansUtil.getDurationFmt(time, LocalTime.now())));
			} finally {
				// Runs even when a phase throws, so the counts then reflect only the records
				// processed so far.
				logResult(this.tables);
			}

			LOGGER.info("");
			LOGGER.info(String.format(Messages.getMessage("process.info.totalTime"),
				HumansUtil.getDurationFmt(totalTime, LocalTime.now())));
		}
	}

	private void logResult(List<Table> tables) {
		// Printed only when both verbose and table summary are on. Example: three tables with 0, 5
		// and 2 records give 3 processed, 2 updated and 7 records.
		if (configuration.isVerbose() && configuration.isLogTablesSummary()) {
			LOGGER.info(Messages.getMessage("finish.report.summary"));

			int tablesProcessed = tables.size();
			long tablesUpdated = tables.stream().filter(e -> e.getRecordsProcessed() > 0).count();
			long recordsProcessed = tables.stream().mapToLong(Table::getRecordsProcessed).sum();

			LOGGER.info(String.format(Messages.getMessage("finish.report.tablesProcessed"), tablesProcessed));
			LOGGER.info(String.format(Messages.getMessage("finish.report.tablesUpdated"), tablesUpdated));
			LOGGER.info(String.format(Messages.getMessage("finish.report.recordsProcessed"), recordsProcessed));
			LOGGER.info(Messages.getMessage("finish.report.tablesSummary"));

			tables.forEach(e -> LOGGER.info(String.format(Messages.getMessage("finish.report.tableRecords"), e.getName(),
					e.getRecordsProcessed())));
		}
	}

	private void executeDataMask(DataMaskExecutor dataMaskProcess) {
		LocalTime time = LocalTime.now();
		try {
			dataMaskProcess.execute();
		} catch (RuntimeExecutionException e) {
			if (configuration.isExecutePostTasksOnError()) {
				dataMaskProcess.afterExecution();
			}
			throw e;
		} catch (RuntimeException e) {
			if (configuration.isExecutePostTasksOnError()) {
				dataMaskProcess.afterExecution();
			}
			throw new RuntimeExecutionException(e);
		}

		LOGGER.info(String.format(Messages.getMessage("process.info.dataMask.finish"),
				HumansUtil.getDurationFmt(time, LocalTime.now())));
	}

	private void loadFileMetaData(List<AttributeMapping> attributeMappings) {
		// Reset on each run so tables from an earlier call are not kept.
		tables = new ArrayList<>();
		logHelper.verboseInfoMsg("load.fileMetadata.start");
		for (AttributeMapping attributeMapping : attributeMappings) {
			Table table = new Table(this.schema, attributeMapping.getTable());
			this.tables.add(table);

			// All attributes become columns first, so the by-name lookups for strategies below
			// find them.
			for (String attrName : attributeMapping.getAllAttributes()) {
				Column column = new Column(attrName, table);
				table.addColumn(column);
			}

			for (AttributeInfo<? extends AttributeStrategy> attrInfo : attributeMapping.getMappings()) {
				// Invalid attribute infos get no strategy and no extra columns, though their
				// columns were already added above.
				if (attrInfo.isValid()) {
					StrategyInfo strategy = new StrategyInfo(attrInfo);

					Set<String> attributes = attrInfo.getAttributes();
					for (String attribute : attributes) {
						Column column = table.getColumnByName(attribute);
						strategy.addColumn(column);
					}

					strategy.setTable(table);
					// Strategies are filed under their operation type.
					table.addStrategy(attrInfo.getStrategy().getOperationType(), strategy);
					addExtraColumns(table, attrInfo.getStrategy());
					// Column properties are looked up by the strategy's field and stored back on
					// the attribute info.
					attrInfo.setColumnProperties(attributeMapping.getColumnProperty(strategy.getField()));
				}
			}
		}
		logHelper.verboseInfoMsg("load.fileMetadata.end");
	}

	/**
	 * The mapped table's columns named as extra attributes of a custom strategy are read with its
	 * rows, under the names StrategyInfo.getExtraFields gives them.
	 */
	private void addExtraColumns(Table table, AttributeStrategy attributeStrategy) {
		// Non-custom strategies, and custom ones without extra attributes, add nothing.
		if (!(attributeStrategy instanceof CustomAttributeStrategy)
				|| ((CustomAttributeStrategy) attributeStrategy).getExtraAttributes() == null) {
			return;
		}
		for (CustomAttributeStrategy.ExtraAttribute extra : ((CustomAttributeStrategy) attributeStrategy).getExtraAttributes()) {
			String name = StrategyInfo.getExtraFieldName(extra);
			// An extra is taken when it names a column and either names no table or names this
			// table, ignoring case.
			if (!HumansUtil.isBlank(extra.getColumnName())
					&& (HumansUtil.isBlank(extra.getTable()) || extra.getTable().equalsIgnoreCase(table.getName()))) {
				// Example: column AMOUNT with field name F becomes the column text AMOUNT "F".
				table.addExtraColumn(new Column(extra.getColumnName() + " \"" + name + '"', table));
			}
		}
	}

	private void loadDBMetaData() {
		LocalTime start = LocalTime.now();
		LOGGER.info(Messages.getMessage("load.databaseMetadata.start"));
		DBMetaDataLoad metaData = new DBMetaDataLoad(configuration, schema);

		try {
			// Each load fills the given Table objects in place; any SQLException stops the run
			// after logging.
			metaData.loadColumnInfo(this.tables);

			this.triggers = metaData.loadAllTriggers(this.tables);

			metaData.loadFunctionalIndexesByTable(this.tables);

			metaData.loadAllUniques(this.tables);

			metaData.loadAllIndex(this.tables);

			metaData.loadFks(this.tables);
		} catch (SQLException e) {
			LOGGER.error(Messages.getMessage("load.databaseMetadata.error"), e);
			throw new RuntimeExecutionException(e);
		}

		this.pks = this.tables.stream().map(Table::getUniqueConstraints).flatMap(Collection::stream)
				.collect(Collectors.toList());
		// Foreign keys are collected as the references of those unique constraints, with
		// duplicates removed by the Set.
		this.fks = this.pks.stream().map(Constraint::getReferences).flatMap(Collection::stream)
				.collect(Collectors.toSet());

		List<Index> allIndex = this.tables.stream().map(Table::getIndexes).flatMap(Collection::stream)
				.collect(Collectors.toList());

		this.uniqueIndex = allIndex.stream().filter(Index::isUnique).collect(Collectors.toList());
		this.notUniqueIndex = allIndex.stream().filter(i -> !i.isUnique()).collect(Collectors.toList());

		// Maps each constraint or index name to every kind it appears under, one entry per
		// occurrence.
		Map<String, Collection<String>> indexesTypes = new HashMap<>();
		populateConstraintsTypes(indexesTypes, this.pks, "Primary Key");
		populateConstraintsTypes(indexesTypes, this.fks, "Foreign Key");
		populateIndexesTypes(indexesTypes, this.uniqueIndex, "Unique Index");
		populateIndexesTypes(indexesTypes, this.notUniqueIndex, "Not Unique Index");

		// Names seen under more than one kind are reported, except for exactly Primary Key plus
		// Unique Index. Example: [Primary Key, Unique Index] is skipped, while [Primary Key,
		// Foreign Key] or [Unique Index, Unique Index] is reported.
		indexesTypes
				.entrySet()
				.stream()
				.filter(e -> e.getValue().size() > 1)
				.filter(e -> e.getValue().size() > 2 || !e.getValue().contains("Primary Key")
						|| !e.getValue().contains("Unique Index"))
				.forEach(
						e -> logHelper.verboseInfoMsgFmt("load.databaseMetadata.index.multiple", e.getKey(), e.getValue()));

		// Decides which indexes are dropped and rebuilt; only those have their definitions loaded
		// below.
		markIndexesToRecreate(allIndex, Arrays.asList(this.pks, this.fks));
		allIndex.stream().filter(Index::isDropAndRecreateIndex).forEach(i -> logHelper.verboseWarningMsgFmt("load.databaseMetadata.index.recreate", i.getName()));

		try {
			// Failure here is logged and wrapped, ending the run.
			metaData.loadIndexesMetadata(this.tables,
				allIndex.stream().filter(Index::isDropAndRecreateIndex).collect(Collectors.toList()));
		} catch (ExecutionException e) {
			LOGGER.error(e.getMessage());
			throw new RuntimeExecutionException(e);
		}

		LOGGER.info(String.format(Messages.getMessage("load.databaseMetadata.end"),
				HumansUtil.getDurationFmt(start, LocalTime.now())));

	}

	/**
	 * A unique index stays marked unless some constraint in the given collections has the same
	 * name. For example, unique index U1 with a constraint also named U1 is not recreated, while a
	 * unique index with no matching constraint is.
	 */
	private void markIndexesToRecreate(List<Index> allIndexes, Collection<Collection<Constraint>> allConstraints) {
		allIndexes.stream().filter(Index::isUnique).forEach(e -> e.setDropAndRecreateIndex(true)); //mark every unique index by default

		// Two indexes with the same name make toMap throw IllegalStateException.
		Map<String, Index> indexesMap = allIndexes.stream().collect(Collectors.toMap(Index::getName, v->v));

		for (Collection<Constraint> constraints : allConstraints) {
			for (Constraint constraint : constraints) {
				Index index = indexesMap.get(constraint.getName());
				if (index != null) {
					index.setDropAndRecreateIndex(false);
				}
			}
		}
	}

	/**
	 * A repeated name appends the kind again, and that alone is enough to trigger the
	 * multiple-kind report.
	 */
	private void populateConstraintsTypes(Map<String, Collection<String>> indexesTypes, Collection<Constraint> constraints, String indexType) {
		for (Constraint constraint : constraints) {
			Collection<String> types = indexesTypes.computeIfAbsent(constraint.getName(), k -> new ArrayList<>());
			types.add(indexType);
		}
	}

	/**
	 * Works like populateConstraintsTypes, keyed by index name.
	 */
	private void populateIndexesTypes(Map<String, Collection<String>> indexesTypes, Collection<Index> indexes,
			String indexType) {
		for (Index index : indexes) {
			Collection<String> types = indexesTypes.computeIfAbsent(index.getName(), k -> new ArrayList<>());
			types.add(indexType);
		}
	}
}
