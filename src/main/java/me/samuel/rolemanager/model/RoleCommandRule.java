/*
 * Holds one command rule attached to a role: the command text, whether it is allowed or blocked, a
 * numeric id and a creation timestamp. The fields are final and store the values exactly as
 * passed, with no validation.
 */
package me.samuel.rolemanager.model;

public class RoleCommandRule {
    private final long id;
    private final String roleId;
    private final String command;
    private final boolean allowed;
    private final long createdAt;

    public RoleCommandRule(long id, String roleId, String command, boolean allowed, long createdAt) {
        this.id = id;
        this.roleId = roleId;
        this.command = command;
        this.allowed = allowed;
        this.createdAt = createdAt;
    }

    public long getId() { return id; }
    public String getRoleId() { return roleId; }
    public String getCommand() { return command; }
    public boolean isAllowed() { return allowed; }
    public long getCreatedAt() { return createdAt; }
}
