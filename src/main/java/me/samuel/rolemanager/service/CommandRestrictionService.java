/*
 * Decides whether a player's typed command is blocked by the command lists on their roles.
 * shouldBlock first collects candidate labels from the command line. It exempts admins, owner-role
 * holders and, by config, operators. It then checks the labels against each role's blocked and
 * allowed lists under the configured mode, and audits blocks when enabled. blockedMessage supplies
 * the colorized notice shown to blocked players.
 */
package me.samuel.rolemanager.service;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.model.Role;
import me.samuel.rolemanager.util.CommandUtil;
import me.samuel.rolemanager.util.ValidationUtil;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class CommandRestrictionService {
    private final RoleManagerPlugin plugin;
    private final PlayerRoleService playerRoleService;
    private final AuditService auditService;
    private final ColorService colorService;

    public CommandRestrictionService(RoleManagerPlugin plugin,
                                     PlayerRoleService playerRoleService,
                                     AuditService auditService,
                                     ColorService colorService) {
        this.plugin = plugin;
        this.playerRoleService = playerRoleService;
        this.auditService = auditService;
        this.colorService = colorService;
    }

    public boolean shouldBlock(Player player, String commandLine) {
        if (player == null || !plugin.getConfigManager().isCommandRestrictionsEnabled()) return false;

        Set<String> labels = commandLabels(commandLine);
        // A line that yields no non-blank label is never blocked.
        if (labels.isEmpty()) return false;
        // The first label in insertion order is the normalised base label whenever that is
        // non-blank. It is used only in the audit details.
        String base = labels.iterator().next();
        if (hasAdminBypass(player)) return false;
        if (plugin.getConfigManager().isOwnerCommandBypassEnabled() && playerRoleService.hasRole(player.getUniqueId(), plugin.getConfigManager().getOwnerRoleId())) return false;
        // Operators skip the restriction unless blocking of the op bypass is turned on.
        if (!plugin.getConfigManager().isBlockOpBypass() && player.isOp()) return false;

        List<Role> roles = playerRoleService.getRoles(player.getUniqueId());
        boolean explicitlyBlocked = roles.stream().anyMatch(role -> containsAny(role.getBlockedCommands(), labels));
        boolean explicitlyAllowed = roles.stream().anyMatch(role -> containsAny(role.getAllowedCommands(), labels));
        // In allow-list mode, a command passes only if some role allows it and no role blocks it.
        // In any other mode, only an explicit block stops it. Example in allow-list mode, with one
        // role allowing "home": /home gives blocked=false and allowed=true, so it passes, while
        // /spawn has allowed=false, so it is blocked.
        boolean block = "allow-list".equals(plugin.getConfigManager().getCommandRestrictionMode())
                ? explicitlyBlocked || !explicitlyAllowed
                : explicitlyBlocked;
        if (block && plugin.getConfigManager().isAuditBlockedAttempts()) {
            auditService.log("player:" + player.getName(), "COMMAND_BLOCKED_BY_ROLEMANAGER", "/" + base);
        }
        return block;
    }

    public boolean hasAdminBypass(CommandSender sender) {
        if (sender == null) return false;
        // Non-player senders such as the console always bypass the restriction.
        if (!(sender instanceof Player)) return true;
        String configured = plugin.getConfigManager().getCommandRestrictionAdminBypassPermission();
        return sender.hasPermission(configured)
                || sender.hasPermission("rolemanager.admin")
                || sender.hasPermission("rolemanager.*")
                || sender.hasPermission("*");
    }

    public String blockedMessage() {
        return colorService.colorize(plugin.getConfigManager().getBlockedCommandMessage());
    }

    private boolean containsAny(List<String> configuredCommands, Set<String> labels) {
        for (String configured : configuredCommands) {
            // Configured entries go through the same normaliser as the labels, so both sides
            // compare in one form.
            if (labels.contains(ValidationUtil.normalizeCommand(configured))) return true;
        }
        return false;
    }

    private Set<String> commandLabels(String commandLine) {
        Set<String> labels = new LinkedHashSet<>();
        addLabel(labels, CommandUtil.baseLabel(commandLine));
        addLabel(labels, CommandUtil.resolveKnownAlias(commandLine));
        // Iterates a copy because addLabel adds to labels, and iterating the set being modified
        // would throw ConcurrentModificationException.
        Set<String> namespaced = new LinkedHashSet<>(labels);
        for (String label : namespaced) {
            int namespace = label.indexOf(':');
            // "plugin:home" also adds "home", so a rule written for the bare name still matches. A
            // label ending in a colon adds nothing.
            if (namespace >= 0 && namespace + 1 < label.length()) addLabel(labels, label.substring(namespace + 1));
        }
        return labels;
    }

    private void addLabel(Set<String> labels, String value) {
        String normalized = ValidationUtil.normalizeCommand(value);
        // Blank normalised values are dropped.
        if (!normalized.isBlank()) labels.add(normalized);
    }
}
