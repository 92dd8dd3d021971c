/*
 * Computes tab-completion suggestions for the rolemanager command from the words typed so far. The
 * first word selects a branch, and each later position maps to sub-actions, role ids taken from
 * RoleService, names of online players, or fixed example values. Every candidate list passes
 * through filter, which keeps the entries that start with the current partial word and ignores
 * case. Any position that no branch handles returns an empty list.
 */
package me.samuel.rolemanager.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.model.Role;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class RoleManagerTabCompleter implements TabCompleter {
    private final RoleManagerPlugin plugin;

    public RoleManagerTabCompleter(RoleManagerPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // args.length is the position being completed, and the last element is the partial word,
        // so length 1 means the first word is still being typed.
        if (args.length == 1) {
            return filter(args[0], List.of("help", "version", "reload", "refresh", "repair", "web", "role", "user", "settings"));
        }
        // repair and web only suggest their second word, and every deeper position returns
        // nothing.
        if ("repair".equalsIgnoreCase(args[0])) {
            if (args.length == 2) return filter(args[1], List.of("defaults", "permissions"));
            return List.of();
        }
        if ("web".equalsIgnoreCase(args[0])) {
            if (args.length == 2) return filter(args[1], List.of("status", "start", "stop", "password"));
            return List.of();
        }
        // The aliases "roles" and "player" are accepted here even though the first-word list only
        // offers "role" and "user".
        if ("role".equalsIgnoreCase(args[0]) || "roles".equalsIgnoreCase(args[0])) {
            return role(args);
        }
        if ("user".equalsIgnoreCase(args[0]) || "player".equalsIgnoreCase(args[0])) {
            return user(args);
        }
        if ("settings".equalsIgnoreCase(args[0])) {
            return settings(args);
        }
        return List.of();
    }

    private List<String> role(String[] args) {
        if (args.length == 2) {
            return filter(args[1], List.of(
                    "list", "info", "create", "delete", "setprefix", "setsuffix", "setdisplay", "setdescription",
                    "setnamecolor", "setchatcolor", "setpriority", "setdefault", "togglechat", "togglenametag", "toggletab", "togglejoinleave",
                    "perm", "cmd", "commands"
            ));
        }
        // For most role actions the third word is an existing role id. "create" takes a new id, so
        // nothing is suggested; perm, cmd and their aliases take a sub-action first.
        if (args.length == 3 && !List.of("create", "perm", "permission", "permissions", "cmd", "command", "commands").contains(args[1].toLowerCase(Locale.ROOT))) {
            return filter(args[2], roleIds());
        }
        // Permission sub-actions put the role id in the fourth word and the node in the fifth. For
        // example, "role perm allow admin rolem" has length 5 and yields rolemanager.admin and
        // rolemanager.*.
        if (List.of("perm", "permission", "permissions").contains(args[1].toLowerCase(Locale.ROOT))) {
            if (args.length == 3) return filter(args[2], List.of("list", "allow", "deny", "remove", "clear", "clearallow", "cleardeny", "clearall"));
            if (args.length == 4) return filter(args[3], roleIds());
            if (args.length == 5) {
                // clear takes a scope (allow, deny or all) rather than a permission node.
                if ("clear".equalsIgnoreCase(args[2])) {
                    return filter(args[4], List.of("allow", "deny", "all"));
                }
                return filter(args[4], List.of(
                        "rolemanager.admin", "rolemanager.*",
                        "minecraft.command.gamemode", "bukkit.command.gamemode",
                        "minecraft.command.*", "bukkit.command.*",
                        "minecraft.command.tp", "bukkit.command.teleport",
                        "minecraft.command.stop", "bukkit.command.stop",
                        "*"
                ));
            }
        }
        // This mirrors the permission branch, with block in place of deny. The suggested command
        // names carry no leading slash.
        if ("commands".equalsIgnoreCase(args[1]) || "command".equalsIgnoreCase(args[1]) || "cmd".equalsIgnoreCase(args[1])) {
            if (args.length == 3) return filter(args[2], List.of("list", "allow", "block", "remove", "clear", "clearallow", "clearblock", "clearall"));
            if (args.length == 4) return filter(args[3], roleIds());
            if (args.length == 5) {
                if ("clear".equalsIgnoreCase(args[2])) {
                    return filter(args[4], List.of("allow", "block", "all"));
                }
                return filter(args[4], List.of("home", "spawn", "gamemode", "op", "stop", "ban", "kick"));
            }
        }
        // setdefault gets its role id from the length-3 branch above, then true or false here. For
        // example, "role setdefault member t" suggests true.
        if (args.length == 4 && "setdefault".equalsIgnoreCase(args[1])) return filter(args[3], List.of("true", "false"));
        return List.of();
    }

    /**
     * Only online players are offered as names, so an offline player's name must be typed out in
     * full.
     */
    private List<String> user(String[] args) {
        if (args.length == 2) {
            List<String> names = new ArrayList<>();
            for (Player player : Bukkit.getOnlinePlayers()) names.add(player.getName());
            return filter(args[1], names);
        }
        if (args.length == 3) {
            return filter(args[2], List.of("add", "remove", "set", "clear", "list", "permissions", "debugperms", "checkperm", "refresh"));
        }
        // add, remove and set take a role id as the fourth word. Among the other actions, only
        // checkperm offers anything at that position.
        if (args.length == 4 && List.of("add", "remove", "set").contains(args[2].toLowerCase(Locale.ROOT))) {
            return filter(args[3], roleIds());
        }
        if (args.length == 4 && "checkperm".equalsIgnoreCase(args[2])) {
            return filter(args[3], List.of(
                    "rolemanager.admin", "rolemanager.role.list",
                    "minecraft.command.gamemode", "bukkit.command.gamemode",
                    "minecraft.command.tp", "bukkit.command.teleport",
                    "minecraft.command.kick", "bukkit.command.kick",
                    "minecraft.command.stop", "bukkit.command.stop"
            ));
        }
        return List.of();
    }

    private List<String> settings(String[] args) {
        if (args.length == 2) return filter(args[1], List.of("permissions", "commandrestrictions"));
        if (args.length == 3 && "permissions".equalsIgnoreCase(args[1])) return filter(args[2], List.of("enabled", "conflict"));
        // "commands" is accepted as an alias for the restrictions group, although the second-word
        // list offers only "commandrestrictions".
        if (args.length == 3 && ("commandrestrictions".equalsIgnoreCase(args[1]) || "commands".equalsIgnoreCase(args[1]))) return filter(args[2], List.of("enabled", "mode"));
        // These fourth-word checks look only at the third word. The value list therefore follows
        // the key named there, whichever settings group came before it.
        if (args.length == 4 && "enabled".equalsIgnoreCase(args[2])) return filter(args[3], List.of("true", "false"));
        if (args.length == 4 && "conflict".equalsIgnoreCase(args[2])) return filter(args[3], List.of("deny-wins", "priority-wins", "allow-wins"));
        if (args.length == 4 && "mode".equalsIgnoreCase(args[2])) return filter(args[3], List.of("deny-list", "allow-list"));
        return List.of();
    }

    /**
     * The list is rebuilt from getAllRoles on every completion request, so newly created or
     * deleted roles show up at once.
     */
    private List<String> roleIds() {
        List<String> values = new ArrayList<>();
        for (Role role : plugin.getRoleService().getAllRoles()) values.add(role.getId());
        return values;
    }

    private List<String> filter(String token, List<String> values) {
        // A null token is treated as empty, which matches every value. Locale.ROOT keeps case
        // folding the same under every server locale.
        String lower = token == null ? "" : token.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String value : values) {
            if (value.toLowerCase(Locale.ROOT).startsWith(lower)) result.add(value);
        }
        return result;
    }
}
