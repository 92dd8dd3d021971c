/*
 * Renders the role admin pages as HTML strings and handles their form posts for creating, editing
 * and deleting roles and for changing their permission and command lists. Each page handler reads
 * roles from the plugin's role service, fills a text block with formatted(), wraps it with
 * renderer.layout and writes it through the context. Each post handler checks the CSRF token
 * first, passes form fields and an actor string to the role service, then redirects with a
 * URL-encoded msg or err query parameter. Every form built here carries the session's CSRF token,
 * and all except role creation also carry a hidden role_id, so the matching post handler can
 * validate the request and find its role.
 */
package me.samuel.rolemanager.web;

import static me.samuel.rolemanager.util.HtmlUtil.attr;
import static me.samuel.rolemanager.util.HtmlUtil.checked;
import static me.samuel.rolemanager.util.HtmlUtil.escape;
import static me.samuel.rolemanager.util.HtmlUtil.url;
import static me.samuel.rolemanager.util.ValidationUtil.normalizeRoleId;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.model.Role;
import me.samuel.rolemanager.service.SessionService.Session;

/**
 * Holds no per-request state: every handler takes the context and session as arguments, and the
 * only fields are the two collaborators set in the constructor.
 */
public class RolesController {
    /**
     * Source of the role service that every handler reads from or writes to.
     */
    private final RoleManagerPlugin plugin;
    /**
     * Supplies the page layout, badges, empty-list placeholders and the CSRF token value that is
     * embedded in every form here.
     */
    private final HtmlRenderer renderer;

    public RolesController(RoleManagerPlugin plugin, HtmlRenderer renderer) {
        this.plugin = plugin;
        this.renderer = renderer;
    }

    /**
     * Builds one table row per role that passes the search filter, then places the rows inside a
     * page holding the search form. The filter is a case-insensitive substring match over the ID,
     * display name, prefix and suffix, but not the description. For example, the query "ADM"
     * becomes "adm" and keeps a role with ID "admin".
     */
    public void list(WebContext context, Session session) throws IOException {
        // Lowercasing with Locale.ROOT keeps the match the same whatever the server's default
        // locale is; without it, a Turkish locale would map "I" to a dotless i and some queries
        // would stop matching.
        String q = context.query("q").toLowerCase(Locale.ROOT);
        StringBuilder rows = new StringBuilder();
        for (Role role : plugin.getRoleService().getAllRoles()) {
            // The four fields are joined with single spaces, so a query can match across a
            // boundary. For example, "admin admin" matches a role whose ID is "admin" and whose
            // display name is "Admin".
            if (!q.isBlank() && !(role.getId() + " " + role.getDisplayName() + " " + role.getPrefix() + " " + role.getSuffix()).toLowerCase(Locale.ROOT).contains(q)) continue;
            // Each row has exactly 13 cells, which must stay in step with the 13 header columns
            // and the colspan of 13 on the empty-result row. A default role gets a disabled Delete
            // button. Any other role gets a small post form to /roles/delete carrying the CSRF
            // token and the role ID, and the delete-confirm class with data-msg supplies the
            // confirmation text.
            rows.append("<tr><td><strong>").append(escape(role.getId())).append("</strong></td>")
                .append("<td>").append(escape(role.getDisplayName())).append("</td>")
                .append("<td>").append(escape(role.getDescription())).append("</td>")
                .append("<td><span class=\"badge badge-info\">").append(escape(role.getPrefix())).append("</span></td>")
                .append("<td>").append(escape(role.getSuffix())).append("</td>")
                .append("<td>").append(role.getPriority()).append(role.isDefaultRole() ? " " + renderer.badge("Default", "warning") : "").append("</td>")
                .append("<td>").append(role.getAllowPermissions().size()).append("</td>")
                .append("<td>").append(role.getDenyPermissions().size()).append("</td>")
                .append("<td>").append(role.getAllowedCommands().size()).append("</td>")
                .append("<td>").append(role.getBlockedCommands().size()).append("</td>")
                .append("<td>").append(plugin.getRoleService().countPlayersWithRole(role.getId())).append("</td>")
                .append("<td>").append(visibility(role)).append("</td>")
                .append("<td class=\"row\">")
                .append("<a class=\"btn btn-sm\" href=\"/roles/edit?id=").append(url(role.getId())).append("\">Edit</a>")
                .append("<a class=\"btn btn-sm\" href=\"/roles/permissions?id=").append(url(role.getId())).append("\">Permissions</a>")
                .append("<a class=\"btn btn-sm\" href=\"/roles/commands?id=").append(url(role.getId())).append("\">Commands</a>")
                .append(role.isDefaultRole()
                    ? "<button class=\"btn btn-danger btn-sm\" disabled>Delete</button>"
                    : "<form class=\"inline-form\" method=\"post\" action=\"/roles/delete\"><input type=\"hidden\" name=\"_csrf\" value=\"" + renderer.csrf(session) + "\"><input type=\"hidden\" name=\"role_id\" value=\"" + attr(role.getId()) + "\"><button class=\"btn btn-danger btn-sm delete-confirm\" data-msg=\"Delete role " + attr(role.getId()) + "? Player assignments will be removed.\">Delete</button></form>")
                .append("</td></tr>");
        }
        // The search box is refilled with the raw query passed through attr, not the lowercased
        // copy, so the user sees their own casing. When no row was appended, a single placeholder
        // row spanning all 13 columns replaces the body. The trailing backslash in the text block
        // joins lines without adding a newline.
        String body = context.messageHtml() + """
            <section class="card"><div class="row space"><div><h2>Roles</h2><p class="muted">Manage display roles, permissions, command fallback rules, and visibility.</p></div><a class="btn btn-primary" href="/roles/new">Create Role</a></div><form method="get" action="/roles" class="row"><input name="q" value="%s" placeholder="Search roles"><button class="btn">Search</button><a class="btn btn-secondary" href="/roles">Clear</a></form></section>\
            <section class="card"><div class="table-wrap"><table><thead><tr><th>Role ID</th><th>Display</th><th>Description</th><th>Prefix</th><th>Suffix</th><th>Priority</th><th>CAN</th><th>CANNOT</th><th>Cmd Allow</th><th>Cmd Block</th><th>Players</th><th>Visibility</th><th>Actions</th></tr></thead><tbody>%s</tbody></table></div></section>\
            """.formatted(attr(context.query("q")), rows.isEmpty() ? "<tr><td colspan=\"13\">" + renderer.empty("No roles matched your filter.") + "</td></tr>" : rows.toString());
        // Every page in this class passes "roles" as the second layout argument, alongside the
        // page title, the session and the built body.
        context.html(renderer.layout("Roles", "roles", session, body));
    }

    /**
     * A role made by Role.create("") serves as a blank template, so the form shows that factory's
     * defaults. Passing create as true leaves the Role ID field editable.
     */
    public void createGet(WebContext context, Session session) throws IOException {
        context.html(renderer.layout("Create Role", "roles", session, roleForm("/roles/new", session, Role.create(""), true, context.messageHtml())));
    }

    /**
     * A failed CSRF check redirects to the list before any form data is read. If readRole or the
     * service throws, the user is sent back to /roles/new with only the error message. createGet
     * then rebuilds the form from Role.create(""), so the values that were typed are not refilled.
     */
    public void createPost(WebContext context, Session session) throws IOException {
        if (!context.validateCsrf(session)) { context.redirect("/roles?err=" + url("Invalid CSRF token")); return; }
        try {
            Role role = readRole(context, true);
            plugin.getRoleService().createRole(role, actor(session));
            context.redirect("/roles?msg=" + url("Role " + role.getId() + " created successfully"));
        } catch (RuntimeException e) {
            context.redirect("/roles/new?err=" + url(e.getMessage()));
        }
    }

    /**
     * The role ID comes from the query string. An unknown ID redirects to the list with an error.
     * Otherwise the form is built with create as false, which marks the ID field readonly.
     */
    public void editGet(WebContext context, Session session) throws IOException {
        Role role = plugin.getRoleService().getRole(context.query("id"));
        if (role == null) { context.redirect("/roles?err=" + url("Role not found")); return; }
        context.html(renderer.layout("Edit Role", "roles", session, roleForm("/roles/edit", session, role, false, context.messageHtml())));
    }

    /**
     * readRole with create as false loads the stored role and overwrites its fields from the form
     * before updateRole is called. On success the user returns to the same edit page. On failure,
     * unlike createPost, the user is redirected to the role list.
     */
    public void editPost(WebContext context, Session session) throws IOException {
        if (!context.validateCsrf(session)) { context.redirect("/roles?err=" + url("Invalid CSRF token")); return; }
        try {
            Role role = readRole(context, false);
            plugin.getRoleService().updateRole(role, actor(session));
            context.redirect("/roles/edit?id=" + url(role.getId()) + "&msg=" + url("Role updated successfully"));
        } catch (RuntimeException e) {
            context.redirect("/roles?err=" + url(e.getMessage()));
        }
    }

    /**
     * Only the role ID is read from the form. Any RuntimeException from deleteRole becomes the err
     * message shown on the list.
     */
    public void delete(WebContext context, Session session) throws IOException {
        if (!context.validateCsrf(session)) { context.redirect("/roles?err=" + url("Invalid CSRF token")); return; }
        try {
            plugin.getRoleService().deleteRole(context.form("role_id"), actor(session));
            context.redirect("/roles?msg=" + url("Role deleted"));
        } catch (RuntimeException e) {
            context.redirect("/roles?err=" + url(e.getMessage()));
        }
    }

    /**
     * Same pattern as delete: CSRF check, one role_id form field, a service call, then a redirect
     * to the list with either a msg or an err.
     */
    public void setDefault(WebContext context, Session session) throws IOException {
        if (!context.validateCsrf(session)) { context.redirect("/roles?err=" + url("Invalid CSRF token")); return; }
        try {
            plugin.getRoleService().setDefaultRole(context.form("role_id"), actor(session));
            context.redirect("/roles?msg=" + url("Default role updated"));
        } catch (RuntimeException e) {
            context.redirect("/roles?err=" + url(e.getMessage()));
        }
    }

    /**
     * Shows the allow section and then the deny section for one role, both built by
     * permissionSection. The display name and ID in the heading are escaped because they are role
     * data placed into HTML.
     */
    public void permissions(WebContext context, Session session) throws IOException {
        Role role = plugin.getRoleService().getRole(context.query("id"));
        if (role == null) { context.redirect("/roles?err=" + url("Role not found")); return; }
        String body = context.messageHtml() + """
            <section class="card"><div class="row space"><div><h2>Role Permissions</h2><p class="muted">%s (%s)</p></div><a class="btn" href="/roles">Back</a></div><div class="alert alert-warning">Permission nodes only work when the command or plugin checks Bukkit permissions. OP status and other permission plugins can change the result.</div><p class="muted">Click either permission input to browse common Bukkit, Minecraft, RoleManager, Essentials, and WorldEdit nodes. Custom nodes still work.</p></section>\
            <div class="permission-grid">%s%s</div><section class="card"><h2>Suggestion Notes</h2><div class="preview"><strong>Dangerous permission - only give this to trusted roles.</strong><p class="muted">Suggestions marked dangerous include wildcards, operator controls, stop/reload powers, and broad plugin administration nodes.</p></div></section>\
            """.formatted(escape(role.getDisplayName()), escape(role.getId()), permissionSection(session, role, true), permissionSection(session, role, false));
        context.html(renderer.layout("Role Permissions", "roles", session, body));
    }

    /**
     * The two public entry points only choose the flag: true adds to the allow list and false adds
     * to the deny list, through the shared permissionAdd.
     */
    public void permissionAllow(WebContext context, Session session) throws IOException { permissionAdd(context, session, true); }
    public void permissionDeny(WebContext context, Session session) throws IOException { permissionAdd(context, session, false); }
    /**
     * After the service call, the user is redirected back to the permissions page of the same
     * role_id that was submitted.
     */
    public void permissionRemove(WebContext context, Session session) throws IOException {
        if (!context.validateCsrf(session)) { context.redirect("/roles?err=" + url("Invalid CSRF token")); return; }
        plugin.getRoleService().removePermission(context.form("role_id"), context.form("permission"), null, actor(session));
        context.redirect("/roles/permissions?id=" + url(context.form("role_id")) + "&msg=" + url("Permission removed"));
    }
    public void permissionClear(WebContext context, Session session) throws IOException {
        if (!context.validateCsrf(session)) { context.redirect("/roles?err=" + url("Invalid CSRF token")); return; }
        // Maps the hidden type field to a flag: "allow" gives TRUE, "deny" gives FALSE, and any
        // other value, including a missing one, gives null. The two accepted strings are the ones
        // permissionSection writes into its Clear forms.
        Boolean type = "allow".equals(context.form("type")) ? Boolean.TRUE : "deny".equals(context.form("type")) ? Boolean.FALSE : null;
        plugin.getRoleService().clearPermissions(context.form("role_id"), type, actor(session));
        context.redirect("/roles/permissions?id=" + url(context.form("role_id")) + "&msg=" + url("Permissions cleared"));
    }

    /**
     * Mirrors permissions but puts both command sections inside a single card. The allowed list
     * comes first, then the blocked list.
     */
    public void commands(WebContext context, Session session) throws IOException {
        Role role = plugin.getRoleService().getRole(context.query("id"));
        if (role == null) { context.redirect("/roles?err=" + url("Role not found")); return; }
        String body = context.messageHtml() + """
            <section class="card"><div class="row space"><div><h2>Command Restrictions</h2><p class="muted">%s (%s)</p></div><a class="btn" href="/roles">Back</a></div><div class="alert alert-warning">This is a fallback command blocking layer. Permission nodes are recommended first.</div>%s%s</section>\
            """.formatted(escape(role.getDisplayName()), escape(role.getId()), commandSection(session, role, true), commandSection(session, role, false));
        context.html(renderer.layout("Role Commands", "roles", session, body));
    }

    /**
     * As with permissions, these wrappers only fix the flag: true for allow and false for block.
     */
    public void commandAllow(WebContext context, Session session) throws IOException { commandAdd(context, session, true); }
    public void commandBlock(WebContext context, Session session) throws IOException { commandAdd(context, session, false); }
    /**
     * Redirects back to the commands page of the submitted role whatever the service call did, as
     * long as it returned normally.
     */
    public void commandRemove(WebContext context, Session session) throws IOException {
        if (!context.validateCsrf(session)) { context.redirect("/roles?err=" + url("Invalid CSRF token")); return; }
        plugin.getRoleService().removeCommandRule(context.form("role_id"), context.form("command"), null, actor(session));
        context.redirect("/roles/commands?id=" + url(context.form("role_id")) + "&msg=" + url("Command rule removed"));
    }
    public void commandClear(WebContext context, Session session) throws IOException {
        if (!context.validateCsrf(session)) { context.redirect("/roles?err=" + url("Invalid CSRF token")); return; }
        // The command lists use "allow" and "block", not "deny", as the type values; these must
        // match the hidden type field written by commandSection. Any other value is passed on as
        // null.
        Boolean type = "allow".equals(context.form("type")) ? Boolean.TRUE : "block".equals(context.form("type")) ? Boolean.FALSE : null;
        plugin.getRoleService().clearCommandRules(context.form("role_id"), type, actor(session));
        context.redirect("/roles/commands?id=" + url(context.form("role_id")) + "&msg=" + url("Command rules cleared"));
    }

    /**
     * Shared by permissionAllow and permissionDeny. Errors send the user back to the same role's
     * permissions page with err instead of to the role list, so they stay where they were working.
     */
    private void permissionAdd(WebContext context, Session session, boolean allowed) throws IOException {
        if (!context.validateCsrf(session)) { context.redirect("/roles?err=" + url("Invalid CSRF token")); return; }
        try {
            plugin.getRoleService().addPermission(context.form("role_id"), context.form("permission"), allowed, actor(session));
            context.redirect("/roles/permissions?id=" + url(context.form("role_id")) + "&msg=" + url("Permission added"));
        } catch (RuntimeException e) {
            context.redirect("/roles/permissions?id=" + url(context.form("role_id")) + "&err=" + url(e.getMessage()));
        }
    }

    /**
     * Same flow as permissionAdd for command rules. Both success and failure return to the
     * commands page of the submitted role_id.
     */
    private void commandAdd(WebContext context, Session session, boolean allowed) throws IOException {
        if (!context.validateCsrf(session)) { context.redirect("/roles?err=" + url("Invalid CSRF token")); return; }
        try {
            plugin.getRoleService().addCommandRule(context.form("role_id"), context.form("command"), allowed, actor(session));
            context.redirect("/roles/commands?id=" + url(context.form("role_id")) + "&msg=" + url("Command rule added"));
        } catch (RuntimeException e) {
            context.redirect("/roles/commands?id=" + url(context.form("role_id")) + "&err=" + url(e.getMessage()));
        }
    }

    /**
     * Used for both create and edit. The 19 formatted arguments fill the %s slots in order, so
     * adding a field means inserting its value at the matching position. Each colour gets a
     * free-text field and a colour picker; the picker is given colorValue's output because it only
     * accepts #rrggbb. The int priority is formatted through %s.
     */
    private String roleForm(String action, Session session, Role role, boolean create, String message) {
        return message + """
            <section class="card"><form method="post" action="%s" class="stack" data-preview-form><input type="hidden" name="_csrf" value="%s"><div class="form-grid"><label>Role ID<input name="role_id" value="%s" %s></label><label>Display Name<input name="display_name" maxlength="64" value="%s"></label><label>Description<input name="description" maxlength="256" value="%s"></label><label>Priority<input type="number" name="priority" min="-100000" max="100000" value="%s"></label><label>Prefix<input name="prefix" maxlength="64" value="%s" placeholder="&c[Admin]"></label><label>Suffix<input name="suffix" maxlength="64" value="%s"></label><label>Name Color<input name="name_color" value="%s"><input type="color" name="name_color_hex" data-color-target="name_color" value="%s"></label><label>Chat Color<input name="chat_color" value="%s"><input type="color" name="chat_color_hex" data-color-target="chat_color" value="%s"></label></div><div class="row"><label class="check"><input type="checkbox" name="is_default"%s>Default Role</label><label class="check"><input type="checkbox" name="show_chat"%s>Chat</label><label class="check"><input type="checkbox" name="show_nametag"%s>Nametag</label><label class="check"><input type="checkbox" name="show_tab"%s>TAB</label><label class="check"><input type="checkbox" name="show_join_leave"%s>Join/Leave</label></div><div class="preview" data-preview></div><div class="row"><button class="btn btn-primary" type="submit">%s</button><a class="btn" href="/roles">Cancel</a></div></form></section>\
            """.formatted(action, renderer.csrf(session), attr(role.getId()), create ? "" : "readonly", attr(role.getDisplayName()), attr(role.getDescription()), role.getPriority(), attr(role.getPrefix()), attr(role.getSuffix()), attr(role.getNameColor()), colorValue(role.getNameColor()), attr(role.getChatColor()), colorValue(role.getChatColor()), checked(role.isDefaultRole()), checked(role.isShowInChat()), checked(role.isShowInNametag()), checked(role.isShowInTab()), checked(role.isShowInJoinLeave()), create ? "Create Role" : "Save Role");
    }

    /**
     * When creating, a fresh role is made from the submitted ID. When editing, the stored role is
     * looked up by that raw ID, and a missing one throws IllegalArgumentException, which every
     * caller catches as RuntimeException. In both cases the ID is then replaced by its normalized
     * form, and every other field is overwritten from the form.
     */
    private Role readRole(WebContext context, boolean create) {
        Role role = create ? Role.create(context.form("role_id")) : plugin.getRoleService().getRole(context.form("role_id"));
        if (role == null) throw new IllegalArgumentException("Role not found.");
        role.setId(normalizeRoleId(context.form("role_id")));
        role.setDisplayName(context.form("display_name"));
        role.setDescription(context.form("description"));
        role.setPrefix(context.form("prefix"));
        role.setSuffix(context.form("suffix"));
        // The text field wins; the colour picker value is used only when the text field is blank.
        role.setNameColor(context.form("name_color").isBlank() ? context.form("name_color_hex") : context.form("name_color"));
        role.setChatColor(context.form("chat_color").isBlank() ? context.form("chat_color_hex") : context.form("chat_color"));
        // Priority goes through parseInt, so blank or non-numeric input becomes 0. For example,
        // "25" gives 25, while "" or "high" gives 0.
        role.setPriority(parseInt(context.form("priority")));
        // Browsers leave unchecked checkboxes out of the submitted form, so these five flags
        // depend on how formBool treats a field that is absent.
        role.setDefaultRole(context.formBool("is_default"));
        role.setShowInChat(context.formBool("show_chat"));
        role.setShowInNametag(context.formBool("show_nametag"));
        role.setShowInTab(context.formBool("show_tab"));
        role.setShowInJoinLeave(context.formBool("show_join_leave"));
        return role;
    }

    /**
     * The allow flag selects the title, post target, button text, list and CSS suffix, so one
     * method renders both cards. The pill list is always built, but when the list is empty the
     * empty-state placeholder is shown instead. The CSRF token and role ID appear twice because
     * the add form and the Clear form are separate forms.
     */
    private String permissionSection(Session session, Role role, boolean allow) {
        String title = allow ? "CAN DO" : "CANNOT DO";
        String action = allow ? "/roles/permissions/allow" : "/roles/permissions/deny";
        String button = allow ? "Allow Permission" : "Deny Permission";
        List<String> values = allow ? role.getAllowPermissions() : role.getDenyPermissions();
        String kind = allow ? "allow" : "deny";
        StringBuilder list = new StringBuilder("<div class=\"permission-list\">");
        for (String permission : values) list.append(permissionPill(session, role, permission, allow));
        list.append("</div>");
        return """
            <section class="card permission-card permission-card-%s"><h2>%s</h2><p class="permission-note">%s</p><form class="permission-add-form" method="post" action="%s"><input type="hidden" name="_csrf" value="%s"><input type="hidden" name="role_id" value="%s"><div class="permission-picker" data-permission-picker><input class="permission-input" name="permission" data-permission-input autocomplete="off" spellcheck="false" placeholder="minecraft.command.gamemode"><div class="permission-menu" data-permission-menu hidden></div></div><button class="btn %s" type="submit">%s</button></form>%s<form method="post" action="/roles/permissions/clear" class="mt"><input type="hidden" name="_csrf" value="%s"><input type="hidden" name="role_id" value="%s"><input type="hidden" name="type" value="%s"><button class="btn btn-secondary btn-sm delete-confirm" data-msg="Clear this permission list?">Clear %s</button></form></section>\
            """.formatted(kind, title, allow ? "Permissions this role is allowed to use." : "Permissions this role is explicitly denied.", action, renderer.csrf(session), attr(role.getId()), allow ? "btn-success" : "btn-danger", button, values.isEmpty() ? renderer.empty("No permissions in this list.") : list.toString(), renderer.csrf(session), attr(role.getId()), allow ? "allow" : "deny", title);
    }

    /**
     * Each pill is its own small form that posts one permission to the remove endpoint. When
     * labelFor returns a blank label, only the escaped node is shown. When isDangerous is true, an
     * extra CSS class is added to the button.
     */
    private String permissionPill(Session session, Role role, String permission, boolean allow) {
        String label = PermissionSuggestionProvider.labelFor(permission);
        boolean dangerous = PermissionSuggestionProvider.isDangerous(permission);
        String style = allow ? "success" : "danger";
        String body = label.isBlank()
            ? "<code>" + escape(permission) + "</code>"
            : "<span class=\"permission-pill-label\">" + escape(label) + "</span><code>" + escape(permission) + "</code>";
        return "<form class=\"inline-form\" method=\"post\" action=\"/roles/permissions/remove\"><input type=\"hidden\" name=\"_csrf\" value=\"" + renderer.csrf(session) + "\"><input type=\"hidden\" name=\"role_id\" value=\"" + attr(role.getId()) + "\"><input type=\"hidden\" name=\"permission\" value=\"" + attr(permission) + "\"><button class=\"permission-pill badge-" + style + (dangerous ? " permission-pill-danger" : "") + "\" title=\"Remove permission\" type=\"submit\">" + body + "<span class=\"permission-pill-remove\">x</span></button></form>";
    }

    /**
     * Each stored command is shown with a leading slash but posted back without it. For example, a
     * stored "gamemode" appears as "/gamemode x", and clicking it submits command=gamemode to the
     * remove endpoint.
     */
    private String commandSection(Session session, Role role, boolean allow) {
        String title = allow ? "Allowed Commands" : "Blocked Commands";
        String action = allow ? "/roles/commands/allow" : "/roles/commands/block";
        List<String> values = allow ? role.getAllowedCommands() : role.getBlockedCommands();
        StringBuilder list = new StringBuilder("<div class=\"row\">");
        for (String command : values) list.append("<form class=\"inline-form\" method=\"post\" action=\"/roles/commands/remove\"><input type=\"hidden\" name=\"_csrf\" value=\"").append(renderer.csrf(session)).append("\"><input type=\"hidden\" name=\"role_id\" value=\"").append(attr(role.getId())).append("\"><input type=\"hidden\" name=\"command\" value=\"").append(attr(command)).append("\"><button class=\"badge badge-").append(allow ? "success" : "danger").append("\">/").append(escape(command)).append(" x</button></form>");
        list.append("</div>");
        return """
            <div class="preview mt"><h2>%s</h2><form class="row" method="post" action="%s"><input type="hidden" name="_csrf" value="%s"><input type="hidden" name="role_id" value="%s"><input name="command" placeholder="gamemode"><button class="btn %s">%s</button></form>%s<form method="post" action="/roles/commands/clear"><input type="hidden" name="_csrf" value="%s"><input type="hidden" name="role_id" value="%s"><input type="hidden" name="type" value="%s"><button class="btn btn-secondary btn-sm delete-confirm" data-msg="Clear this command list?">Clear</button></form></div>\
            """.formatted(title, action, renderer.csrf(session), attr(role.getId()), allow ? "btn-success" : "btn-danger", allow ? "Allow Command" : "Block Command", values.isEmpty() ? renderer.empty("No commands in this list.") : list.toString(), renderer.csrf(session), attr(role.getId()), allow ? "allow" : "block");
    }

    /**
     * Always renders four badges in a fixed order: Chat, Nametag, TAB and Join/Leave. Each uses
     * "success" when its flag is on and "muted" when it is off.
     */
    private String visibility(Role role) {
        return renderer.badge("Chat", role.isShowInChat() ? "success" : "muted") + renderer.badge("Nametag", role.isShowInNametag() ? "success" : "muted") + renderer.badge("TAB", role.isShowInTab() ? "success" : "muted") + renderer.badge("Join/Leave", role.isShowInJoinLeave() ? "success" : "muted");
    }

    // Colour inputs only accept #rrggbb; anything else falls back to white.
    private String colorValue(String color) { return color != null && color.matches("#[0-9a-fA-F]{6}") ? color : "#ffffff"; }
    /**
     * Falls back to 0 on any NumberFormatException, which covers empty, non-numeric and
     * out-of-int-range input such as "99999999999".
     */
    private int parseInt(String value) { try { return Integer.parseInt(value); } catch (NumberFormatException e) { return 0; } }
    /**
     * Prefixes the session username with "web:" so changes made through these pages are attributed
     * as web actions. For example, a user named admin becomes "web:admin".
     */
    private String actor(Session session) { return "web:" + session.getUsername(); }
}
