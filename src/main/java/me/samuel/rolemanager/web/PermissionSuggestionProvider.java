/*
 * Holds a fixed catalogue of permission nodes, each with a label, description, category and danger
 * flag, for the web interface to offer as suggestions. Nodes are normalized through ValidationUtil
 * when the catalogue is built, and every lookup normalizes its argument the same way, so callers
 * can pass raw user input. find scans the list in order, and labelFor and isDangerous are thin
 * wrappers over it. javascript renders the same list as a browser-side array literal, so the page
 * and the server share one source of entries.
 */
package me.samuel.rolemanager.web;

import java.util.List;

import me.samuel.rolemanager.util.ValidationUtil;

/**
 * Static-only holder; the catalogue is built once when the class initializes and never changes
 * afterwards.
 */
public final class PermissionSuggestionProvider {
    /**
     * Immutable list whose order is kept by both find and javascript, so an entry's position
     * decides which match find returns first and where it appears in the page array. The dangerous
     * flag is independent of the category string: "rolemanager.*" sits in "RoleManager" yet is
     * flagged true, and "minecraft.command.give" is in "Vanilla Minecraft" yet also flagged true.
     */
    private static final List<Suggestion> SUGGESTIONS = List.of(
            // Vanilla commands
            suggestion("Gamemode Command", "minecraft.command.gamemode", "Allows the vanilla /gamemode command.", "Vanilla Minecraft", false),
            suggestion("Teleport Command", "minecraft.command.tp", "Allows the vanilla /tp command.", "Vanilla Minecraft", false),
            suggestion("Teleport Command Alias", "minecraft.command.teleport", "Allows the vanilla /teleport command.", "Vanilla Minecraft", false),
            suggestion("Tellraw Command", "minecraft.command.tellraw", "Allows sending raw JSON chat messages.", "Vanilla Minecraft", false),
            suggestion("Time Command", "minecraft.command.time", "Allows changing or querying world time.", "Vanilla Minecraft", false),
            suggestion("Weather Command", "minecraft.command.weather", "Allows changing world weather.", "Vanilla Minecraft", false),
            suggestion("Kick Command", "minecraft.command.kick", "Allows kicking players with the vanilla command.", "Vanilla Minecraft", false),
            suggestion("Ban Command", "minecraft.command.ban", "Allows banning players with the vanilla command.", "Vanilla Minecraft", false),
            suggestion("Pardon Command", "minecraft.command.pardon", "Allows unbanning players with the vanilla command.", "Vanilla Minecraft", false),
            suggestion("Whitelist Command", "minecraft.command.whitelist", "Allows managing the vanilla whitelist.", "Vanilla Minecraft", false),
            suggestion("Give Command", "minecraft.command.give", "Allows giving items with the vanilla command.", "Vanilla Minecraft", true),
            suggestion("Effect Command", "minecraft.command.effect", "Allows applying potion effects.", "Vanilla Minecraft", true),
            suggestion("Enchant Command", "minecraft.command.enchant", "Allows enchanting held items.", "Vanilla Minecraft", true),

            // Dangerous operator commands
            suggestion("OP Command", "minecraft.command.op", "Allows granting operator status.", "Dangerous permissions", true),
            suggestion("DEOP Command", "minecraft.command.deop", "Allows removing operator status.", "Dangerous permissions", true),
            suggestion("Stop Server Command", "minecraft.command.stop", "Allows stopping the server.", "Dangerous permissions", true),

            // Bukkit commands
            suggestion("Bukkit Gamemode Command", "bukkit.command.gamemode", "Allows Bukkit gamemode command permission checks.", "Bukkit", false),
            suggestion("Bukkit Teleport Command", "bukkit.command.teleport", "Allows Bukkit teleport command permission checks.", "Bukkit", false),
            suggestion("Bukkit Kick Command", "bukkit.command.kick", "Allows Bukkit kick command permission checks.", "Bukkit", false),
            suggestion("Bukkit Ban Command", "bukkit.command.ban", "Allows Bukkit ban command permission checks.", "Bukkit", false),
            suggestion("Bukkit Plugins Command", "bukkit.command.plugins", "Allows viewing the plugin list.", "Bukkit", false),
            suggestion("Bukkit Version Command", "bukkit.command.version", "Allows viewing server version information.", "Bukkit", false),
            suggestion("Bukkit Reload Command", "bukkit.command.reload", "Allows reloading the server.", "Bukkit", true),
            suggestion("Bukkit Unban Command", "bukkit.command.unban", "Allows Bukkit unban command permission checks.", "Bukkit", false),
            suggestion("Bukkit OP Command", "bukkit.command.op", "Allows Bukkit operator command permission checks.", "Dangerous permissions", true),
            suggestion("Bukkit DEOP Command", "bukkit.command.deop", "Allows Bukkit deop command permission checks.", "Dangerous permissions", true),
            suggestion("Bukkit Stop Command", "bukkit.command.stop", "Allows stopping the server through Bukkit.", "Dangerous permissions", true),

            // RoleManager permissions
            suggestion("RoleManager Admin", "rolemanager.admin", "Full access to RoleManager commands.", "RoleManager", false),
            suggestion("RoleManager All", "rolemanager.*", "Grants all registered RoleManager permissions.", "RoleManager", true),
            suggestion("RoleManager Reload", "rolemanager.reload", "Allows reloading RoleManager.", "RoleManager", false),
            suggestion("RoleManager Refresh", "rolemanager.refresh", "Allows refreshing player displays and permissions.", "RoleManager", false),
            suggestion("RoleManager Repair", "rolemanager.repair", "Allows repairing defaults and permission attachments.", "RoleManager", false),
            suggestion("RoleManager Web", "rolemanager.web", "Allows managing the web server.", "RoleManager", false),
            suggestion("RoleManager Role Create", "rolemanager.role.create", "Allows creating roles.", "RoleManager", false),
            suggestion("RoleManager Role Delete", "rolemanager.role.delete", "Allows deleting roles.", "RoleManager", true),
            suggestion("RoleManager Role Edit", "rolemanager.role.edit", "Allows editing existing roles.", "RoleManager", false),
            suggestion("RoleManager Role Permissions", "rolemanager.role.permissions", "Allows editing role permission allow and deny lists.", "RoleManager", false),
            suggestion("RoleManager Role Commands", "rolemanager.role.commands", "Allows editing role command restrictions.", "RoleManager", false),
            suggestion("RoleManager User Add", "rolemanager.user.add", "Allows adding roles to players.", "RoleManager", false),
            suggestion("RoleManager User Remove", "rolemanager.user.remove", "Allows removing roles from players.", "RoleManager", false),
            suggestion("RoleManager User Set", "rolemanager.user.set", "Allows replacing a player's assigned roles.", "RoleManager", false),
            suggestion("RoleManager User Clear", "rolemanager.user.clear", "Allows clearing player roles.", "RoleManager", false),
            suggestion("RoleManager User Permissions", "rolemanager.user.permissions", "Allows viewing effective player permissions.", "RoleManager", false),
            suggestion("RoleManager User Debug", "rolemanager.user.debug", "Allows debugperms and checkperm commands.", "RoleManager", false),
            suggestion("RoleManager User Refresh", "rolemanager.user.refresh", "Allows refreshing one player's permissions and display.", "RoleManager", false),
            suggestion("RoleManager Settings", "rolemanager.settings", "Allows changing RoleManager settings.", "RoleManager", false),

            // Plugin examples
            suggestion("Essentials Fly", "essentials.fly", "Allows Essentials /fly.", "Essentials examples", false),
            suggestion("Essentials Home", "essentials.home", "Allows Essentials /home.", "Essentials examples", false),
            suggestion("Essentials Set Home", "essentials.sethome", "Allows Essentials /sethome.", "Essentials examples", false),
            suggestion("Essentials Spawn", "essentials.spawn", "Allows Essentials /spawn.", "Essentials examples", false),
            suggestion("Essentials TPA", "essentials.tpa", "Allows Essentials /tpa.", "Essentials examples", false),
            suggestion("Essentials Warp", "essentials.warp", "Allows Essentials /warp.", "Essentials examples", false),
            suggestion("Essentials Message", "essentials.msg", "Allows Essentials private messages.", "Essentials examples", false),
            suggestion("Essentials Heal", "essentials.heal", "Allows Essentials /heal.", "Essentials examples", true),
            suggestion("Essentials Teleport", "essentials.tp", "Allows Essentials teleport commands.", "Essentials examples", true),
            suggestion("Essentials Gamemode", "essentials.gamemode", "Allows Essentials gamemode commands.", "Essentials examples", true),

            suggestion("WorldEdit Wand", "worldedit.wand", "Allows using the WorldEdit wand.", "WorldEdit examples", false),
            suggestion("WorldEdit Selection", "worldedit.selection.pos", "Allows setting selection positions.", "WorldEdit examples", false),
            suggestion("WorldEdit Copy", "worldedit.clipboard.copy", "Allows copying selections.", "WorldEdit examples", false),
            suggestion("WorldEdit Paste", "worldedit.clipboard.paste", "Allows pasting clipboard contents.", "WorldEdit examples", true),
            suggestion("WorldEdit Set", "worldedit.region.set", "Allows setting blocks in a region.", "WorldEdit examples", true),
            suggestion("WorldEdit Undo", "worldedit.history.undo", "Allows undoing WorldEdit changes.", "WorldEdit examples", false),
            suggestion("WorldEdit All", "worldedit.*", "Grants all WorldEdit permissions.", "Dangerous permissions", true),
            suggestion("WorldGuard All", "worldguard.*", "Grants all WorldGuard permissions.", "Dangerous permissions", true),

            suggestion("LuckPerms User Info", "luckperms.user.info", "Allows viewing LuckPerms user data.", "Common admin permissions", false),
            suggestion("LuckPerms User Permission Set", "luckperms.user.permission.set", "Allows changing LuckPerms user permissions.", "Common admin permissions", true),
            suggestion("LuckPerms All", "luckperms.*", "Grants all LuckPerms permissions.", "Dangerous permissions", true),
            suggestion("Vault Admin", "vault.admin", "Common Vault administration permission.", "Common admin permissions", false),

            suggestion("All Permissions", "*", "Grants every permission node checked by Bukkit plugins.", "Dangerous permissions", true)
    );

    /**
     * Private so no instances exist; all members are static.
     */
    private PermissionSuggestionProvider() {
    }

    /**
     * Returns the List.of instance itself, which rejects modification, so callers cannot alter the
     * shared catalogue through it.
     */
    public static List<Suggestion> suggestions() {
        return SUGGESTIONS;
    }

    /**
     * Returns the first entry whose stored node equals the normalized argument, or null when
     * nothing matches.
     */
    public static Suggestion find(String permission) {
        // Stored nodes were passed through this same normalization in suggestion, so both sides of
        // the equals comparison are in one form whatever form the caller used.
        String normalized = ValidationUtil.normalizePermission(permission);
        // Linear scan over about seventy entries on each call; the cost grows with the catalogue
        // size.
        for (Suggestion suggestion : SUGGESTIONS) {
            if (suggestion.node().equals(normalized)) {
                return suggestion;
            }
        }
        // An unknown node is not an error here; the wrappers below turn this null into a neutral
        // value.
        return null;
    }

    /**
     * Gives the display label for a node, or an empty string when the node is not in the
     * catalogue, so callers can append the result without a null check.
     */
    public static String labelFor(String permission) {
        Suggestion suggestion = find(permission);
        return suggestion == null ? "" : suggestion.label();
    }

    /**
     * True only for catalogued nodes flagged dangerous; any node not in the list reports false,
     * even a wildcard such as "essentials.*".
     */
    public static boolean isDangerous(String permission) {
        Suggestion suggestion = find(permission);
        // Short-circuit order matters: the null test must come first, or an unknown node would
        // throw on the dangerous() call.
        return suggestion != null && suggestion.dangerous();
    }

    /**
     * Builds a script that assigns the whole catalogue to window.RoleManagerPermissionSuggestions,
     * with one object literal per entry in list order. Text fields are wrapped in single quotes
     * after passing through js, and the flag is written as a bare true or false.
     */
    public static String javascript() {
        StringBuilder out = new StringBuilder();
        // Assigning to a property of window makes the array reachable from other scripts on the
        // page by that global name.
        out.append("window.RoleManagerPermissionSuggestions = [\n");
        for (Suggestion suggestion : SUGGESTIONS) {
            // Every object ends with "},", including the last one, so the array literal has a
            // trailing comma, which JavaScript array literals accept.
            out.append("  {")
                    .append("label:'").append(js(suggestion.label())).append("',")
                    .append("node:'").append(js(suggestion.node())).append("',")
                    .append("description:'").append(js(suggestion.description())).append("',")
                    .append("category:'").append(js(suggestion.category())).append("',")
                    .append("dangerous:").append(suggestion.dangerous())
                    .append("},\n");
        }
        // Closes the array and the statement; with an empty catalogue the output would be just the
        // opening and this line, an empty array.
        out.append("];\n");
        return out.toString();
    }

    /**
     * Factory used only by the SUGGESTIONS initializer, so every stored node goes through
     * normalization exactly once when the class loads.
     */
    private static Suggestion suggestion(String label, String node, String description, String category, boolean dangerous) {
        // Label, description and category are stored as given; only the node is normalized,
        // because only the node is compared in find.
        return new Suggestion(label, ValidationUtil.normalizePermission(node), description, category, dangerous);
    }

    /**
     * Escapes text for a single-quoted JavaScript string. Backslashes must be doubled first: if
     * quotes were escaped first, a later pass would double the backslash just added. For example,
     * "it's" becomes "it\'s", and a lone backslash becomes two. Carriage returns and newlines
     * become \r and \n, so each entry stays on one output line.
     */
    private static String js(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * Immutable value for one catalogue entry; node holds the normalized form, and equality
     * compares all five components.
     */
    public record Suggestion(String label, String node, String description, String category, boolean dangerous) {
    }
}
