/*
 * Sends every web panel request to a controller method. handle wraps the exchange in a WebContext
 * and serves the three static assets without any session. It then looks up the session from a
 * cookie, passes / and /login to the auth controller, redirects requests that have no session to
 * /, and keeps sessions flagged for a forced password change on /change-password and /logout. All
 * other requests go through routeProtected, a table of exact path matches. Any exception along the
 * way is logged by message and answered with a generic error page.
 */
package me.samuel.rolemanager.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.service.SessionService;
import me.samuel.rolemanager.service.SessionService.Session;

public class WebRouter {
    private final RoleManagerPlugin plugin;
    private final HtmlRenderer renderer;
    private final AuthController authController;
    private final DashboardController dashboardController;
    private final RolesController rolesController;
    private final RolePermissionsController rolePermissionsController;
    private final RoleCommandsController roleCommandsController;
    private final PlayersController playersController;
    private final SettingsController settingsController;
    private final LogsController logsController;
    private final HelpController helpController;

    /**
     * Builds one HtmlRenderer and passes it to each controller that takes one. The permission and
     * command controllers are built on rolesController rather than directly on the plugin.
     */
    public WebRouter(RoleManagerPlugin plugin) {
        this.plugin = plugin;
        this.renderer = new HtmlRenderer();
        this.authController = new AuthController(plugin, renderer);
        this.dashboardController = new DashboardController(plugin, renderer);
        this.rolesController = new RolesController(plugin, renderer);
        this.rolePermissionsController = new RolePermissionsController(rolesController);
        this.roleCommandsController = new RoleCommandsController(rolesController);
        this.playersController = new PlayersController(plugin, renderer);
        this.settingsController = new SettingsController(plugin, renderer);
        this.logsController = new LogsController(plugin, renderer);
        this.helpController = new HelpController(plugin, renderer);
    }

    public void handle(HttpExchange exchange) throws IOException {
        WebContext context = new WebContext(exchange);
        try {
            // Asset paths are checked before the session lookup, so the login page can load its
            // stylesheet and scripts before any cookie exists.
            if ("/assets/style.css".equals(context.path())) { context.css(renderer.css()); return; }
            if ("/assets/app.js".equals(context.path())) { context.js(renderer.js()); return; }
            if ("/assets/permission-suggestions.js".equals(context.path())) { context.js(PermissionSuggestionProvider.javascript()); return; }
            String sessionId = context.cookie(SessionService.COOKIE_NAME);
            // Accept the alternate session cookie name as well
            if (sessionId.isBlank()) sessionId = context.cookie(SessionService.LEGACY_COOKIE_NAME);
            // A null result means no matching session was found; it drives both the debug line and
            // the access checks below.
            Session session = plugin.getSessionService().getSession(sessionId);
            // The debug line records only whether a cookie and a session were found, never the
            // cookie value itself.
            plugin.debugWeb("Request " + context.method() + " " + context.path() + ", cookieReceived=" + (!sessionId.isBlank()) + ", sessionLookup=" + (session != null) + (session == null ? "" : ", forcePasswordChange=" + session.isForcePasswordChange()));
            // Login is reachable with or without a session. Any POST goes to loginPost; every
            // other method renders the login form, which receives the session even when it is
            // null.
            if ("/".equals(context.path())) { if ("POST".equalsIgnoreCase(context.method())) authController.loginPost(context); else authController.loginGet(context, session); return; }
            // /login behaves exactly like /.
            if ("/login".equals(context.path())) { if ("POST".equalsIgnoreCase(context.method())) authController.loginPost(context); else authController.loginGet(context, session); return; }
            // Every path past this point requires a session.
            if (session == null) { context.redirect("/"); return; }
            // While the flag is set, every other path, /dashboard included, redirects to
            // /change-password, so the panel stays unreachable until the password is changed.
            if (session.isForcePasswordChange() && !"/change-password".equals(context.path()) && !"/logout".equals(context.path())) { context.redirect("/change-password"); return; }
            routeProtected(context, session);
        } catch (Exception exception) {
            // Only the exception message is logged, without a stack trace. The error page is
            // rendered with a null session.
            plugin.getLogger().warning("Web request failed: " + exception.getMessage());
            context.html(renderer.layout("Error", "help", null, "<div class=\"card\"><h2>Safe Error</h2><p>The request could not be completed. Check the server console for details.</p></div>"));
        }
    }

    /**
     * Paths are matched as whole strings, so a trailing slash such as /roles/ falls through to
     * notFound. /players/refresh and /players/refresh-permissions are aliases. Where a path splits
     * by method, any non-POST method goes to the Get handler; all other handlers are called for
     * every method.
     */
    private void routeProtected(WebContext context, Session session) throws IOException {
        String path = context.path(); String method = context.method();
        if ("/logout".equals(path)) authController.logout(context, session);
        else if ("/change-password".equals(path)) { if ("POST".equalsIgnoreCase(method)) authController.changePasswordPost(context, session); else authController.changePasswordGet(context, session); }
        else if ("/dashboard".equals(path)) dashboardController.dashboard(context, session);
        else if ("/roles".equals(path)) rolesController.list(context, session);
        else if ("/roles/new".equals(path)) { if ("POST".equalsIgnoreCase(method)) rolesController.createPost(context, session); else rolesController.createGet(context, session); }
        else if ("/roles/edit".equals(path)) { if ("POST".equalsIgnoreCase(method)) rolesController.editPost(context, session); else rolesController.editGet(context, session); }
        else if ("/roles/delete".equals(path)) rolesController.delete(context, session);
        else if ("/roles/set-default".equals(path)) rolesController.setDefault(context, session);
        else if ("/roles/permissions".equals(path)) rolePermissionsController.permissions(context, session);
        else if ("/roles/permissions/allow".equals(path)) rolePermissionsController.allow(context, session);
        else if ("/roles/permissions/deny".equals(path)) rolePermissionsController.deny(context, session);
        else if ("/roles/permissions/remove".equals(path)) rolePermissionsController.remove(context, session);
        else if ("/roles/permissions/clear".equals(path)) rolePermissionsController.clear(context, session);
        else if ("/roles/commands".equals(path)) roleCommandsController.commands(context, session);
        else if ("/roles/commands/allow".equals(path)) roleCommandsController.allow(context, session);
        else if ("/roles/commands/block".equals(path)) roleCommandsController.block(context, session);
        else if ("/roles/commands/remove".equals(path)) roleCommandsController.remove(context, session);
        else if ("/roles/commands/clear".equals(path)) roleCommandsController.clear(context, session);
        else if ("/players".equals(path)) playersController.list(context, session);
        else if ("/players/manage".equals(path)) playersController.manage(context, session);
        else if ("/players/add-role".equals(path)) playersController.addRole(context, session);
        else if ("/players/set-role".equals(path)) playersController.setRole(context, session);
        else if ("/players/remove-role".equals(path)) playersController.removeRole(context, session);
        else if ("/players/clear-roles".equals(path)) playersController.clearRoles(context, session);
        else if ("/players/refresh".equals(path) || "/players/refresh-permissions".equals(path)) playersController.refresh(context, session);
        else if ("/players/permissions".equals(path)) playersController.permissions(context, session);
        else if ("/default-role".equals(path)) { if ("POST".equalsIgnoreCase(method)) settingsController.defaultRolePost(context, session); else settingsController.defaultRoleGet(context, session); }
        else if ("/default-role/apply-roleless".equals(path)) settingsController.applyRoleless(context, session);
        else if ("/settings".equals(path)) { if ("POST".equalsIgnoreCase(method)) settingsController.settingsPost(context, session); else settingsController.settingsGet(context, session); }
        else if ("/logs".equals(path)) logsController.logs(context, session);
        else if ("/help".equals(path)) helpController.help(context, session);
        else context.notFound(renderer, session);
    }
}
