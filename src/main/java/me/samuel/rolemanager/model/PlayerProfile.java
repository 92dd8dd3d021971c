package me.samuel.rolemanager.model;

import java.util.List;
import java.util.UUID;

/**
 * A known player as stored in the players table, with the ids of the roles assigned to them.
 */
public class PlayerProfile {
    private final UUID uuid;
    private final String username;
    private final long firstJoin;
    private final long lastSeen;
    private final List<String> roleIds;

    public PlayerProfile(UUID uuid, String username, long firstJoin, long lastSeen, List<String> roleIds) {
        this.uuid = uuid;
        this.username = username;
        this.firstJoin = firstJoin;
        this.lastSeen = lastSeen;
        this.roleIds = List.copyOf(roleIds);
    }

    public UUID getUuid() { return uuid; }
    public String getUsername() { return username; }
    public long getFirstJoin() { return firstJoin; }
    public long getLastSeen() { return lastSeen; }
    public List<String> getRoleIds() { return roleIds; }
}
