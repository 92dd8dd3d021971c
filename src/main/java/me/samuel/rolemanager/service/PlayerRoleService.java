/*
 * Connects stored player records in PlayerDao with the roles known to RoleService: it saves
 * profiles, answers lookups and changes role assignments. Reads catch SQLException, log a warning
 * and return a neutral value (null, an empty list, 0 or false). Mutations wrap the same exception
 * in IllegalStateException for the caller. Each successful mutation writes an audit entry and then
 * calls plugin.refreshPlayer for that UUID. Role lists are sorted by roleComparator, so index 0 is
 * the player's primary role wherever it is used.
 */
package me.samuel.rolemanager.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.database.PlayerDao;
import me.samuel.rolemanager.model.PlayerProfile;
import me.samuel.rolemanager.model.Role;
import me.samuel.rolemanager.util.TimeUtil;
import me.samuel.rolemanager.util.ValidationUtil;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public class PlayerRoleService {
    private final RoleManagerPlugin plugin;
    private final PlayerDao playerDao;
    private final RoleService roleService;
    private final AuditService auditService;

    public PlayerRoleService(RoleManagerPlugin plugin, PlayerDao playerDao, RoleService roleService, AuditService auditService) {
        this.plugin = plugin;
        this.playerDao = playerDao;
        this.roleService = roleService;
        this.auditService = auditService;
    }

    public void saveOrUpdateProfile(Player player) {
        try {
            PlayerProfile existing = playerDao.findByUuid(player.getUniqueId());
            long now = TimeUtil.now();
            // The first-join time comes from the stored profile when there is one and is set to
            // now only for a new player, while the last-seen time is always now.
            long firstJoin = existing == null ? now : existing.getFirstJoin();
            playerDao.saveOrUpdate(new PlayerProfile(player.getUniqueId(), player.getName(), firstJoin, now, List.of()));
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to save player profile for " + player.getName() + ": " + exception.getMessage());
        }
    }

    public PlayerProfile getProfile(UUID uuid) {
        try {
            return playerDao.findByUuid(uuid);
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to get player profile: " + exception.getMessage());
            return null;
        }
    }

    public PlayerProfile findProfile(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Input that parses as a UUID is looked up only by UUID, and a miss returns null
            // without trying it as a username. Any other text is treated as a username.
            try {
                return playerDao.findByUuid(UUID.fromString(value));
            } catch (IllegalArgumentException ignored) {
                return playerDao.findByUsername(value);
            }
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to find player profile: " + exception.getMessage());
            return null;
        }
    }

    public List<PlayerProfile> getAllProfiles() {
        try {
            return playerDao.findAll();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to list players: " + exception.getMessage());
            return List.of();
        }
    }

    public List<PlayerProfile> searchProfiles(String query) {
        try {
            // A null or blank query returns every profile instead of searching.
            return query == null || query.isBlank() ? playerDao.findAll() : playerDao.search(query);
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to search players: " + exception.getMessage());
            return List.of();
        }
    }

    public int countPlayers() {
        try {
            return playerDao.count();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to count players: " + exception.getMessage());
            return 0;
        }
    }

    public void addRole(UUID uuid, String roleId, String actor) {
        // The role is resolved through RoleService and its own id is what gets stored, so callers
        // may pass whatever form getRole accepts.
        Role role = roleService.getRole(roleId);
        if (role == null) {
            throw new IllegalArgumentException("Role not found: " + roleId);
        }
        try {
            // An existing assignment still triggers a refresh and a skip entry in the audit log,
            // but no database write.
            if (playerDao.hasRole(uuid, role.getId())) {
                plugin.refreshPlayer(uuid);
                auditService.log(actor, "PLAYER_ROLE_ADD_SKIPPED", "Player " + uuid + " already has role '" + role.getId() + "'");
                return;
            }
            playerDao.addRole(uuid, role.getId(), actor, TimeUtil.now());
            // Reading back after the write turns a silently lost insert into an error. This
            // IllegalStateException is not a SQLException, so it escapes the catch below
            // unchanged.
            if (!playerDao.hasRole(uuid, role.getId())) {
                throw new IllegalStateException("Role assignment was not saved.");
            }
            auditService.log(actor, "PLAYER_ROLE_ADDED", "Added role '" + role.getId() + "' to player " + uuid);
            plugin.refreshPlayer(uuid);
        } catch (SQLException exception) {
            throw new IllegalStateException("Database error while adding role.", exception);
        }
    }

    public void removeRole(UUID uuid, String roleId, String actor) {
        // Unlike addRole, this never consults RoleService. The id is only normalized, so an
        // assignment whose role no longer exists can still be removed.
        String normalized = ValidationUtil.normalizeRoleId(roleId);
        try {
            if (!playerDao.hasRole(uuid, normalized)) {
                throw new IllegalArgumentException("Player does not have role: " + normalized);
            }
            playerDao.removeRole(uuid, normalized);
            auditService.log(actor, "PLAYER_ROLE_REMOVED", "Removed role '" + normalized + "' from player " + uuid);
            plugin.refreshPlayer(uuid);
        } catch (SQLException exception) {
            throw new IllegalStateException("Database error while removing role.", exception);
        }
    }

    public void setRole(UUID uuid, String roleId, String actor) {
        Role role = roleService.getRole(roleId);
        if (role == null) {
            throw new IllegalArgumentException("Role not found: " + roleId);
        }
        try {
            // setSingleRole stands in for all the player's assignments. The check that follows
            // confirms only that the new role is present.
            playerDao.setSingleRole(uuid, role.getId(), actor, TimeUtil.now());
            if (!playerDao.hasRole(uuid, role.getId())) {
                throw new IllegalStateException("Role assignment was not saved.");
            }
            auditService.log(actor, "PLAYER_ROLE_SET", "Set role '" + role.getId() + "' for player " + uuid);
            plugin.refreshPlayer(uuid);
        } catch (SQLException exception) {
            throw new IllegalStateException("Database error while setting role.", exception);
        }
    }

    public void clearRoles(UUID uuid, String actor) {
        try {
            playerDao.clearRoles(uuid);
            // The clear is verified by reading the role ids back. Any leftover assignment becomes
            // an IllegalStateException before the audit entry or refresh.
            if (!playerDao.getRoleIds(uuid).isEmpty()) {
                throw new IllegalStateException("Player roles were not cleared.");
            }
            auditService.log(actor, "PLAYER_ROLES_CLEARED", "Cleared all roles for player " + uuid);
            plugin.refreshPlayer(uuid);
        } catch (SQLException exception) {
            throw new IllegalStateException("Database error while clearing roles.", exception);
        }
    }

    public boolean hasRole(UUID uuid, String roleId) {
        try {
            // The id is passed through without normalization, and a database error reads as "does
            // not have the role".
            return playerDao.hasRole(uuid, roleId);
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to check role assignment for " + uuid + ": " + exception.getMessage());
            return false;
        }
    }

    public List<Role> getRoles(UUID uuid) {
        try {
            List<Role> roles = new ArrayList<>();
            for (String roleId : playerDao.getRoleIds(uuid)) {
                // Assigned ids whose role RoleService no longer knows are silently dropped from
                // the result.
                Role role = roleService.getRole(roleId);
                if (role != null) {
                    roles.add(role);
                }
            }
            roles.sort(roleComparator());
            return roles;
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to get roles for " + uuid + ": " + exception.getMessage());
            return List.of();
        }
    }

    public Role getPrimaryRole(UUID uuid) {
        List<Role> roles = getRoles(uuid);
        return roles.isEmpty() ? null : roles.get(0);
    }

    public List<UUID> getUuidsWithNoRoles() {
        try {
            return playerDao.findUuidsWithNoRoles();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to find roleless players: " + exception.getMessage());
            return List.of();
        }
    }

    public boolean isOnline(UUID uuid) {
        // The Bukkit lookup goes through plugin.callSync with false supplied as its second
        // argument.
        return plugin.callSync(() -> Bukkit.getPlayer(uuid) != null, false);
    }

    /**
     * Names are tried in order: the online player, then the stored profile's username, then
     * Bukkit's offline player, and finally the UUID string itself.
     */
    public String displayName(UUID uuid) {
        Player online = plugin.callSync(() -> Bukkit.getPlayer(uuid), null);
        if (online != null) {
            return online.getName();
        }
        PlayerProfile profile = getProfile(uuid);
        if (profile != null) {
            return profile.getUsername();
        }
        OfflinePlayer offlinePlayer = plugin.callSync(() -> Bukkit.getOfflinePlayer(uuid), null);
        if (offlinePlayer == null) {
            return uuid.toString();
        }
        return offlinePlayer.getName() == null ? uuid.toString() : offlinePlayer.getName();
    }

    public Comparator<Role> roleComparator() {
        // Highest priority sorts first, and equal priorities fall back to id order. For example,
        // (5, "b"), (5, "a") and (10, "c") sort as c, a, b.
        return Comparator.comparingInt(Role::getPriority).reversed().thenComparing(Role::getId);
    }
}
