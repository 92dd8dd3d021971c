/*
 * Checks what starting and stopping the plugin leaves behind. Start must leave the database file,
 * the five default roles, a generated first password that must be changed, a running web panel and
 * a start audit entry. Stop must remove Steve's permission attachment and nametag team, shut the
 * web panel down and log a stop entry. The first test closes its harness with try-with-resources,
 * while the second closes it midway so it can inspect state after shutdown.
 */
package me.samuel.rolemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.samuel.rolemanager.model.Role;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LifecycleTest {
    @TempDir
    Path folder;

    @Test
    void enableCreatesDatabaseDefaultRolesPasswordAndWebPanel() throws Exception {
        try (ServerHarness server = ServerHarness.start(folder)) {
            RoleManagerPlugin plugin = server.plugin();
            // The database is created under plugins/RoleManager inside the server folder.
            assertTrue(Files.exists(folder.resolve("plugins/RoleManager/rolemanager.db")));
            assertTrue(Files.readString(server.config()).contains("blocked-message"), "the bundled config.yml stays as written");
            List<String> ids = plugin.getRoleService().getAllRoles().stream().map(Role::getId).toList();
            assertEquals(List.of("owner", "admin", "moderator", "vip", "member"), ids);
            assertEquals("member", plugin.getRoleService().getDefaultRole().getId());
            assertTrue(plugin.getRoleService().getRole("owner").getAllowPermissions().contains("*"));
            assertTrue(plugin.getRoleService().getRole("admin").getDenyPermissions().contains("minecraft.command.stop"));
            assertFalse(plugin.getPasswordService().checkPassword("admin"), "no well-known first password");
            // The harness exposes the generated password, and the plugin flags it as one that must
            // be changed.
            assertTrue(plugin.getPasswordService().checkPassword(server.firstPassword()));
            assertTrue(plugin.getPasswordService().isForcePasswordChangeRequired());
            // A plain request for the dashboard answers with a redirect, not the page.
            assertEquals(302, server.get("/dashboard").statusCode());
            // The newest audit entry records the start.
            assertEquals("PLUGIN_STARTED", plugin.getAuditService().latest(1).get(0).getAction());
        }
    }

    @Test
    void disableLogsStopsWebPanelAndRemovesAttachmentsAndTeams() throws Exception {
        // The server is opened outside try-with-resources because the test keeps inspecting after
        // closing it.
        ServerHarness server = ServerHarness.start(folder);
        server.run("join Steve");
        server.run("rm user Steve add admin");
        assertTrue(Bukkit.getPlayerExact("Steve").hasPermission("rolemanager.admin"));
        // The plugin is kept so its audit service can still be queried after close.
        RoleManagerPlugin plugin = server.plugin();
        server.close();
        // Closing took away the attachment that gave Steve the admin node.
        assertFalse(Bukkit.getPlayerExact("Steve").hasPermission("rolemanager.admin"));
        assertEquals(null, Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam("Steve"));
        assertThrows(IOException.class, () -> server.get("/"));
        // The stop entry was written, and the audit service still answers a search after shutdown.
        assertNotNull(plugin.getAuditService().search("", "PLUGIN_STOPPED", "", 1).stream().findFirst().orElse(null));
    }
}
