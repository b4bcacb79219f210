/*
 * Mutable holder for one database session's details, such as user, command, status, server type,
 * schema, client OS user, process, machine, port, program and logon time, plus two flags. Each
 * field has a plain getter and setter; only the logon time is handled differently, being copied on
 * the way in and out. Unset object fields read as null, port as 0 and the flags as false.
 */
package com.philips.decepticons.internal.database.model;

import java.sql.Date;

public class ActiveConnection {
    private String username;
    private OracleCommand command;
    private SessionStatus status;
    private ServerType server;
    private String schemaName;
    private String osUser;
    private String process;
    private String machine;
    private int port;
    private String program;
    private boolean oracleInstance;
    /**
     * Never shared with callers: both accessors wrap the stored millisecond value in a fresh Date.
     */
    private Date logonTime;
    private boolean currentSession;

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        this.username = username;
    }

    public OracleCommand getCommand() {
        return command;
    }

    public void setCommand(final OracleCommand command) {
        this.command = command;
    }

    public SessionStatus getStatus() {
        return status;
    }

    public void setStatus(final SessionStatus status) {
        this.status = status;
    }

    public ServerType getServer() {
        return server;
    }

    public void setServer(final ServerType server) {
        this.server = server;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(final String schemaName) {
        this.schemaName = schemaName;
    }

    public String getOsUser() {
        return osUser;
    }

    public void setOsUser(String osUser) {
        this.osUser = osUser;
    }

    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    public String getMachine() {
        return machine;
    }

    public void setMachine(String machine) {
        this.machine = machine;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProgram() {
        return program;
    }

    public void setProgram(String program) {
        this.program = program;
    }

    public boolean isOracleInstance() {
        return oracleInstance;
    }

    public void setOracleInstance(boolean oracleInstance) {
        this.oracleInstance = oracleInstance;
    }

    public Date getLogonTime() {
        // Returns a new Date so a caller changing it cannot alter the stored logon time; null
        // stays null.
        return logonTime == null ? null : new Date(logonTime.getTime());
    }

    public void setLogonTime(final Date logonTime) {
        // Copies the argument, so later changes to the caller's Date do not reach this object.
        this.logonTime = logonTime == null ? null : new Date(logonTime.getTime());
    }

    public boolean isCurrentSession() {
        return currentSession;
    }

    public void setCurrentSession(boolean currentSession) {
        this.currentSession = currentSession;
    }
}
