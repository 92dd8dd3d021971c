/*
 * Ties one permission node to a role with an allow or deny flag, plus a numeric id and a creation
 * timestamp. The fields are final and store the values exactly as given, without checks or
 * normalisation.
 */
package me.samuel.rolemanager.model;

public class RolePermission {
    private final long id;
    private final String roleId;
    private final String permission;
    private final boolean allowed;
    private final long createdAt;

    public RolePermission(long id, String roleId, String permission, boolean allowed, long createdAt) {
        this.id = id;
        this.roleId = roleId;
        this.permission = permission;
        this.allowed = allowed;
        this.createdAt = createdAt;
    }

    public long getId() { return id; }
    public String getRoleId() { return roleId; }
    public String getPermission() { return permission; }
    public boolean isAllowed() { return allowed; }
    public long getCreatedAt() { return createdAt; }
}
