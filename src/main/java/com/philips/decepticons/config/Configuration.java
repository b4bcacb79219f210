/*
 * Collects the run options in one object built by chaining: each with* method and the mode methods
 * set a field and return this. The apply flag set by applyChanges outranks other options, since
 * the getters for skipData, skipConstraintsLoading and showConnections consult it. Settings-file
 * properties are read lazily on the first getProperty or getProperties call and cached after that.
 * Null not-found actions fall back to FAIL and a blank encoding to UTF-8, so those getters never
 * return null.
 */
package com.philips.decepticons.config;

import com.philips.decepticons.utils.NotFoundObjectAction;
import com.philips.decepticons.validation.ValidationResultLevel;
import com.philips.humans.utils.HumansUtil;
import com.philips.humans.utils.Messages;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Configuration {
    public static final String DEFAULT_MAPPINGS_FILE = "./mappings.json";
    public static final String DEFAULT_SETTINGS_FILE = "settings.conf";
    public static final String DEFAULT_ENCODING = "UTF-8";
    public static final String DEFAULT_TABLE_ACTION = "FAIL";
    public static final String DEFAULT_COLUMN_ACTION = "FAIL";
    public static final int DEFAULT_PROGRESS_PRINT = 10;

    /**
     * Set by applyChanges and cleared by simulate; while true, isSkipData and
     * isSkipConstraintsLoading report false and isShowConnections reports true, whatever their own
     * fields hold.
     */
    private  boolean apply;
    private String mappingsFile;
    private String settingsFile;
    private String fileEncoding = DEFAULT_ENCODING;
    private  boolean validateOnly;
    private boolean verboseProcess;
    private ValidationResultLevel failOnLevel = ValidationResultLevel.ERROR;
    /**
     * Null until loadProperties first succeeds, and set back to null after a failed load so that
     * the next access tries again.
     */
    private Properties properties;
    private  int progressPrint = DEFAULT_PROGRESS_PRINT;
    private NotFoundObjectAction notFoundTableAction = NotFoundObjectAction.FAIL;
    private NotFoundObjectAction notFoundColumnAction = NotFoundObjectAction.FAIL;
    private  boolean skipConstraintsLoading;
    private boolean skipData;
    private boolean executePostTasksOnError;
    private boolean logTablesSummary;
    private boolean force;
    private boolean showConnections;
    private boolean logFullSQL;
    private boolean logSQLToConsole;
    /**
     * Rows per block, 100000 by default; unlike the other options it has a plain setter that does
     * not return this.
     */
    private int blockSize = 100000;

    public Configuration applyChanges() {
        this.apply = true;
        // Clearing this means a later simulate() does not bring back an earlier
        // withSkipConstraintsLoading(true).
        this.skipConstraintsLoading = false;
        return this;
    }

    public Configuration withLogTablesSummary(boolean logTablesSummary) {
        this.logTablesSummary = logTablesSummary;
        return this;
    }
    
    public boolean isLogTablesSummary() {
        return this.logTablesSummary;
    }

    public Configuration withSkipConstraintsLoading(boolean skipConstraintsLoading) {
        this.skipConstraintsLoading = skipConstraintsLoading;
        return this;
    }

    public Configuration withExecutePostTasksOnError(boolean executePostTasksOnError) {
        this.executePostTasksOnError = executePostTasksOnError;
        return this;
    }
    
    public boolean isExecutePostTasksOnError(){
        return executePostTasksOnError;
    }
    
    public Configuration withSkipData(boolean skipData) {
        this.skipData = skipData;
        return this;
    }

    public boolean isSkipConstraintsLoading() {
        // Example: withSkipConstraintsLoading(true) alone gives true; also calling applyChanges(),
        // before or after it, gives false.
        return !this.apply && this.skipConstraintsLoading;
    }

    public boolean isSkipData() {
        return !this.apply && this.skipData;
    }

    public Configuration withProgressPrint(int progressPrint) {
        this.progressPrint = progressPrint;
        return this;
    }
    public Configuration simulate() {
        // Only clears apply; fields that applyChanges cleared stay cleared.
        this.apply = false;
        return this;
    }

    public Configuration withNotFoundTableAction(final NotFoundObjectAction notFoundTableAction) {
    	// A null action is stored as FAIL, matching the field's initial value.
    	if(notFoundTableAction == null) {
    		this.notFoundTableAction = NotFoundObjectAction.FAIL;
    	} else {
    		this.notFoundTableAction = notFoundTableAction;
    	}
        return this;
    }

    public Configuration withNotFoundColumnAction(final NotFoundObjectAction notFoundColumnAction) {
        if(notFoundColumnAction == null) {
    		this.notFoundColumnAction = NotFoundObjectAction.FAIL;
    	} else {
    		this.notFoundColumnAction = notFoundColumnAction;
    	}
 
        return this;
    }

    public Configuration withForce(boolean force) {
        this.force = force;
        return this;
    }

    public Configuration withShowConnections(boolean showConnections) {
        this.showConnections = showConnections;
        return this;
    }

    public Configuration withLogFullSQL(boolean logFullSQL) {
        this.logFullSQL = logFullSQL;
        return this;
    }

    public Configuration withLogSQLToConsole(boolean logSQLToConsole) {
        this.logSQLToConsole = logSQLToConsole;
        return this;
    }

    public Configuration withValidateOnlyOption(boolean validateOnly) {
        this.validateOnly = validateOnly;
        return this;
    }

    public Configuration withMappingsFile(String mappingsFile) {
        this.mappingsFile = mappingsFile;
        return this;
    }

    public Configuration withSettingsFile(String settingsFile) {
        this.settingsFile = settingsFile;
        return this;
    }

    public Configuration verbose() {
        this.verboseProcess = true;
        return this;
    }

    public Configuration withFileEncoding(String fileEncoding) {
        // Blank input, as judged by HumansUtil.isBlank, falls back to UTF-8.
        this.fileEncoding = HumansUtil.isBlank(fileEncoding) ? DEFAULT_ENCODING : fileEncoding ;
        return this;
    }


    public boolean isApply() {
        return apply;
    }

    public boolean isForce() {
        return force;
    }

    public String getMappingsFile() {
        return mappingsFile;
    }

    public String getSettingsFile() {
        // The default is a relative name, so FileInputStream resolves it against the process
        // working directory.
        return settingsFile == null ? DEFAULT_SETTINGS_FILE : settingsFile;
    }   

    public String getProperty(String key) {
        // Can throw IllegalStateException on first use if the settings file cannot be read.
        loadProperties();
        return properties.getProperty(key);
    }

    public String getFileEncoding() {
        return this.fileEncoding;
    }

    public Properties getProperties() {
        loadProperties();
        // The result takes the cached properties as defaults rather than copying them: getProperty
        // and stringPropertyNames on it find the loaded keys, but its own table starts empty, so
        // size and keySet show none of them, and puts into it leave the cache untouched.
        return new Properties(this.properties);
    }
 
    private void loadProperties() {
        if(this.properties == null) {
            properties = new Properties();
            try(FileInputStream fis = new FileInputStream(getSettingsFile())){
                // The InputStream form of load reads the file as ISO 8859-1, whatever fileEncoding
                // holds.
                properties.load(fis);
            } catch (IOException ex) {
                // A missing or unreadable file surfaces as an unchecked IllegalStateException, and
                // again on the next call, as nothing is cached.
                properties = null;
                throw new IllegalStateException(Messages.getMessageFmt("config.file.errorLoading", getSettingsFile()), ex);
            }
        }
    }

    public ValidationResultLevel getFailOnLevel() {
        return failOnLevel;
    }
 
    public boolean isValidateOnly() {
        return validateOnly;
    }

    public void setFailOnLevel(ValidationResultLevel failOnLevel) {
        this.failOnLevel = failOnLevel;
    }

    public boolean isVerbose() {
        return verboseProcess;
    }

    public boolean isShowConnections() {
        // Connections are always shown while applying changes.
        return this.apply || this.showConnections;
    }

    public boolean isLogFullSQL() {
        return this.logFullSQL;
    }

    public boolean isLogSQLToConsole() {
        return this.logSQLToConsole;
    }

    public int getProgressPrint() {
        return this.progressPrint;
    }

    public NotFoundObjectAction getNotFoundTableAction() {
        return this.notFoundTableAction;
    }

    public NotFoundObjectAction getNotFoundColumnAction() {
        return this.notFoundColumnAction;
    }
    
    public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
}
