/*
 * Manages roles stored through three DAOs: role rows, per-role allow and deny permission nodes,
 * and per-role allowed and blocked command labels. Public edits validate input, confirm the role
 * exists, write through the DAOs and then record an audit entry through AuditService; role and
 * permission edits also ask the plugin to refresh players. Reads attach the four permission and
 * command lists to each Role through enrich. Built-in roles are seeded only into an empty role
 * table, and repairDefaultRoles re-adds missing built-in roles and permission entries without
 * removing anything. The default flag is set through setOnlyDefault rather than written with the
 * row.
 */
package me.samuel.rolemanager.service;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.database.RoleCommandDao;
import me.samuel.rolemanager.database.RoleDao;
import me.samuel.rolemanager.database.RolePermissionDao;
import me.samuel.rolemanager.model.Role;
import me.samuel.rolemanager.util.TimeUtil;
import me.samuel.rolemanager.util.ValidationUtil;

/**
 * Owns role CRUD, default role rules, and role permission/command edits.
 */
public class RoleService {
    /**
     * Allow list for the built-in owner role on seeding and repair; ensureDefaultRole compares its
     * 17 entries one by one against stored nodes, so adding an entry here adds it on the next
     * repair, while dropping one never removes a stored row.
     */
    public static final List<String> DEFAULT_OWNER_PERMISSIONS = List.of(
            "*",
            "rolemanager.*",
            "rolemanager.admin",
            "minecraft.command.*",
            "bukkit.command.*",
            "minecraft.command.gamemode",
            "bukkit.command.gamemode",
            "minecraft.command.tp",
            "bukkit.command.teleport",
            "minecraft.command.kick",
            "bukkit.command.kick",
            "minecraft.command.ban",
            "bukkit.command.ban",
            "minecraft.command.op",
            "bukkit.command.op",
            "minecraft.command.stop",
            "bukkit.command.stop"
    );

    private final RoleManagerPlugin plugin;
    private final RoleDao roleDao;
    private final RolePermissionDao permissionDao;
    private final RoleCommandDao commandDao;
    /**
     * Each mutating method logs through this service only after its database write succeeds, so a
     * failed write leaves no audit entry.
     */
    private final AuditService auditService;

    public RoleService(RoleManagerPlugin plugin, RoleDao roleDao, RolePermissionDao permissionDao, RoleCommandDao commandDao, AuditService auditService) {
        this.plugin = plugin;
        this.roleDao = roleDao;
        this.permissionDao = permissionDao;
        this.commandDao = commandDao;
        this.auditService = auditService;
    }

    /**
     * Seeds the five built-in roles only when the role table is empty; roleDao.count is used
     * directly because countRoles turns a database error into 0, which would start seeding. A
     * failure partway is only logged, so roles already created stay and the audit entry is
     * skipped.
     */
    public void createDefaultRolesIfNeeded() {
        try {
            if (roleDao.count() > 0) {
                return;
            }
            createDefaultRole(new Role("owner", "Owner", "Full server owner role", "&4[Owner]", "", "&c", "&f", "legacy", 100000, false, true, true, true, true, TimeUtil.now(), TimeUtil.now()), DEFAULT_OWNER_PERMISSIONS, Collections.emptyList());
            // createDefaultRole stores the first list as allow rows and the second as deny rows,
            // so admin ends with three allow and two deny rows.
            createDefaultRole(new Role("admin", "Admin", "Server administrator role", "&c[Admin]", "", "&c", "&f", "legacy", 900, false, true, true, true, true, TimeUtil.now(), TimeUtil.now()), List.of("rolemanager.admin", "minecraft.command.gamemode", "bukkit.command.gamemode"), List.of("minecraft.command.stop", "bukkit.command.stop"));
            createDefaultRole(new Role("moderator", "Moderator", "Staff moderation role", "&2[Mod]", "", "&a", "&f", "legacy", 500, false, true, true, true, true, TimeUtil.now(), TimeUtil.now()), List.of("minecraft.command.kick", "bukkit.command.kick"), List.of("minecraft.command.op", "bukkit.command.op", "minecraft.command.stop", "bukkit.command.stop"));
            createDefaultRole(new Role("vip", "VIP", "VIP player role", "&6[VIP]", "", "&e", "&f", "legacy", 50, false, true, true, true, true, TimeUtil.now(), TimeUtil.now()), Collections.emptyList(), Collections.emptyList());
            createDefaultRole(new Role("member", "Member", "Default player role", "&7[Member]", "", "&f", "&7", "legacy", 1, true, true, true, true, true, TimeUtil.now(), TimeUtil.now()), Collections.emptyList(), Collections.emptyList());
            auditService.log("system", "DEFAULT_ROLES_CREATED", "Created default roles: owner, admin, moderator, vip, member");
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to create default roles: " + exception.getMessage());
        }
    }

    /**
     * Re-adds any missing built-in role or built-in permission entry and returns how many changes
     * it made; apart from raising the owner priority, existing role fields are left as they are.
     * Unlike the seeding path, database errors are rethrown as IllegalStateException.
     */
    public int repairDefaultRoles(String actor) {
        try {
            // Sums the counts from ensureDefaultRole: a recreated role counts itself plus each
            // entry, e.g. a missing moderator adds 1 + 2 + 4 = 7, while an existing role counts
            // only the entries it lacked.
            int changes = 0;
            changes += ensureDefaultRole(new Role("owner", "Owner", "Full server owner role", "&4[Owner]", "", "&c", "&f", "legacy", 100000, false, true, true, true, true, TimeUtil.now(), TimeUtil.now()), DEFAULT_OWNER_PERMISSIONS, Collections.emptyList());
            changes += ensureDefaultRole(new Role("admin", "Admin", "Server administrator role", "&c[Admin]", "", "&c", "&f", "legacy", 900, false, true, true, true, true, TimeUtil.now(), TimeUtil.now()), List.of("rolemanager.admin", "minecraft.command.gamemode", "bukkit.command.gamemode"), List.of("minecraft.command.stop", "bukkit.command.stop"));
            changes += ensureDefaultRole(new Role("moderator", "Moderator", "Staff moderation role", "&2[Mod]", "", "&a", "&f", "legacy", 500, false, true, true, true, true, TimeUtil.now(), TimeUtil.now()), List.of("minecraft.command.kick", "bukkit.command.kick"), List.of("minecraft.command.op", "bukkit.command.op", "minecraft.command.stop", "bukkit.command.stop"));
            changes += ensureDefaultRole(new Role("vip", "VIP", "VIP player role", "&6[VIP]", "", "&e", "&f", "legacy", 50, false, true, true, true, true, TimeUtil.now(), TimeUtil.now()), Collections.emptyList(), Collections.emptyList());
            changes += ensureDefaultRole(new Role("member", "Member", "Default player role", "&7[Member]", "", "&f", "&7", "legacy", 1, false, true, true, true, true, TimeUtil.now(), TimeUtil.now()), Collections.emptyList(), Collections.emptyList());

            // If no role holds the default flag after the ensure calls, member is promoted so
            // getDefaultRole has a result again; this adds one change.
            if (roleDao.findDefault() == null && roleDao.findById("member") != null) {
                roleDao.setOnlyDefault("member", TimeUtil.now());
                changes++;
            }

            auditService.log(actor, "DEFAULT_ROLES_REPAIRED", "Default role repair completed with " + changes + " changes");
            // The refresh runs only when both the permission and display services exist; otherwise
            // the count is returned without a refresh.
            if (plugin.getPermissionService() != null && plugin.getDisplayService() != null) {
                plugin.refreshAfterRoleEdit();
            }
            return changes;
        } catch (SQLException exception) {
            throw new IllegalStateException("Database error while repairing default roles.", exception);
        }
    }

    /**
     * Validates and normalizes the role, rejects a duplicate ID, stamps both timestamps with the
     * same instant, inserts the row, then returns a fresh read with lists attached. Because that
     * read goes through getRole, the result is null if it fails.
     */
    public Role createRole(Role role, String actor) {
        validateRole(role, true);
        try {
            // validateRole has already normalized the ID, so this duplicate check and the insert
            // use the same key.
            if (roleDao.findById(role.getId()) != null) {
                throw new IllegalArgumentException("A role with ID '" + role.getId() + "' already exists.");
            }
            long now = TimeUtil.now();
            role.setId(ValidationUtil.normalizeRoleId(role.getId()));
            role.setCreatedAt(now);
            role.setUpdatedAt(now);
            // The row is inserted with the default flag off and setOnlyDefault is applied
            // afterwards, matching the sequence in updateRole.
            boolean makeDefault = role.isDefaultRole();
            role.setDefaultRole(false);
            roleDao.create(role);
            if (makeDefault) {
                roleDao.setOnlyDefault(role.getId(), TimeUtil.now());
                role.setDefaultRole(true);
            }
            auditService.log(actor, "ROLE_CREATED", "Role created: " + role.getId());
            return getRole(role.getId());
        } catch (SQLException exception) {
            throw new IllegalStateException("Database error while creating role.", exception);
        }
    }

    /**
     * Replaces a stored role with the given one; the ID is normalized but its format is checked
     * only for new roles, so an existing ID that fails the format rule can still be edited.
     */
    public void updateRole(Role role, String actor) {
        validateRole(role, false);
        try {
            Role existing = roleDao.findById(role.getId());
            if (existing == null) {
                throw new IllegalArgumentException("Role not found: " + role.getId());
            }
            // The caller's createdAt is ignored; the stored value is carried over so an edit
            // cannot change the creation time.
            role.setCreatedAt(existing.getCreatedAt());
            role.setUpdatedAt(TimeUtil.now());
            // A role asking to be default is written with the flag off and then marked through
            // setOnlyDefault; otherwise its false value is passed to update unchanged.
            boolean makeDefault = role.isDefaultRole();
            if (makeDefault) {
                role.setDefaultRole(false);
            }
            roleDao.update(role);
            if (makeDefault) {
                roleDao.setOnlyDefault(role.getId(), TimeUtil.now());
                role.setDefaultRole(true);
            }
            auditService.log(actor, "ROLE_EDITED", "Role edited: " + role.getId());
            plugin.refreshAfterRoleEdit();
        } catch (SQLException exception) {
            throw new IllegalStateException("Database error while updating role.", exception);
        }
    }

    /**
     * Refuses in this order: unknown role, a table holding one role or fewer, then the current
     * default role, so the default must be moved with setDefaultRole before that role can be
     * deleted. Afterwards all online players are refreshed.
     */
    public void deleteRole(String roleId, String actor) {
        try {
            Role role = roleDao.findById(roleId);
            if (role == null) {
                throw new IllegalArgumentException("Role not found: " + roleId);
            }
            if (roleDao.count() <= 1) {
                throw new IllegalArgumentException("Cannot delete the last role.");
            }
            if (role.isDefaultRole()) {
                throw new IllegalArgumentException("Set another default role before deleting '" + role.getId() + "'.");
            }
            roleDao.delete(roleId);
            // The audit text shows the normalized ID, while the lookup and delete use roleId as
            // given.
            auditService.log(actor, "ROLE_DELETED", "Role deleted: " + ValidationUtil.normalizeRoleId(roleId));
            plugin.refreshAllOnlinePlayers();
        } catch (SQLException exception) {
            throw new IllegalStateException("Database error while deleting role.", exception);
        }
    }

    /**
     * Existence is checked first so an unknown ID throws instead of reaching setOnlyDefault.
     */
    public void setDefaultRole(String roleId, String actor) {
        try {
            if (roleDao.findById(roleId) == null) {
                throw new IllegalArgumentException("Role not found: " + roleId);
            }
            roleDao.setOnlyDefault(roleId, TimeUtil.now());
            auditService.log(actor, "ROLE_SET_DEFAULT", "Default role set to: " + ValidationUtil.normalizeRoleId(roleId));
            plugin.refreshAllOnlinePlayers();
        } catch (SQLException exception) {
            throw new IllegalStateException("Database error while setting default role.", exception);
        }
    }

    /**
     * enrich costs four queries per role, so five roles take 1 + 20 queries. A database error is
     * logged and gives an empty list, the same result as having no roles.
     */
    public List<Role> getAllRoles() {
        try {
            List<Role> roles = roleDao.findAll();
            for (Role role : roles) {
                enrich(role);
            }
            return roles;
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to list roles: " + exception.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Returns null both for an unknown ID and for a database error, which is only logged;
     * requireRole builds on this.
     */
    public Role getRole(String roleId) {
        try {
            Role role = roleDao.findById(roleId);
            if (role != null) {
                enrich(role);
            }
            return role;
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to get role '" + roleId + "': " + exception.getMessage());
            return null;
        }
    }

    public Role getDefaultRole() {
        try {
            Role role = roleDao.findDefault();
            if (role != null) {
                enrich(role);
            }
            return role;
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to get default role: " + exception.getMessage());
            return null;
        }
    }

    /**
     * Database errors become 0 here and in countPlayersWithRole, without logging.
     */
    public int countRoles() {
        try {
            return roleDao.count();
        } catch (SQLException exception) {
            return 0;
        }
    }

    public int countPlayersWithRole(String roleId) {
        try {
            return roleDao.countPlayersWithRole(roleId);
        } catch (SQLException exception) {
            return 0;
        }
    }

    /**
     * The node is checked before the role lookup, so an invalid node is rejected without a query;
     * allowed picks whether the row joins the allow or deny list, and the audit text shows the
     * normalized node.
     */
    public void addPermission(String roleId, String permission, boolean allowed, String actor) {
        if (!ValidationUtil.isValidPermission(permission)) {
            throw new IllegalArgumentException("Invalid permission node.");
        }
        requireRole(roleId);
        try {
            permissionDao.add(roleId, permission, allowed, TimeUtil.now());
            auditService.log(actor, allowed ? "ROLE_PERMISSION_ALLOWED" : "ROLE_PERMISSION_DENIED", (allowed ? "Allowed " : "Denied ") + ValidationUtil.normalizePermission(permission) + " for " + roleId);
            plugin.refreshAfterRoleEdit();
        } catch (SQLException exception) {
            throw new IllegalStateException("Database error while editing role permissions.", exception);
        }
    }

    /**
     * allowed is a nullable Boolean passed straight to the DAO; the node itself is not validated
     * before removal, only the role's existence.
     */
    public void removePermission(String roleId, String permission, Boolean allowed, String actor) {
        requireRole(roleId);
        try {
            permissionDao.remove(roleId, permission, allowed);
            auditService.log(actor, "ROLE_PERMISSION_REMOVED", "Removed " + ValidationUtil.normalizePermission(permission) + " from " + roleId);
            plugin.refreshAfterRoleEdit();
        } catch (SQLException exception) {
            throw new IllegalStateException("Database error while removing role permission.", exception);
        }
    }

    public void clearPermissions(String roleId, Boolean allowed, String actor) {
        requireRole(roleId);
        try {
            permissionDao.clear(roleId, allowed);
            auditService.log(actor, "ROLE_PERMISSIONS_CLEARED", "Cleared permissions for " + roleId);
            plugin.refreshAfterRoleEdit();
        } catch (SQLException exception) {
            throw new IllegalStateException("Database error while clearing role permissions.", exception);
        }
    }

    /**
     * Same flow as addPermission with command labels and commandDao; the command-rule methods
     * finish after the audit entry with no plugin refresh.
     */
    public void addCommandRule(String roleId, String command, boolean allowed, String actor) {
        if (!ValidationUtil.isValidCommand(command)) {
            throw new IllegalArgumentException("Invalid command label.");
        }
        requireRole(roleId);
        try {
            commandDao.add(roleId, command, allowed, TimeUtil.now());
            auditService.log(actor, allowed ? "ROLE_COMMAND_ALLOWED" : "ROLE_COMMAND_BLOCKED", (allowed ? "Allowed " : "Blocked ") + ValidationUtil.normalizeCommand(command) + " for " + roleId);
        } catch (SQLException exception) {
            throw new IllegalStateException("Database error while editing command restrictions.", exception);
        }
    }

    public void removeCommandRule(String roleId, String command, Boolean allowed, String actor) {
        requireRole(roleId);
        try {
            commandDao.remove(roleId, command, allowed);
            auditService.log(actor, "ROLE_COMMAND_REMOVED", "Removed " + ValidationUtil.normalizeCommand(command) + " from " + roleId);
        } catch (SQLException exception) {
            throw new IllegalStateException("Database error while removing command rule.", exception);
        }
    }

    public void clearCommandRules(String roleId, Boolean allowed, String actor) {
        requireRole(roleId);
        try {
            commandDao.clear(roleId, allowed);
            auditService.log(actor, "ROLE_COMMANDS_CLEARED", "Cleared command rules for " + roleId);
        } catch (SQLException exception) {
            throw new IllegalStateException("Database error while clearing command rules.", exception);
        }
    }

    /**
     * Inserts the role row, then one permission row per entry, allow entries flagged true and deny
     * entries false, storing each as given without normalizing. The first SQL error stops it,
     * leaving earlier rows in place.
     */
    private void createDefaultRole(Role role, List<String> allow, List<String> deny) throws SQLException {
        roleDao.create(role);
        for (String permission : allow) {
            permissionDao.add(role.getId(), permission, true, TimeUtil.now());
        }
        for (String permission : deny) {
            permissionDao.add(role.getId(), permission, false, TimeUtil.now());
        }
    }

    /**
     * Returns the number of rows created or updated for one built-in role: a missing role is
     * created with all its entries, and an existing one only gains entries it lacks while its
     * extra entries are kept.
     */
    private int ensureDefaultRole(Role desired, List<String> allow, List<String> deny) throws SQLException {
        Role existing = roleDao.findById(desired.getId());
        int changes = 0;
        if (existing == null) {
            createDefaultRole(desired, allow, deny);
            return 1 + allow.size() + deny.size();
        }

        // The owner role's priority is raised back to the built-in value if it was lowered.
        if ("owner".equals(existing.getId()) && existing.getPriority() < desired.getPriority()) {
            existing.setPriority(desired.getPriority());
            existing.setUpdatedAt(TimeUtil.now());
            roleDao.update(existing);
            changes++;
        }

        // Each built-in node is normalized and compared with the stored allow list, and only
        // absent ones are added; e.g. admin lacking only bukkit.command.gamemode gains that row
        // and the count rises by 1.
        List<String> existingAllow = permissionDao.findByRole(desired.getId(), true);
        for (String perm : allow) {
            String normalized = ValidationUtil.normalizePermission(perm);
            if (!existingAllow.contains(normalized)) {
                permissionDao.add(desired.getId(), normalized, true, TimeUtil.now());
                changes++;
            }
        }
        // The deny list is read separately, so a node stored as allow does not count as an
        // existing deny entry.
        List<String> existingDeny = permissionDao.findByRole(desired.getId(), false);
        for (String perm : deny) {
            String normalized = ValidationUtil.normalizePermission(perm);
            if (!existingDeny.contains(normalized)) {
                permissionDao.add(desired.getId(), normalized, false, TimeUtil.now());
                changes++;
            }
        }
        return changes;
    }

    /**
     * Overwrites the role's four lists with fresh reads, each a separate query.
     */
    private void enrich(Role role) throws SQLException {
        role.setAllowPermissions(permissionDao.findByRole(role.getId(), true));
        role.setDenyPermissions(permissionDao.findByRole(role.getId(), false));
        role.setAllowedCommands(commandDao.findByRole(role.getId(), true));
        role.setBlockedCommands(commandDao.findByRole(role.getId(), false));
    }

    /**
     * Normalizes the ID in place first, then runs the field checks in order and throws
     * IllegalArgumentException on the first failure; only after every check passes are missing
     * optional fields filled in.
     */
    private void validateRole(Role role, boolean newRole) {
        role.setId(ValidationUtil.normalizeRoleId(role.getId()));
        if (newRole && !ValidationUtil.isValidRoleId(role.getId())) {
            throw new IllegalArgumentException("Invalid role ID. Use 2-32 lowercase letters, numbers, underscores, or hyphens.");
        }
        if (!ValidationUtil.isValidDisplayName(role.getDisplayName())) {
            throw new IllegalArgumentException("Display name must be 1-64 characters.");
        }
        if (!ValidationUtil.isValidDescription(role.getDescription())) {
            throw new IllegalArgumentException("Description must be 256 characters or less.");
        }
        if (!ValidationUtil.isValidPrefixSuffix(role.getPrefix()) || !ValidationUtil.isValidPrefixSuffix(role.getSuffix())) {
            throw new IllegalArgumentException("Prefix and suffix must be 64 characters or less.");
        }
        if (!ValidationUtil.isValidColor(role.getNameColor()) || !ValidationUtil.isValidColor(role.getChatColor())) {
            throw new IllegalArgumentException("Name and chat colors must be valid color codes such as &a or #22c55e.");
        }
        if (!ValidationUtil.isValidPriority(role.getPriority())) {
            throw new IllegalArgumentException("Priority must be between -100000 and 100000.");
        }
        // Defaults: empty description, prefix and suffix when null, "&f" for a null or blank name
        // or chat color, and "legacy" for a null or blank prefix color mode; a blank description
        // is kept as is.
        if (role.getDescription() == null) {
            role.setDescription("");
        }
        if (role.getPrefix() == null) {
            role.setPrefix("");
        }
        if (role.getSuffix() == null) {
            role.setSuffix("");
        }
        if (role.getNameColor() == null || role.getNameColor().isBlank()) {
            role.setNameColor("&f");
        }
        if (role.getChatColor() == null || role.getChatColor().isBlank()) {
            role.setChatColor("&f");
        }
        if (role.getPrefixColorMode() == null || role.getPrefixColorMode().isBlank()) {
            role.setPrefixColorMode("legacy");
        }
    }

    /**
     * Goes through getRole, so it loads the role's lists just to test existence and reports a
     * database error as "Role not found".
     */
    private void requireRole(String roleId) {
        if (getRole(roleId) == null) {
            throw new IllegalArgumentException("Role not found: " + roleId);
        }
    }
}
