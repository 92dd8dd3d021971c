/*
 * Collects known permission node names and expands a granted permission string into concrete
 * nodes. Three fixed lists are combined with the nodes declared in the plugin description and the
 * nodes registered with the plugin manager, and knownAllNodes merges all of them. expandPermission
 * appends matching known nodes after the input only when expansion is enabled and the input holds
 * a wildcard. Every list is built through a LinkedHashSet, so duplicates drop out and first-seen
 * order is kept.
 */
package me.samuel.rolemanager.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.samuel.rolemanager.RoleManagerPlugin;

import org.bukkit.Bukkit;
import org.bukkit.permissions.Permission;

public final class PermissionUtil {
    /**
     * Lists built with List.of are unmodifiable, so the getters below can return them directly
     * without copying.
     */
    private static final List<String> ROLEMANAGER_NODES = List.of(
            "rolemanager.admin",
            "rolemanager.reload",
            "rolemanager.refresh",
            "rolemanager.repair",
            "rolemanager.web",
            "rolemanager.web.password",
            "rolemanager.role.create",
            "rolemanager.role.delete",
            "rolemanager.role.edit",
            "rolemanager.role.list",
            "rolemanager.role.info",
            "rolemanager.role.permissions",
            "rolemanager.role.commands",
            "rolemanager.user.add",
            "rolemanager.user.remove",
            "rolemanager.user.set",
            "rolemanager.user.clear",
            "rolemanager.user.list",
            "rolemanager.user.permissions",
            "rolemanager.user.debug",
            "rolemanager.user.refresh",
            "rolemanager.default.set",
            "rolemanager.settings");
    private static final List<String> MINECRAFT_COMMAND_NODES = List.of(
            "minecraft.command.gamemode",
            "minecraft.command.tp",
            "minecraft.command.teleport",
            "minecraft.command.kick",
            "minecraft.command.ban",
            "minecraft.command.pardon",
            "minecraft.command.op",
            "minecraft.command.deop",
            "minecraft.command.stop",
            "minecraft.command.give",
            "minecraft.command.time",
            "minecraft.command.weather",
            "minecraft.command.effect",
            "minecraft.command.enchant",
            "minecraft.command.tellraw",
            "minecraft.command.whitelist",
            "minecraft.command.seed",
            "minecraft.command.list",
            "minecraft.command.me",
            "minecraft.command.msg",
            "minecraft.command.say",
            "minecraft.command.save-all",
            "minecraft.command.save-off",
            "minecraft.command.save-on",
            "minecraft.command.setblock",
            "minecraft.command.summon",
            "minecraft.command.difficulty",
            "minecraft.command.defaultgamemode");
    private static final List<String> BUKKIT_COMMAND_NODES = List.of(
            "bukkit.command.gamemode",
            "bukkit.command.teleport",
            "bukkit.command.kick",
            "bukkit.command.ban",
            "bukkit.command.unban",
            "bukkit.command.op",
            "bukkit.command.deop",
            "bukkit.command.stop",
            "bukkit.command.reload",
            "bukkit.command.plugins",
            "bukkit.command.version",
            "bukkit.command.help",
            "bukkit.command.seed",
            "bukkit.command.list",
            "bukkit.command.me",
            "bukkit.command.tell",
            "bukkit.command.say",
            "bukkit.command.save",
            "bukkit.command.timings");

    private PermissionUtil() {
    }

    /**
     * Starts from the fixed list, then appends each permission declared in the plugin description,
     * lowercased. Names already present are skipped, so the fixed entries keep their leading
     * order.
     */
    public static List<String> knownRoleManagerNodes(RoleManagerPlugin plugin) {
        Set<String> nodes = new LinkedHashSet<>(ROLEMANAGER_NODES);
        for (Permission permission : plugin.getDescription().getPermissions()) {
            nodes.add(permission.getName().toLowerCase(Locale.ROOT));
        }
        return new ArrayList<>(nodes);
    }

    public static List<String> knownMinecraftCommandNodes() {
        return MINECRAFT_COMMAND_NODES;
    }

    public static List<String> knownBukkitCommandNodes() {
        return BUKKIT_COMMAND_NODES;
    }

    public static List<String> knownRegisteredNodes(RoleManagerPlugin plugin) {
        // Reads every registered permission through plugin.callSync, passing an empty list as its
        // second argument. Null permissions and null names are skipped, and the rest are
        // lowercased and deduplicated.
        return plugin.callSync(() -> {
            Set<String> nodes = new LinkedHashSet<>();
            for (Permission permission : Bukkit.getPluginManager().getPermissions()) {
                if (permission == null || permission.getName() == null) {
                    continue;
                }
                nodes.add(permission.getName().toLowerCase(Locale.ROOT));
            }
            return new ArrayList<>(nodes);
        }, List.of());
    }

    /**
     * Registered nodes come first, then this plugin's nodes, then the vanilla and Bukkit lists. A
     * node seen earlier keeps its position when a later source repeats it.
     */
    public static List<String> knownAllNodes(RoleManagerPlugin plugin) {
        Set<String> nodes = new LinkedHashSet<>();
        nodes.addAll(knownRegisteredNodes(plugin));
        nodes.addAll(knownRoleManagerNodes(plugin));
        nodes.addAll(MINECRAFT_COMMAND_NODES);
        nodes.addAll(BUKKIT_COMMAND_NODES);
        return new ArrayList<>(nodes);
    }

    /**
     * The normalized node always comes first, followed by any nodes its wildcard covers.
     * wildcardFound is true whenever the string contains "*", even when expansion is disabled.
     */
    public static PermissionExpansion expandPermission(String permission,
                                                       RoleManagerPlugin plugin,
                                                       boolean wildcardExpansionEnabled) {
        String normalized = ValidationUtil.normalizePermission(permission);
        Set<String> nodes = new LinkedHashSet<>();
        boolean wildcard = normalized.contains("*");

        // Null or blank input yields an empty list with both flags false.
        if (normalized.isEmpty()) {
            return new PermissionExpansion(List.of(), false, false);
        }

        nodes.add(normalized);
        // With expansion off, or with no "*" in the string, the result is just the one normalized
        // node.
        if (!wildcardExpansionEnabled || !wildcard) {
            return new PermissionExpansion(new ArrayList<>(nodes), wildcard, false);
        }

        // A bare "*" pulls in every known node; expandedKnownPermissions is true only if something
        // besides "*" was added.
        if ("*".equals(normalized)) {
            nodes.addAll(knownAllNodes(plugin));
            return new PermissionExpansion(new ArrayList<>(nodes), true, nodes.size() > 1);
        }

        // A wildcard that is not in trailing ".*" form, such as "essentials.*.use", is kept as it
        // is, with no expansion.
        if (!normalized.endsWith(".*")) {
            return new PermissionExpansion(new ArrayList<>(nodes), true, false);
        }

        // "foo.bar.*" -> "foo.bar."
        String prefix = normalized.substring(0, normalized.length() - 1);
        // Example: "rolemanager.*" gives the prefix "rolemanager.", so the result is
        // "rolemanager.*" followed by this plugin's known nodes. Registered nodes are not
        // consulted for this prefix.
        if ("rolemanager.".equals(prefix)) {
            nodes.addAll(knownRoleManagerNodes(plugin));
        } else if ("minecraft.command.".equals(prefix)) {
            nodes.addAll(MINECRAFT_COMMAND_NODES);
        } else if ("bukkit.command.".equals(prefix)) {
            nodes.addAll(BUKKIT_COMMAND_NODES);
        } else {
            // "minecraft.*" and "bukkit.*" add the fixed command list and then any registered node
            // under that prefix. Any other prefix, such as "essentials.", draws only on registered
            // nodes.
            if ("minecraft.".equals(prefix)) {
                nodes.addAll(MINECRAFT_COMMAND_NODES);
            }
            if ("bukkit.".equals(prefix)) {
                nodes.addAll(BUKKIT_COMMAND_NODES);
            }
            addRegisteredByPrefix(nodes, knownRegisteredNodes(plugin), prefix);
        }

        // Example: "foo.*" with no registered "foo." nodes gives [foo.*], true, false, because
        // only the input itself is in the list.
        return new PermissionExpansion(new ArrayList<>(nodes), true, nodes.size() > 1);
    }

    /**
     * Builds the same list as expanding a bare "*" with expansion enabled: "*" first, then every
     * known node.
     */
    public static PermissionExpansion ownerGrantExpansion(RoleManagerPlugin plugin) {
        Set<String> nodes = new LinkedHashSet<>();
        nodes.add("*");
        nodes.addAll(knownAllNodes(plugin));
        return new PermissionExpansion(new ArrayList<>(nodes), true, nodes.size() > 1);
    }

    /**
     * A plain case-sensitive match is enough here because both the registered names and the prefix
     * are already lowercased.
     */
    private static void addRegisteredByPrefix(Set<String> nodes, Collection<String> registered, String prefix) {
        for (String node : registered) {
            if (node.startsWith(prefix)) {
                nodes.add(node);
            }
        }
    }

    /**
     * Holds the ordered nodes, whether the input contained "*", and whether any node beyond the
     * input was added.
     */
    public record PermissionExpansion(List<String> nodes, boolean wildcardFound, boolean expandedKnownPermissions) {
    }
}
