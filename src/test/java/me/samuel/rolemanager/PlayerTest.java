/*
 * Exercises what players meet on the server by simulating joins, quits, chat and commands as
 * console lines, whose returned text holds what the server printed or sent. Each test builds a
 * fresh server in its own temporary folder and closes it afterwards. Assertions combine that text
 * with reads from the plugin's services, Bukkit player objects and the main scoreboard. The
 * chat-formatting setter acts on the very next message, while owner OP sync needs a per-user
 * refresh first.
 */
package me.samuel.rolemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.UUID;

import me.samuel.rolemanager.model.PlayerProfile;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What players on the server see: join, quit, chat, command restrictions, permissions. */
class PlayerTest {
    @TempDir
    Path folder;
    ServerHarness server;

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Returns null once that player has quit, so tests that check after a quit keep the Player
     * object from earlier.
     */
    private Player player(String name) {
        return Bukkit.getPlayerExact(name);
    }

    @Test
    void joinStoresProfileGivesDefaultRoleAndFormatsDisplay() throws Exception {
        server = ServerHarness.start(folder);
        // The join line carries the primary role's display prefix, here the default role given on
        // first join.
        assertTrue(server.run("join Steve").contains("+ [Member] Steve joined the server"));
        UUID uuid = player("Steve").getUniqueId();
        assertEquals("Steve", server.plugin().getPlayerRoleService().getProfile(uuid).getUsername());
        assertEquals("member", server.plugin().getPlayerRoleService().getPrimaryRole(uuid).getId());
        assertTrue(server.plugin().getPermissionService().hasAttachment(uuid));
        // The tab list name begins with a legacy section-sign color code ahead of the role prefix.
        assertEquals("\u00A77[Member] Steve", player("Steve").getPlayerListName());
        // The "players" console line dumps each player's op flag, list name and nametag prefix and
        // suffix; the suffix is empty here.
        assertTrue(server.run("players").contains("Steve op=false list=\"[Member] Steve\" nametag=\"[Member] \" / \"\""));
    }

    @Test
    void quitPrintsLeaveMessageRemovesAttachmentAndTeamAndStoresLastSeen() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        server.run("rm user Steve add vip");
        // Taken before the quit, since a lookup by name afterwards would give null.
        Player steve = player("Steve");
        // A timestamp taken before the quit bounds lastSeen from below and firstJoin from above
        // without relying on fixed times.
        long beforeQuit = System.currentTimeMillis();
        // The leave line uses VIP, Steve's highest role at the moment he quits.
        assertTrue(server.run("quit Steve").contains("- [VIP] Steve left the server"));
        assertFalse(server.plugin().getPermissionService().hasAttachment(steve.getUniqueId()));
        // The player's scoreboard team is removed and the list name reset to the plain name on
        // quit.
        assertNull(Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam("Steve"));
        assertEquals("Steve", steve.getPlayerListName());
        PlayerProfile profile = server.plugin().getPlayerRoleService().getProfile(steve.getUniqueId());
        assertTrue(profile.getLastSeen() >= beforeQuit);
        assertTrue(profile.getFirstJoin() <= beforeQuit);
    }

    @Test
    void chatIsFormattedWithPrimaryRole() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        // The percent sign checks that the message is printed as typed rather than read as a
        // format specifier.
        assertTrue(server.run("chat Steve hi 100% sure").contains("[Member] Steve: hi 100% sure"));
        server.run("rm user Steve add vip");
        assertTrue(server.run("chat Steve hi").contains("[VIP] Steve: hi"));
        server.run("rm role togglechat vip");
        // The whole line must equal "Steve: hi", so no lower role's prefix, such as member's, is
        // used in place of the hidden vip.
        assertTrue(server.run("chat Steve hi").lines().anyMatch("Steve: hi"::equals), "a role hidden in chat falls back to the plain line");
        server.plugin().getConfigManager().setChatFormatting(false);
        // With formatting off, chat falls back to the plain "<name> message" form.
        assertTrue(server.run("chat Steve hi").contains("<Steve> hi"));
    }

    @Test
    void commandRestrictionsBlockAndBypass() throws Exception {
        // Includes the newline, indent and following comment in the old text so that only the
        // command-restrictions enabled flag is switched on.
        server = ServerHarness.start(folder, "enabled: false\n  # deny-list", "enabled: true\n  # deny-list");
        server.run("join Steve");
        server.run("rm role cmd block member gamemode");
        // Given with a leading slash and an argument, while the audit entry below records only
        // "/gamemode".
        String blocked = server.run("cmd Steve /gamemode creative");
        assertTrue(blocked.contains("[to Steve] You do not have permission to use this command."));
        assertFalse(blocked.contains("Steve ran"));
        // Filters by actor "player:Steve" and action COMMAND_BLOCKED with no text filter and a
        // limit of one, then reads the single entry returned.
        assertEquals("/gamemode", server.plugin().getAuditService().search("player:Steve", "COMMAND_BLOCKED", "", 1).get(0).getDetails());
        // A command typed without a slash is still run, and printed with one.
        assertTrue(server.run("cmd Steve spawn").contains("Steve ran /spawn"));

        server.run("join Alex");
        // Three ways past the block follow: holding the owner role, being an operator, and holding
        // admin.
        server.run("rm user Alex add owner");
        assertTrue(server.run("cmd Alex gamemode").contains("Alex ran /gamemode"), "owner bypass");
        server.run("join Op");
        server.run("op Op");
        assertTrue(server.run("cmd Op gamemode").contains("Op ran /gamemode"), "operator bypass");
        server.run("join Admin");
        server.run("rm user Admin add admin");
        assertTrue(server.run("cmd Admin gamemode").contains("Admin ran /gamemode"), "admin permission bypass");
    }

    @Test
    void ownerOpSyncMakesTheOwnerAnOperator() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Alex");
        server.run("rm user Alex set owner");
        // OP sync is off by default, so the owner role alone does not make Alex an operator.
        assertFalse(player("Alex").isOp());
        server.plugin().getConfigManager().setOwnerOpSyncEnabled(true);
        // Turning the setting on does nothing until the user is refreshed.
        server.run("rm user Alex refresh");
        assertTrue(player("Alex").isOp(), "owner OP sync");
    }
}
