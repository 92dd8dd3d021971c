/*
 * Drives a harness server through console lines and returns their captured text, checking which
 * typed commands a role's block and allow lists stop. Before each test a fresh server starts in a
 * temporary folder with command restrictions switched on in its starting config, and Steve joins.
 * The line `cmd Steve ...` runs a command as Steve. A refused attempt shows up as the BLOCKED
 * message sent to him, and one that goes through shows as "Steve ran /label".
 */
package me.samuel.rolemanager;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** How command lines are matched against role rules, and when a block is not applied. */
class CommandRestrictionRulesTest {
    /**
     * The exact refusal text addressed to Steve. Tests look for it as a substring of the returned
     * output, so any change to the wording must be made here as well.
     */
    private static final String BLOCKED = "[to Steve] You do not have permission to use this command.";
    @TempDir
    Path folder;
    ServerHarness server;

    @BeforeEach
    void start() throws Exception {
        // The string pair turns command restrictions on in deny-list mode in the generated config.
        // Without it, none of the block rules below would apply.
        server = ServerHarness.start(folder, "enabled: false\n  # deny-list", "enabled: true\n  # deny-list");
        // Steve must be online before any cmd line. Joining also gives him the member role that
        // the tests add rules to.
        server.run("join Steve");
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void namespacedLabelsAliasesAndCaseMatchTheRule() {
        server.run("rm role cmd block member gamemode");
        server.run("rm role cmd block member rolemanager");
        // The namespace before the colon is dropped, so /minecraft:gamemode still hits the plain
        // gamemode rule.
        assertTrue(server.run("cmd Steve /minecraft:gamemode creative").contains(BLOCKED));
        // Extra leading slashes and upper case are ignored as well, so //GameMode reduces to
        // gamemode.
        assertTrue(server.run("cmd Steve //GameMode").contains(BLOCKED));
        assertTrue(server.run("cmd Steve rm help").contains(BLOCKED), "an alias is matched by its command's name");
        // The match is on the whole label, not on a prefix, so gamemodes is not caught by the
        // gamemode rule and runs.
        assertTrue(server.run("cmd Steve gamemodes").contains("Steve ran /gamemodes"));
    }

    @Test
    void allowListBlocksUnlistedCommandsAndABlockOverridesAnAllow() {
        server.run("rm settings commandrestrictions mode allow-list");
        server.run("rm role cmd allow member home");
        server.run("rm user Steve add vip");
        server.run("rm role cmd block vip home");
        // Steve now holds member, which allows home, and vip, which blocks it. The block wins.
        assertTrue(server.run("cmd Steve home").contains(BLOCKED));
        server.run("rm user Steve clear");
        // With every role cleared, no allow entry applies, so even spawn is refused although no
        // rule names it.
        assertTrue(server.run("cmd Steve spawn").contains(BLOCKED), "a player with no roles is blocked");
    }

    @Test
    void auditCanBeTurnedOffAndDisabledRestrictionsBlockNothing() {
        server.run("rm role cmd block member spawn");
        // Audit of blocked attempts is switched off straight in the raw config rather than through
        // a command.
        server.plugin().getConfigManager().raw().set("command-restrictions.audit-blocked-attempts", false);
        assertTrue(server.run("cmd Steve spawn").contains(BLOCKED));
        // The attempt above was still blocked, yet a search for the blocked-command action finds
        // no entry.
        assertTrue(server.plugin().getAuditService().search("", "COMMAND_BLOCKED_BY", "", 5).isEmpty());
        server.run("rm settings commandrestrictions enabled false");
        assertTrue(server.run("cmd Steve spawn").contains("Steve ran /spawn"));
    }

    @Test
    void ownerBypassFollowsItsSettingAndConfiguredAdminNode() {
        server.run("rm role cmd block member spawn");
        // Conflicts are set to priority-wins before vip is granted the staff.bypass node.
        server.run("rm settings permissions conflict priority-wins");
        server.run("rm role perm allow vip staff.bypass");
        server.run("rm user Steve add vip");
        // Holding staff.bypass changes nothing while it is not the configured bypass node.
        assertTrue(server.run("cmd Steve spawn").contains(BLOCKED));
        // The node is configured in mixed case, and it still matches the lower-case node granted
        // to vip.
        server.plugin().getConfigManager().setCommandRestrictionAdminBypassPermission("Staff.Bypass");
        assertFalse(server.run("cmd Steve spawn").contains(BLOCKED), "the configured bypass node");
    }
}
