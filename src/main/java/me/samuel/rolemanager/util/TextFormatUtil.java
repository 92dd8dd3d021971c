/*
 * Fills chat-style format strings with player and role values by plain text replacement. An empty
 * string is substituted for a missing player, role, field or format.
 */
package me.samuel.rolemanager.util;

import me.samuel.rolemanager.model.Role;

import org.bukkit.entity.Player;

public final class TextFormatUtil {
    private TextFormatUtil() {
    }

    public static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Tokens are replaced in the order listed, so text inserted earlier is scanned by later
     * replacements; for example, a message containing "{world}" ends up holding the world name.
     * "{role}" leaves "{role_display}" alone because its closing brace must follow "role"
     * directly.
     */
    public static String applyPlaceholders(String format, Player player, Role role, String message) {
        String playerName = player == null ? "" : player.getName();
        String uuid = player == null ? "" : player.getUniqueId().toString();
        String world = player == null || player.getWorld() == null ? "" : player.getWorld().getName();
        String prefix = role == null ? "" : valueOrEmpty(role.getPrefix());
        String suffix = role == null ? "" : valueOrEmpty(role.getSuffix());
        String roleId = role == null ? "" : valueOrEmpty(role.getId());
        String roleDisplay = role == null ? "" : valueOrEmpty(role.getDisplayName());
        return valueOrEmpty(format)
                .replace("{player}", playerName)
                .replace("{name}", playerName)
                .replace("{uuid}", uuid)
                .replace("{prefix}", prefix)
                .replace("{suffix}", suffix)
                .replace("{role}", roleId)
                .replace("{role_display}", roleDisplay)
                .replace("{message}", valueOrEmpty(message))
                .replace("{world}", world);
    }
}
