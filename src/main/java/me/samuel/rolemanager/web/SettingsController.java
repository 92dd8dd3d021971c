/*
 * Renders and processes the web panel's settings page and default-role page. The GET handlers
 * build HTML by string concatenation, fill every input from the current ConfigManager values and
 * embed a CSRF token from the shared renderer; settingsGet assembles its page from the private
 * field builders through section. The POST handlers check the CSRF token first, write form values
 * back through ConfigManager or the role services and end with a redirect. That redirect's msg or
 * err query parameter carries the outcome, which context.messageHtml shows on the next GET.
 * Changes made here are attributed to a "web:"-prefixed username in audit and role-service calls.
 */
package me.samuel.rolemanager.web;

import java.io.IOException;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.model.Role;
import me.samuel.rolemanager.service.SessionService.Session;
import me.samuel.rolemanager.util.HtmlUtil;

/**
 * Holds no per-request state: every value it shows or saves is read from or written to the
 * plugin's services at call time.
 */
public class SettingsController {
    private final RoleManagerPlugin plugin;
    private final HtmlRenderer renderer;

    public SettingsController(RoleManagerPlugin plugin, HtmlRenderer renderer) {
        this.plugin = plugin;
        this.renderer = renderer;
    }

    /**
     * Sections appear in a fixed order: web, display, permissions, commands, colors, then a static
     * security card. Every field sits inside one form that posts to /settings, so one submit sends
     * all of them together with the hidden _csrf token that settingsPost checks.
     */
    public void settingsGet(WebContext context, Session session) throws IOException {
        String body = context.messageHtml() + "<form method=\"post\" action=\"/settings\" class=\"stack\"><input type=\"hidden\" name=\"_csrf\" value=\"" + renderer.csrf(session) + "\">" + section("Web Panel", webFields()) + section("Display", displayFields()) + section("Permissions", permissionFields()) + section("Command Restrictions", commandFields()) + section("Colors", colorFields()) + "<section class=\"card\"><h2>Security</h2><p class=\"muted\">No built-in HTTPS is provided. Use a firewall, VPN, or reverse proxy before exposing the panel.</p><a class=\"btn btn-warning\" href=\"/change-password\">Change Password</a></section><button class=\"btn btn-primary\" type=\"submit\">Save Settings</button></form>";
        context.html(renderer.layout("Settings", "settings", session, body));
    }

    /**
     * Treats the submission as the complete settings set. Each setter receives whatever form or
     * formBool returns for its field, so an old value is not kept when a field is missing.
     * Browsers leave unchecked checkboxes out of the request, so a cleared box reaches formBool as
     * an absent name.
     */
    public void settingsPost(WebContext context, Session session) throws IOException {
        // The check runs before any setter, so a request with a bad or missing token changes
        // nothing and returns right after the redirect.
        if (!context.validateCsrf(session)) {
            context.redirect("/settings?err=" + HtmlUtil.url("Invalid CSRF token")); return;
        }
        plugin.getConfigManager().setWebEnabled(context.formBool("web_enabled"));
        // The bind address and port are only stored here. WebServer reads them when it starts,
        // which is why the final message asks for a restart or reload.
        plugin.getConfigManager().setWebBindAddress(context.form("bind_address"));
        // Unparseable input falls back to a fixed default, not to the current value. For example,
        // a blank port becomes 8867 and a blank timeout becomes 30.
        plugin.getConfigManager().setWebPort(number(context.form("port"), 8867));
        plugin.getConfigManager().setSessionTimeoutMinutes(number(context.form("session_timeout"), 30));
        plugin.getConfigManager().setChatFormatting(context.formBool("chat_formatting"));
        plugin.getConfigManager().setNametagFormatting(context.formBool("nametag_formatting"));
        plugin.getConfigManager().setTabFormatting(context.formBool("tab_formatting"));
        plugin.getConfigManager().setJoinLeaveFormatting(context.formBool("join_leave_formatting"));
        plugin.getConfigManager().setPermissionSystemEnabled(context.formBool("permissions_enabled"));
        plugin.getConfigManager().setPermissionConflictMode(context.form("conflict_mode"));
        plugin.getConfigManager().setWildcardExpansionEnabled(context.formBool("wildcard_expansion"));
        plugin.getConfigManager().setOwnerGrantsAllKnownPermissions(context.formBool("owner_grants_all_known"));
        plugin.getConfigManager().setOwnerOpSyncEnabled(context.formBool("owner_op_sync"));
        plugin.getConfigManager().setOwnerRoleId(context.form("owner_role_id"));
        plugin.getConfigManager().setCommandRestrictionsEnabled(context.formBool("command_restrictions_enabled"));
        plugin.getConfigManager().setCommandRestrictionMode(context.form("command_mode"));
        plugin.getConfigManager().setOwnerCommandBypassEnabled(context.formBool("owner_command_bypass"));
        plugin.getConfigManager().setCommandRestrictionAdminBypassPermission(context.form("admin_bypass_permission"));
        plugin.getConfigManager().setBlockedCommandMessage(context.form("blocked_message"));
        plugin.getConfigManager().setLegacyColors(context.formBool("legacy_colors"));
        plugin.getConfigManager().setHexColors(context.formBool("hex_colors"));
        plugin.getConfigManager().setDefaultNameColor(context.form("default_name_color"));
        plugin.getConfigManager().setDefaultChatColor(context.form("default_chat_color"));
        plugin.getConfigManager().setChatFormat(context.form("chat_format"));
        plugin.getConfigManager().setNametagFormat(context.form("nametag_format"));
        plugin.getConfigManager().setTabFormat(context.form("tab_format"));
        plugin.getConfigManager().setJoinFormat(context.form("join_format"));
        plugin.getConfigManager().setLeaveFormat(context.form("leave_format"));
        // Saving comes before the player refresh and the audit entry. If save throws, neither of
        // those runs and no redirect is sent; WebRouter shows its generic error page instead.
        plugin.getConfigManager().save();
        plugin.refreshAllOnlinePlayers();
        plugin.getAuditService().log(actor(session), "SETTINGS_CHANGED", "Settings changed from web panel");
        context.redirect("/settings?msg=" + HtmlUtil.url("Settings saved. Restart or /rm reload to apply web bind/port changes."));
    }

    /**
     * Lists every role as an option and marks the current default as selected by comparing ids.
     * When no default exists, no option is marked, so the browser shows the leading empty-value
     * option.
     */
    public void defaultRoleGet(WebContext context, Session session) throws IOException {
        Role current = plugin.getRoleService().getDefaultRole();
        StringBuilder options = new StringBuilder("<option value=\"\">No default role</option>");
        for (Role role : plugin.getRoleService().getAllRoles()) {
            options.append("<option value=\"").append(HtmlUtil.attr(role.getId())).append("\"").append(HtmlUtil.selected(current != null && current.getId().equals(role.getId()))).append(">").append(HtmlUtil.escape(role.getDisplayName())).append(" (").append(HtmlUtil.escape(role.getId())).append(")</option>");
        }
        // The banner shows the role id, not the display name, and warns when no default is set.
        String status = current == null ? "<div class=\"alert alert-warning\">No default role is configured.</div>" : "<div class=\"alert alert-success\">Current default role: <strong>" + HtmlUtil.escape(current.getId()) + "</strong></div>";
        // Holds two independent forms, each with its own token from renderer.csrf. The first posts
        // the role choice and both join flags to /default-role; the second posts only the token to
        // /default-role/apply-roleless.
        String body = context.messageHtml() + status + "<section class=\"card\"><h2>Default Role Configuration</h2><form method=\"post\" action=\"/default-role\" class=\"stack\"><input type=\"hidden\" name=\"_csrf\" value=\"" + renderer.csrf(session) + "\"><label>Default Role<select name=\"default_role_id\">" + options + "</select></label><label class=\"check\"><input type=\"checkbox\" name=\"first_join\"" + HtmlUtil.checked(plugin.getConfigManager().isDefaultRoleOnFirstJoin()) + ">Assign default role on first join</label><label class=\"check\"><input type=\"checkbox\" name=\"roleless\"" + HtmlUtil.checked(plugin.getConfigManager().isApplyDefaultIfRoleless()) + ">Apply default if roleless on join</label><button class=\"btn btn-primary\">Save Default Role</button></form></section><section class=\"card\"><h2>Apply to Existing Players</h2><p class=\"muted\">Apply the current default role to all known players who currently have no assigned roles.</p><form method=\"post\" action=\"/default-role/apply-roleless\"><input type=\"hidden\" name=\"_csrf\" value=\"" + renderer.csrf(session) + "\"><button class=\"btn btn-warning delete-confirm\" data-msg=\"Apply default role to all roleless players?\">Apply to All Roleless Players</button></form></section>";
        context.html(renderer.layout("Default Role", "default", session, body));
    }

    public void defaultRolePost(WebContext context, Session session) throws IOException {
        if (!context.validateCsrf(session)) { context.redirect("/default-role?err=" + HtmlUtil.url("Invalid CSRF token")); return; }
        // The join flags are saved before the role id is handled, so they stay saved even when
        // setDefaultRole fails afterwards and the page reports an error.
        plugin.getConfigManager().setDefaultRoleOnFirstJoin(context.formBool("first_join")); plugin.getConfigManager().setApplyDefaultIfRoleless(context.formBool("roleless")); plugin.getConfigManager().save();
        String roleId = context.form("default_role_id");
        // A blank id, which the "No default role" option sends, skips setDefaultRole and leaves
        // the stored default role as it was. A RuntimeException from the role service becomes an
        // err redirect that carries its message.
        try { if (!roleId.isBlank()) plugin.getRoleService().setDefaultRole(roleId, actor(session)); } catch (RuntimeException exception) { context.redirect("/default-role?err=" + HtmlUtil.url(exception.getMessage())); return; }
        context.redirect("/default-role?msg=" + HtmlUtil.url("Default role settings updated"));
    }
    public void applyRoleless(WebContext context, Session session) throws IOException {
        if (!context.validateCsrf(session)) { context.redirect("/default-role?err=" + HtmlUtil.url("Invalid CSRF token")); return; }
        // The count returned by the service goes straight into the message; for example, 3 yields
        // "Applied default role to 3 players". A RuntimeException becomes an err redirect, as in
        // defaultRolePost.
        try { int count = plugin.getDefaultRoleService().applyDefaultToRolelessPlayers(actor(session)); context.redirect("/default-role?msg=" + HtmlUtil.url("Applied default role to " + count + " players")); } catch (RuntimeException exception) { context.redirect("/default-role?err=" + HtmlUtil.url(exception.getMessage())); }
    }

    /**
     * Port and timeout are written as raw ints, while text values pass through HtmlUtil.attr
     * before entering a value attribute, as in the other field builders.
     */
    private String webFields() { return "<div class=\"form-grid\"><label class=\"check\"><input type=\"checkbox\" name=\"web_enabled\"" + HtmlUtil.checked(plugin.getConfigManager().isWebEnabled()) + ">Enable web panel</label><label>Bind Address<input name=\"bind_address\" value=\"" + HtmlUtil.attr(plugin.getConfigManager().getWebBindAddress()) + "\"></label><label>Port<input type=\"number\" name=\"port\" value=\"" + plugin.getConfigManager().getWebPort() + "\"></label><label>Session Timeout Minutes<input type=\"number\" name=\"session_timeout\" value=\"" + plugin.getConfigManager().getSessionTimeoutMinutes() + "\"></label></div>"; }
    /**
     * The placeholder list at the end is static text; nothing here checks the formats against it.
     */
    private String displayFields() { return "<div class=\"form-grid\"><label class=\"check\"><input type=\"checkbox\" name=\"chat_formatting\"" + HtmlUtil.checked(plugin.getConfigManager().isChatFormatting()) + ">Chat formatting</label><label class=\"check\"><input type=\"checkbox\" name=\"nametag_formatting\"" + HtmlUtil.checked(plugin.getConfigManager().isNametagFormatting()) + ">Nametag formatting</label><label class=\"check\"><input type=\"checkbox\" name=\"tab_formatting\"" + HtmlUtil.checked(plugin.getConfigManager().isTabFormatting()) + ">TAB formatting</label><label class=\"check\"><input type=\"checkbox\" name=\"join_leave_formatting\"" + HtmlUtil.checked(plugin.getConfigManager().isJoinLeaveFormatting()) + ">Join/leave formatting</label><label>Chat Format<input name=\"chat_format\" value=\"" + HtmlUtil.attr(plugin.getConfigManager().getChatFormat()) + "\"></label><label>Nametag Format<input name=\"nametag_format\" value=\"" + HtmlUtil.attr(plugin.getConfigManager().getNametagFormat()) + "\"></label><label>TAB Format<input name=\"tab_format\" value=\"" + HtmlUtil.attr(plugin.getConfigManager().getTabFormat()) + "\"></label><label>Join Message<input name=\"join_format\" value=\"" + HtmlUtil.attr(plugin.getConfigManager().getJoinFormat()) + "\"></label><label>Leave Message<input name=\"leave_format\" value=\"" + HtmlUtil.attr(plugin.getConfigManager().getLeaveFormat()) + "\"></label></div><p class=\"muted\">Available: {player}, {name}, {uuid}, {prefix}, {suffix}, {role}, {role_display}, {message}, {world}</p>"; }
    /**
     * Marks the option whose literal equals the conflict mode's config value. If none matches,
     * none is marked, so the browser shows the first option, deny-wins, and saving the form would
     * then store deny-wins.
     */
    private String permissionFields() { return "<div class=\"form-grid\"><label class=\"check\"><input type=\"checkbox\" name=\"permissions_enabled\"" + HtmlUtil.checked(plugin.getConfigManager().isPermissionSystemEnabled()) + ">Enable PermissionAttachment system</label><label class=\"check\"><input type=\"checkbox\" name=\"wildcard_expansion\"" + HtmlUtil.checked(plugin.getConfigManager().isWildcardExpansionEnabled()) + ">Expand wildcard permissions</label><label class=\"check\"><input type=\"checkbox\" name=\"owner_grants_all_known\"" + HtmlUtil.checked(plugin.getConfigManager().isOwnerGrantsAllKnownPermissions()) + ">Owner grants all known permissions</label><label class=\"check\"><input type=\"checkbox\" name=\"owner_op_sync\"" + HtmlUtil.checked(plugin.getConfigManager().isOwnerOpSyncEnabled()) + ">Owner OP sync</label><label>Owner Role ID<input name=\"owner_role_id\" value=\"" + HtmlUtil.attr(plugin.getConfigManager().getOwnerRoleId()) + "\"></label><label>Conflict Mode<select name=\"conflict_mode\"><option value=\"deny-wins\"" + HtmlUtil.selected("deny-wins".equals(plugin.getConfigManager().getPermissionConflictMode().getConfigValue())) + ">deny-wins</option><option value=\"priority-wins\"" + HtmlUtil.selected("priority-wins".equals(plugin.getConfigManager().getPermissionConflictMode().getConfigValue())) + ">priority-wins</option><option value=\"allow-wins\"" + HtmlUtil.selected("allow-wins".equals(plugin.getConfigManager().getPermissionConflictMode().getConfigValue())) + ">allow-wins</option></select></label></div><p class=\"muted\">deny-wins is safest and can deny Owner if another assigned role denies the same node. priority-wins lets higher priority roles such as Owner override lower role denies. Owner OP sync is dangerous and disabled by default.</p>"; }
    /**
     * The command mode is compared as a plain string. As with conflict mode, an unmatched value
     * leaves deny-list, the first option, shown and submitted.
     */
    private String commandFields() { return "<div class=\"form-grid\"><label class=\"check\"><input type=\"checkbox\" name=\"command_restrictions_enabled\"" + HtmlUtil.checked(plugin.getConfigManager().isCommandRestrictionsEnabled()) + ">Enable command restrictions</label><label class=\"check\"><input type=\"checkbox\" name=\"owner_command_bypass\"" + HtmlUtil.checked(plugin.getConfigManager().isOwnerCommandBypassEnabled()) + ">Owner bypass</label><label>Mode<select name=\"command_mode\"><option value=\"deny-list\"" + HtmlUtil.selected("deny-list".equals(plugin.getConfigManager().getCommandRestrictionMode())) + ">deny-list</option><option value=\"allow-list\"" + HtmlUtil.selected("allow-list".equals(plugin.getConfigManager().getCommandRestrictionMode())) + ">allow-list</option></select></label><label>Admin Bypass Permission<input name=\"admin_bypass_permission\" value=\"" + HtmlUtil.attr(plugin.getConfigManager().getCommandRestrictionAdminBypassPermission()) + "\"></label><label>Blocked Message<input name=\"blocked_message\" value=\"" + HtmlUtil.attr(plugin.getConfigManager().getBlockedCommandMessage()) + "\"></label></div>"; }
    /**
     * The type=color pickers have no name attribute, so the form posts only the text fields. The
     * pickers start from fixed hex literals, not from the configured colors.
     */
    private String colorFields() { return "<div class=\"form-grid\"><label class=\"check\"><input type=\"checkbox\" name=\"legacy_colors\"" + HtmlUtil.checked(plugin.getConfigManager().isLegacyColors()) + ">Legacy & colors</label><label class=\"check\"><input type=\"checkbox\" name=\"hex_colors\"" + HtmlUtil.checked(plugin.getConfigManager().isHexColors()) + ">HEX colors</label><label>Default Name Color<input name=\"default_name_color\" value=\"" + HtmlUtil.attr(plugin.getConfigManager().getDefaultNameColor()) + "\"><input type=\"color\" data-color-target=\"default_name_color\" value=\"#ffffff\"></label><label>Default Chat Color<input name=\"default_chat_color\" value=\"" + HtmlUtil.attr(plugin.getConfigManager().getDefaultChatColor()) + "\"><input type=\"color\" data-color-target=\"default_chat_color\" value=\"#d1d5db\"></label></div>"; }
    /**
     * The title is escaped even though every caller here passes a literal.
     */
    private String section(String title, String body) { return "<section class=\"card\"><h2>" + HtmlUtil.escape(title) + "</h2>" + body + "</section>"; }
    /**
     * Integer.parseInt accepts a sign but not surrounding spaces, and it throws
     * NumberFormatException for null, blank or out-of-int-range text. So "9000" gives 9000, "-1"
     * gives -1, and " 9000" or "abc" give the fallback.
     */
    private int number(String value, int fallback) { try { return Integer.parseInt(value); } catch (NumberFormatException exception) { return fallback; } }
    /**
     * A user named admin, for example, is recorded as web:admin.
     */
    private String actor(Session session) { return "web:" + session.getUsername(); }
}
