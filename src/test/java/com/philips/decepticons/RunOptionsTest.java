/*
 * Runs the tool with different options on a fresh demo database in each case and checks the log
 * and the tables. The cases cover partial runs, the check for other open sessions, the verbose
 * summary and progress bars, the fallbacks for bad --progressPrint and --blockSize values, and the
 * charset of the mappings file. db.logged looks only at the latest run's output, as the Summary
 * check after later runs shows.
 */
package com.philips.decepticons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Partial runs, the session check and the run's options, from the command line on the demo schema.
 */
class RunOptionsTest {

    @Test
    void partialRunsInSimulateOnly() throws Exception {
        DemoDatabase db = new DemoDatabase();

        // Validation alone loads the metadata but logs no COMMAND statement.
        List<String> log = db.run("--simulate", "--validateOnly");
        assertTrue(db.logged("Validation finished; nothing else is run."));
        assertTrue(db.logged("Database metadata loaded"));
        assertFalse(log.stream().anyMatch(line -> line.contains("COMMAND")));

        // With the data skipped, the trigger is still disabled and enabled again, and no PARAMS
        // line is logged.
        log = db.run("--simulate", "--skipData");
        assertTrue(db.logged("ALTER TRIGGER DEMO.TRG_CUSTOMER_AUDIT DISABLE"));
        assertTrue(db.logged("The data is skipped."));
        assertTrue(db.logged("ALTER TRIGGER DEMO.TRG_CUSTOMER_AUDIT ENABLE"));
        assertFalse(log.stream().anyMatch(line -> line.contains("PARAMS")));

        log = db.run("--simulate", "--skipConstraintsLoading");
        // Of the ALTER statements and index lines, only the restricted-session pair is left, so no
        // trigger, constraint or index statement is run.
        assertEquals(List.of("ALTER SYSTEM ENABLE RESTRICTED SESSION", "ALTER SYSTEM DISABLE RESTRICTED SESSION"), log.stream()
                .filter(line -> line.startsWith("INFO COMMAND ALTER") || line.contains("INDEX"))
                .map(line -> line.substring("INFO COMMAND ".length())).collect(java.util.stream.Collectors.toList()));

        List<List<Object>> before = db.query("select NAME from CUSTOMER order by ID");
        // --apply overrides --validateOnly: the names change, while CUSTOMER_AUDIT stays empty.
        db.run("--apply", "--validateOnly", "--skipData", "--skipConstraintsLoading");
        assertTrue(db.logged("--validateOnly is ignored with --apply."));
        assertNotEquals(before, db.query("select NAME from CUSTOMER order by ID"));
        assertEquals(0, db.query("select * from CUSTOMER_AUDIT").size());
    }

    @Test
    void otherSessionsStopTheApplyRun() throws Exception {
        DemoDatabase db = new DemoDatabase();
        List<List<Object>> before = db.query("select * from CUSTOMER order by ID");

        // A connection opened as client-pc aborts --apply even with --force, before the pre-tasks
        // run. A simulate run with --showConnections only lists it and goes on.
        try (Connection client = db.connect("client-pc")) {
            db.run("--apply", "--force");
            assertTrue(db.logged("ERROR com.philips.decepticons.EnvironmentChecker Client sessions open on the database:"));
            assertTrue(db.logged("client-pc"));
            assertTrue(db.logged("Other sessions are open on the database; the run is aborted."));
            assertFalse(db.logged("Running the pre-tasks."));

            db.run("--simulate", "--showConnections");
            assertTrue(db.logged("Status INACTIVE, server DEDICATED:"));
            assertTrue(db.logged("Running the pre-tasks."));
        }
        // Neither run above changed the customers.
        assertEquals(before, db.query("select * from CUSTOMER order by ID"));

        // A connection made with null is logged as a session of the database itself. It stops
        // --apply on its own, but --force lets the run through.
        try (Connection own = db.connect(null)) {
            db.run("--apply");
            assertTrue(db.logged("WARN com.philips.decepticons.EnvironmentChecker Sessions of the database itself:"));
            assertTrue(db.logged("Other sessions are open on the database; the run is aborted."));
            assertEquals(before, db.query("select * from CUSTOMER order by ID"));

            db.run("--apply", "--force");
            assertFalse(db.logged("aborted"));
            assertNotEquals(before, db.query("select * from CUSTOMER order by ID"));
        }
    }

    @Test
    void summaryAndProgressAreLoggedWhenVerbose() throws Exception {
        DemoDatabase db = new DemoDatabase();

        db.run("--simulate", "--verbose", "--logTablesSummary", "--progressPrint", "50");
        // The run covers 13 records in two tables, 6 in CUSTOMER and 7 in ORDERS. With
        // --progressPrint 50 the 50% bar is logged and the 10% one is not; each bar has 20 places,
        // 10 of them filled at 50%.
        for (String line : new String[] {"Summary:", "Tables processed: 2", "Tables updated: 2", "Records processed: 13",
            "Records by table:", "Executor CUSTOMER: 6", "Executor ORDERS: 7", "Progress [==========          ] 50%",
            "Records [====================] 100%"}) {
            assertTrue(db.logged(line), line);
        }
        assertFalse(db.logged("Progress [==                  ] 10%"));

        db.run("--simulate", "--progressPrint", "0");
        // Out of range or not a number, --progressPrint falls back to 10.
        assertTrue(db.logged("Progress print 0 is not between 1 and 100; 10 is used."));
        db.run("--simulate", "--progressPrint", "half");
        assertTrue(db.logged("Progress print half is not a number; 10 is used."));
        assertFalse(db.logged("Summary:"));

        db.run("--simulate", "--blockSize", "0");
        // A block size of 0 is rejected before the mappings are validated.
        assertTrue(db.logged("The block size 0 is not a positive whole number."));
        assertFalse(db.logged("Validating the mappings"));
    }

    @Test
    void filesAndTheirEncoding() throws Exception {
        DemoDatabase db = new DemoDatabase();
        // The file is written in ISO-8859-1, so the single byte of Ç reads back as Ç only when
        // that charset is named, through --fileEncoding or -D fileEncoding=.
        Files.write(Paths.get(db.path("mappings.json")), "[{\"table\": \"TABELA_Ç\", \"mappings\": [{\"attributes\": [\"A\"], \"strategy\": {\"type\": \"NULLING\"}}]}]"
                .getBytes(StandardCharsets.ISO_8859_1));

        db.run("--simulate", "--notFoundTable", "WARN", "--fileEncoding", "ISO-8859-1");
        assertTrue(db.logged("The table TABELA_Ç does not exist"));
        db.run("--simulate", "--notFoundTable", "WARN", "-D", "fileEncoding=ISO-8859-1");
        assertTrue(db.logged("The table TABELA_Ç does not exist"));
        db.run("--simulate", "--notFoundTable", "WARN", "-D", "other=ISO-8859-1");
        // With another -D key UTF-8 stays in use, so the name does not decode to TABELA_Ç and the
        // message with it is not logged.
        assertTrue(db.logged("No fileEncoding given with -D; UTF-8 is used."));
        assertFalse(db.logged("The table TABELA_Ç does not exist"));

        // The path given for the mappings file is not a regular file, which the run reports.
        db.runArgs("--simulate", "-conf", db.path("settings.conf"), "--mappingsFile", db.path(""));
        assertTrue(db.logged("The mappings file is not a file."));
    }
}
