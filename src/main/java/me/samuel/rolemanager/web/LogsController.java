/*
 * Serves the audit log page. It reads the actor, action and q query parameters and asks the audit
 * service for matching entries. The entries become table rows under a filter form that repeats the
 * current values, and the body is wrapped in the shared layout with the Logs link marked active.
 */
package me.samuel.rolemanager.web;

import java.io.IOException;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.model.AuditLogEntry;
import me.samuel.rolemanager.service.SessionService;
import me.samuel.rolemanager.util.HtmlUtil;
import me.samuel.rolemanager.util.TimeUtil;

/**
 * Renders audit log pages.
 */
public class LogsController {
    private final RoleManagerPlugin plugin;
    private final HtmlRenderer renderer;

    public LogsController(RoleManagerPlugin plugin, HtmlRenderer renderer) {
        this.plugin = plugin;
        this.renderer = renderer;
    }

    /**
     * The filter form uses GET, so the three values arrive as query parameters and a filtered view
     * can be reloaded or bookmarked.
     */
    public void logs(WebContext context, SessionService.Session session) throws IOException {
        String actor = context.query("actor");
        String action = context.query("action");
        String q = context.query("q");
        StringBuilder rows = new StringBuilder();
        for (AuditLogEntry entry : plugin.getAuditService().search(actor, action, q, 200)) {
            // Actor, action and details are escaped as element text; the timestamp is formatted by
            // TimeUtil and appended as returned.
            rows.append("<tr><td>").append(TimeUtil.format(entry.getTimestamp()))
                    .append("</td><td>").append(HtmlUtil.escape(entry.getActor()))
                    .append("</td><td>").append(HtmlUtil.escape(entry.getAction()))
                    .append("</td><td>").append(HtmlUtil.escape(entry.getDetails())).append("</td></tr>");
        }
        // Each input is refilled with its current parameter, so the filter survives a reload, and
        // Clear links to /logs with no parameters. When no entry matched, a single row spanning
        // all four columns shows the empty-state box instead of an empty table body.
        String body = context.messageHtml()
                + "<section class=\"card\"><h2>Audit Logs</h2><form method=\"get\" action=\"/logs\" class=\"form-grid\">"
                + "<label>Actor<input name=\"actor\" value=\"" + HtmlUtil.attr(actor) + "\"></label>"
                + "<label>Action<input name=\"action\" value=\"" + HtmlUtil.attr(action) + "\"></label>"
                + "<label>Search<input name=\"q\" value=\"" + HtmlUtil.attr(q) + "\"></label>"
                + "<div class=\"row\"><button class=\"btn\">Filter</button><a class=\"btn\" href=\"/logs\">Clear</a></div></form></section>"
                + "<section class=\"card\"><div class=\"table-wrap\"><table><thead><tr><th>Timestamp</th><th>Actor</th><th>Action</th><th>Details</th></tr></thead><tbody>"
                + (rows.isEmpty() ? "<tr><td colspan=\"4\">" + renderer.empty("No audit log entries found.") + "</td></tr>" : rows)
                + "</tbody></table></div></section>";
        context.html(renderer.layout("Logs", "logs", session, body));
    }
}
