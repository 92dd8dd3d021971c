/*
 * Serves the admin web pages for players: a searchable player list, a per-player role management
 * page and an effective-permissions page, plus POST handlers that change a player's roles. GET
 * handlers build HTML strings from the plugin's role and permission services and pass them to
 * renderer.layout, then context.html. Role-changing POSTs go through mutate, which checks the CSRF
 * token, parses the uuid form field, runs one service call and redirects back with a msg or err
 * query parameter. Lookup and parse failures become redirects that carry the exception message.
 * Every view treats the first role returned by getRoles as the primary role.
 */
package me.samuel.rolemanager.web;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.model.EffectivePermissions;
import me.samuel.rolemanager.model.PlayerProfile;
import me.samuel.rolemanager.model.Role;
import me.samuel.rolemanager.service.SessionService;
import me.samuel.rolemanager.util.HtmlUtil;
import me.samuel.rolemanager.util.TimeUtil;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PlayersController {
    private final RoleManagerPlugin plugin;
    private final HtmlRenderer renderer;

    public PlayersController(RoleManagerPlugin plugin, HtmlRenderer renderer) {
        this.plugin = plugin;
        this.renderer = renderer;
    }

    public void list(WebContext context, SessionService.Session session) throws IOException {
        String q = context.query("q");
        // The sort key is !isOnline, and false orders before true, so online players come first;
        // ties break on display name ignoring case. For example, an online "bob" is listed before
        // an offline "Alice", and an offline "alice" sorts beside an offline "Bob" by letters
        // only.
        List<PlayerProfile> players = plugin.getPlayerRoleService()
            .searchProfiles(q)
            .stream()
            .sorted(Comparator.comparing((PlayerProfile p) -> !plugin.getPlayerRoleService().isOnline(p.getUuid()))
                .thenComparing(this::displayUsername, String.CASE_INSENSITIVE_ORDER))
            .toList();

        StringBuilder rows = new StringBuilder();
        for (PlayerProfile player : players) {
            List<Role> roles = plugin.getPlayerRoleService().getRoles(player.getUuid());
            // The first role in the service's list is shown as primary; an empty list yields null,
            // which the Primary cell renders as "No role".
            Role primary = roles.isEmpty() ? null : roles.get(0);
            // Effective permissions are calculated once per listed row, so the cost of this page
            // grows with the number of search results.
            EffectivePermissions effective = plugin.getPermissionService().calculate(player.getUuid());
            // The UUID goes unescaped into the code cell and the action links because its string
            // form holds only hex digits and dashes; the username goes through HtmlUtil.escape.
            rows.append("<tr>")
                .append("<td>").append(HtmlUtil.escape(displayUsername(player))).append("</td>")
                .append("<td><code>").append(player.getUuid()).append("</code></td>")
                .append("<td>").append(renderer.badge(plugin.getPlayerRoleService().isOnline(player.getUuid()) ? "Online" : "Offline", plugin.getPlayerRoleService().isOnline(player.getUuid()) ? "success" : "muted")).append("</td>")
                .append("<td>").append(roleBadges(roles)).append("</td>")
                .append("<td>").append(primary == null ? "<span class=\"muted\">No role</span>" : HtmlUtil.escape(primary.getId())).append("</td>")
                .append("<td>").append(effective.countAllowed()).append(" / ").append(effective.countDenied()).append("</td>")
                .append("<td>").append(TimeUtil.format(player.getLastSeen())).append("</td>")
                .append("<td><a class=\"btn btn-sm\" href=\"/players/manage?uuid=").append(player.getUuid()).append("\">Manage</a> ")
                .append("<a class=\"btn btn-sm\" href=\"/players/permissions?uuid=").append(player.getUuid()).append("\">Permissions</a></td>")
                .append("</tr>");
        }

        // The search term is written back into the input through HtmlUtil.attr, so the box keeps
        // its value after a search. With no rows, a single placeholder cell spanning 8 columns
        // matches the 8 header cells.
        String body = context.messageHtml()
            + "<section class=\"card\">"
            + "<div class=\"row space\"><div><h2>Players</h2><p class=\"muted\">Search known players and manage assigned roles.</p></div></div>"
            + "<form method=\"get\" action=\"/players\" class=\"row\">"
            + "<input name=\"q\" value=\"" + HtmlUtil.attr(q) + "\" placeholder=\"Search by username or UUID\"><button class=\"btn\">Search</button>"
            + "<a class=\"btn btn-secondary\" href=\"/players\">Clear</a>"
            + "</form></section>"
            + "<section class=\"card\"><div class=\"table-wrap\"><table><thead><tr><th>Username</th><th>UUID</th><th>Status</th><th>Roles</th><th>Primary</th><th>Allow / Deny</th><th>Last Seen</th><th>Actions</th></tr></thead>"
            + "<tbody>" + (rows.isEmpty() ? "<tr><td colspan=\"8\">" + renderer.empty("No players found.") + "</td></tr>" : rows) + "</tbody></table></div></section>";
        context.html(renderer.layout("Players", "players", session, body));
    }

    public void manage(WebContext context, SessionService.Session session) throws IOException {
        PlayerProfile player;
        try {
            // profile throws on both a malformed UUID and an unknown player, so either case sends
            // the user back to the list with the message in err.
            player = profile(context.query("uuid"));
        } catch (RuntimeException exception) {
            context.redirect("/players?err=" + HtmlUtil.url(exception.getMessage()));
            return;
        }
        List<Role> roles = plugin.getPlayerRoleService().getRoles(player.getUuid());
        Role primary = roles.isEmpty() ? null : roles.get(0);
        // Each assigned role gets its own Remove form carrying the CSRF token, the player UUID and
        // that role's id, so one click removes one role.
        StringBuilder assigned = new StringBuilder();
        for (Role role : roles) {
            assigned.append("<tr><td>").append(HtmlUtil.escape(role.getId())).append("</td>")
                .append("<td>").append(HtmlUtil.escape(role.getDisplayName())).append("</td>")
                .append("<td>").append(role.getPriority()).append("</td>")
                .append("<td>").append(primary != null && primary.getId().equals(role.getId()) ? renderer.badge("Primary", "info") : "").append("</td>")
                .append("<td><form method=\"post\" action=\"/players/remove-role\"><input type=\"hidden\" name=\"_csrf\" value=\"").append(renderer.csrf(session)).append("\">")
                .append("<input type=\"hidden\" name=\"uuid\" value=\"").append(player.getUuid()).append("\">")
                .append("<input type=\"hidden\" name=\"role_id\" value=\"").append(HtmlUtil.attr(role.getId())).append("\">")
                .append("<button class=\"btn btn-danger btn-sm\">Remove</button></form></td></tr>");
        }
        // The Add Role dropdown offers only roles the player lacks, matched by id. If every role
        // is already assigned, the section shows an empty-state notice instead of a form.
        StringBuilder options = new StringBuilder();
        for (Role role : plugin.getRoleService().getAllRoles()) {
            boolean hasRole = roles.stream().anyMatch(value -> value.getId().equals(role.getId()));
            if (!hasRole) {
                options.append("<option value=\"").append(HtmlUtil.attr(role.getId())).append("\">")
                    .append(HtmlUtil.escape(role.getDisplayName())).append(" (").append(HtmlUtil.escape(role.getId())).append(")</option>");
            }
        }
        EffectivePermissions effective = plugin.getPermissionService().calculate(player.getUuid());
        // Every POST form on this page embeds renderer.csrf(session), because mutate and refresh
        // reject requests that fail validateCsrf. The Set Single Role dropdown lists all roles
        // with the current primary preselected.
        String body = context.messageHtml()
            + "<section class=\"card\"><div class=\"row space\"><div><h2>" + HtmlUtil.escape(displayUsername(player)) + "</h2><p class=\"muted\"><code>" + player.getUuid() + "</code></p></div><a class=\"btn\" href=\"/players\">Back</a></div>"
            + "<div class=\"grid\"><div><div class=\"muted\">Status</div><strong>" + (plugin.getPlayerRoleService().isOnline(player.getUuid()) ? "Online" : "Offline") + "</strong></div>"
            + "<div><div class=\"muted\">Primary Role</div><strong>" + (primary == null ? "None" : HtmlUtil.escape(primary.getId())) + "</strong></div>"
            + "<div><div class=\"muted\">Effective Permissions</div><strong>" + effective.countAllowed() + " allowed / " + effective.countDenied() + " denied</strong></div></div></section>"
            + "<section class=\"card\"><h2>Add Role</h2>"
            + (options.isEmpty() ? renderer.empty("Every available role is already assigned to this player.") :
                "<form method=\"post\" action=\"/players/add-role\" class=\"row\"><input type=\"hidden\" name=\"_csrf\" value=\"" + renderer.csrf(session) + "\"><input type=\"hidden\" name=\"uuid\" value=\"" + player.getUuid() + "\"><select name=\"role_id\">" + options + "</select><button class=\"btn btn-success\">Add Role</button></form>")
            + "</section>"
            + "<section class=\"card\"><h2>Set Single Role</h2>"
            + "<form method=\"post\" action=\"/players/set-role\" class=\"row\"><input type=\"hidden\" name=\"_csrf\" value=\"" + renderer.csrf(session) + "\"><input type=\"hidden\" name=\"uuid\" value=\"" + player.getUuid() + "\"><select name=\"role_id\">"
            + roleOptions(primary)
            + "</select><button class=\"btn btn-warning\">Replace Roles</button></form>"
            + "<p class=\"muted\">This matches /rm user " + HtmlUtil.escape(displayUsername(player)) + " set &lt;role&gt;.</p>"
            + "</section>"
            + "<section class=\"card\"><h2>Current Roles</h2><div class=\"table-wrap\"><table><thead><tr><th>Role ID</th><th>Display</th><th>Priority</th><th>Primary</th><th>Action</th></tr></thead>"
            + "<tbody>" + (assigned.isEmpty() ? "<tr><td colspan=\"5\">" + renderer.empty("No roles assigned.") + "</td></tr>" : assigned) + "</tbody></table></div>"
            + "<div class=\"row\"><form method=\"post\" action=\"/players/clear-roles\"><input type=\"hidden\" name=\"_csrf\" value=\"" + renderer.csrf(session) + "\"><input type=\"hidden\" name=\"uuid\" value=\"" + player.getUuid() + "\"><button class=\"btn btn-danger delete-confirm\" data-msg=\"Clear all roles for " + HtmlUtil.attr(displayUsername(player)) + "?\">Clear All Roles</button></form>"
            + "<form method=\"post\" action=\"/players/refresh-permissions\"><input type=\"hidden\" name=\"_csrf\" value=\"" + renderer.csrf(session) + "\"><input type=\"hidden\" name=\"uuid\" value=\"" + player.getUuid() + "\"><button class=\"btn\">Refresh Permissions</button></form>"
            + "<a class=\"btn\" href=\"/players/permissions?uuid=" + player.getUuid() + "\">View Effective Permissions</a></div></section>";
        context.html(renderer.layout("Manage Player", "players", session, body));
    }

    public void addRole(WebContext context, SessionService.Session session) throws IOException {
        // role_id is read inside the lambda, so it is fetched only after the CSRF check and the
        // UUID parse in mutate have passed. actor records the change as "web:" plus the session
        // username.
        mutate(context, session, uuid -> plugin.getPlayerRoleService().addRole(uuid, context.form("role_id"), actor(session)), "Role added successfully");
    }

    public void setRole(WebContext context, SessionService.Session session) throws IOException {
        // Replaces the player's roles with the chosen one through the service's setRole, using the
        // same CSRF check, redirects and error handling as the other mutations.
        mutate(context, session, uuid -> plugin.getPlayerRoleService().setRole(uuid, context.form("role_id"), actor(session)), "Role set successfully");
    }

    public void removeRole(WebContext context, SessionService.Session session) throws IOException {
        mutate(context, session, uuid -> plugin.getPlayerRoleService().removeRole(uuid, context.form("role_id"), actor(session)), "Role removed");
    }

    public void clearRoles(WebContext context, SessionService.Session session) throws IOException {
        // Needs no role_id; only the uuid field is used.
        mutate(context, session, uuid -> plugin.getPlayerRoleService().clearRoles(uuid, actor(session)), "Roles cleared");
    }

    /**
     * Does not use mutate, so any failure, even after the UUID parsed, redirects to the player
     * list rather than back to the manage page. A successful refresh is written to the audit log
     * before the redirect.
     */
    public void refresh(WebContext context, SessionService.Session session) throws IOException {
        if (!context.validateCsrf(session)) {
            context.redirect("/players?err=" + HtmlUtil.url("Invalid CSRF token"));
            return;
        }
        try {
            UUID uuid = uuid(context.form("uuid"));
            plugin.refreshPlayer(uuid);
            plugin.getAuditService().log(actor(session), "PLAYER_PERMISSIONS_REFRESHED", "Refreshed player " + uuid);
            context.redirect("/players/manage?uuid=" + uuid + "&msg=" + HtmlUtil.url("Permissions refreshed"));
        } catch (RuntimeException exception) {
            context.redirect("/players?err=" + HtmlUtil.url(exception.getMessage()));
        }
    }

    public void permissions(WebContext context, SessionService.Session session) throws IOException {
        PlayerProfile player;
        try {
            player = profile(context.query("uuid"));
        } catch (RuntimeException exception) {
            context.redirect("/players?err=" + HtmlUtil.url(exception.getMessage()));
            return;
        }
        EffectivePermissions effective = plugin.getPermissionService().calculate(player.getUuid());
        // perm is optional; when it is null or blank, permissionCheckHtml returns an empty string
        // and no check result is shown.
        String check = context.query("perm");
        String checkHtml = permissionCheckHtml(player, effective, check);
        // Values passed to stat are raw because stat escapes both the label and the value. A
        // last-refresh time of zero or less is shown as "never".
        String body = context.messageHtml()
            + "<section class=\"card\"><div class=\"row space\"><div><h2>Effective Permissions</h2><p class=\"muted\">" + HtmlUtil.escape(displayUsername(player)) + " under " + HtmlUtil.escape(plugin.getConfigManager().getPermissionConflictMode().getConfigValue()) + "</p></div><a class=\"btn\" href=\"/players/manage?uuid=" + player.getUuid() + "\">Back</a></div>"
            + "<div class=\"alert alert-warning\">Actual command behavior still depends on the exact node checked by the command. Bukkit does not automatically expand bare * for arbitrary nodes, so RoleManager expands known wildcard nodes when enabled.</div>"
            + "<div class=\"grid\">"
            + stat("UUID", player.getUuid().toString())
            + stat("Assigned Roles", effective.getAssignedRoleIds().isEmpty() ? "none" : String.join(", ", effective.getAssignedRoleIds()))
            + stat("Primary Role", effective.getPrimaryRoleId().isBlank() ? "none" : effective.getPrimaryRoleId())
            + stat("Attachment Active", yesNo(effective.isAttachmentActive()))
            + stat("Allowed / Denied", effective.countAllowed() + " / " + effective.countDenied())
            + stat("Wildcard Expansion", yesNo(effective.isWildcardExpansionEnabled()))
            + stat("* Found", yesNo(effective.isWildcardFound()))
            + stat("Known Expanded", yesNo(effective.isKnownPermissionsExpanded()))
            + stat("Owner Grant", yesNo(effective.isOwnerGrantApplied()))
            + stat("Command Restrictions", plugin.getConfigManager().isCommandRestrictionsEnabled() ? plugin.getConfigManager().getCommandRestrictionMode() : "disabled")
            + stat("Owner Bypass", yesNo(plugin.getConfigManager().isOwnerCommandBypassEnabled()))
            + stat("Last Refresh", effective.getLastRefreshTime() <= 0 ? "never" : TimeUtil.format(effective.getLastRefreshTime()))
            + "</div></section>"
            + "<section class=\"card\"><h2>Check Permission</h2><form method=\"get\" action=\"/players/permissions\" class=\"row\"><input type=\"hidden\" name=\"uuid\" value=\"" + player.getUuid() + "\"><input name=\"perm\" value=\"" + HtmlUtil.attr(check) + "\" placeholder=\"minecraft.command.gamemode\"><button class=\"btn\">Check</button></form>"
            + checkHtml
            + "</section>"
            + "<div class=\"permission-grid\">"
            + effectiveSection("CAN DO", effective.getAllowedPermissions(), true, effective)
            + effectiveSection("CANNOT DO", effective.getDeniedPermissions(), false, effective)
            + "</div>";
        context.html(renderer.layout("Player Permissions", "players", session, body));
    }

    /**
     * uuid starts as null so the catch can tell where the failure came from. A failed parse sends
     * the user to /players, while a failed action returns to that player's manage page with err
     * set. Only RuntimeException is caught, so an IOException from a redirect propagates to the
     * caller.
     */
    private void mutate(WebContext context, SessionService.Session session, Consumer<UUID> action, String message) throws IOException {
        if (!context.validateCsrf(session)) {
            context.redirect("/players?err=" + HtmlUtil.url("Invalid CSRF token"));
            return;
        }
        UUID uuid = null;
        try {
            uuid = uuid(context.form("uuid"));
            action.accept(uuid);
            context.redirect("/players/manage?uuid=" + uuid + "&msg=" + HtmlUtil.url(message));
        } catch (RuntimeException exception) {
            if (uuid == null) {
                context.redirect("/players?err=" + HtmlUtil.url(exception.getMessage()));
            } else {
                context.redirect("/players/manage?uuid=" + uuid + "&err=" + HtmlUtil.url(exception.getMessage()));
            }
        }
    }

    /**
     * Each row shows the permission and the contributor text stored under the same key in
     * getContributors. An empty set renders a single placeholder row spanning both columns.
     */
    private String effectiveSection(String title, Iterable<String> permissions, boolean allow, EffectivePermissions effective) {
        StringBuilder rows = new StringBuilder();
        for (String permission : permissions) {
            rows.append("<tr><td><code>").append(HtmlUtil.escape(permission)).append("</code></td>")
                .append("<td>").append(HtmlUtil.escape(effective.getContributors().get(permission))).append("</td></tr>");
        }
        return "<section class=\"card permission-card permission-card-" + (allow ? "allow" : "deny") + "\"><h2>" + title + "</h2><div class=\"table-wrap\"><table><thead><tr><th>Permission</th><th>Source</th></tr></thead><tbody>"
            + (rows.isEmpty() ? "<tr><td colspan=\"2\">" + renderer.empty("No RoleManager permissions apply here.") + "</td></tr>" : rows)
            + "</tbody></table></div></section>";
    }

    private String permissionCheckHtml(PlayerProfile player, EffectivePermissions effective, String rawPermission) {
        if (rawPermission == null || rawPermission.isBlank()) {
            return "";
        }
        // Input is trimmed and lowercased before an exact map lookup. For example, "
        // Minecraft.Command.Gamemode " looks up "minecraft.command.gamemode". No wildcard matching
        // happens here, so a node covered only by a wildcard reports "not set".
        String permission = rawPermission.trim().toLowerCase();
        Boolean finalValue = effective.getPermissions().get(permission);
        // Bukkit.getPlayer runs through plugin.callSync with null as the fallback; a null result
        // is shown as "offline", otherwise Bukkit's own hasPermission answer is shown beside the
        // RoleManager value.
        Player online = plugin.callSync(() -> Bukkit.getPlayer(player.getUuid()), null);
        String bukkit = online == null ? "offline" : String.valueOf(online.hasPermission(permission));
        String source = finalValue == null ? "No exact final RoleManager entry" : effective.getContributors().get(permission);
        // A three-way result: a missing entry gives "not set" with the muted style, true gives
        // ALLOW with success, and false gives DENY with danger.
        String result = finalValue == null ? "not set" : finalValue ? "ALLOW" : "DENY";
        String style = finalValue == null ? "muted" : finalValue ? "success" : "danger";
        return "<div class=\"preview mt\"><div class=\"row\"><span class=\"badge badge-" + style + "\">" + HtmlUtil.escape(result) + "</span><code>" + HtmlUtil.escape(permission) + "</code></div>"
            + "<p><strong>Source:</strong> " + HtmlUtil.escape(source) + "</p>"
            + "<p><strong>Bukkit player.hasPermission:</strong> " + HtmlUtil.escape(bukkit) + "</p></div>";
    }

    private String stat(String label, String value) {
        return "<div class=\"preview\"><div class=\"muted\">" + HtmlUtil.escape(label) + "</div><strong>" + HtmlUtil.escape(value) + "</strong></div>";
    }

    private String yesNo(boolean value) {
        return value ? "yes" : "no";
    }

    /**
     * Unlike the Add Role options, this lists every role and marks the one whose id equals the
     * selected role's id; a null selection leaves no option preselected.
     */
    private String roleOptions(Role selected) {
        StringBuilder options = new StringBuilder();
        for (Role role : plugin.getRoleService().getAllRoles()) {
            options.append("<option value=\"").append(HtmlUtil.attr(role.getId())).append("\"")
                .append(selected != null && selected.getId().equals(role.getId()) ? " selected" : "")
                .append(">").append(HtmlUtil.escape(role.getDisplayName()))
                .append(" (").append(HtmlUtil.escape(role.getId())).append(")</option>");
        }
        return options.toString();
    }

    /**
     * The UUID parse happens first, so a malformed value fails with "Invalid UUID." before any
     * lookup; a well-formed but unknown UUID fails with "Player not found."
     */
    private PlayerProfile profile(String value) {
        PlayerProfile profile = plugin.getPlayerRoleService().getProfile(uuid(value));
        if (profile == null) {
            throw new IllegalArgumentException("Player not found.");
        }
        return profile;
    }

    /**
     * Only IllegalArgumentException from UUID.fromString is rethrown, with the short message that
     * ends up in the redirect's err parameter.
     */
    private UUID uuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Invalid UUID.");
        }
    }

    /**
     * Default roles get the warning badge style and all other roles get info, so default
     * assignments stand out in the list.
     */
    private String roleBadges(List<Role> roles) {
        if (roles.isEmpty()) {
            return "<span class=\"muted\">No roles</span>";
        }
        StringBuilder badges = new StringBuilder();
        for (Role role : roles) {
            badges.append(renderer.badge(role.getId(), role.isDefaultRole() ? "warning" : "info"));
        }
        return badges.toString();
    }

    /**
     * Falls back to the UUID string when the username is null or blank, and to "Unknown player"
     * only when the profile itself is null.
     */
    private String displayUsername(PlayerProfile player) {
        if (player == null || player.getUsername() == null || player.getUsername().isBlank()) {
            return player == null ? "Unknown player" : player.getUuid().toString();
        }
        return player.getUsername();
    }

    /**
     * The "web:" prefix marks changes made through this interface in the service calls and audit
     * entries that receive this actor string.
     */
    private String actor(SessionService.Session session) {
        return "web:" + session.getUsername();
    }
}
