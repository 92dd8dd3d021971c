/*
 * Builds each player's effective permissions from their assigned roles and installs them on one
 * Bukkit PermissionAttachment per player, tracked by UUID together with the time of the last
 * apply. apply moves itself onto the main server thread, drops any earlier attachment through
 * remove, then calls calculate. calculate walks the roles in PlayerRoleService order, highest
 * priority first, and merges allow lists, deny lists, wildcard expansions and an optional owner
 * grant under the configured conflict mode. Each resulting node also keeps a contributor string
 * naming the role and raw entry that set it. After an apply, holders of the owner role can be
 * granted OP, and the steps are written to the audit log.
 */
package me.samuel.rolemanager.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.model.EffectivePermissions;
import me.samuel.rolemanager.model.PermissionConflictMode;
import me.samuel.rolemanager.model.Role;
import me.samuel.rolemanager.util.PermissionUtil;
import me.samuel.rolemanager.util.ValidationUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;

public class PermissionService {
    private final RoleManagerPlugin plugin;
    private final PlayerRoleService playerRoleService;
    private final AuditService auditService;
    /**
     * This map holds at most one attachment per player UUID. Being concurrent, it lets
     * hasAttachment be read without locking, while writes happen inside the main-thread paths of
     * apply and remove.
     */
    private final Map<UUID, PermissionAttachment> attachments = new ConcurrentHashMap<>();
    /**
     * remove never clears this map, so a timestamp outlives the attachment. A player who was never
     * applied reads as 0.
     */
    private final Map<UUID, Long> lastRefreshTimes = new ConcurrentHashMap<>();

    public PermissionService(RoleManagerPlugin plugin, PlayerRoleService playerRoleService, AuditService auditService) {
        this.plugin = plugin;
        this.playerRoleService = playerRoleService;
        this.auditService = auditService;
    }

    public void apply(Player player) {
        if (player == null) {
            return;
        }
        // Attachments and player state are only changed on the primary thread. A call from any
        // other thread schedules itself for a later tick and returns at once, so the caller sees
        // no effect yet.
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> apply(player));
            return;
        }
        // Removing first keeps the player from carrying two attachments from this plugin. It also
        // means that turning the permission system off in config strips the old permissions on the
        // next apply.
        remove(player);
        if (!plugin.getConfigManager().isPermissionSystemEnabled()) {
            return;
        }
        PermissionAttachment attachment = player.addAttachment(plugin);
        attachments.put(player.getUniqueId(), attachment);
        // The timestamp is stored before calculate runs, so the returned EffectivePermissions
        // reports this refresh and hasAttachment as true.
        lastRefreshTimes.put(player.getUniqueId(), System.currentTimeMillis());
        EffectivePermissions effective = calculate(player.getUniqueId());
        for (Map.Entry<String, Boolean> entry : effective.getPermissions().entrySet()) {
            attachment.setPermission(entry.getKey(), entry.getValue());
        }
        if (plugin.getConfigManager().isRecalculateAfterApply()) {
            player.recalculatePermissions();
        }
        // updateCommands is attempted whether or not a recalculation was configured. Any runtime
        // failure is swallowed so that OP sync and the audit entry still happen.
        try {
            player.updateCommands();
        } catch (RuntimeException ignored) {
        }
        // OP sync is reached only after an attachment is installed, so it is skipped while the
        // permission system is disabled.
        syncOwnerOp(player);
        auditService.log("system", "PERMISSION_ATTACHMENT_APPLIED", "Applied " + effective.getPermissions().size() + " permissions to " + player.getName());
    }

    public void refreshAllOnline() {
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, this::refreshAllOnline);
            return;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Each apply writes its own audit entries, so a refresh of N players logs at least N
            // attachment records.
            apply(player);
        }
    }

    public void remove(Player player) {
        if (player == null) {
            return;
        }
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> remove(player));
            return;
        }

        // The entry leaves the map before detaching, so even if removeAttachment throws, the map
        // no longer lists that attachment.
        PermissionAttachment attachment = attachments.remove(player.getUniqueId());

        if (attachment != null) {
            try {
                player.removeAttachment(attachment);
                player.recalculatePermissions();
                try {
                    player.updateCommands();
                } catch (RuntimeException ignored) {
                }
                auditService.log("system", "PERMISSION_ATTACHMENT_REMOVED", "Removed permissions from " + player.getName());
            } catch (IllegalArgumentException ignored) {
                // Already removed or invalid
            }
        }
    }

    public void removeAll() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            remove(player);
        }
        // The clear also discards entries for players who are no longer online and so were not
        // passed to remove.
        attachments.clear();
    }

    public boolean hasAttachment(UUID uuid) {
        return attachments.containsKey(uuid);
    }

    public long getLastRefreshTime(UUID uuid) {
        return lastRefreshTimes.getOrDefault(uuid, 0L);
    }

    /**
     * Roles come sorted by priority, highest first, then by id. Take admin (priority 10) allowing
     * x.y and member (priority 1) denying x.y: PRIORITY_WINS gives true because admin set it
     * first, DENY_WINS gives false, and ALLOW_WINS gives true.
     */
    public EffectivePermissions calculate(UUID uuid) {
        List<Role> roles = playerRoleService.getRoles(uuid);
        PermissionConflictMode mode = plugin.getConfigManager().getPermissionConflictMode();
        Map<String, Boolean> values = new LinkedHashMap<>();
        Map<String, String> contributors = new LinkedHashMap<>();
        CalculationStats stats = new CalculationStats();
        stats.wildcardExpansionEnabled = plugin.getConfigManager().isWildcardExpansionEnabled();
        String ownerRoleId = plugin.getConfigManager().getOwnerRoleId();

        // In PRIORITY_WINS the first write to a node fixes it, so each role applies its denies
        // before the owner grant and its allows; a role that both allows and denies a node ends up
        // denying it. The other modes apply the grant and allows first and let
        // applyPermissionValue settle any overwrites.
        if (mode == PermissionConflictMode.PRIORITY_WINS) {
            for (Role role : roles) {
                applyRolePermissions(role, false, mode, values, contributors, stats);
                applyOwnerGrantIfNeeded(role, ownerRoleId, mode, values, contributors, stats);
                applyRolePermissions(role, true, mode, values, contributors, stats);
            }
        } else {
            for (Role role : roles) {
                applyOwnerGrantIfNeeded(role, ownerRoleId, mode, values, contributors, stats);
                applyRolePermissions(role, true, mode, values, contributors, stats);
                applyRolePermissions(role, false, mode, values, contributors, stats);
            }
        }

        List<String> roleIds = new ArrayList<>();
        for (Role role : roles) {
            roleIds.add(role.getId());
        }
        // The primary role is the highest-sorted role, or the empty string when the player has
        // none.
        String primaryRoleId = roles.isEmpty() ? "" : roles.get(0).getId();
        return new EffectivePermissions(values, contributors, mode, roleIds, primaryRoleId, hasAttachment(uuid),
                stats.wildcardExpansionEnabled, stats.wildcardFound, stats.knownPermissionsExpanded, stats.ownerGrantApplied,
                stats.expandedPermissionCount, getLastRefreshTime(uuid));
    }

    private void applyRolePermissions(Role role, boolean allowed, PermissionConflictMode mode,
                                      Map<String, Boolean> values, Map<String, String> contributors,
                                      CalculationStats stats) {
        List<String> source = allowed ? role.getAllowPermissions() : role.getDenyPermissions();
        // Each raw entry may expand into many nodes when wildcard expansion is on. Its stats are
        // folded in before its nodes are applied.
        for (String raw : source) {
            PermissionUtil.PermissionExpansion expansion = PermissionUtil.expandPermission(raw, plugin,
                    stats.wildcardExpansionEnabled);
            recordExpansionStats(expansion, stats);
            applyExpandedNodes(role, raw, allowed, mode, expansion.nodes(), values, contributors);
        }
    }

    private void applyOwnerGrantIfNeeded(Role role, String ownerRoleId, PermissionConflictMode mode,
                                         Map<String, Boolean> values, Map<String, String> contributors,
                                         CalculationStats stats) {
        // The grant needs the config switch on and this role's id equal to the normalized
        // configured owner id. role.getId() itself is compared unnormalized.
        if (!plugin.getConfigManager().isOwnerGrantsAllKnownPermissions() || !ValidationUtil.normalizeRoleId(ownerRoleId).equals(role.getId())) {
            return;
        }
        stats.ownerGrantApplied = true;
        PermissionUtil.PermissionExpansion expansion = PermissionUtil.ownerGrantExpansion(plugin);
        recordExpansionStats(expansion, stats);
        // A fixed label stands in for the raw entry, so contributor strings for granted nodes name
        // the owner grant as their source.
        applyExpandedNodes(role, "owner-grants-all-known-permissions", true, mode, expansion.nodes(), values,
                contributors);
    }

    private void applyExpandedNodes(Role role, String raw, boolean allowed, PermissionConflictMode mode,
                                    List<String> expandedNodes, Map<String, Boolean> values,
                                    Map<String, String> contributors) {
        // The LinkedHashSet drops duplicate expanded nodes but keeps their expansion order. Nodes
        // that normalize to an empty string are skipped.
        Set<String> unique = new LinkedHashSet<>(expandedNodes);
        for (String expanded : unique) {
            String permission = ValidationUtil.normalizePermission(expanded);
            if (permission.isEmpty()) {
                continue;
            }
            applyPermissionValue(permission, role, raw, allowed, mode, values, contributors);
        }
    }

    private void applyPermissionValue(String permission, Role role, String raw, boolean allowed,
                                      PermissionConflictMode mode, Map<String, Boolean> values,
                                      Map<String, String> contributors) {
        // PRIORITY_WINS keeps the first value. DENY_WINS turns true into false on a deny and keeps
        // false, but an allow over true rewrites the contributor. ALLOW_WINS turns false into true
        // on an allow and keeps true, but a deny over false rewrites the contributor. A node not
        // seen before is simply stored.
        if (mode == PermissionConflictMode.PRIORITY_WINS && values.containsKey(permission)) {
            return;
        }
        if (mode == PermissionConflictMode.DENY_WINS && values.containsKey(permission) && values.get(permission) && !allowed) {
            values.put(permission, false);
            contributors.put(permission, contributor(role, raw, permission, false));
            return;
        }
        if (mode == PermissionConflictMode.DENY_WINS && values.containsKey(permission) && !values.get(permission)) {
            return;
        }
        if (mode == PermissionConflictMode.ALLOW_WINS && values.containsKey(permission) && !values.get(permission) && allowed) {
            values.put(permission, true);
            contributors.put(permission, contributor(role, raw, permission, true));
            return;
        }
        if (mode == PermissionConflictMode.ALLOW_WINS && values.containsKey(permission) && values.get(permission)) {
            return;
        }
        values.put(permission, allowed);
        contributors.put(permission, contributor(role, raw, permission, allowed));
    }

    private String contributor(Role role, String raw, String permission, boolean allowed) {
        String normalizedRaw = ValidationUtil.normalizePermission(raw);
        // If raw normalizes to x.* and the node is x.fly, role mod yields "mod allowed x.* ->
        // x.fly". A raw entry equal to the node yields "mod allowed x.fly".
        String detail = normalizedRaw.equals(permission) ? normalizedRaw : normalizedRaw + " -> " + permission;
        return role.getId() + (allowed ? " allowed " : " denied ") + detail;
    }

    private void recordExpansionStats(PermissionUtil.PermissionExpansion expansion, CalculationStats stats) {
        // The flags are sticky ORs over every entry in one calculation. The count adds the nodes
        // beyond the first, so an entry expanding to 5 nodes adds 4, and Math.max keeps an empty
        // expansion from subtracting.
        stats.wildcardFound = stats.wildcardFound || expansion.wildcardFound();
        stats.knownPermissionsExpanded = stats.knownPermissionsExpanded || expansion.expandedKnownPermissions();
        stats.expandedPermissionCount += Math.max(0, expansion.nodes().size() - 1);
    }

    private void syncOwnerOp(Player player) {
        // This only grants OP and never revokes it.
        if (!plugin.getConfigManager().isOwnerOpSyncEnabled()) {
            return;
        }
        String ownerRoleId = plugin.getConfigManager().getOwnerRoleId();
        boolean hasOwner = playerRoleService.hasRole(player.getUniqueId(), ownerRoleId);
        if (hasOwner && !player.isOp()) {
            player.setOp(true);
            player.recalculatePermissions();
            try {
                player.updateCommands();
            } catch (RuntimeException ignored) {
            }
            auditService.log("system", "OWNER_OP_SYNC", "Granted OP to " + player.getName() + " because they have role " + ownerRoleId);
        }
    }

    /**
     * This accumulator is created fresh in each calculate call and shared by reference with the
     * helper methods.
     */
    private static class CalculationStats {
        private boolean wildcardExpansionEnabled;
        private boolean wildcardFound;
        private boolean knownPermissionsExpanded;
        private boolean ownerGrantApplied;
        private int expandedPermissionCount;
    }
}
