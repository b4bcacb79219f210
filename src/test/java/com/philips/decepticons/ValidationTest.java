/*
 * Checks, through command-line runs on the demo schema, what StructureValidator finds in a
 * mappings file and at which log level. It covers tables and columns that do not exist, handled by
 * --notFoundTable and --notFoundColumn as FAIL, WARN or IGNORE. It covers rules that do not fit
 * the column's nullability, type, length, value range or a unique key. It also covers
 * --failOnLevel, which stops the run only after all findings are logged. Each case sets the
 * mappings with mappings(...), which returns a DemoDatabase so that run can follow it.
 */
package com.philips.decepticons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * StructureValidator and its validators, reached through the command line on the demo schema.
 */
class ValidationTest {

    /**
     * Holds one mapping on a table that does not exist, one on a column that does not exist and
     * one valid NULLING of CUSTOMER.NOTES, so the data shows whether the valid mapping ran.
     */
    private static final String MISSING = "[{\"table\": \"NOPE\", \"mappings\": [{\"attributes\": [\"A\"], \"strategy\": {\"type\": \"NULLING\"}}]},"
            + "{\"table\": \"CUSTOMER\", \"mappings\": [{\"attributes\": [\"NOPE\"], \"strategy\": {\"type\": \"NULLING\"}},"
            + "{\"attributes\": [\"NOTES\"], \"strategy\": {\"type\": \"NULLING\"}}]}]";

    @Test
    void missingTablesAndColumnsAreReportedAtTheChosenLevel() throws Exception {
        DemoDatabase db = new DemoDatabase().mappings(MISSING);

        db.run("--apply");
        assertTrue(db.logged("ERROR com.philips.decepticons.validation.StructureValidator The table NOPE does not exist."));
        assertTrue(db.logged("ERROR com.philips.decepticons.validation.StructureValidator The column NOPE does not exist in the table CUSTOMER."));
        assertTrue(db.logged("The validation found errors; the run is stopped."));
        // With neither option given, both findings are errors and the run stops, so customer 1
        // keeps its NOTES.
        assertEquals(1L, db.query("select count(NOTES) from CUSTOMER where ID = 1").get(0).get(0));

        db.run("--apply", "--notFoundTable", "WARN", "--notFoundColumn", "WARN");
        assertTrue(db.logged("WARN com.philips.decepticons.validation.StructureValidator The table NOPE does not exist; its mapping is left out."));
        assertTrue(db.logged("WARN com.philips.decepticons.validation.StructureValidator The column NOPE does not exist in the table CUSTOMER;"));
        assertTrue(db.logged("1 valid mappings, 2 invalid ones left out."));
        // WARN drops the two bad mappings and applies the third. count ignores nulls, so 0 means
        // every NOTES value was nulled.
        assertEquals(0L, db.query("select count(NOTES) from CUSTOMER").get(0).get(0));

        db.run("--simulate", "--notFoundTable", "IGNORE", "--notFoundColumn", "IGNORE");
        // IGNORE still reports both findings, at INFO.
        assertTrue(db.logged("INFO com.philips.decepticons.validation.StructureValidator The table NOPE does not exist; its mapping is left out."));
        assertTrue(db.logged("INFO com.philips.decepticons.validation.StructureValidator The column NOPE does not exist in the table CUSTOMER;"));

        db.run("--simulate", "--notFoundTable", "MAYBE", "--notFoundColumn", "MAYBE");
        // An unknown value is warned about and treated as FAIL, so the missing table is an error
        // again.
        assertTrue(db.logged("WARN com.philips.decepticons.DecepticonsApp Unknown action for tables not found; FAIL is used."));
        assertTrue(db.logged("WARN com.philips.decepticons.DecepticonsApp Unknown action for columns not found; FAIL is used."));
        assertTrue(db.logged("ERROR com.philips.decepticons.validation.StructureValidator The table NOPE does not exist."));
    }

    @Test
    void rulesThatDoNotFitTheColumnsAreReported() throws Exception {
        // Each mapping meets one rule. NAME is NOT NULL but is nulled, CREDIT_LIMIT is a NUMBER
        // but gets random characters, and CODE gets a maximum of 50 past its length. EMAIL gets a
        // negative minimum, and NOTES a maximum of 3 under its minimum of 9. CITY is a VARCHAR2
        // but gets random dates, and BIRTH_DATE is a DATE but gets random numbers with a minimum
        // of 9 above a maximum of 1. AMOUNT gets a range too wide for it, and CUSTOMER_ID and ID
        // are shuffled separately.
        DemoDatabase db = new DemoDatabase().mappings("[{\"table\": \"CUSTOMER\", \"mappings\": ["
                + "{\"attributes\": [\"NAME\"], \"strategy\": {\"type\": \"NULLING\"}},"
                + chars("CREDIT_LIMIT", 1, 5) + "," + chars("CODE", 2, 50) + "," + chars("EMAIL", -1, 5) + "," + chars("NOTES", 9, 3) + ","
                + "{\"attributes\": [\"CITY\"], \"strategy\": {\"type\": \"SUBSTITUTION\", \"substitutionType\": \"RANDOM_DATE\"}},"
                + "{\"attributes\": [\"BIRTH_DATE\"], \"strategy\": {\"type\": \"SUBSTITUTION\", \"substitutionType\": \"RANDOM_NUMBER\","
                + " \"minimumValue\": 9, \"maximumValue\": 1}}]},"
                + "{\"table\": \"ORDERS\", \"mappings\": [{\"attributes\": [\"AMOUNT\"], \"strategy\": {\"type\": \"SUBSTITUTION\","
                + " \"substitutionType\": \"RANDOM_NUMBER\", \"minimumValue\": 1234567890.5, \"maximumValue\": 12345678901.5}},"
                + "{\"attributes\": [\"CUSTOMER_ID\"], \"strategy\": {\"type\": \"SHUFFLE\"}},"
                + "{\"attributes\": [\"ID\"], \"strategy\": {\"type\": \"SHUFFLE\"}}]}]");
        // Puts CUSTOMER_ID and ID in one unique key, so shuffling them apart is reported.
        db.execute("ALTER TABLE ORDERS ADD CONSTRAINT UK_ORDERS_REF UNIQUE (CUSTOMER_ID, ID)");

        // --failOnLevel INFO stops at any finding, but only after every one of them is logged, and
        // no COMMAND statement is run.
        List<String> log = db.run("--simulate", "--failOnLevel", "INFO");

        for (String message : new String[] {
            "ERROR com.philips.decepticons.validation.StructureValidator The column NAME of the table CUSTOMER is NOT NULL",
            "WARN com.philips.decepticons.validation.StructureValidator The column CREDIT_LIMIT of the table CUSTOMER is of type NUMBER, which SUBSTITUTION (RANDOM_CHARACTERS)",
            "WARN com.philips.decepticons.validation.StructureValidator The column CITY of the table CUSTOMER is of type VARCHAR2, which SUBSTITUTION (RANDOM_DATE)",
            "WARN com.philips.decepticons.validation.StructureValidator The column BIRTH_DATE of the table CUSTOMER is of type DATE, which SUBSTITUTION (RANDOM_NUMBER)",
            "ERROR com.philips.decepticons.validation.StructureValidator The maximum characters exceed the length of the column CODE of the table CUSTOMER.",
            "ERROR com.philips.decepticons.validation.StructureValidator The minimum characters of EMAIL in the table CUSTOMER is negative.",
            "ERROR com.philips.decepticons.validation.StructureValidator The maximum characters of NOTES in the table CUSTOMER is under the minimum.",
            "ERROR com.philips.decepticons.validation.StructureValidator The minimum value of BIRTH_DATE in the table CUSTOMER is above the maximum.",
            "WARN com.philips.decepticons.validation.StructureValidator The maximum value is wider than the column AMOUNT of the table ORDERS.",
            "WARN com.philips.decepticons.validation.StructureValidator The minimum value is wider than the column AMOUNT of the table ORDERS.",
            "WARN com.philips.decepticons.validation.StructureValidator The columns of the key UK_ORDERS_REF of the table ORDERS are mapped apart."}) {
            assertTrue(db.logged(message), message);
        }
        // A minimum of 2 fits CODE, so only the maximum is reported, and the PK_ORDERS key raises
        // no warning.
        assertFalse(db.logged("The minimum characters exceed the length of the column CODE"));
        assertFalse(db.logged("of the key PK_ORDERS"));
        assertTrue(db.logged("The validation found errors; the run is stopped."));
        assertFalse(log.stream().anyMatch(line -> line.startsWith("INFO COMMAND")));
    }

    @Test
    void theFailLevelStopsTheRunAfterTheResultsAreLogged() throws Exception {
        DemoDatabase db = new DemoDatabase().mappings("[{\"table\": \"CUSTOMER\", \"mappings\": [" + chars("CREDIT_LIMIT", 1, 5) + "]}]");

        // WARNING stops on the type warning from CREDIT_LIMIT. ERROR lets it pass, and the run
        // reaches its end, where the restricted session is disabled.
        db.run("--simulate", "--failOnLevel", "WARNING");
        assertTrue(db.logged("is of type NUMBER"));
        assertTrue(db.logged("The validation found warnings; the run is stopped."));

        db.run("--simulate", "--failOnLevel", "ERROR");
        assertTrue(db.logged("is of type NUMBER"));
        assertTrue(db.logged("ALTER SYSTEM DISABLE RESTRICTED SESSION"));

        // At INFO, the findings that IGNORE turns into notes stop the run as well.
        db.mappings(MISSING).run("--simulate", "--failOnLevel", "INFO", "--notFoundTable", "IGNORE", "--notFoundColumn", "IGNORE");
        assertTrue(db.logged("The validation found warnings or notes; the run is stopped."));

        // errors stop the run at the stricter levels too
        db.mappings("[{\"table\": \"CUSTOMER\", \"mappings\": [{\"attributes\": [\"NAME\"], \"strategy\": {\"type\": \"NULLING\"}}]}]")
                .run("--apply", "--failOnLevel", "WARNING");
        assertTrue(db.logged("The validation found errors; the run is stopped."));

        // With SEVERE the run is aborted before validation starts.
        db.run("--simulate", "--failOnLevel", "SEVERE");
        assertTrue(db.logged("The run was aborted by errors."));
        assertFalse(db.logged("Validating the mappings"));
    }

    /**
     * Builds one RANDOM_CHARACTERS mapping. The bounds go in as bare JSON numbers, so
     * chars("EMAIL", -1, 5) gives "minimumCharacters": -1, "maximumCharacters": 5.
     */
    private static String chars(String column, int minimum, int maximum) {
        return "{\"attributes\": [\"" + column + "\"], \"strategy\": {\"type\": \"SUBSTITUTION\", \"substitutionType\": \"RANDOM_CHARACTERS\","
                + " \"minimumCharacters\": " + minimum + ", \"maximumCharacters\": " + maximum + "}}";
    }
}
