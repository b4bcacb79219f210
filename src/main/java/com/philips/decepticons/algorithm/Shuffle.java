package com.philips.decepticons.algorithm;

import com.philips.decepticons.datasource.DBDataSource;
import com.philips.decepticons.internal.database.model.Column;
import com.philips.decepticons.internal.database.model.Table;
import com.philips.humans.exception.StrategyInvalidConfigException;
import com.philips.humans.model.AttributeInfo;
import com.philips.humans.model.ShuffleAttributeStrategy;
import com.philips.humans.strategy.DataSource;
import com.philips.humans.strategy.Strategy;
import com.philips.humans.utils.Messages;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Hands out values read from the configured table in random order. Values are drawn in blocks of
 * PROCESS_BLOCK_SIZE so only one block sits in a list at a time, and it tries not to return the
 * value it is given.
 */
public class Shuffle implements Strategy {
	private static final int PROCESS_BLOCK_SIZE = 25000;//number of values handed out per block in process()
	
    private AttributeInfo<ShuffleAttributeStrategy> attributeInfo;   // basic information
    private DataSource<List<Object>> dataSource;
    private ShuffleAttributeStrategy strategy;
    private Random  random;                                          // random generator
    /**
     * Holds the current block; entries are removed as they are returned, so each value from the
     * source is returned at most once.
     */
    private List<Object> values = new ArrayList<>(PROCESS_BLOCK_SIZE);
    /**
     * Index in allValues where the next block starts.
     */
    private int currentPosition;
    private Object[] allValues = new Object[0];
    @Override
    public void setup(AttributeInfo attributeInfo) throws StrategyInvalidConfigException {
        this.attributeInfo = attributeInfo;
        this.strategy = getAttributeInfo().getStrategy();

        this.dataSource = createDataSource();

        List<Object> dsValues = dataSource.getValue();
        // A null result from the source is a configuration error; an empty list is accepted here.
        if (dsValues == null) {
            throw new StrategyInvalidConfigException(String.format(
                Messages.getMessage("strategy.shuffle.error.setup"),
                strategy.getTable(), Arrays.toString(attributeInfo.getAttributes().toArray())
            ));
        }

        // The shuffle covers the whole source list, so a block can hold values from anywhere in
        // the table.
        Collections.shuffle(dsValues);
        allValues = dsValues.toArray();
        random = new Random();
    }

    public DataSource<List<Object>> createDataSource() {
        return new DBDataSource<>(strategy.getSchema(), strategy.getTable(), attributeInfo.getAttributes());
    }

    public AttributeInfo<ShuffleAttributeStrategy> getAttributeInfo() {
        return attributeInfo;
    }

    @Override
    public <T> T process(T currentValue) {
    	// Refills once the current block is used up. Callers must not ask for more values than the
    	// source returned: after the last block the list stays empty and nextInt(0) throws.
    	if(values.isEmpty()) {
    		values = getMoreValues();
    	}
        int size = values.size();
        int index = random.nextInt(size);
        Object newValue = values.get(index);
        if (!isEquals(currentValue, newValue)) {
        	values.remove(index);
            return (T)newValue;
        }
        // The random pick equals the current value, so take the first different value in the block
        // instead.
        for (index = 0; index < values.size(); index++) {
            newValue = values.get(index);
            if (!isEquals(currentValue, newValue)) {
            	values.remove(index);
                return (T)newValue;
            }
        }
        // Every remaining value equals the current one, so one is returned anyway; size is still
        // right because nothing was removed above.
        index = random.nextInt(size);
        return (T) values.remove(index);
    }
    private List<Object> getMoreValues() {
    	//remove previous block of not used objects so that GC reclaim it
    	clearUsedObjects();    	
    	// With 60000 values the blocks are [0,25000), [25000,50000) and [50000,60000), and the
    	// last call leaves currentPosition at 60000.
    	int blockEnd = currentPosition + PROCESS_BLOCK_SIZE;
    	blockEnd = (allValues.length < blockEnd) ? allValues.length : blockEnd;
    	Object[] newValues = Arrays.copyOfRange(allValues, currentPosition, blockEnd);    	
    	// Copied into an ArrayList because Arrays.asList gives a fixed-size list and process()
    	// removes entries.
    	values = new ArrayList<Object>(Arrays.asList(newValues));
    	currentPosition = blockEnd;
    	return values;
    }
    
    /**
     * Nulls the entries handed out by the previous refill so the array stops keeping them
     * reachable; before the first block there is nothing to clear.
     */
    private void clearUsedObjects()  {
    	if(currentPosition != 0) {
    		int blockStart = currentPosition - PROCESS_BLOCK_SIZE;
    		for(int i = blockStart; i < currentPosition; i++) {
        		allValues[i] = null;
        	}
    	}
    	
    }
    /**
     * Null matches only null; two arrays with equal contents count as equal, and an array never
     * equals a non-array.
     */
    private boolean isEquals(Object value, Object otherValue) {
        if (value == null && otherValue == null) {
            return true;
        }
        if (value instanceof Object[]) {
            return (otherValue instanceof Object[]) && Arrays.equals((Object[])value, (Object[])otherValue);
        }
        return value != null && value.equals(otherValue);
    }

    @Override
    public void tearDown() {
        dataSource.release();
        // Dropping the array lets the remaining values be collected after the run.
        allValues = new Object[0];
    }
/*
 * Builds a PL/SQL block that shuffles the column values within ROWID ranges (blocks) of the target table.*/

	@Override
	public String createBulkStatement(Map<String, Object> params, int targetBlockSize) {
		StringBuilder builder = new StringBuilder(2000);
		// Params must hold the Table and Column under their simple class names.
		Table table = (Table)params.get(Table.class.getSimpleName());
		Column column = (Column)params.get(Column.class.getSimpleName());
		String lineSeparator = System.getProperty("line.separator");
		// NTILE splits the table, ordered by ROWID, into BLK_COUNT groups. Each loop pass shuffles
		// only within one group's ROWID range, so values never move between groups. In a range,
		// values sorted by DBMS_RANDOM.VALUE are numbered by ROWNUM and joined on that number to
		// the range's rows, and MERGE writes each row its paired value. The last WHERE skips rows
		// whose value would not change; DECODE counts two nulls as equal, so nulls move as well.
		builder.append(lineSeparator).append(" DECLARE ")
		.append(lineSeparator).append(String.format(" BLK_COUNT NUMBER := %d; ", getBlockNumber(table.getRecordsCount(), targetBlockSize))).append(lineSeparator)
		.append(" BEGIN ").append(lineSeparator)
		.append(" FOR BLK_RANGE IN ( ").append(lineSeparator)
		.append("         WITH BLK AS ( ").append(lineSeparator)
		.append("                 SELECT ROWID AS ROWID1, NTILE(BLK_COUNT) ").append(lineSeparator)
		.append("                 OVER (ORDER BY ROWID) BLK_NUMBER ").append(lineSeparator)
		.append(String.format("                 FROM %s ) ", table.getName())) .append(lineSeparator)
		.append("         SELECT ").append(lineSeparator)
		.append("         BLK_NUMBER, ").append(lineSeparator)
		.append("         MIN(ROWID1) AS MINROWID, ")  .append(lineSeparator)
		.append("         MAX(ROWID1) AS MAXROWID, ")  .append(lineSeparator)
		.append("         COUNT(1) AS BLK_COUNT ")     .append(lineSeparator)
		.append("         FROM BLK GROUP BY BLK_NUMBER ORDER BY BLK_NUMBER ") .append(lineSeparator)
		.append(" ) LOOP ")  .append(lineSeparator)
		.append(String.format(" MERGE INTO %s ORIGIN_TABLE USING ( ", table.getName())).append(lineSeparator)
		.append("         SELECT S_ROWID, S_VALUE FROM ( ")  .append(lineSeparator)
		.append("                 SELECT SRC.S_ROWID, SHUFFLE.S_VALUE FROM ( ") .append(lineSeparator)
		.append("                         SELECT ROWNUM AS S_ROWNUM, S_VALUE FROM ( ")  .append(lineSeparator)
		.append(String.format("                                 SELECT %s AS S_VALUE ", column.getName())).append(lineSeparator)
		.append(String.format("                                 FROM %s ", table.getName()))                  .append(lineSeparator)
		.append("                                 WHERE rowid >= BLK_RANGE.MINROWID ") .append(lineSeparator)
		.append("                                 AND rowid <= BLK_RANGE.MAXROWID ") .append(lineSeparator)
		.append("                                 ORDER BY DBMS_RANDOM.VALUE     ) ) SHUFFLE ") .append(lineSeparator)
		.append("                 INNER JOIN (SELECT ROWNUM AS S_ROWNUM, ROWID AS S_ROWID ") .append(lineSeparator)
		.append(String.format("                         FROM %s ", table.getName())).append(lineSeparator)
		.append("                         WHERE rowid >= BLK_RANGE.MINROWID ")   .append(lineSeparator)
		.append("                         AND rowid <= BLK_RANGE.MAXROWID ") .append(lineSeparator)
		.append("                 ) SRC ON SRC.S_ROWNUM = SHUFFLE.S_ROWNUM ) ) SHUFFLED ")     .append(lineSeparator)
		.append(" ON (ORIGIN_TABLE.ROWID = SHUFFLED.S_ROWID) ") .append(lineSeparator)
		.append(" WHEN MATCHED THEN ")    .append(lineSeparator)
		.append(String.format(" UPDATE SET ORIGIN_TABLE.%s = SHUFFLED.S_VALUE ", column.getName())) .append(lineSeparator)
		.append(String.format(" WHERE DECODE(ORIGIN_TABLE.%s, SHUFFLED.S_VALUE, 0, 1) = 1; ", column.getName()))  .append(lineSeparator)
		.append(" END LOOP; ").append(lineSeparator)
		.append(" END; ");
		return builder.toString();
	}
	
	/**
	 * To avoid creation of the last block with only a few rows in it
	 * @param rowCount
	 * @param targetBlockSize
	 * @return 1 if the rows in table are less than target size or returns number of blocks
	 */
	public int getBlockNumber(long rowCount, int targetBlockSize) {
		// Expects a positive targetBlockSize, since the remainder below divides by it.
		if(rowCount < targetBlockSize) {
			return 1;
		}
		float newBlockPercentage = .40f; //share of the target block size the remaining rows must reach to form a new block

		int newBlockIndex = Math.round(targetBlockSize * newBlockPercentage);
		// With targetBlockSize 100000 the threshold is 40000. 250000 rows give 3 blocks (remainder
		// 50000), 230000 rows give 2 with the 30000 extra rows spread by NTILE, and exactly 100000
		// gives 1.
		return (rowCount % targetBlockSize >= newBlockIndex) ? (int)(rowCount/targetBlockSize) + 1 : (int)(rowCount/targetBlockSize);
	}
}
