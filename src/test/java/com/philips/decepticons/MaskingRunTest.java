/*
 * Runs the tool from the command line on the demo schema and checks the results through separate
 * sessions. Simulate leaves the data alone but logs each command and the computed values. Apply
 * masks the mapped columns and puts indexes, constraints and triggers back as they were. Errors
 * abort the run, and the post tasks then run only when asked. The helpers reduce query results to
 * first-column lists, check same values in another order, and build BigDecimals.
 */
package com.philips.decepticons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.junit.jupiter.api.Test;

/**
 * The masking run from the command line, on the demo schema of the Oracle stand-in.
 */
class MaskingRunTest {

    /**
     * Lists every index, constraint and trigger with its status, prefixed by its kind and sorted,
     * so one list equality shows that a run left all of them as it found them; a disabled key
     * shows as, for example, "C PK_CUSTOMER DISABLED".
     */
    private static final String OBJECTS = "select 'I ' || index_name || ' ' || status from all_indexes"
            + " union all select 'C ' || constraint_name || ' ' || status from all_constraints"
            + " union all select 'T ' || trigger_name || ' ' || status from all_triggers order by 1";

    @Test
    void simulateLogsEveryCommandAndChangesNothing() throws Exception {
        DemoDatabase db = new DemoDatabase();
        List<List<Object>> before = db.query("select * from CUSTOMER order by ID");
        // a table of the same name in another schema, with a key named like one of DEMO's
        db.execute("CREATE SCHEMA OTHER");
        // The later check that PK_ORDERS never appears in the log shows the tool reads only the
        // objects of the DEMO schema.
        db.execute("CREATE TABLE OTHER.CUSTOMER (CODE VARCHAR2(10) CONSTRAINT PK_ORDERS PRIMARY KEY)");

        List<String> log;
        try {
            log = db.run("--simulate", "--blockSize", "4");
        } finally {
            // Dropped in finally so the extra schema cannot reach later tests, even when the run
            // throws.
            db.execute("DROP SCHEMA OTHER CASCADE");
        }

        assertEquals(before, db.query("select * from CUSTOMER order by ID"));
        // Only the presence of each command on an INFO line of the COMMAND logger is checked, not
        // their order. With a block size of 4 and the six row lines counted below, BLK_COUNT 2 is
        // six divided by four, rounded up.
        for (String command : new String[] {"ALTER SYSTEM ENABLE RESTRICTED SESSION", "ALTER TRIGGER DEMO.TRG_CUSTOMER_AUDIT DISABLE",
                "ALTER TABLE DEMO.ORDERS DISABLE CONSTRAINT FK_ORDERS_CUSTOMER", "ALTER TABLE DEMO.CUSTOMER DISABLE CONSTRAINT PK_CUSTOMER",
                "ALTER INDEX DEMO.IDX_CUSTOMER_NAME UNUSABLE", "DROP INDEX DEMO.UIX_CUSTOMER_EMAIL", "BLK_COUNT NUMBER := 2;",
                "update DEMO.CUSTOMER set CODE=? ,EMAIL=? ,NOTES=? ,ACTIVE=?", "CREATE UNIQUE INDEX DEMO.UIX_CUSTOMER_EMAIL ON DEMO.CUSTOMER (EMAIL ASC)",
                "ALTER TABLE DEMO.CUSTOMER ENABLE CONSTRAINT PK_CUSTOMER USING INDEX TABLESPACE USERS",
                "ALTER INDEX DEMO.IDX_CUSTOMER_NAME REBUILD NOLOGGING", "ALTER TRIGGER DEMO.TRG_CUSTOMER_AUDIT ENABLE",
                "ALTER SYSTEM DISABLE RESTRICTED SESSION"}) {
            assertTrue(log.stream().anyMatch(line -> line.startsWith("INFO COMMAND ") && line.contains(command)), command);
        }
        // the computed values are logged as params, one line a row
        assertEquals(6, log.stream().filter(line -> line.startsWith("INFO PARAMS [") && line.contains(", null, \"")).count());
        // A failed step would log "aborted", so no line may contain it.
        assertFalse(db.logged("aborted"));
        assertFalse(db.logged("PK_ORDERS"));

        // --logFullSQL logs the statement together with its parameters, here the update keyed by
        // ROWID.
        db.run("--simulate", "--logFullSQL");
        assertTrue(db.logged("where ROWID=? params: ["));
    }

    @Test
    void commandsReachTheConsoleOnlyWhenAsked() throws Exception {
        DemoDatabase db = new DemoDatabase();
        // console swaps System.out and then configures log4j again, so the console appender writes
        // to the new stream; swapping alone would leave it on the stream it already holds.
        PrintStream original = System.out;
        ByteArrayOutputStream withCommands = new ByteArrayOutputStream();
        ByteArrayOutputStream withoutCommands = new ByteArrayOutputStream();
        try {
            console(withCommands);
            db.run("--simulate", "--logSQLToConsole");
            console(withoutCommands);
            db.run("--simulate");
        } finally {
            // Restoring the stream and configuring log4j again in finally sends later tests back
            // to the real console.
            System.setOut(original);
            console(null);
        }
        // With --logSQLToConsole the commands reach the console; without it only the ordinary
        // messages do.
        assertTrue(withCommands.toString().contains("INFO  ALTER SYSTEM ENABLE RESTRICTED SESSION"));
        assertTrue(withoutCommands.toString().contains("INFO  Mode: simulate."));
        assertFalse(withoutCommands.toString().contains("ALTER SYSTEM ENABLE RESTRICTED SESSION"));
    }

    /** Sets up the logging anew, its console on the given stream (or the original one). */
    private static void console(ByteArrayOutputStream out) {
        if (out != null) {
            System.setOut(new PrintStream(out, true));
        }
        // Resetting removes every appender before the properties file adds them back, so no
        // console appender is left on the previous stream.
        LogManager.resetConfiguration();
        PropertyConfigurator.configure(MaskingRunTest.class.getResource("/log4j.properties"));
    }

    @Test
    void applyMasksEveryColumnAndRestoresTheDatabaseObjects() throws Exception {
        DemoDatabase db = new DemoDatabase();
        // rows enough that a shuffle practically never leaves the order as it was, and booleans unlike the stored Y and N
        db.execute("INSERT INTO CUSTOMER (ID, CODE, NAME, EMAIL, BIRTH_DATE, ACTIVE, CITY) SELECT X, 'C' || X, 'Name ' || X,"
                + " 'mail' || X || '@example.com', DATE '1970-01-01', 'Y', 'City ' || X FROM SYSTEM_RANGE(7, 40)");
        // MOD(X, 40) + 1 maps X from 8 to 40 onto customer IDs 9 to 40 and then 1 (for X = 40), so
        // every new order points at an existing customer.
        db.execute("INSERT INTO ORDERS SELECT 100 + X, MOD(X, 40) + 1, DATE '2024-05-01', 'S' || X, NULL FROM SYSTEM_RANGE(8, 40)");
        // The stored mappings are edited as text: the boolean values become T and F so that masked
        // values differ from the stored Y and N, and a SHUFFLE mapping for AMOUNT is placed before
        // the STATUS one. If a target string no longer matches mappings.json exactly, replace
        // changes nothing and no error is raised.
        db.mappings(new String(Files.readAllBytes(Paths.get(db.path("mappings.json"))), StandardCharsets.UTF_8)
                .replace("\"Y\", \"falseValue\": \"N\"", "\"T\", \"falseValue\": \"F\"")
                .replace("{\"attributes\": [\"STATUS\"]", "{\"attributes\": [\"AMOUNT\"], \"strategy\": {\"type\": \"SHUFFLE\"}}, {\"attributes\": [\"STATUS\"]"));
        List<List<Object>> objects = db.query(OBJECTS);
        // Rows are ordered by _ROWID_ because ID is itself shuffled; ordering by ID would give the
        // same sorted list before and after.
        List<Object> ids = column(db, "select ID from CUSTOMER order by _ROWID_");
        List<Object> cities = column(db, "select CITY from CUSTOMER order by _ROWID_");
        // ORDERS are ordered by ID, since that column is not shuffled.
        List<Object> statuses = column(db, "select STATUS from ORDERS order by ID");
        List<Object> amounts = column(db, "select AMOUNT from ORDERS order by ID");

        db.run("--apply");

        assertFalse(db.logged("ERROR"), () -> String.join("\n", db.log));
        // Equal lists mean every index, constraint and trigger has the status it had before the
        // run.
        assertEquals(objects, db.query(OBJECTS));
        // The audit table starts empty here, so any row in it comes from the trigger during
        // masking.
        assertEquals(0, db.query("select * from CUSTOMER_AUDIT").size(), "the trigger fired while disabled");
        assertShuffled(ids, column(db, "select ID from CUSTOMER order by _ROWID_"));
        assertShuffled(cities, column(db, "select CITY from CUSTOMER order by _ROWID_"));
        assertShuffled(statuses, column(db, "select STATUS from ORDERS order by ID"));
        // in bulk, the nulls of the column move like any other value
        assertShuffled(amounts, column(db, "select AMOUNT from ORDERS order by ID"));

        for (List<Object> row : db.query("select CODE, EMAIL, NOTES, ACTIVE, NAME, BIRTH_DATE, CREDIT_LIMIT, PHOTO, ID from CUSTOMER")) {
            String code = (String) row.get(0);
            // The masked code must consist of 6 to 10 lower-case letters.
            assertTrue(code.matches("[a-z]{6,10}"), code);
            assertTrue(row.get(1) == null || ((String) row.get(1)).matches("[a-z]{10,40}"), String.valueOf(row.get(1)));
            assertNull(row.get(2));
            assertTrue(List.of("T", "F").contains(row.get(3)), String.valueOf(row.get(3)));
            // The length limit of 30 covers every NAME after masking.
            assertTrue(((String) row.get(4)).length() <= 30);
            if (row.get(5) != null) {
                Timestamp birth = (Timestamp) row.get(5);
                // Timestamp text has a fixed "yyyy-MM-dd HH:mm:ss.f" form, so comparing strings
                // works: "1949-12-31 00:00:00.0" fails the lower bound, and "2005-12-31
                // 00:00:00.0" passes the upper one.
                assertTrue(birth.toString().compareTo("1950-01-01") >= 0 && birth.toString().compareTo("2006-01-01") < 0, birth.toString());
                assertTrue(birth.toString().endsWith(" 00:00:00.0"), birth.toString());
            }
            BigDecimal limit = (BigDecimal) row.get(6);
            // Each limit must lie between 100 and 9999 with at most two decimals.
            assertTrue(limit.compareTo(bd(100)) >= 0 && limit.compareTo(bd(9999)) <= 0 && limit.scale() <= 2, limit.toString());
            // PHOTO is read as a one-char-per-byte string, so its first two bytes can be compared
            // as text.
            assertTrue(((String) row.get(7)).startsWith("BM"), "a BMP image");
        }
        // ignoreNulls keeps the null e-mail and birth date
        assertEquals(List.of(List.of(1L, 1L)), db.query("select count(*) - count(EMAIL), count(*) - count(BIRTH_DATE) from CUSTOMER"));
        for (List<Object> row : db.query("select ORDER_DATE from ORDERS")) {
            String date = row.get(0).toString();
            // Every order date must fall in 2020 through 2024.
            assertTrue(date.compareTo("2020-01-01") >= 0 && date.compareTo("2025-01-01") < 0, date);
        }
    }

    @Test
    void randomTimesAndDateTimesOverAnyRange() throws Exception {
        DemoDatabase db = new DemoDatabase().mappings("[{\"table\": \"CUSTOMER\", \"mappings\": ["
                + "{\"attributes\": [\"UPDATED_AT\"], \"strategy\": {\"type\": \"SUBSTITUTION\", \"substitutionType\": \"RANDOM_DATE\","
                + " \"minimumDate\": \"10:00:00\", \"maximumDate\": \"11:00:00\", \"fieldType\": \"TIME\"}}]},"
                + "{\"table\": \"ORDERS\", \"mappings\": [{\"attributes\": [\"ORDER_DATE\"], \"strategy\": {\"type\": \"SUBSTITUTION\","
                + " \"substitutionType\": \"RANDOM_DATE\", \"minimumDate\": \"1900-01-01T00:00:00\", \"maximumDate\": \"2020-12-31T23:59:59\","
                + " \"fieldType\": \"DATETIME\"}}]}]");

        db.run("--apply");

        for (Object time : column(db, "select UPDATED_AT from CUSTOMER")) {
            assertTrue(time.toString().startsWith("1970-01-01 10:"), time.toString());
        }
        // over 68 years: more seconds than an int holds
        for (Object date : column(db, "select ORDER_DATE from ORDERS")) {
            // Comparing against "2021-01-01" lets any time on 2020-12-31 pass.
            assertTrue(date.toString().compareTo("1900-01-01") >= 0 && date.toString().compareTo("2021-01-01") < 0, date.toString());
        }

        // a time without bounds, a null bound and field type, and dates with an offset
        DemoDatabase bounds = new DemoDatabase().mappings("[{\"table\": \"CUSTOMER\", \"mappings\": ["
                + "{\"attributes\": [\"UPDATED_AT\"], \"strategy\": {\"type\": \"SUBSTITUTION\", \"substitutionType\": \"RANDOM_DATE\","
                + " \"fieldType\": \"TIME\"}}, {\"attributes\": [\"BIRTH_DATE\"], \"strategy\": {\"type\": \"SUBSTITUTION\","
                + " \"substitutionType\": \"RANDOM_DATE\", \"minimumDate\": \"1950-01-01+01:00\", \"maximumDate\": \"2005-12-31+01:00\","
                + " \"fieldType\": \"DATE\"}}]}, {\"table\": \"ORDERS\", \"mappings\": [{\"attributes\": [\"ORDER_DATE\"], \"strategy\":"
                + " {\"type\": \"SUBSTITUTION\", \"substitutionType\": \"RANDOM_DATE\", \"minimumDate\": null,"
                + " \"maximumDate\": \"2020-12-31T23:59:59\", \"fieldType\": null}}]}]");

        bounds.run("--apply");

        assertFalse(bounds.logged("ERROR"), () -> String.join("\n", bounds.log));
        for (List<Object> row : bounds.query("select UPDATED_AT, BIRTH_DATE from CUSTOMER")) {
            assertTrue(row.get(0).toString().startsWith("1970-01-01 "), row.get(0).toString());
            // The lower bound accepts 1949-12-31, one day before the mapping's 1950-01-01+01:00,
            // so a shift of a day caused by the offset still passes.
            assertTrue(row.get(1).toString().compareTo("1949-12-31") >= 0 && row.get(1).toString().compareTo("2005-12-31") < 0, row.get(1).toString());
        }
        for (Object date : column(bounds, "select ORDER_DATE from ORDERS")) {
            // With a null minimum, no date may be earlier than 1970-01-01.
            assertTrue(date.toString().compareTo("1970-01-01") >= 0 && date.toString().compareTo("2021-01-01") < 0, date.toString());
        }
    }

    @Test
    void randomCharactersByPercentOfTheOldLength() throws Exception {
        DemoDatabase db = new DemoDatabase().mappings("[{\"table\": \"CUSTOMER\", \"mappings\": [{\"attributes\": [\"NAME\"],"
                + " \"strategy\": {\"type\": \"SUBSTITUTION\", \"substitutionType\": \"RANDOM_CHARACTERS\", \"minimumCharacters\": 1,"
                + " \"maximumCharacters\": 40, \"minimumPercentageCharacters\": 50, \"maximumPercentageCharacters\": 100,"
                + " \"includeWhitespaces\": false}}]}]");
        List<Object> before = column(db, "select NAME from CUSTOMER order by ID");

        db.run("--apply");

        List<Object> after = column(db, "select NAME from CUSTOMER order by ID");
        for (int i = 0; i < before.size(); i++) {
            int length = ((String) before.get(i)).length();
            String name = (String) after.get(i);
            // For a 9-character name, 9 / 2f is 4.5 and Math.round gives 5, so the new name must
            // have 5 to 9 lower-case letters.
            assertTrue(name.matches("[a-z]+") && name.length() >= Math.round(length / 2f) && name.length() <= length, name);
        }
    }

    @Test
    void failingStrategiesAreLoggedAndSkipped() throws Exception {
        // Neither mapping is valid: the class cannot be loaded, and the RANDOM_CHARACTERS strategy
        // is rejected. Both are skipped, the run goes on, and both columns stay as they were.
        DemoDatabase db = new DemoDatabase().mappings("[{\"table\": \"CUSTOMER\", \"mappings\": ["
                + "{\"attributes\": [\"PHOTO\"], \"strategy\": {\"type\": \"CUSTOM\", \"className\": \"com.example.NoSuchStrategy\"}}]},"
                + "{\"table\": \"ORDERS\", \"mappings\": [{\"attributes\": [\"STATUS\"], \"strategy\": {\"type\": \"SUBSTITUTION\","
                + " \"substitutionType\": \"RANDOM_CHARACTERS\", \"maximumCharacters\": 8}}]}]");
        List<List<Object>> before = db.query("select PHOTO from CUSTOMER order by ID");
        List<List<Object>> orders = db.query("select STATUS from ORDERS order by ID");

        db.run("--apply");

        assertTrue(db.logged("The custom strategy com.example.NoSuchStrategy cannot be loaded."));
        assertTrue(db.logged("A strategy of the table CUSTOMER is not valid and is skipped."));
        assertTrue(db.logged("A strategy of the table ORDERS is not valid and is skipped."));
        assertEquals(before, db.query("select PHOTO from CUSTOMER order by ID"));
        assertEquals(orders, db.query("select STATUS from ORDERS order by ID"));
    }

    @Test
    void postTasksRunOnErrorOnlyWhenAsked() throws Exception {
        // A fetch size that is not a number makes the run fail after the pre tasks have already
        // disabled objects.
        DemoDatabase db = new DemoDatabase().settings("fetchSize=many\n");
        List<List<Object>> objects = db.query(OBJECTS);

        db.run("--apply", "--executePostTasksOnError");
        assertTrue(db.logged("The run was aborted by errors."));
        // With --executePostTasksOnError the post tasks still run, so every object is back in its
        // earlier state.
        assertEquals(objects, db.query(OBJECTS));

        db.run("--apply");
        assertTrue(db.logged("The run was aborted by errors."));
        // Without the flag the pre tasks' changes remain, and the primary key stays disabled; the
        // first run had restored the objects, so this state comes from the second run alone.
        assertTrue(db.query(OBJECTS).toString().contains("C PK_CUSTOMER DISABLED"));

        // rows the database refuses stop the run too
        DemoDatabase refused = new DemoDatabase().mappings("[{\"table\": \"CUSTOMER\", \"mappings\": [{\"attributes\": [\"ACTIVE\"], \"strategy\":"
                + " {\"type\": \"SUBSTITUTION\", \"substitutionType\": \"RANDOM_BOOLEAN\", \"trueValue\": \"YES\", \"falseValue\": \"NO\"}}]}]");
        refused.run("--apply", "--executePostTasksOnError");
        assertTrue(refused.logged("The run was aborted by errors."));
        // The objects of the first instance serve as the baseline, since each instance runs the
        // same schema script.
        assertEquals(objects, refused.query(OBJECTS));
    }

    private static List<Object> column(DemoDatabase db, String sql) throws Exception {
        // Keeps only the first value of each row.
        return db.query(sql).stream().map(row -> row.get(0)).collect(Collectors.toList());
    }

    /** Same values, in another order. */
    private static void assertShuffled(List<Object> before, List<Object> after) {
        // assertNotEquals rules out an unchanged order. The sorted string forms then prove that
        // the same values are present, with null written as "null" so it sorts with the rest.
        assertNotEquals(before, after);
        assertEquals(before.stream().map(String::valueOf).sorted().collect(Collectors.toList()),
                after.stream().map(String::valueOf).sorted().collect(Collectors.toList()));
    }

    private static BigDecimal bd(int value) {
        return BigDecimal.valueOf(value);
    }
}
