/*
 * Checks how role edits and player-role changes are refused or applied through console commands,
 * reading the printed replies and the role and audit services. A BeforeEach starts a server from
 * the unchanged bundled config, so every test begins with the same default roles, and the
 * AfterEach stops it.
 */
package me.samuel.rolemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Refusals of role and player-role changes that the commands and pages rest on. */
class RoleRulesTest {
    @TempDir
    Path folder;
    ServerHarness server;

    @BeforeEach
    void start() throws Exception {
        server = ServerHarness.start(folder);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void roleFieldLimitsAreRefusedAndNothingIsSaved() {
        // Each line sits one step past a limit: 65 prefix characters against 64, 257 description
        // characters against 256, an empty display name, priority -100001 and a 33-character role
        // ID.
        assertTrue(server.run("rm role setprefix vip " + "p".repeat(65)).contains("Prefix and suffix must be 64 characters or less."));
        assertTrue(server.run("rm role setdescription vip " + "d".repeat(257)).contains("Description must be 256 characters or less."));
        assertTrue(server.run("rm role setdisplay vip").contains("Display name must be 1-64 characters."));
        assertTrue(server.run("rm role setpriority vip -100001").contains("Priority must be between -100000 and 100000."));
        assertTrue(server.run("rm role create " + "r".repeat(33)).contains("Invalid role ID"));
        // After the refusals the vip prefix still holds its bundled value, so a refused edit saves
        // nothing.
        assertEquals("&6[VIP]", server.plugin().getRoleService().getRole("vip").getPrefix());
        // The lower priority bound itself is accepted.
        assertTrue(server.run("rm role setpriority vip -100000").contains("Role vip updated."));
        // A mixed-case ID with an underscore and a hyphen is accepted and stored in lower case.
        assertTrue(server.run("rm role create Mod_2-x").contains("Role mod_2-x was created."));
    }

    @Test
    void defaultRoleMovesAndDeletingRemovesAssignments() {
        server.run("join Steve");
        server.run("rm user Steve add vip");
        // The default moves to vip first, so member is no longer the default and can be deleted.
        server.run("rm role setdefault vip true");
        assertTrue(server.run("rm role delete member").contains("Role member was deleted."));
        // Deleting a role also drops it from players who held it.
        assertTrue(server.run("rm user Steve list").lines().noneMatch(line -> line.contains("member")));
        assertTrue(server.run("players").contains("list=\"[VIP] Steve\""));
        assertTrue(server.run("rm role info vip").contains("Default: true"));
    }

    @Test
    void addingARoleTwiceIsSkippedAndSetReplacesAll() {
        server.run("join Steve");
        // Adding a role the player already has still prints success, but the audit log records it
        // as skipped.
        assertTrue(server.run("rm user Steve add member").contains("Added role to Steve."));
        // Actor "console", no action or text filter, limit one.
        assertEquals("PLAYER_ROLE_ADD_SKIPPED", server.plugin().getAuditService().search("console", "", "", 1).get(0).getAction());
        server.run("rm user Steve add vip");
        server.run("rm user Steve add admin");
        // "VIP" matches vip regardless of case, and set replaces member and admin, as the counts
        // below confirm.
        server.run("rm user Steve set VIP");
        assertTrue(server.run("rm user Steve list").contains("vip | priority 50"));
        assertEquals(1, server.plugin().getRoleService().countPlayersWithRole("vip"));
        assertEquals(0, server.plugin().getRoleService().countPlayersWithRole("admin"));
    }
}
