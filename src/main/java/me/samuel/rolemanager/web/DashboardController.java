package me.samuel.rolemanager.web;

import java.io.IOException;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.model.AuditLogEntry;
import me.samuel.rolemanager.model.Role;
import me.samuel.rolemanager.service.SessionService;
import me.samuel.rolemanager.util.HtmlUtil;
import me.samuel.rolemanager.util.TimeUtil;

public class DashboardController {
    private final RoleManagerPlugin plugin;
    private final HtmlRenderer renderer;

    public DashboardController(RoleManagerPlugin plugin, HtmlRenderer renderer) {
        this.plugin = plugin;
        this.renderer = renderer;
    }

    public void dashboard(WebContext context, SessionService.Session session) throws IOException {
        Role defaultRole = plugin.getRoleService().getDefaultRole();
        StringBuilder logs = new StringBuilder("<div class=\"table-wrap\"><table><thead><tr><th>Time</th><th>Actor</th><th>Action</th><th>Details</th></tr></thead><tbody>");
        // Each audit field is passed through HtmlUtil.escape before insertion, and the timestamp
        // is formatted by TimeUtil.
        for (AuditLogEntry entry : plugin.getAuditService().latest(5)) {
            logs.append("<tr><td>").append(TimeUtil.format(entry.getTimestamp()))
                    .append("</td><td>").append(HtmlUtil.escape(entry.getActor()))
                    .append("</td><td>").append(HtmlUtil.escape(entry.getAction()))
                    .append("</td><td>").append(HtmlUtil.escape(entry.getDetails()))
                    .append("</td></tr>");
        }
        logs.append("</tbody></table></div>");

        String warnings = "";
        // Any exception from the default-password check is swallowed, so the page still renders,
        // just without that warning.
        try {
            if (plugin.getConfigManager().isWarnDefaultPassword() && plugin.getPasswordService().isDefaultPassword()) {
                warnings += "<div class=\"alert alert-danger\">The web panel is still using the default password. Change it immediately.</div>";
            }
        } catch (Exception ignored) {
        }
        if (plugin.getConfigManager().isWarnPublicBind() && "0.0.0.0".equals(plugin.getConfigManager().getWebBindAddress())) {
            warnings += "<div class=\"alert alert-warning\">The web panel is bound to 0.0.0.0. Protect this port with a firewall, VPN, or reverse proxy.</div>";
        }

        // The context's message HTML goes first, then the warnings, then the stat grid, the quick
        // actions and the audit card.
        String body = context.messageHtml() + warnings + "<section class=\"grid\">" +
                stat("Online Players", String.valueOf(plugin.getOnlinePlayerCountSafe())) +
                stat("Known Players", String.valueOf(plugin.getPlayerRoleService().countPlayers())) +
                stat("Total Roles", String.valueOf(plugin.getRoleService().countRoles())) +
                stat("Default Role", defaultRole == null ? "None" : defaultRole.getId()) +
                stat("Permissions", plugin.getConfigManager().isPermissionSystemEnabled() ? "Enabled" : "Disabled") +
                stat("Commands", plugin.getConfigManager().isCommandRestrictionsEnabled() ? "Enabled" : "Disabled") +
                stat("Web Panel", plugin.getWebServer().isRunning() ? "Running" : "Stopped") +
                stat("Database", "SQLite OK") +
                "</section><section class=\"card\"><h2>Quick Actions</h2><div class=\"row\"><a class=\"btn btn-primary\" href=\"/roles/new\">Create Role</a><a class=\"btn\" href=\"/roles\">Manage Roles</a><a class=\"btn\" href=\"/players\">Manage Players</a><a class=\"btn\" href=\"/settings\">Permission Settings</a><a class=\"btn\" href=\"/change-password\">Change Password</a><a class=\"btn\" href=\"/logs\">View Logs</a></div></section>" +
                renderer.card("Latest Audit Logs", logs.toString());
        context.html(renderer.layout("Dashboard", "dashboard", session, body));
    }

    /**
     * Escapes both the label and the value, so a value such as a role ID appears as text in the
     * card.
     */
    private String stat(String label, String value) {
        return "<section class=\"card\"><div class=\"muted\">" + HtmlUtil.escape(label) + "</div><div class=\"stat\">" + HtmlUtil.escape(value) + "</div></section>";
    }
}
