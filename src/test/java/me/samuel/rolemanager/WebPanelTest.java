/*
 * Drives the plugin's web panel with real HTTP requests to a server bound to a free local port,
 * checking redirects, page HTML and what ends up in the services and config.yml. Each test starts
 * a fresh server; most then call login(), which signs in with the first password printed to the
 * console and makes the forced password change, while the harness carries the session cookie
 * between requests. postForm first reads the CSRF token from the change-password page, whereas
 * plain post sends none, which the last test uses to show unprotected writes are refused. Redirect
 * targets come from the Location header because the client never follows redirects.
 */
package me.samuel.rolemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.samuel.rolemanager.config.ConfigManager;
import me.samuel.rolemanager.model.Role;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The web panel over real HTTP on 127.0.0.1, one test a page. */
class WebPanelTest {
    @TempDir
    Path folder;
    ServerHarness server;

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Empty when no redirect was sent, so a failing check shows a plain mismatch instead of an
     * exception.
     */
    private static String location(HttpResponse<String> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    /**
     * Gives null for a missing role, which the deletion and CSRF checks rely on.
     */
    private Role role(String id) {
        return server.plugin().getRoleService().getRole(id);
    }

    @Test
    void loginForcedChangeDashboardRateLimitAndLogout() throws Exception {
        // Lowers the failed-login limit from 5 to 3 so that three bad attempts are enough to
        // trigger it.
        server = ServerHarness.start(folder, "login-rate-limit-attempts: 5", "login-rate-limit-attempts: 3");
        // Without a session every page redirects to the login page at "/".
        assertEquals("/", location(server.get("/roles")));
        assertTrue(server.get("/").body().contains("The first login is printed in the server console"));
        // The literal default "admin" is not the password; the real first password is random and
        // read from the console.
        assertTrue(server.post("/login", "username", "admin", "password", "admin").body().contains("Invalid username or password."));
        // "Admin" with a capital letter still signs in, so the username match ignores case.
        HttpResponse<String> login = server.post("/login", "username", "Admin", "password", server.firstPassword());
        assertEquals("/change-password", location(login));
        // Until the password is changed, other pages send the session back to the change-password
        // page.
        assertEquals("/change-password", location(server.get("/dashboard")));
        assertTrue(server.get("/change-password").body().contains("You must change the default password before continuing."));
        assertEquals("/dashboard?msg=Password+changed+successfully",
                location(server.postForm("/change-password", "new_password", "s3cret-pass", "confirm_password", "s3cret-pass")));
        assertTrue(server.get("/dashboard").body().contains("Latest Audit Logs"));
        assertEquals("/", location(server.postForm("/logout")));
        // After logout the same cookie no longer reaches the dashboard.
        assertEquals("/", location(server.get("/dashboard")));

        // Clearing the cookie starts over as a client with no session before the failed attempts.
        server.cookie = "";
        server.post("/login", "username", "admin", "password", "nope");
        server.post("/login", "username", "admin", "password", "nope");
        server.post("/login", "username", "admin", "password", "nope");
        // After three failures even the correct password is refused.
        String limited = server.post("/login", "username", "admin", "password", "s3cret-pass").body();
        assertTrue(limited.contains("Too many failed login attempts. Try again later."));
        // No session cookie was set on the refused login, so the harness still holds none.
        assertEquals("", server.cookie);
    }

    @Test
    void changePasswordNeedsCurrentPasswordAndRefusesMismatchOrWeak() throws Exception {
        server = ServerHarness.start(folder);
        server.login();
        // Once the forced change is done, the form also asks for the current password.
        assertTrue(server.get("/change-password").body().contains("name=\"current_password\""));
        // The first password is no longer current after login() changed it.
        assertTrue(location(server.postForm("/change-password", "current_password", server.firstPassword(), "new_password", "n3w-pass", "confirm_password", "n3w-pass"))
                .contains("err=Current+password+is+incorrect."));
        // The confirmation differs only in the case of its last letter.
        assertTrue(location(server.postForm("/change-password", "current_password", "s3cret-pass", "new_password", "n3w-pass", "confirm_password", "n3w-pasS"))
                .contains("err=Passwords+do+not+match."));
        // "123456" has six characters yet is refused, so the rule goes beyond length alone.
        assertTrue(location(server.postForm("/change-password", "current_password", "s3cret-pass", "new_password", "123456", "confirm_password", "123456"))
                .contains("err=New+password+must+be+at+least+6+characters"));
        assertTrue(location(server.postForm("/change-password", "current_password", "s3cret-pass", "new_password", "n3w-pass", "confirm_password", "n3w-pass"))
                .contains("msg=Password+changed+successfully"));
        assertTrue(server.plugin().getPasswordService().checkPassword("n3w-pass"));
    }

    @Test
    void dashboardShowsCountsStatesAuditAndWarnings() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        server.run("join Alex");
        // Alex quits, leaving one player online and two known.
        server.run("quit Alex");
        // Signs in without login() and clears the force-change flag directly on the session, so
        // the default password stays in use and the dashboard shows its warning.
        server.post("/login", "username", "admin", "password", server.firstPassword());
        server.plugin().getSessionService().getSession(server.cookie).setForcePasswordChange(false);
        String page = server.get("/dashboard").body();
        assertTrue(page.contains("Online Players</div><div class=\"stat\">1<"));
        assertTrue(page.contains("Known Players</div><div class=\"stat\">2<"));
        // The five bundled roles.
        assertTrue(page.contains("Total Roles</div><div class=\"stat\">5<"));
        assertTrue(page.contains("Default Role</div><div class=\"stat\">member<"));
        // Command restrictions are off in the bundled config.
        assertTrue(page.contains("Commands</div><div class=\"stat\">Disabled<"));
        assertTrue(page.contains("Web Panel</div><div class=\"stat\">Running<"));
        assertTrue(page.contains("still using the default password"));
        // No bind-address warning, because the harness binds the panel to 127.0.0.1.
        assertFalse(page.contains("bound to 0.0.0.0"));
        assertTrue(page.contains("WEB_LOGIN_SUCCESS"));
    }

    @Test
    void rolesListSearchCreateEditDeleteAndSetDefault() throws Exception {
        server = ServerHarness.start(folder);
        server.login();
        // "MOD" matches moderator case-insensitively and leaves out admin.
        String list = server.get("/roles?q=MOD").body();
        assertTrue(list.contains("<strong>moderator</strong>"));
        assertFalse(list.contains("<strong>admin</strong>"));
        assertTrue(server.get("/roles/new").body().contains("Create Role"));
        // The ID "Builder" is stored lower-cased; only the show_chat and show_tab boxes are sent,
        // and the boxes left out are saved as false.
        HttpResponse<String> created = server.postForm("/roles/new", "role_id", "Builder", "display_name", "Builder", "description", "Builds",
                "priority", "20", "prefix", "&3[B]", "suffix", "", "name_color", "", "name_color_hex", "#22c55e", "chat_color", "&f",
                "show_chat", "on", "show_tab", "on");
        assertEquals("/roles?msg=Role+builder+created+successfully", location(created));
        Role builder = role("builder");
        assertEquals("#22c55e", builder.getNameColor());
        assertTrue(builder.isShowInChat() && builder.isShowInTab());
        assertFalse(builder.isShowInNametag() || builder.isShowInJoinLeave());
        // Creating a role again under an existing ID is refused back to the create form.
        assertTrue(location(server.postForm("/roles/new", "role_id", "builder", "display_name", "Again", "name_color", "", "chat_color", ""))
                .startsWith("/roles/new?err=A+role+with+ID"));
        // The prefix is HTML-escaped inside the edit form's value attribute.
        assertTrue(server.get("/roles/edit?id=builder").body().contains("value=\"&amp;3[B]\""));
        assertEquals("/roles/edit?id=builder&msg=Role+updated+successfully", location(server.postForm("/roles/edit", "role_id", "builder",
                "display_name", "Master Builder", "priority", "30", "prefix", "&3[MB]", "name_color", "&a", "chat_color", "&f", "show_nametag", "on")));
        assertEquals("Master Builder", role("builder").getDisplayName());
        assertEquals(30, role("builder").getPriority());
        // An empty display name is refused, and the redirect goes to the roles list rather than
        // the edit page.
        assertTrue(location(server.postForm("/roles/edit", "role_id", "builder", "display_name", "", "name_color", "", "chat_color", ""))
                .startsWith("/roles?err=Display+name+must+be"));
        assertEquals("/roles?msg=Default+role+updated", location(server.postForm("/roles/set-default", "role_id", "builder")));
        assertEquals("builder", server.plugin().getRoleService().getDefaultRole().getId());
        // The default role cannot be deleted until another role is made default.
        assertTrue(location(server.postForm("/roles/delete", "role_id", "builder")).startsWith("/roles?err=Set+another+default+role"));
        server.postForm("/roles/set-default", "role_id", "member");
        // The unknown ID is echoed in the error; %3A is the URL-encoded colon.
        assertEquals("/roles?err=Role+not+found%3A+tmp-role", location(server.postForm("/roles/set-default", "role_id", "tmp-role")));
        assertEquals("/roles?msg=Role+deleted", location(server.postForm("/roles/delete", "role_id", "builder")));
        assertNull(role("builder"));
    }

    @Test
    void rolePermissionsPage() throws Exception {
        server = ServerHarness.start(folder);
        server.login();
        assertEquals("/roles/permissions?id=vip&msg=Permission+added", location(server.postForm("/roles/permissions/allow", "role_id", "vip", "permission", "fly.use")));
        server.postForm("/roles/permissions/allow", "role_id", "vip", "permission", "kit.vip");
        server.postForm("/roles/permissions/deny", "role_id", "vip", "permission", "tnt.place");
        // A space makes the node invalid.
        assertTrue(location(server.postForm("/roles/permissions/allow", "role_id", "vip", "permission", "bad node")).contains("err=Invalid+permission+node."));
        String page = server.get("/roles/permissions?id=vip").body();
        assertTrue(page.contains("<code>fly.use</code>"));
        assertTrue(page.contains("<code>tnt.place</code>"));
        server.postForm("/roles/permissions/remove", "role_id", "vip", "permission", "fly.use");
        // List.of equality also checks order, so only kit.vip remains in the allow list.
        assertEquals(List.of("kit.vip"), role("vip").getAllowPermissions());
        // Clearing with type deny empties only the deny list.
        server.postForm("/roles/permissions/clear", "role_id", "vip", "type", "deny");
        assertEquals(List.of(), role("vip").getDenyPermissions());
        assertEquals(List.of("kit.vip"), role("vip").getAllowPermissions());
        server.postForm("/roles/permissions/clear", "role_id", "vip", "type", "allow");
        assertEquals(List.of(), role("vip").getAllowPermissions());
    }

    @Test
    void roleCommandsPage() throws Exception {
        server = ServerHarness.start(folder);
        server.login();
        // "/home" is stored without its slash, as the allowed list below shows.
        assertEquals("/roles/commands?id=vip&msg=Command+rule+added", location(server.postForm("/roles/commands/allow", "role_id", "vip", "command", "/home")));
        server.postForm("/roles/commands/block", "role_id", "vip", "command", "gamemode");
        server.postForm("/roles/commands/block", "role_id", "vip", "command", "op");
        // The page adds the slash back and labels each remove button with an "x".
        assertTrue(server.get("/roles/commands?id=vip").body().contains("/gamemode x</button>"));
        server.postForm("/roles/commands/remove", "role_id", "vip", "command", "op");
        assertEquals(List.of("gamemode"), role("vip").getBlockedCommands());
        // Clearing blocked commands leaves the allowed ones; type "all" then empties the allowed
        // list too.
        server.postForm("/roles/commands/clear", "role_id", "vip", "type", "block");
        assertEquals(List.of(), role("vip").getBlockedCommands());
        assertEquals(List.of("home"), role("vip").getAllowedCommands());
        server.postForm("/roles/commands/clear", "role_id", "vip", "type", "all");
        assertEquals(List.of(), role("vip").getAllowedCommands());
    }

    @Test
    void playersListSearchAndManageRoles() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        server.run("join Alex");
        server.login();
        UUID steve = Bukkit.getPlayerExact("Steve").getUniqueId();
        // Name search is a case-insensitive substring match; the next line shows the first eight
        // UUID characters also match.
        String list = server.get("/players?q=ste").body();
        assertTrue(list.contains("<td>Steve</td>"));
        assertFalse(list.contains("<td>Alex</td>"));
        assertTrue(server.get("/players?q=" + steve.toString().substring(0, 8)).body().contains("<td>Steve</td>"));
        // The role picker shows each role as "Display (id)".
        assertTrue(server.get("/players/manage?uuid=" + steve).body().contains("<option value=\"vip\">VIP (vip)</option>"));
        String manage = "/players/manage?uuid=" + steve;
        assertEquals(manage + "&msg=Role+added+successfully", location(server.postForm("/players/add-role", "uuid", steve.toString(), "role_id", "vip")));
        // Adding a role through the panel updates the live list name at once.
        assertTrue(server.run("players").contains("list=\"[VIP] Steve\""));
        server.postForm("/players/set-role", "uuid", steve.toString(), "role_id", "moderator");
        assertEquals(List.of("moderator"), server.plugin().getPlayerRoleService().getRoles(steve).stream().map(Role::getId).toList());
        // Removing a role the player does not hold gives an error.
        assertTrue(location(server.postForm("/players/remove-role", "uuid", steve.toString(), "role_id", "vip")).contains("err=Player+does+not+have+role%3A+vip"));
        server.postForm("/players/remove-role", "uuid", steve.toString(), "role_id", "moderator");
        server.postForm("/players/add-role", "uuid", steve.toString(), "role_id", "vip");
        server.postForm("/players/clear-roles", "uuid", steve.toString());
        assertTrue(server.plugin().getPlayerRoleService().getRoles(steve).isEmpty());
        server.run("rm role perm allow member fly.use");
        // Switched off through the raw config, so the role added next is saved without updating
        // the live permissions.
        server.plugin().getConfigManager().raw().set("permissions.apply-on-role-change", false);
        server.postForm("/players/add-role", "uuid", steve.toString(), "role_id", "member");
        server.run("players");
        assertFalse(Bukkit.getPlayerExact("Steve").hasPermission("fly.use"));
        server.plugin().getConfigManager().raw().set("permissions.apply-on-role-change", true);
        // Refresh applies the saved roles to the attachment even though automatic apply was off
        // when the role was added.
        assertEquals(manage + "&msg=Permissions+refreshed", location(server.postForm("/players/refresh-permissions", "uuid", steve.toString())));
        server.run("players");
        assertTrue(Bukkit.getPlayerExact("Steve").hasPermission("fly.use"));
        // An unparsable UUID redirects back to the player list with an error.
        assertEquals("/players?err=Invalid+UUID.", location(server.get("/players/manage?uuid=nope")));
    }

    @Test
    void playerEffectivePermissionsPageWithCheck() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        server.run("rm role perm deny member tnt.place");
        server.login();
        UUID steve = Bukkit.getPlayerExact("Steve").getUniqueId();
        // The check node is given in mixed case and shown in lower case as tnt.place.
        String page = server.get("/players/permissions?uuid=" + steve + "&perm=TNT.place").body();
        assertTrue(page.contains("<span class=\"badge badge-danger\">DENY</span><code>tnt.place</code>"));
        assertTrue(page.contains("<strong>Source:</strong> member denied tnt.place"));
        assertTrue(page.contains("<strong>Bukkit player.hasPermission:</strong> false"));
        assertTrue(page.contains("Assigned Roles</div><strong>member<"));
        // A node no role mentions is reported as "not set".
        assertTrue(server.get("/players/permissions?uuid=" + steve + "&perm=other.node").body().contains(">not set</span>"));
    }

    @Test
    void defaultRolePageSetsDefaultFlagsAndAppliesToRoleless() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        server.run("join Alex");
        // Both players are left with no roles, so the apply-to-roleless step below has two
        // targets.
        server.run("rm user Steve clear");
        server.run("rm user Alex clear");
        server.login();
        assertTrue(server.get("/default-role").body().contains("Current default role: <strong>member</strong>"));
        // Only the roleless box is sent, so first-join default assignment is saved as false and
        // written to config.yml.
        assertEquals("/default-role?msg=Default+role+settings+updated", location(server.postForm("/default-role", "default_role_id", "vip", "roleless", "on")));
        assertEquals("vip", server.plugin().getRoleService().getDefaultRole().getId());
        ConfigManager config = server.plugin().getConfigManager();
        assertFalse(config.isDefaultRoleOnFirstJoin());
        assertTrue(config.isApplyDefaultIfRoleless());
        assertTrue(Files.readString(server.config()).contains("default-role-on-first-join: false"));
        // The role name is refused, yet the boxes sent with it (first_join on, roleless off) are
        // still saved.
        assertEquals("/default-role?err=Role+not+found%3A+gone", location(server.postForm("/default-role", "default_role_id", "gone", "first_join", "on")));
        assertTrue(config.isDefaultRoleOnFirstJoin() && !config.isApplyDefaultIfRoleless(), "the boxes are saved when the role fails");
        // Applies the current default, vip, to both roleless players.
        assertEquals("/default-role?msg=Applied+default+role+to+2+players", location(server.postForm("/default-role/apply-roleless")));
        assertEquals("vip", server.plugin().getPlayerRoleService().getPrimaryRole(Bukkit.getPlayerExact("Alex").getUniqueId()).getId());
    }

    @Test
    void settingsPageSavesEveryFieldToConfig() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        server.login();
        assertTrue(server.get("/settings").body().contains("name=\"owner_role_id\" value=\"owner\""));
        // Boxes left out, such as chat and nametag formatting, wildcard expansion and owner
        // bypass, are saved as false; " Boss " is trimmed and lower-cased.
        HttpResponse<String> saved = server.postForm("/settings", "web_enabled", "on", "bind_address", "127.0.0.1", "port", "9001",
                "session_timeout", "45", "tab_formatting", "on", "join_leave_formatting", "on",
                "permissions_enabled", "on", "conflict_mode", "priority-wins", "owner_op_sync", "on", "owner_role_id", " Boss ",
                "command_restrictions_enabled", "on", "command_mode", "allow-list", "admin_bypass_permission", "staff.bypass",
                "blocked_message", "&cNope", "hex_colors", "on", "default_name_color", "#aabbcc", "default_chat_color", "&7",
                "chat_format", "{name}> {message}", "nametag_format", "{name}", "tab_format", "{role} {name}", "join_format", "hi {name}",
                "leave_format", "bye {name}");
        assertTrue(location(saved).startsWith("/settings?msg=Settings+saved."));
        String config = Files.readString(server.config());
        // Values holding &, # or braces are written as quoted YAML strings.
        for (String expected : List.of("port: 9001", "session-timeout-minutes: 45", "chat-formatting: false", "nametag-formatting: false",
                "tab-formatting: true", "conflict-mode: priority-wins", "wildcard-expansion: false", "owner-grants-all-known-permissions: false",
                "role-id: boss", "mode: allow-list", "owner-bypass: false", "admin-bypass-permission: staff.bypass", "blocked-message: '&cNope'",
                "legacy-colors: false", "hex-colors: true", "default-name-color: '#aabbcc'", "default-chat-color: '&7'",
                "chat: '{name}> {message}'", "tab: '{role} {name}'", "join: hi {name}", "leave: bye {name}")) {
            assertTrue(config.contains(expected), expected);
        }
        // The new tab format applies at once and nametag formatting is off, without a refresh.
        assertTrue(server.run("players").contains("list=\"member Steve\" nametag=none"));
        assertTrue(server.run("chat Steve yo").contains("Steve> yo"));
        assertTrue(server.get("/settings").body().contains("<option value=\"priority-wins\" selected>"));
    }

    @Test
    void logsPageFiltersByActorActionAndText() throws Exception {
        server = ServerHarness.start(folder);
        server.run("rm role create builder");
        server.run("join Steve");
        server.login();
        // The console actor filter shows the role creation but not the plugin-start entry.
        String byActor = server.get("/logs?actor=console").body();
        assertTrue(byActor.contains("Role created: builder"));
        assertFalse(byActor.contains("PLUGIN_STARTED"));
        // The action filter ignores case.
        String byAction = server.get("/logs?action=plugin_started").body();
        assertTrue(byAction.contains("RoleManager V2 started"));
        assertFalse(byAction.contains("ROLE_CREATED"));
        String byText = server.get("/logs?q=steve").body();
        assertTrue(byText.contains("Default role member applied to Steve"));
        assertFalse(byText.contains("Role created"));
        assertTrue(server.get("/logs?actor=nobody").body().contains("No audit log entries found."));
    }

    @Test
    void searchesIgnoreCaseUnderATurkishLocale() throws Exception {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            server = ServerHarness.start(folder);
            server.run("join Iris");
            server.login();
            assertTrue(server.get("/logs?action=PLUGIN_STARTED").body().contains("RoleManager V2 started"));
            assertTrue(server.get("/players?q=IRIS").body().contains("<td>Iris</td>"));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    void helpAssetsNotFoundAndCsrf() throws Exception {
        server = ServerHarness.start(folder);
        // Assets are served before anyone logs in.
        assertTrue(server.get("/assets/style.css").body().contains(".permission-card"));
        assertTrue(server.get("/assets/app.js").body().contains("delete-confirm"));
        assertTrue(server.get("/assets/permission-suggestions.js").body().contains("RoleManagerPermissionSuggestions"));
        server.login();
        // The help page reports the live conflict mode.
        assertTrue(server.get("/help").body().contains("Conflict mode is currently <strong>deny-wins</strong>"));
        HttpResponse<String> missing = server.get("/nowhere");
        assertEquals(404, missing.statusCode());
        assertTrue(missing.body().contains("Not Found"));
        // A post with no token is refused, and the role is never created.
        assertEquals("/roles?err=Invalid+CSRF+token", location(server.post("/roles/new", "role_id", "sneaky", "display_name", "Sneaky")));
        assertNull(role("sneaky"));
        // A forged token and two token-less posts follow; the checks after them show none of them
        // changed anything.
        server.post("/roles/permissions/allow", "_csrf", "forged", "role_id", "vip", "permission", "fly.use");
        server.post("/settings", "port", "1234");
        server.post("/players/clear-roles", "uuid", UUID.randomUUID().toString());
        assertEquals(List.of(), role("vip").getAllowPermissions());
        assertEquals(server.port, server.plugin().getConfigManager().getWebPort());
        // The session is still valid, since the logout without a token was refused.
        assertTrue(server.plugin().getSessionService().getSession(server.cookie) != null, "logout without the token keeps the session");
        assertEquals("/dashboard?err=Invalid+CSRF+token", location(server.post("/logout")));
    }
}
