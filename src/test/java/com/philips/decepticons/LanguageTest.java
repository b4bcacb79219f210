/*
 * Runs the tool in simulate mode with --language and checks which messages reach the log:
 * Portuguese ones for pt, and the root ones for de and for the JVM's own language tag. The
 * language is kept in Messages across runs, so it is reset after each test.
 */
package com.philips.decepticons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.philips.humans.utils.Messages;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * --language: the Portuguese messages, and the root ones for a language without messages of its
 * own or for the JVM's own language.
 */
class LanguageTest {

    @AfterEach
    void backToTheDefault() {
        Messages.changeLanguage(null);
    }

    @Test
    void portugueseMessagesFromTheChangeOn() throws Exception {
        DemoDatabase db = new DemoDatabase();
        db.run("--simulate", "--language", "pt");
        // The notice of the change is still logged in the root language; the lines after it are in
        // Portuguese.
        assertTrue(db.logged("Changing the language to pt."));
        assertTrue(db.logged("Modo: simular."));
        assertTrue(db.logged("Executando as pré-tarefas."));
        assertFalse(db.logged("Mode: simulate."));
    }

    @Test
    void otherLanguagesFallBackToTheRootMessages() throws Exception {
        DemoDatabase db = new DemoDatabase();
        db.run("--simulate", "--language", "de");
        // Exactly one notice, so a language without messages is reported once per run, not once
        // per message.
        assertEquals(1, db.log.stream().filter(line -> line.contains("There are no messages for the language de")).count());
        assertTrue(db.logged("Mode: simulate."));

        db.run("--simulate", "--language", Locale.getDefault().toLanguageTag());
        // The JVM's own language must not be reported as an error.
        assertFalse(db.logged("ERROR"));
        assertTrue(db.logged("Mode: simulate."));
    }
}
