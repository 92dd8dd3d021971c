package me.samuel.rolemanager.model;

/**
 * Immutable row of the audit_logs table.
 */
public class AuditLogEntry {
    private final long id;
    private final long timestamp;
    private final String actor;
    private final String action;
    private final String details;

    public AuditLogEntry(long id, long timestamp, String actor, String action, String details) {
        this.id = id;
        this.timestamp = timestamp;
        this.actor = actor;
        this.action = action;
        this.details = details;
    }

    public long getId() { return id; }
    public long getTimestamp() { return timestamp; }
    public String getActor() { return actor; }
    public String getAction() { return action; }
    public String getDetails() { return details; }
}
