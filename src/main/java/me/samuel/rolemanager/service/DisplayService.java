/*
 * Renders a player's primary role into chat lines, join and leave messages, a scoreboard-team
 * nametag and a tab-list name. Each output looks up the primary role, checks a config toggle and
 * the role's own show flag, and formats a configured pattern through FormatService. When a check
 * fails, it falls back to plain output or clears the styling. Nametags use one team per player on
 * the main scoreboard, named from the UUID, so refresh and cleanup always find the same team.
 */
package me.samuel.rolemanager.service;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.model.Role;
import me.samuel.rolemanager.util.ColorUtil;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class DisplayService {
    private final RoleManagerPlugin plugin;
    private final PlayerRoleService playerRoleService;
    private final FormatService formatService;

    public DisplayService(RoleManagerPlugin plugin, PlayerRoleService playerRoleService, FormatService formatService) {
        this.plugin = plugin;
        this.playerRoleService = playerRoleService;
        this.formatService = formatService;
    }

    public void refreshPlayer(Player player) {
        if (player == null) return;
        // Off the main thread, the refresh is rescheduled onto it, and this call returns before
        // the refresh has run.
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> refreshPlayer(player));
            return;
        }

        Role role = playerRoleService.getPrimaryRole(player.getUniqueId());
        refreshNametag(player, role);
        refreshTab(player, role);
    }

    public void refreshAll() {
        for (Player player : Bukkit.getOnlinePlayers()) refreshPlayer(player);
    }

    public void refreshPlayer(UUID uuid) {
        Player player = Bukkit.getPlayer(uuid);
        if (player != null) refreshPlayer(player);
    }

    public void resetPlayer(Player player) {
        cleanupRoleTeam(player);
    }

    /**
     * Unlike refreshPlayer, applyNametag and applyTabName do not switch threads themselves.
     */
    public void applyNametag(Player player) {
        if (player == null) return;
        refreshNametag(player, playerRoleService.getPrimaryRole(player.getUniqueId()));
    }

    public void applyTabName(Player player) {
        if (player == null) return;
        refreshTab(player, playerRoleService.getPrimaryRole(player.getUniqueId()));
    }
    /**
     * Role fields become empty strings, and the colors fall back to the config defaults, when the
     * player has no primary role. Preview entries are added only if the player is online.
     */
    public Map<String, String> getDisplayData(UUID uuid) {
        Map<String, String> data = new LinkedHashMap<>();
        Player player = Bukkit.getPlayer(uuid);
        Role role = playerRoleService.getPrimaryRole(uuid);

        data.put("role", role == null ? "" : role.getId());
        data.put("role_display", role == null ? "" : role.getDisplayName());
        data.put("prefix", role == null ? "" : role.getPrefix());
        data.put("suffix", role == null ? "" : role.getSuffix());
        data.put("name_color", role == null ? plugin.getConfigManager().getDefaultNameColor() : role.getNameColor());
        data.put("chat_color", role == null ? plugin.getConfigManager().getDefaultChatColor() : role.getChatColor());

        if (player != null) {
            data.put("chat_preview", chatLine(player, "Hello from RoleManager"));
            data.put("nametag_preview", formatService.format(plugin.getConfigManager().getNametagFormat(), player, role, ""));
            data.put("tab_preview", formatService.format(plugin.getConfigManager().getTabFormat(), player, role, ""));
        }
        return data;
    }

    public void cleanupRoleTeam(Player player) {
        if (player == null) return;
        Scoreboard board = Bukkit.getScoreboardManager() == null ? null : Bukkit.getScoreboardManager().getMainScoreboard();
        if (board == null) return;
        Team team = board.getTeam(teamName(player.getUniqueId()));
        if (team != null) {
            // An IllegalStateException from the unregister call is ignored. Either way, the list
            // name is reset to the plain player name.
            try { team.unregister(); } catch (IllegalStateException ignored) {}
        }
        player.setPlayerListName(player.getName());
    }

    public void resetAll() {
        for (Player player : Bukkit.getOnlinePlayers()) cleanupRoleTeam(player);
    }

    public String chatLine(Player player, String message) {
        Role role = playerRoleService.getPrimaryRole(player.getUniqueId());
        // Without a primary role, or when the role hides itself in chat, formats the fixed pattern
        // "{name}&7: {message}" with no role.
        if (role != null && role.isShowInChat()) {
            return formatService.format(plugin.getConfigManager().getChatFormat(), player, role, message);
        }
        return formatService.format("{name}&7: {message}", player, null, message);
    }

    public String joinMessage(Player player) {
        Role role = playerRoleService.getPrimaryRole(player.getUniqueId());
        if (role != null && role.isShowInJoinLeave()) return formatService.format(plugin.getConfigManager().getJoinFormat(), player, role, "");
        // Returns null when no role-based join message applies.
        return null;
    }

    public String leaveMessage(Player player) {
        Role role = playerRoleService.getPrimaryRole(player.getUniqueId());
        if (role != null && role.isShowInJoinLeave()) return formatService.format(plugin.getConfigManager().getLeaveFormat(), player, role, "");
        // Returns null when no role-based leave message applies.
        return null;
    }

    private void refreshNametag(Player player, Role role) {
        Scoreboard board = Bukkit.getScoreboardManager() == null ? null : Bukkit.getScoreboardManager().getMainScoreboard();
        if (board == null) return;
        Team team = board.getTeam(teamName(player.getUniqueId()));

        // The team is removed when formatting is off, the player has no primary role, or the role
        // hides nametags, so an old prefix does not linger.
        if (!plugin.getConfigManager().isNametagFormatting() || role == null || !role.isShowInNametag()) {
            if (team != null) team.unregister();
            return;
        }

        // The team is created lazily, and hasEntry stops the name being added again on every
        // refresh.
        if (team == null) team = board.registerNewTeam(teamName(player.getUniqueId()));
        if (!team.hasEntry(player.getName())) team.addEntry(player.getName());

        String formatted = formatService.format(plugin.getConfigManager().getNametagFormat(), player, role, "");
        // The formatted text is cut at the player's name, because the scoreboard draws the name
        // itself between the team prefix and the suffix.
        String visible = splitAroundName(formatted, player.getName(), true);
        String suffix = splitAroundName(formatted, player.getName(), false);
        try {
            // Prefix and suffix are cut by ColorUtil.limit to 64. Scoreboard API errors are logged
            // instead of thrown.
            team.setPrefix(ColorUtil.limit(visible, 64));
            team.setSuffix(ColorUtil.limit(suffix, 64));
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.ALWAYS);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("Failed to update nametag for " + player.getName() + ": " + exception.getMessage());
        }
    }

    private void refreshTab(Player player, Role role) {
        if (!plugin.getConfigManager().isTabFormatting() || role == null || !role.isShowInTab()) {
            player.setPlayerListName(player.getName());
            return;
        }

        String formatted = formatService.format(plugin.getConfigManager().getTabFormat(), player, role, "");
        // Tab names are cut by ColorUtil.limit to 128.
        player.setPlayerListName(ColorUtil.limit(formatted, 128));
    }

    /**
     * Visibility is tested on the color-stripped text, and the cut is made on the raw text.
     * Example: "§c[Admin] Steve" with name "Steve" gives raw index 10, prefix "§c[Admin] " and
     * suffix "". When the name is not visible at all, the whole text plus a space becomes the
     * prefix and the suffix is empty.
     */
    private String splitAroundName(String formatted, String name, boolean prefix) {
        String stripped = ChatColor.stripColor(formatted);
        int visibleIndex = stripped == null ? -1 : stripped.indexOf(name);
        if (visibleIndex < 0) return prefix ? formatted + " " : "";
        // The name can be visible yet missing from the raw text when color codes sit inside it.
        int rawIndex = formatted.indexOf(name);
        // Both parts come back empty here, so the nametag shows only the bare name.
        if (rawIndex < 0) return "";
        return prefix ? formatted.substring(0, rawIndex) : formatted.substring(rawIndex + name.length());
    }

    private String teamName(UUID uuid) {
        // Takes the first 12 hex digits of the dash-free UUID, giving a 15-character name.
        return "rm_" + uuid.toString().replace("-", "").substring(0, 12);
    }
}
