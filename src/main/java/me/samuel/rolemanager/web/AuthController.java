/*
 * Handles the web panel's login, logout and password-change requests. A login POST passes an IP
 * rate-limit check and compares the username and password. On success it creates a session, sets
 * the session cookie and redirects, to /change-password if a forced change is pending and to
 * /dashboard otherwise. The session's forced-change flag links the two flows: loginGet sends such
 * sessions to /change-password, and a successful change clears the flag in the password service,
 * the config and the session. Logout and the password-change POST first require a valid CSRF
 * token.
 */
package me.samuel.rolemanager.web;

import java.io.IOException;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.service.SessionService;
import me.samuel.rolemanager.util.HtmlUtil;
import me.samuel.rolemanager.util.ValidationUtil;

public class AuthController {
    private final RoleManagerPlugin plugin;
    private final HtmlRenderer renderer;

    public AuthController(RoleManagerPlugin plugin, HtmlRenderer renderer) {
        this.plugin = plugin;
        this.renderer = renderer;
    }

    /**
     * An existing session skips the form and is redirected according to its forced-change flag.
     * Otherwise the login page shows any "err" query text.
     */
    public void loginGet(WebContext context, SessionService.Session session) throws IOException {
        if (session != null) {
            String target = session.isForcePasswordChange() ? "/change-password" : "/dashboard";
            plugin.debugWeb("GET / with valid session " + shortToken(session.getId()) + ", redirect=" + target);
            context.redirect(target);
            return;
        }
        // Logs whether either the current or the legacy cookie arrived, which tells a missing
        // cookie apart from one that no longer resolves to a session.
        plugin.debugWeb("GET / without valid session. Cookie received=" + (context.hasCookie(SessionService.COOKIE_NAME)
                || context.hasCookie(SessionService.LEGACY_COOKIE_NAME)));
        context.html(renderer.login(context.query("err")));
    }

    public void loginPost(WebContext context) throws IOException {
        String ip = context.remoteIp();
        // The rate-limit check runs before the form is read, so a limited IP never reaches the
        // password check. The attempt is still audited.
        if (plugin.getSessionService().isRateLimited(ip,
                plugin.getConfigManager().getLoginRateLimitAttempts(),
                plugin.getConfigManager().getLoginRateLimitWindowSeconds())) {
            plugin.getAuditService().log("web:" + ip, "WEB_LOGIN_FAILURE", "Rate limited login attempt");
            context.html(renderer.login("Too many failed login attempts. Try again later."));
            return;
        }

        String username = context.form("username");
        String password = context.form("password");
        try {
            boolean hashExists = plugin.getPasswordService().hasPasswordHash();
            // The username match ignores case and surrounding spaces in the submitted value. A
            // missing field counts as empty.
            boolean usernameMatches = plugin.getConfigManager().getWebUsername().equalsIgnoreCase(username == null ? "" : username.trim());
            boolean passwordMatches = plugin.getPasswordService().checkPassword(password);
            plugin.debugWeb("Login attempt username=" + safeUsername(username)
                    + ", usernameMatched=" + usernameMatches
                    + ", passwordHashExists=" + hashExists
                    + ", passwordMatched=" + passwordMatches);

            // Both checks have already run by this point, so a wrong username still leads to a
            // password check before the results are combined.
            boolean valid = usernameMatches && passwordMatches;
            if (!valid) {
                // Failures are recorded with the same attempt count and window that the rate-limit
                // check uses, so repeated failures eventually trip that check.
                plugin.getSessionService().recordLoginFailure(ip,
                        plugin.getConfigManager().getLoginRateLimitAttempts(),
                        plugin.getConfigManager().getLoginRateLimitWindowSeconds());
                plugin.getAuditService().log("web:" + ip, "WEB_LOGIN_FAILURE", "Invalid username or password");
                context.html(renderer.login("Invalid username or password."));
                return;
            }

            // A successful login resets this IP's failure count.
            plugin.getSessionService().clearLoginFailures(ip);
            // A password change is forced if any one of these is set: the config flag, the default
            // password, or the password service's pending flag.
            boolean force = plugin.getConfigManager().isForcePasswordChange()
                    || plugin.getPasswordService().isDefaultPassword()
                    || plugin.getPasswordService().isForcePasswordChangeRequired();
            SessionService.Session session = plugin.getSessionService().createSession(username,
                    plugin.getConfigManager().getSessionTimeoutMinutes(), force);
            // The cookie lifetime is the session timeout converted to seconds; for example, 30
            // minutes gives 1800.
            context.setSessionCookie(session.getId(), plugin.getConfigManager().getSessionTimeoutMinutes() * 60);
            plugin.debugWeb("Session created id=" + shortToken(session.getId()) + ", forcePasswordChange="
                    + force + ", Set-Cookie sent=true, redirect=" + (force ? "/change-password" : "/dashboard"));
            plugin.getAuditService().log("web:" + username, "WEB_LOGIN_SUCCESS", "Login from " + ip);
            context.redirect(force ? "/change-password" : "/dashboard");
        } catch (Exception exception) {
            plugin.getLogger().warning("Login check failed: " + exception.getMessage());
            plugin.getAuditService().log("web:" + ip, "WEB_LOGIN_FAILURE", "Password check failed");
            context.html(renderer.login("Unable to verify login. Check server logs."));
        }
    }

    public void logout(WebContext context, SessionService.Session session) throws IOException {
        // Without a valid CSRF token the session is left intact, and the user returns to the
        // dashboard with an error.
        if (!context.validateCsrf(session)) {
            context.redirect("/dashboard?err=" + HtmlUtil.url("Invalid CSRF token"));
            return;
        }
        plugin.getSessionService().destroySession(session.getId());
        context.clearSessionCookie();
        context.redirect("/");
    }

    /**
     * In forced mode the current-password field is replaced by a warning, matching
     * changePasswordPost, which then skips that check.
     */
    public void changePasswordGet(WebContext context, SessionService.Session session) throws IOException {
        String body = context.messageHtml() + "<section class=\"card\"><h2>Change Password</h2><form method=\"post\" action=\"/change-password\" class=\"stack\">" +
                "<input type=\"hidden\" name=\"_csrf\" value=\"" + renderer.csrf(session) + "\">" +
                (session.isForcePasswordChange() ? "<div class=\"alert alert-warning\">You must change the default password before continuing.</div>"
                        : "<label>Current Password<input type=\"password\" name=\"current_password\" autocomplete=\"current-password\"></label>") +
                "<label>New Password<input type=\"password\" name=\"new_password\" autocomplete=\"new-password\"></label>" +
                "<label>Confirm Password<input type=\"password\" name=\"confirm_password\" autocomplete=\"new-password\"></label>" +
                "<button class=\"btn btn-primary\" type=\"submit\">Change Password</button></form></section>";
        context.html(renderer.layout("Change Password", "settings", session, body));
    }

    public void changePasswordPost(WebContext context, SessionService.Session session) throws IOException {
        if (!context.validateCsrf(session)) {
            context.redirect("/change-password?err=" + HtmlUtil.url("Invalid CSRF token"));
            return;
        }
        String current = context.form("current_password");
        String next = context.form("new_password");
        String confirm = context.form("confirm_password");
        try {
            if (!session.isForcePasswordChange() && !plugin.getPasswordService().checkPassword(current)) {
                context.redirect("/change-password?err=" + HtmlUtil.url("Current password is incorrect."));
                return;
            }
            // A missing new_password throws here and ends in the generic failure redirect below.
            if (!next.equals(confirm)) {
                context.redirect("/change-password?err=" + HtmlUtil.url("Passwords do not match."));
                return;
            }
            if (!ValidationUtil.isValidPassword(next)) {
                context.redirect("/change-password?err=" + HtmlUtil.url("New password must be at least 6 characters and not be a common weak password."));
                return;
            }
            // The forced flag is cleared in the password service, in the config (which is then
            // saved) and in the live session. After that, loginGet sends this session to
            // /dashboard.
            plugin.getPasswordService().setPassword(next);
            plugin.getPasswordService().setForcePasswordChangeRequired(false);
            plugin.getConfigManager().setForcePasswordChange(false);
            plugin.getConfigManager().save();
            session.setForcePasswordChange(false);
            plugin.debugWeb("Password changed for session " + shortToken(session.getId()) + ", redirect=/dashboard");
            plugin.getAuditService().log("web:" + session.getUsername(), "WEB_PASSWORD_CHANGED", "Password changed via web panel");
            context.redirect("/dashboard?msg=" + HtmlUtil.url("Password changed successfully"));
        } catch (Exception exception) {
            context.redirect("/change-password?err=" + HtmlUtil.url("Failed to update password."));
        }
    }

    /**
     * Keeps the first 8 characters of a session ID for logs. Shorter IDs are logged whole, and
     * null becomes "none".
     */
    private String shortToken(String token) {
        if (token == null || token.length() <= 8) {
            return token == null ? "none" : token;
        }
        return token.substring(0, 8);
    }

    /**
     * Blank or null usernames are logged as "<blank>", and others are trimmed.
     */
    private String safeUsername(String username) {
        if (username == null || username.isBlank()) {
            return "<blank>";
        }
        return username.trim();
    }
}
