/*
 * Gives the configured default role to players, either on join or in bulk. The join path decides
 * from config whether the player qualifies, and the bulk path gives the role to every player
 * listed as having no roles. Both paths write an audit entry. Without a default role, the join
 * path returns false and the bulk path throws IllegalStateException.
 */
package me.samuel.rolemanager.service;

import java.util.UUID;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.model.Role;

import org.bukkit.entity.Player;

public class DefaultRoleService {
    private final RoleManagerPlugin plugin;
    private final RoleService roleService;
    private final PlayerRoleService playerRoleService;
    private final AuditService auditService;

    public DefaultRoleService(RoleManagerPlugin plugin, RoleService roleService, PlayerRoleService playerRoleService, AuditService auditService) {
        this.plugin = plugin;
        this.roleService = roleService;
        this.playerRoleService = playerRoleService;
        this.auditService = auditService;
    }

    public boolean applyDefaultRoleIfNeeded(Player player, boolean firstJoin) {
        Role defaultRole = roleService.getDefaultRole();
        if (defaultRole == null) return false;
        // Through && binding tighter than ||, the role applies on first join when that setting is
        // on, or on any join when the roleless setting is on and the player has no roles. The
        // roles lookup runs only if the first test failed.
        boolean shouldApply = firstJoin && plugin.getConfigManager().isDefaultRoleOnFirstJoin();
        shouldApply = shouldApply || plugin.getConfigManager().isApplyDefaultIfRoleless() && playerRoleService.getRoles(player.getUniqueId()).isEmpty();
        if (!shouldApply) return false;

        try {
            playerRoleService.addRole(player.getUniqueId(), defaultRole.getId(), "system");
            auditService.log("system", "DEFAULT_ROLE_APPLIED", "Default role " + defaultRole.getId() + " applied to " + player.getName());
            return true;
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Failed to apply default role to " + player.getName() + ": " + exception.getMessage());
            return false;
        }
    }

    public int applyDefaultToRolelessPlayers(String actor) {
        Role defaultRole = roleService.getDefaultRole();
        if (defaultRole == null) throw new IllegalStateException("No default role is configured.");
        int count = 0;
        for (UUID uuid : playerRoleService.getUuidsWithNoRoles()) {
            try {
                playerRoleService.addRole(uuid, defaultRole.getId(), actor);
                count++;
            } catch (RuntimeException ignored) {
            }
        }
        auditService.log(actor, "DEFAULT_ROLE_APPLIED", "Applied default role to " + count + " roleless players");
        return count;
    }
}
