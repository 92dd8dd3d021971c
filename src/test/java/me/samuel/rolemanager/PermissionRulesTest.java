/*
 * Checks how a player's effective permissions are worked out by driving a fresh server with
 * console lines, then reading both Bukkit's hasPermission and the plugin's own calculation. Each
 * test starts its own server in a JUnit temporary folder, sometimes rewriting config.yml text
 * before start. The AfterEach hook stops it, so no roles or settings carry over between tests.
 * Role and mode changes made through console commands show at once. Config setters called directly
 * need a following "rm refresh" before players see the change.
 */
package me.samuel.rolemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.samuel.rolemanager.model.EffectivePermissions;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules behind effective permissions: conflict modes, wildcard expansion, the owner grant. */
class PermissionRulesTest {
    /**
     * JUnit hands each test a new empty directory, so each server gets its own plugin data folder
     * and config.yml.
     */
    @TempDir
    Path folder;
    /**
     * Assigned inside each test rather than in a BeforeEach, because some tests pass config edits
     * to start.
     */
    ServerHarness server;

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Looks the player up by exact name on every call, so it returns whichever Steve is online at
     * that moment.
     */
    private Player steve() {
        return Bukkit.getPlayerExact("Steve");
    }

    @Test
    void conflictModesSettleAllowAgainstDenyBetweenAndWithinRoles() throws Exception {
        // No edits, so the bundled conflict mode (deny-wins, as the first assertions show)
        // applies.
        server = ServerHarness.start(folder);
        server.run("join Steve");
        // Steve keeps member from joining and also gains vip, which the assertions treat as the
        // higher-ranked role.
        server.run("rm user Steve add vip");
        // These four lines build two conflicts: fly.use between roles (vip denies, member allows)
        // and kit.vip inside vip alone (allowed and denied).
        server.run("rm role perm deny vip fly.use");
        server.run("rm role perm allow member fly.use");
        server.run("rm role perm allow vip kit.vip");
        server.run("rm role perm deny vip kit.vip");
        assertFalse(steve().hasPermission("fly.use"), "deny-wins: a higher role's deny");
        assertFalse(steve().hasPermission("kit.vip"), "deny-wins within one role");
        server.run("rm settings permissions conflict allow-wins");
        assertTrue(steve().hasPermission("fly.use"), "allow-wins: a lower role's allow");
        assertTrue(steve().hasPermission("kit.vip"), "allow-wins within one role");
        // Under priority-wins the higher role settles fly.use, and inside one role its deny is
        // checked before its allow, so both nodes come out false.
        server.run("rm settings permissions conflict priority-wins");
        assertFalse(steve().hasPermission("fly.use"), "priority-wins: the higher role decides");
        assertFalse(steve().hasPermission("kit.vip"), "priority-wins: a role's own deny comes first");
        // Recalculates from the UUID alone, apart from the live attachment, and exposes where each
        // node came from as "role verb node" text.
        EffectivePermissions effective = server.plugin().getPermissionService().calculate(steve().getUniqueId());
        assertEquals("vip denied fly.use", effective.getContributors().get("fly.use"));
        assertEquals("vip", effective.getPrimaryRoleId());
    }

    @Test
    void ownerDenyBeatsItsOwnGrantUnderPriorityWins() throws Exception {
        // Replaces the bundled conflict-mode text before start, so priority-wins holds from the
        // first config load and no settings command is needed.
        server = ServerHarness.start(folder, "conflict-mode: deny-wins", "conflict-mode: priority-wins");
        server.run("join Steve");
        // "set" replaces all of Steve's roles, so he holds only owner.
        server.run("rm user Steve set owner");
        // Under priority-wins the owner role's explicit deny outranks its own blanket grant, while
        // other known nodes stay granted.
        server.run("rm role perm deny owner bukkit.command.reload");
        assertFalse(steve().hasPermission("bukkit.command.reload"));
        assertTrue(steve().hasPermission("bukkit.command.plugins"));
        EffectivePermissions effective = server.plugin().getPermissionService().calculate(steve().getUniqueId());
        assertTrue(effective.isOwnerGrantApplied());
        assertTrue(effective.isKnownPermissionsExpanded());
    }

    @Test
    void wildcardExpansionRules() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        // rolemanager.* and bukkit.* have known node lists to expand into; essentials.* has none.
        server.run("rm role perm allow member rolemanager.*");
        server.run("rm role perm allow member essentials.*");
        server.run("rm role perm allow member bukkit.*");
        assertTrue(steve().hasPermission("rolemanager.user.debug"), "rolemanager.* gives the built-in nodes");
        assertTrue(steve().hasPermission("bukkit.command.plugins"), "bukkit.* gives the command nodes");
        // An unknown prefix gives only the literal wildcard node, so a child such as
        // essentials.home stays false.
        assertTrue(steve().hasPermission("essentials.*"), "an unknown prefix keeps the node itself");
        assertFalse(steve().hasPermission("essentials.home"));
        EffectivePermissions effective = server.plugin().getPermissionService().calculate(steve().getUniqueId());
        assertTrue(effective.isWildcardFound());
        assertEquals(23 + 19, effective.getExpandedPermissionCount());
        // A node that came from expansion names the wildcard and the concrete node it produced,
        // joined by an arrow.
        assertEquals("member allowed rolemanager.* -> rolemanager.reload", effective.getContributors().get("rolemanager.reload"));

        // The setter changes only the setting; "rm refresh" rebuilds the attachments so players
        // see it.
        server.plugin().getConfigManager().setWildcardExpansionEnabled(false);
        server.run("rm refresh");
        assertFalse(steve().hasPermission("rolemanager.user.debug"), "no expansion when it is off");
        // With expansion off the wildcard is still granted, but only as a literal node.
        assertTrue(steve().hasPermission("rolemanager.*"));
    }

    @Test
    void ownerGrantNeedsFlagAndOwnerRole() throws Exception {
        // Turns off wildcard expansion and the owner grant before start, so the owner begins with
        // only the role's own nodes.
        server = ServerHarness.start(folder, "wildcard-expansion: true", "wildcard-expansion: false",
                "owner-grants-all-known-permissions: true", "owner-grants-all-known-permissions: false");
        server.run("join Steve");
        server.run("rm user Steve set owner");
        assertFalse(steve().hasPermission("bukkit.command.timings"));
        server.plugin().getConfigManager().setOwnerGrantsAllKnownPermissions(true);
        server.run("rm refresh");
        assertTrue(steve().hasPermission("bukkit.command.timings"));
        // Steve still holds the owner role, but it is no longer the configured owner role, so the
        // grant is withdrawn after refresh.
        server.plugin().getConfigManager().setOwnerRoleId("admin");
        server.run("rm refresh");
        assertFalse(steve().hasPermission("bukkit.command.timings"), "only the configured owner role gets the grant");
    }

    @Test
    void disabledPermissionSystemLeavesNoAttachment() throws Exception {
        // The old text spans a newline and a two-space indent, so it must match the bundled YAML
        // exactly or the edit silently does nothing.
        server = ServerHarness.start(folder, "permissions:\n  enabled: true", "permissions:\n  enabled: false");
        server.run("join Steve");
        server.run("rm role perm allow member fly.use");
        assertFalse(steve().hasPermission("fly.use"));
        // The per-user permissions command reports that no attachment was made, which is why the
        // allow above has no effect.
        assertTrue(server.run("rm user Steve permissions").contains("Permission attachment active: no"));
    }
}
