/*
 * Runs the plugin's main command for players and the console. onCommand reads the first argument
 * and hands off to a handler for help, version, reload, refresh, repair, web panel, roles, users
 * or settings. Each handler checks its own permission node through require, reads positional
 * arguments through arg, join and the parse helpers, then calls plugin services and usually writes
 * an audit entry. Bad input and refused permission are thrown as IllegalArgumentException or
 * IllegalStateException from any depth and caught once in onCommand. Every message, success or
 * error, goes out through line, which adds the tag prefix and colorizes it.
 */
package me.samuel.rolemanager.command;

import java.util.List;
import java.util.Locale;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.model.EffectivePermissions;
import me.samuel.rolemanager.model.PlayerProfile;
import me.samuel.rolemanager.model.Role;
import me.samuel.rolemanager.util.ColorUtil;
import me.samuel.rolemanager.util.TimeUtil;
import me.samuel.rolemanager.util.ValidationUtil;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Keeps no per-command state on the instance; each invocation builds its own CommandContext, so
 * one executor can serve every sender.
 */
public class RoleManagerCommand implements CommandExecutor {
    /**
     * Source of every service and config accessor the handlers use; nothing is cached locally, so
     * each call sees the plugin's current managers.
     */
    private final RoleManagerPlugin plugin;

    public RoleManagerCommand(RoleManagerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Wraps the sender once per call; handlers that change data take the context so they can
        // pass context.actor() to services, while read-only handlers take the raw sender.
        CommandContext context = new CommandContext(sender);
        try {
            // Checked before the switch so args[0] is only read when at least one argument exists;
            // no arguments and "help" both show the same help page.
            if(args.length == 0 || "help".equalsIgnoreCase(args[0])) {
                help(sender, label);
                return true;
            }

            // Locale.ROOT keeps the lowercase mapping independent of the server's default locale,
            // so subcommand names match the same way on every machine.
            switch(args[0].toLowerCase(Locale.ROOT)) {
                case "version" -> version(sender);
                case "reload" -> reload(sender);
                case "refresh" -> refresh(sender);
                case "repair" -> repair(context, args);
                case "web" -> web(context, args);
                case "role", "roles" -> role(context, args);
                case "user", "player" -> user(context, args);
                case "settings" -> settings(context, args);
                // Uses the label the sender actually typed, so someone using an alias is pointed
                // at that alias's help.
                default -> error(sender, "Unknown subcommand. Use /" + label + " help.");
            }
        } catch (IllegalArgumentException | IllegalStateException exception) {
            error(sender, exception.getMessage());
        }
        // Always true, so Bukkit never prints the command's usage string on top of this class's
        // own messages.
        return true;
    }

    private void help(CommandSender sender, String label) {
        // Header reads the version from the plugin description at call time.
        line(sender, "&8&m--------&r &bRoleManager &7v" + plugin.getDescription().getVersion() + " &8&m--------");
        line(sender, "&f/" + label + " help &8- &7Show this help");
        line(sender, "&f/" + label + " version &8- &7Show version and web URL");
        line(sender, "&f/" + label + " reload &8- &7Reload config and restart web listener");
        line(sender, "&f/" + label + " refresh &8- &7Refresh displays and permissions");
        line(sender, "&f/" + label + " repair defaults|permissions &8- &7Repair defaults or permission attachments");
        line(sender, "&f/" + label + " role list|info|create|delete");
        line(sender, "&f/" + label + " role setprefix|setsuffix|setdisplay|setdescription|setpriority");
        line(sender, "&f/" + label + " role perm list|allow|deny|remove|clearallow|cleardeny|clearall");
        line(sender, "&f/" + label + " role cmd list|allow|block|remove|clearallow|clearblock|clearall");
        line(sender, "&f/" + label + " user <player> add|remove|set|clear|list|permissions|debugperms|checkperm|refresh");
        line(sender, "&f/" + label + " settings permissions|commandrestrictions ...");
        line(sender, "&f/" + label + " web status|start|stop|password");
    }

    private void version(CommandSender sender) {
        line(sender, "&7Version: &fRoleManager v" + plugin.getDescription().getVersion());
        // Built only from the configured bind address and port; it does not check whether the web
        // server is actually running.
        line(sender, "&7Web panel: &fhttp://" + plugin.getConfigManager().getWebBindAddress() + ":" + plugin.getConfigManager().getWebPort());
        line(sender, "&7Permission mode: &f" + plugin.getConfigManager().getPermissionConflictMode().getConfigValue());
        line(sender, "&7Wildcard expansion: &f" + plugin.getConfigManager().isWildcardExpansionEnabled() + " &7Owner grants known: &f" + plugin.getConfigManager().isOwnerGrantsAllKnownPermissions());
    }

    private void reload(CommandSender sender) {
        require(sender, "rolemanager.reload");
        // If the reload throws one of the caught exception types, the audit entry and success line
        // below are skipped and only the error is shown.
        plugin.reloadRoleManager();
        plugin.getAuditService().log(actor(sender), "CONFIG_RELOADED", "Config reloaded from command");
        ok(sender, "Reloaded config, web panel state, displays, and permissions.");
    }

    private void refresh(CommandSender sender) {
        require(sender, "rolemanager.refresh");
        // Refreshes every online player; the audit entry records the sender as actor.
        plugin.refreshAllOnlinePlayers();
        plugin.getAuditService().log(actor(sender), "PLAYER_PERMISSIONS_REFRESHED", "Refreshed online players from command");
        ok(sender, "Refreshed all online player displays and permissions.");
    }

    private void repair(CommandContext context, String[] args) {
        require(context.sender(), "rolemanager.repair");
        // The target word is required; the usage text here is fixed and does not use the typed
        // label.
        if(args.length < 2) {
            error(context.sender(), "Usage: /rm repair <defaults|permissions>");
            return;
        }

        switch(args[1].toLowerCase(Locale.ROOT)) {
            case "defaults" -> {
                try {
                    // Schema initialization runs first and any exception is wrapped in
                    // IllegalStateException, so a failed schema stops the command before default
                    // roles are touched and onCommand reports the cause.
                    plugin.getDatabaseManager().initialize();
                } catch (Exception exception) {
                    throw new IllegalStateException("Database schema repair failed: " + exception.getMessage(), exception);
                }
                // The service returns how many changes it made; that number is echoed to the
                // sender and online players are refreshed afterwards.
                int changes = plugin.getRoleService().repairDefaultRoles(context.actor());
                plugin.refreshAllOnlinePlayers();
                ok(context.sender(), "Default roles repaired. Changes: " + changes + ". Online players refreshed.");
            }
            case "permissions" -> {
                // Counted before the refresh so the logged and displayed number matches the set of
                // players being rebuilt.
                int count = Bukkit.getOnlinePlayers().size();
                plugin.getPermissionService().refreshAllOnline();
                plugin.getAuditService().log(context.actor(), "PERMISSION_ATTACHMENTS_REPAIRED", "Refreshed " + count + " online players");
                ok(context.sender(), "Rebuilt permission attachments for " + count + " online player(s).");
            }
            default -> error(context.sender(), "Usage: /rm repair <defaults|permissions>");
        }
    }

    private void web(CommandContext context, String[] args) {
        // Every web action needs rolemanager.web; password additionally needs its own node below.
        require(context.sender(), "rolemanager.web");
        if(args.length < 2) {
            error(context.sender(), "Usage: /rm web [status|start|stop|password <new>]");
            return;
        }
        switch(args[1].toLowerCase(Locale.ROOT)) {
            case "status" -> line(context.sender(), "&7Web server: &f" + (plugin.getWebServer().isRunning() ? "running" : "stopped"));
            // Start and stop report success as soon as the call returns; a failure only shows if
            // it throws one of the two exception types onCommand catches.
            case "start" -> { plugin.getWebServer().start(); ok(context.sender(), "Web server started."); }
            case "stop" -> { plugin.getWebServer().stop(); ok(context.sender(), "Web server stopped."); }
            case "password" -> {
                // Players need both rolemanager.web and rolemanager.web.password to reach the
                // password change.
                require(context.sender(), "rolemanager.web.password");
                if(args.length < 3) {
                    error(context.sender(), "Usage: /rm web password <newPassword>");
                    return;
                }
                try {
                    // The password is stored first; the force-change flag is cleared and config
                    // saved only if that succeeds, so a rejected password leaves the flag set.
                    plugin.getPasswordService().setPassword(args[2]);
                    plugin.getConfigManager().setForcePasswordChange(false);
                    plugin.getConfigManager().save();
                    plugin.getAuditService().log(context.actor(), "WEB_PASSWORD_CHANGED", "Password changed from command");
                    ok(context.sender(), "Web panel password updated.");
                } catch (Exception exception) {
                    throw new IllegalStateException("Failed to change password: " + exception.getMessage(), exception);
                }
            }
            default -> error(context.sender(), "Usage: /rm web [status|start|stop|password <new>]");
        }
    }

    /**
     * No permission check here; each role sub-handler checks its own node, so "list" and "delete"
     * can be granted separately.
     */
    private void role(CommandContext context, String[] args) {
        if(args.length < 2) {
            error(context.sender(), "Usage: /rm role <create|delete|list|info|setprefix|...>");
            return;
        }
        switch(args[1].toLowerCase(Locale.ROOT)) {
            case "list" -> roleList(context.sender());
            // arg throws the usage text when the id is missing or blank, before roleInfo runs its
            // own permission check.
            case "info" -> roleInfo(context.sender(), arg(args, 2, "Usage: /rm role info <id>"));
            case "create" -> roleCreate(context, args);
            case "delete" -> roleDelete(context, args);
            // All single-role edits share roleEdit, which switches again on the same token to pick
            // the field.
            case "setprefix", "setsuffix", "setdisplay", "setdescription", "setnamecolor", "setchatcolor", "setpriority", "setdefault", "togglechat", "togglenametag", "toggletab", "togglejoinleave" -> roleEdit(context, args);
            case "perm", "permission", "permissions" -> rolePermission(context, args);
            case "commands", "command", "cmd" -> roleCommands(context, args);
            default -> error(context.sender(), "Unknown role subcommand: " + args[1]);
        }
    }

    private void roleList(CommandSender sender) {
        require(sender, "rolemanager.role.list");
        List<Role> roles = plugin.getRoleService().getAllRoles();
        if(roles.isEmpty()) {
            line(sender, "&7No roles defined.");
            return;
        }
        line(sender, "&bRoles &7(" + roles.size() + "):");
        for(Role role : roles) {
            // Default roles are tagged in yellow; prefixes are printed raw so their color codes
            // take effect in the listing.
            line(sender, "&f" + role.getId() + "&8 | priority: &f" + role.getPriority() + "&8 | prefix: " + role.getPrefix() + (role.isDefaultRole() ? " &e[default]" : ""));
        }
    }

    private void roleInfo(CommandSender sender, String roleId) {
        require(sender, "rolemanager.role.info");
        // Throws "Role not found" for an unknown id, which onCommand shows as an error.
        Role role = requireRole(roleId);
        line(sender, "&8&m---&r &bRole: &f" + role.getId() + " &8&m---");
        line(sender, "&7Display: &f" + role.getDisplayName());
        line(sender, "&7Description: &f" + role.getDescription());
        line(sender, "&7Prefix: " + role.getPrefix() + " &7Suffix: " + role.getSuffix());
        line(sender, "&7Name Color: &f" + role.getNameColor() + " &7Chat Color: &f" + role.getChatColor());
        line(sender, "&7Priority: &f" + role.getPriority() + " &7Default: &f" + role.isDefaultRole());
        // The assigned count comes from the role service, not from online players.
        line(sender, "&7Assigned Players: &f" + plugin.getRoleService().countPlayersWithRole(role.getId()));
        line(sender, "&7Show Chat: &f" + role.isShowInChat() + " &7Nametag: &f" + role.isShowInNametag() + " &7TAB: &f" + role.isShowInTab() + " &7Join/Leave: &f" + role.isShowInJoinLeave());
        line(sender, "&7Counts: &aCAN &f" + role.getAllowPermissions().size() + " &cCANNOT &f" + role.getDenyPermissions().size() + " &aCmd Allow &f" + role.getAllowedCommands().size() + " &cCmd Block &f" + role.getBlockedCommands().size());
        line(sender, "&7CAN DO: &f" + role.getAllowPermissions());
        line(sender, "&7CANNOT DO: &f" + role.getDenyPermissions());
        line(sender, "&7Allowed commands: &f" + role.getAllowedCommands());
        line(sender, "&7Blocked commands: &f" + role.getBlockedCommands());
    }

    private void roleCreate(CommandContext context, String[] args) {
        require(context.sender(), "rolemanager.role.create");
        String id = arg(args, 2, "Usage: /rm role create <id>");
        // The role is built from the raw id and its display name set to the id as typed; the reply
        // shows ValidationUtil.normalizeRoleId(id) instead of the raw text.
        Role role = Role.create(id);
        role.setDisplayName(id);
        plugin.getRoleService().createRole(role, context.actor());
        ok(context.sender(), "Role " + ValidationUtil.normalizeRoleId(id) + " was created.");
    }

    private void roleDelete(CommandContext context, String[] args) {
        require(context.sender(), "rolemanager.role.delete");
        String id = arg(args, 2, "Usage: /rm role delete <id>");
        // Deletion takes the raw id; the confirmation shows the normalized form.
        plugin.getRoleService().deleteRole(id, context.actor());
        ok(context.sender(), "Role " + ValidationUtil.normalizeRoleId(id) + " was deleted.");
    }

    private void roleEdit(CommandContext context, String[] args) {
        require(context.sender(), "rolemanager.role.edit");
        // Only the role id is required up front; whether a value is needed is decided per field
        // below.
        if(args.length < 3) {
            error(context.sender(), "Usage: /rm role " + args[1] + " <id> [value]");
            return;
        }
        // Every parse helper runs before its setter, so a bad value throws with the role unchanged
        // and updateRole is never reached.
        Role role = requireRole(args[2]);
        String sub = args[1].toLowerCase(Locale.ROOT);
        switch(sub) {
            // Takes everything after the id, joined by single spaces; with no words left it sets
            // an empty string. For example "/rm role setprefix admin &c[Admin] Staff" sets
            // "&c[Admin] Staff".
            case "setprefix" -> role.setPrefix(join(args, 3));
            case "setsuffix" -> role.setSuffix(join(args, 3));
            case "setdisplay" -> role.setDisplayName(join(args, 3));
            case "setdescription" -> role.setDescription(join(args, 3));
            // Colors must be a single token; arg rejects a missing or blank value.
            case "setnamecolor" -> role.setNameColor(arg(args, 3, "Usage: /rm role setnamecolor <id> <color>"));
            case "setchatcolor" -> role.setChatColor(arg(args, 3, "Usage: /rm role setchatcolor <id> <color>"));
            // Non-numeric or out-of-int-range text becomes "Expected a number." through parseInt.
            case "setpriority" -> role.setPriority(parseInt(arg(args, 3, "Usage: /rm role setpriority <id> <priority>")));
            case "setdefault" -> role.setDefaultRole(parseBool(arg(args, 3, "Usage: /rm role setdefault <id> true/false")));
            // Toggles flip the stored value and read no further argument.
            case "togglechat" -> role.setShowInChat(!role.isShowInChat());
            case "togglenametag" -> role.setShowInNametag(!role.isShowInNametag());
            case "toggletab" -> role.setShowInTab(!role.isShowInTab());
            case "togglejoinleave" -> role.setShowInJoinLeave(!role.isShowInJoinLeave());
            // Only reached if role() routes a token this switch does not handle.
            default -> throw new IllegalArgumentException("Unknown role edit command.");
        }
        // One save after the switch covers every field edit.
        plugin.getRoleService().updateRole(role, context.actor());
        ok(context.sender(), "Role " + role.getId() + " updated.");
    }

    private void rolePermission(CommandContext context, String[] args) {
        require(context.sender(), "rolemanager.role.permissions");
        // Needs at least action and role; list takes no permission argument, so four arguments
        // suffice.
        if(args.length < 4) {
            error(context.sender(), "Usage: /rm role perm <list|allow|deny|remove|clearallow|cleardeny|clearall> <role> [permission]");
            return;
        }
        // Only the action is lowercased; the role id and permission are passed to the service as
        // typed.
        String action = args[2].toLowerCase(Locale.ROOT);
        String roleId = args[3];
        switch(action) {
            // Returns early so the "updated" message is not sent for a read-only listing.
            case "list" -> {
                Role role = requireRole(roleId);
                line(context.sender(), "&bCAN DO for &f" + role.getId() + "&7: &a" + role.getAllowPermissions());
                line(context.sender(), "&bCANNOT DO for &f" + role.getId() + "&7: &c" + role.getDenyPermissions());
                return;
            }
            // The boolean selects the list: true for CAN DO, false for CANNOT DO.
            case "allow" -> plugin.getRoleService().addPermission(roleId, arg(args, 4, "Usage: /rm role perm allow <role> <permission>"), true, context.actor());
            case "deny" -> plugin.getRoleService().addPermission(roleId, arg(args, 4, "Usage: /rm role perm deny <role> <permission>"), false, context.actor());
            case "remove" -> plugin.getRoleService().removePermission(roleId, arg(args, 4, "Usage: /rm role perm remove <role> <permission>"), null, context.actor());
            case "clearallow" -> plugin.getRoleService().clearPermissions(roleId, true, context.actor());
            case "cleardeny" -> plugin.getRoleService().clearPermissions(roleId, false, context.actor());
            // Passes null, the same value parseTriState returns for "all", so "clearall admin" and
            // "clear admin all" make identical service calls.
            case "clearall" -> plugin.getRoleService().clearPermissions(roleId, null, context.actor());
            // Generic form taking allow, deny or all as a fourth argument.
            case "clear" -> plugin.getRoleService().clearPermissions(roleId, parseTriState(arg(args, 4, "Usage: /rm role perm clear <role> <allow|deny|all>")), context.actor());
            default -> throw new IllegalArgumentException("Unknown permission action: " + action);
        }
        ok(context.sender(), "Role permissions updated.");
    }

    private void roleCommands(CommandContext context, String[] args) {
        require(context.sender(), "rolemanager.role.commands");
        // Mirrors rolePermission: action and role are required, the command text only for allow,
        // block and remove.
        if(args.length < 4) {
            error(context.sender(), "Usage: /rm role cmd <list|allow|block|remove|clearallow|clearblock|clearall> <role> [command]");
            return;
        }
        String action = args[2].toLowerCase(Locale.ROOT);
        String roleId = args[3];
        switch(action) {
            case "list" -> {
                Role role = requireRole(roleId);
                line(context.sender(), "&bAllowed commands for &f" + role.getId() + "&7: &a" + role.getAllowedCommands());
                line(context.sender(), "&bBlocked commands for &f" + role.getId() + "&7: &c" + role.getBlockedCommands());
                return;
            }
            // true puts the command on the allowed list, false on the blocked list.
            case "allow" -> plugin.getRoleService().addCommandRule(roleId, arg(args, 4, "Usage: /rm role cmd allow <role> <command>"), true, context.actor());
            case "block" -> plugin.getRoleService().addCommandRule(roleId, arg(args, 4, "Usage: /rm role cmd block <role> <command>"), false, context.actor());
            case "remove" -> plugin.getRoleService().removeCommandRule(roleId, arg(args, 4, "Usage: /rm role cmd remove <role> <command>"), null, context.actor());
            case "clearallow" -> plugin.getRoleService().clearCommandRules(roleId, true, context.actor());
            case "clearblock" -> plugin.getRoleService().clearCommandRules(roleId, false, context.actor());
            // null here matches what parseCommandTriState returns for "all".
            case "clearall" -> plugin.getRoleService().clearCommandRules(roleId, null, context.actor());
            // Accepts "deny" as a synonym of "block" through parseCommandTriState.
            case "clear" -> plugin.getRoleService().clearCommandRules(roleId, parseCommandTriState(arg(args, 4, "Usage: /rm role cmd clear <role> <allow|block|all>")), context.actor());
            default -> throw new IllegalArgumentException("Unknown command action: " + action);
        }
        ok(context.sender(), "Role command restrictions updated.");
    }

    private void user(CommandContext context, String[] args) {
        if(args.length < 3) {
            error(context.sender(), "Usage: /rm user <player> <add|remove|set|clear|list|permissions|debugperms|checkperm|refresh> [role]");
            return;
        }
        // The profile is resolved before any permission check, so an unknown player is reported
        // whatever action or rights the sender has.
        PlayerProfile profile = resolveProfile(args[1]);
        String action = args[2].toLowerCase(Locale.ROOT);
        switch(action) {
            case "add" -> {
                // Each action checks its own node, so roles can be granted per action.
                require(context.sender(), "rolemanager.user.add");
                plugin.getPlayerRoleService().addRole(profile.getUuid(), arg(args, 3, "Usage: /rm user <player> add <role>"), context.actor());
                ok(context.sender(), "Added role to " + profile.getUsername() + ".");
            }
            case "remove" -> {
                require(context.sender(), "rolemanager.user.remove");
                plugin.getPlayerRoleService().removeRole(profile.getUuid(), arg(args, 3, "Usage: /rm user <player> remove <role>"), context.actor());
                ok(context.sender(), "Removed role from " + profile.getUsername() + ".");
            }
            case "set" -> {
                require(context.sender(), "rolemanager.user.set");
                plugin.getPlayerRoleService().setRole(profile.getUuid(), arg(args, 3, "Usage: /rm user <player> set <role>"), context.actor());
                ok(context.sender(), "Set role for " + profile.getUsername() + ".");
            }
            case "clear" -> {
                require(context.sender(), "rolemanager.user.clear");
                plugin.getPlayerRoleService().clearRoles(profile.getUuid(), context.actor());
                ok(context.sender(), "Cleared all roles for " + profile.getUsername() + ".");
            }
            case "list" -> {
                require(context.sender(), "rolemanager.user.list");
                List<Role> roles = plugin.getPlayerRoleService().getRoles(profile.getUuid());
                line(context.sender(), "&f" + profile.getUsername() + "&7's roles:");
                if(roles.isEmpty()) {
                    line(context.sender(), "&7No roles.");
                    // Returns so an empty role list prints only the "No roles" line.
                    return;
                }
                for(Role role : roles) {
                    line(context.sender(), "&f" + role.getId() + " &8| priority &f" + role.getPriority());
                }
            }
            case "permissions" -> {
                require(context.sender(), "rolemanager.user.permissions");
                // false keeps the short view with 20 entries per list and a hint to debugperms.
                showPermissions(context.sender(), profile, false);
            }
            case "debugperms" -> {
                // debugperms and checkperm share the rolemanager.user.debug node.
                require(context.sender(), "rolemanager.user.debug");
                showPermissions(context.sender(), profile, true);
            }
            case "checkperm" -> {
                require(context.sender(), "rolemanager.user.debug");
                checkPermission(context.sender(), profile, arg(args, 3, "Usage: /rm user <player> checkperm <permission>"));
            }
            case "refresh" -> {
                require(context.sender(), "rolemanager.user.refresh");
                // Refreshes by UUID; the audit entry records the UUID rather than the name.
                plugin.refreshPlayer(profile.getUuid());
                plugin.getAuditService().log(context.actor(), "PLAYER_PERMISSIONS_REFRESHED", "Refreshed player " + profile.getUuid());
                ok(context.sender(), "Refreshed permissions and display for " + profile.getUsername() + ".");
            }
            default -> error(context.sender(), "Usage: /rm user <player> <add|remove|set|clear|list|permissions|debugperms|checkperm|refresh> [role]");
        }
    }

    private void showPermissions(CommandSender sender, PlayerProfile profile, boolean debug) {
        // Calculated from the UUID whatever the player's state; the online lookup after it only
        // feeds the offline note.
        EffectivePermissions effective = plugin.getPermissionService().calculate(profile.getUuid());
        Player online = Bukkit.getPlayer(profile.getUuid());
        line(sender, "&8&m---&r &bEffective Permissions: &f" + profile.getUsername() + " &8&m---");
        line(sender, "&7UUID: &f" + profile.getUuid());
        // Empty collections and a blank primary id print "none" instead of an empty value.
        line(sender, "&7Assigned roles: &f" + (effective.getAssignedRoleIds().isEmpty() ? "none" : effective.getAssignedRoleIds()));
        line(sender, "&7Primary role: &f" + (effective.getPrimaryRoleId().isBlank() ? "none" : effective.getPrimaryRoleId()));
        line(sender, "&7Conflict mode: &f" + effective.getConflictMode().getConfigValue());
        line(sender, "&7Permission attachment active: &f" + yesNo(effective.isAttachmentActive()));
        line(sender, "&7Final allowed/denied: &a" + effective.countAllowed() + " &7/ &c" + effective.countDenied());
        line(sender, "&7Wildcard expansion: &f" + yesNo(effective.isWildcardExpansionEnabled()) + " &7Wildcard found: &f" + yesNo(effective.isWildcardFound()) + " &7Known expanded: &f" + yesNo(effective.isKnownPermissionsExpanded()) + " &7Expanded nodes: &f" + effective.getExpandedPermissionCount());
        line(sender, "&7Owner known-permission grant: &f" + yesNo(effective.isOwnerGrantApplied()));
        line(sender, "&7Command restrictions: &f" + (plugin.getConfigManager().isCommandRestrictionsEnabled() ? plugin.getConfigManager().getCommandRestrictionMode() : "disabled") + " &7Owner bypass: &f" + yesNo(plugin.getConfigManager().isOwnerCommandBypassEnabled()));
        // A non-positive timestamp means no refresh has been recorded and prints "never".
        line(sender, "&7Last refresh: &f" + (effective.getLastRefreshTime() <= 0L ? "never" : TimeUtil.format(effective.getLastRefreshTime())));
        if(online == null) {
            line(sender, "&7Bukkit online check: &coffline &8(attachment/hasPermission only applies while online)");
        }
        // Stops before the samples when the calculated map is empty, so no empty "Top allowed"
        // headers appear.
        if(effective.getPermissions().isEmpty()) {
            line(sender, "&7No RoleManager permissions apply.");
            return;
        }
        // Debug mode doubles the sample size from 20 to 40 per list.
        sendPermissionSample(sender, "&aTop allowed", effective.getAllowedPermissions(), effective, debug ? 40 : 20);
        sendPermissionSample(sender, "&cTop denied", effective.getDeniedPermissions(), effective, debug ? 40 : 20);
        if(!debug) {
            line(sender, "&7Use &f/rm user " + profile.getUsername() + " debugperms &7for sources and attachment details.");
        }
    }

    private void checkPermission(CommandSender sender, PlayerProfile profile, String rawPermission) {
        // Validation runs on the raw text before normalization; an invalid node aborts with an
        // error.
        if(!ValidationUtil.isValidPermission(rawPermission)) {
            throw new IllegalArgumentException("Invalid permission node.");
        }
        String permission = ValidationUtil.normalizePermission(rawPermission);
        EffectivePermissions effective = plugin.getPermissionService().calculate(profile.getUuid());
        // Exact key lookup of the normalized node; null means no entry exists for it, even if a
        // wildcard covers it.
        Boolean finalValue = effective.getPermissions().get(permission);
        Player online = Bukkit.getPlayer(profile.getUuid());
        // hasPermission is only asked of an online player; offline players print "offline" instead
        // of false.
        boolean bukkitResult = online != null && online.hasPermission(permission);
        // A contributor is looked up only when an exact entry exists; otherwise a fixed
        // explanation is shown.
        String source = finalValue == null ? "No exact final RoleManager entry" : effective.getContributors().get(permission);
        line(sender, "&8&m---&r &bPermission Check: &f" + profile.getUsername() + " &8&m---");
        line(sender, "&7Permission: &f" + permission);
        line(sender, "&7Final RoleManager result: " + (finalValue == null ? "&7not set" : (finalValue ? "&aALLOW" : "&cDENY")));
        line(sender, "&7Source role/reason: &f" + source);
        line(sender, "&7Conflict mode: &f" + effective.getConflictMode().getConfigValue());
        line(sender, "&7Attachment active: &f" + yesNo(effective.isAttachmentActive()));
        line(sender, "&7Wildcard found/expanded: &f" + yesNo(effective.isWildcardFound()) + " / " + yesNo(effective.isKnownPermissionsExpanded()));
        line(sender, "&7Bukkit player.hasPermission: " + (online == null ? "&coffline" : (bukkitResult ? "&atrue" : "&cfalse")));
        // Shown only when the node has no exact entry but "*" sits directly in the allowed set.
        if(finalValue == null && effective.getAllowedPermissions().contains("*")) {
            line(sender, "&eNote: '*' is allowed directly, but Bukkit does not expand it for every arbitrary node by itself.");
        }
    }

    private void settings(CommandContext context, String[] args) {
        require(context.sender(), "rolemanager.settings");
        // Every settings change needs section, key and value, so four arguments are required.
        if(args.length < 4) {
            error(context.sender(), "Usage: /rm settings permissions enabled true/false | conflict <mode> | commandrestrictions enabled true/false | mode <mode>");
            return;
        }
        String section = args[1].toLowerCase(Locale.ROOT);
        String key = args[2].toLowerCase(Locale.ROOT);
        // Value keeps its original case; mode setters receive it unchanged while booleans go
        // through parseBool.
        String value = args[3];
        if("permissions".equals(section)) {
            if("enabled".equals(key)) {
                plugin.getConfigManager().setPermissionSystemEnabled(parseBool(value));
            } else if("conflict".equals(key)) {
                plugin.getConfigManager().setPermissionConflictMode(value);
            } else {
                throw new IllegalArgumentException("Unknown permissions setting: " + key);
            }
        } else if("commandrestrictions".equals(section) || "commands".equals(section)) {
            if("enabled".equals(key)) {
                plugin.getConfigManager().setCommandRestrictionsEnabled(parseBool(value));
            } else if("mode".equals(key)) {
                plugin.getConfigManager().setCommandRestrictionMode(value);
            } else {
                throw new IllegalArgumentException("Unknown command restriction setting: " + key);
            }
        } else {
            throw new IllegalArgumentException("Unknown settings section: " + section);
        }
        // Reached only after a recognized setter ran; unknown sections or keys throw before
        // anything is saved, refreshed or audited.
        plugin.getConfigManager().save();
        plugin.refreshAllOnlinePlayers();
        plugin.getAuditService().log(context.actor(), "SETTINGS_CHANGED", "Command setting changed: " + section + "." + key + "=" + value);
        ok(context.sender(), "Settings updated.");
    }

    private PlayerProfile resolveProfile(String playerValue) {
        // An online player is tried first: their stored profile is updated from the live player,
        // then reread by UUID.
        Player online = Bukkit.getPlayerExact(playerValue);
        if(online != null) {
            plugin.getPlayerRoleService().saveOrUpdateProfile(online);
            PlayerProfile profile = plugin.getPlayerRoleService().getProfile(online.getUniqueId());
            if(profile != null) return profile;
        }
        // Falls back to a stored lookup by the typed value when the player is not online or the
        // reread returned null.
        PlayerProfile profile = plugin.getPlayerRoleService().findProfile(playerValue);
        if(profile == null) {
            // Only players with a stored profile can be targeted.
            throw new IllegalArgumentException("Player not found: " + playerValue + ". They must have joined once.");
        }
        return profile;
    }

    private Role requireRole(String id) {
        Role role = plugin.getRoleService().getRole(id);
        if(role == null) throw new IllegalArgumentException("Role not found: " + id);
        return role;
    }

    private String arg(String[] args, int index, String usage) {
        // A blank argument counts as missing, so an index past the end and an empty string both
        // throw the usage text.
        if(args.length <= index || args[index].isBlank()) throw new IllegalArgumentException(usage);
        return args[index];
    }

    /**
     * Rejoins arguments from start with single spaces; for
     * ["role","setprefix","admin","&c[A]","Staff"] and start 3 it returns "&c[A] Staff", and a
     * start past the end returns "".
     */
    private String join(String[] args, int start) {
        if(args.length <= start) return "";
        StringBuilder builder = new StringBuilder();
        for(int i = start; i < args.length; i++) {
            if(i > start) builder.append(' ');
            builder.append(args[i]);
        }
        return builder.toString();
    }

    /**
     * Returns boxed Boolean so "all" can map to null, the value the clear calls use for both
     * lists.
     */
    private Boolean parseTriState(String value) {
        return switch(value.toLowerCase(Locale.ROOT)) {
            case "allow", "allowed", "true" -> true;
            case "deny", "denied", "false" -> false;
            case "all" -> null;
            default -> throw new IllegalArgumentException("Use allow, deny, or all.");
        };
    }

    /**
     * Same as parseTriState but also accepts block and blocked for the false case.
     */
    private Boolean parseCommandTriState(String value) {
        return switch(value.toLowerCase(Locale.ROOT)) {
            case "allow", "allowed", "true" -> true;
            case "block", "blocked", "deny", "false" -> false;
            case "all" -> null;
            default -> throw new IllegalArgumentException("Use allow, block, or all.");
        };
    }

    /**
     * Overflowing input such as "99999999999" also throws NumberFormatException and gets the same
     * message.
     */
    private int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Expected a number.");
        }
    }

    /**
     * Accepts true/yes and false/no in any case; anything else is rejected rather than read as
     * false.
     */
    private boolean parseBool(String value) {
        if("true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value)) return true;
        if("false".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value)) return false;
        throw new IllegalArgumentException("Use true or false.");
    }

    /**
     * Prints at most limit entries with their contributing source when known. The limit is checked
     * at the start of each pass, so "...and more." appears only if another entry exists: with
     * limit 20, 20 entries print fully, 21 print 20 plus the note.
     */
    private void sendPermissionSample(CommandSender sender, String title, Iterable<String> permissions, EffectivePermissions effective, int limit) {
        line(sender, title + " &7(showing up to " + limit + "):");
        int shown = 0;
        for(String permission : permissions) {
            if(shown >= limit) {
                line(sender, "&7...and more.");
                return;
            }
            String source = effective.getContributors().get(permission);
            line(sender, " &f" + permission + (source == null ? "" : " &8(" + source + ")"));
            shown++;
        }
        // An empty iterable prints " none" under the title.
        if(shown == 0) line(sender, " &7none");
    }


    private String yesNo(boolean value) {
        return value ? "yes" : "no";
    }

    /**
     * A player passes with the given node or any of the admin, rolemanager.* or * nodes; otherwise
     * the thrown message reaches the sender through onCommand.
     */
    private void require(CommandSender sender, String permission) {
        // Non-player senders such as the console are always allowed.
        if(!(sender instanceof Player)) return;
        if(sender.hasPermission(permission) || sender.hasPermission("rolemanager.admin") || sender.hasPermission("rolemanager.*") || sender.hasPermission("*")) return;
        throw new IllegalArgumentException("You don't have permission.");
    }

    /**
     * For handlers that only hold the sender, builds a throwaway context to get the same actor
     * value context.actor() gives.
     */
    private String actor(CommandSender sender) {
        return new CommandContext(sender).actor();
    }

    private void ok(CommandSender sender, String message) {
        line(sender, "&a" + message);
    }

    private void error(CommandSender sender, String message) {
        line(sender, "&c" + message);
    }

    private void line(CommandSender sender, String message) {
        // Every message gets the tag prefix; &r resets formatting so the tag's colors do not carry
        // into the message text.
        sender.sendMessage(ColorUtil.colorize("&8[&bRoleManager&8]&r " + message, true, true));
    }
}
