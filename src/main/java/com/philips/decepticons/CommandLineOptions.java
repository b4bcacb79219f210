/*
 * Defines the option names and builds the Apache Commons CLI option set that the entry point
 * parses. The string constants serve twice: createOptions registers them, and the caller reads
 * values back with the same constants, so renaming one also changes how the option is spelled on
 * the command line. Help text comes from the message bundle, and several entries put the default
 * value into the text through String.format so the printed help shows it. Options that have only a
 * long name are built through createLongOption, which drives the static OptionBuilder.
 */
package com.philips.decepticons;

import com.philips.decepticons.config.Configuration;
import com.philips.humans.utils.Messages;

import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;

/**
 * Helper class for command line options.
 */
public final class CommandLineOptions {

    public static final String HELP = "help";

    /**
     * APPLY and SIMULATE choose the run mode; when neither is given, the caller prints help
     * instead of running.
     */
    public static final String APPLY = "apply";
    public static final String SIMULATE = "simulate";
    public static final String MAPPINGS_FILE = "mappingsFile";
    public static final String SETTINGS_FILE = "settingsFile";
    public static final String FILE_ENCODING = "fileEncoding";
    /**
     * Short name paired with SETTINGS_FILE, so "-conf" and "--settingsFile" set the same value.
     * Besides "h" for help and "D" for properties, this is the only option with a short form.
     */
    public static final String SHORT_SETTINGS_FILE = "conf";
    public static final String FAIL_ON_LEVEL = "failOnLevel";
    public static final String VALIDATE_ONLY = "validateOnly";
    public static final String VERBOSE = "verbose";

    public static final String PROGRESS_PRINT = "progressPrint";
    public static final String LANGUAGE = "language";
    public static final String NOT_FOUND_TABLE = "notFoundTable";
    public static final String NOT_FOUND_COLUMN = "notFoundColumn";
    public static final String SKIP_CONSTRAINTS_LOADING = "skipConstraintsLoading";

    public static final String VERSION = "version";
    public static final String SKIP_DATA = "skipData";
    public static final String GENERATE_HTML_REPORT = "generateHtmlReport";
    public static final String GENERATE_JSON_REPORT = "generateJsonReport";

    public static final String EXECUTE_POST_TASKS_ON_ERROR = "executePostTasksOnError";
    public static final String LOG_TABLES_SUMMARY = "logTablesSummary";

    public static final String FORCE = "force";
    public static final String SHOW_CONNECTIONS = "showConnections";
    public static final String LOG_FULL_SQL = "logFullSQL";
    public static final String LOG_SQL_TO_CONSOLE = "logSQLToConsole";

    /**
     * Takes a value that must parse to a positive int; the caller checks this, not the option
     * itself.
     */
    public static final String BLOCK_SIZE = "blockSize";

    private CommandLineOptions() {
    }

    /**
     * Creates command line options.
     *
     * @return command line options
     */
    static Options createOptions() {
        // Each call builds a new, independent Options instance.
        Options options = new Options();

        options.addOption("h", HELP, false, Messages.getMessage("cmd.help.message"));
        // Flags without a value; this three-argument addOption form takes no separate long name.
        options.addOption(SIMULATE, false, Messages.getMessage("cmd.simulate.message"));
        options.addOption(APPLY, false, Messages.getMessage("cmd.apply.message"));
        // A value option with only a long name: the default mappings file name goes into the help
        // format string, and the last argument is the placeholder shown after the option in help.
        options.addOption(createLongOption(MAPPINGS_FILE,
                String.format(Messages.getMessage("cmd.mappingsFile.message"), Configuration.DEFAULT_MAPPINGS_FILE), true,
                Messages.getMessage("FILE")));

        options.addOption(createLongOption(FILE_ENCODING,
                String.format(Messages.getMessage("cmd.fileEncoding.message"), Configuration.DEFAULT_ENCODING), true,
                Messages.getMessage("ENCODING")));

        // Uses the four-argument addOption form rather than createLongOption because this option
        // also needs a short name; the default settings file name goes into the help text.
        options.addOption(SHORT_SETTINGS_FILE, SETTINGS_FILE, true,
                String.format(Messages.getMessage("cmd.configurationFile.message"),
                        Configuration.DEFAULT_SETTINGS_FILE));

        // The literal ERROR shown here as the default matches the level that createConfig falls
        // back to when this option is absent.
        options.addOption(createLongOption(FAIL_ON_LEVEL,
                String.format(Messages.getMessage("cmd.failOnLevel.message"), "ERROR"), true,
                Messages.getMessage("LEVEL")));

        options.addOption(VALIDATE_ONLY, false, Messages.getMessage("cmd.validateOnly.message"));
        options.addOption(VERBOSE, false, Messages.getMessage("cmd.verbose.message"));
        options.addOption(createLongOption(PROGRESS_PRINT,
                String.format(Messages.getMessage("cmd.progressPrint.message"), Configuration.DEFAULT_PROGRESS_PRINT), true,
                Messages.getMessage("PROGRESS")));

        // Language and the two not-found actions accept any text at parse time; the caller decides
        // which values are valid and what happens otherwise.
        options.addOption(createLongOption(LANGUAGE, Messages.getMessage("cmd.language.message"), true,
                Messages.getMessage("LANGUAGE")));

        options.addOption(createLongOption(NOT_FOUND_TABLE, Messages.getMessage("cmd.tables.notFound.message"), true,
                Messages.getMessage("NOTFOUNDACTION")));

        options.addOption(createLongOption(NOT_FOUND_COLUMN, Messages.getMessage("cmd.columns.notFound.message"), true,
                Messages.getMessage("NOTFOUNDACTION")));

        options.addOption(SKIP_CONSTRAINTS_LOADING, false, Messages.getMessage("cmd.skipConstraints.message"));

        options.addOption(VERSION, false, Messages.getMessage("cmd.version.message"));
        options.addOption(SKIP_DATA, false, Messages.getMessage("cmd.skipDataProcessing.message"));
        options.addOption(GENERATE_HTML_REPORT, false, Messages.getMessage("cmd.generateReport.html.message"));
        options.addOption(GENERATE_JSON_REPORT, false, Messages.getMessage("cmd.generateReport.json.message"));

        options.addOption(EXECUTE_POST_TASKS_ON_ERROR, false,
                Messages.getMessage("cmd.executePostTasksOnError.message"));
        options.addOption(LOG_TABLES_SUMMARY, false, Messages.getMessage("cmd.logTablesSummary.message"));
        options.addOption(FORCE, false, Messages.getMessage("cmd.force.message"));
        options.addOption(SHOW_CONNECTIONS, false, Messages.getMessage("cmd.showConnections.message"));

        options.addOption(LOG_FULL_SQL, false, Messages.getMessage("cmd.logFullSQL.message"));
        options.addOption(LOG_SQL_TO_CONSOLE, false, Messages.getMessage("cmd.logSQLToConsole.message"));
        // Registered as a value option with no argument name, so help shows the library's default
        // placeholder.
        options.addOption(BLOCK_SIZE, true, Messages.getMessage("cmd.blockSize.message"));

        // "-D fileEncoding=ENC", read back through getOptionProperties("D").
        OptionBuilder.withArgName("property=value");
        // hasArgs(2) together with withValueSeparator makes the parser split one token such as
        // fileEncoding=UTF-8 at '=' into a key and a value, which getOptionProperties then pairs
        // up.
        OptionBuilder.hasArgs(2);
        OptionBuilder.withValueSeparator();
        OptionBuilder.withDescription(String.format(Messages.getMessage("cmd.property.message"), FILE_ENCODING));
        // create("D") uses the settings collected above and resets the shared static builder, so
        // no other OptionBuilder call may come in between.
        options.addOption(OptionBuilder.create("D"));

        return options;
    }

    /**
     * Builds an option with a long name only. The static OptionBuilder keeps its settings between
     * calls until create() reads and clears them, so this sequence must not be interleaved with
     * any other OptionBuilder use, including use from other threads.
     */
    private static Option createLongOption(String longOption, String description, boolean hasArgs, String argName) {
        OptionBuilder.withLongOpt(longOption);
        OptionBuilder.withDescription(description);
        // For a flag (hasArgs false), argName is ignored and the option takes no value.
        if (hasArgs) {
            OptionBuilder.hasArg();
            OptionBuilder.withArgName(argName);
        }
        return OptionBuilder.create();
    }
}
