/*
 * Checks when a joining player is handed the default role, using a harness server whose starting
 * config is changed by the string pairs given to start. Settings changed during a test go through
 * the config manager and take effect on the next join. The roles helper turns a player name into
 * role IDs by first finding the stored profile for that name.
 */
package me.samuel.rolemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import me.samuel.rolemanager.model.Role;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** When a joining player gets the default role. */
class DefaultRoleRulesTest {
    @TempDir
    Path folder;
    ServerHarness server;

    @AfterEach
    void stop() {
        server.close();
    }

    private List<String> roles(String name) {
        // The UUID comes from the profile stored for the name, so it is looked up again on each
        // call.
        UUID uuid = server.plugin().getPlayerRoleService().findProfile(name).getUuid();
        return server.plugin().getPlayerRoleService().getRoles(uuid).stream().map(Role::getId).toList();
    }

    @Test
    void rolelessPlayerGetsDefaultOnRejoinOnlyWhenEnabled() throws Exception {
        // The roleless rule begins switched off.
        server = ServerHarness.start(folder, "apply-default-if-roleless: true", "apply-default-if-roleless: false");
        server.run("join Steve");
        // Steve's roles are cleared and he rejoins.
        server.run("rm user Steve clear");
        server.run("quit Steve");
        server.run("join Steve");
        // With the roleless rule off, he stays without roles, since the default is only handed out
        // on a first join.
        assertEquals(List.of(), roles("Steve"), "first join only");
        // Once the rule is on, the next join gives a player with no roles the default.
        server.plugin().getConfigManager().setApplyDefaultIfRoleless(true);
        server.run("quit Steve");
        server.run("join Steve");
        assertEquals(List.of("member"), roles("Steve"));
        server.run("rm user Steve set vip");
        server.run("quit Steve");
        server.run("join Steve");
        assertEquals(List.of("vip"), roles("Steve"), "a player with a role keeps it");
    }

    @Test
    void firstJoinFlagOffStillLeavesRolelessRule() throws Exception {
        // Here the default-on-first-join setting begins off.
        server = ServerHarness.start(folder, "default-role-on-first-join: true", "default-role-on-first-join: false");
        server.run("join Steve");
        // Steve still gets member because the roleless rule, still on, covers his first join.
        assertEquals(List.of("member"), roles("Steve"));
        // With both rules off, Alex joins and receives no roles.
        server.plugin().getConfigManager().setApplyDefaultIfRoleless(false);
        server.run("join Alex");
        assertEquals(List.of(), roles("Alex"));
        // A player without roles keeps a plain list name and gets no nametag.
        assertTrue(server.run("players").contains("Alex op=false list=\"Alex\" nametag=none"));
    }

    @Test
    void noDefaultRoleMeansNoRoleAndApplyRolelessRefuses() throws Exception {
        server = ServerHarness.start(folder);
        // With no role marked as default, there is nothing to hand out.
        server.run("rm role setdefault member false");
        server.run("join Steve");
        assertEquals(List.of(), roles("Steve"));
        // Chat falls back to a bare "name: message" line with no prefix.
        assertTrue(server.run("chat Steve hi").lines().anyMatch("Steve: hi"::equals));
        // Giving the default to players without roles fails with an exception instead of doing
        // nothing.
        IllegalStateException refused = assertThrows(IllegalStateException.class,
                () -> server.plugin().getDefaultRoleService().applyDefaultToRolelessPlayers("console"));
        assertEquals("No default role is configured.", refused.getMessage());
        // No default role means no scoreboard team is made for Steve.
        assertEquals(null, Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam("Steve"));
    }

    @Test
    void repairedMemberDoesNotTakeTheDefaultFromAnotherRole() throws Exception {
        server = ServerHarness.start(folder);
        // guest becomes the default before member is deleted, and repair then recreates member.
        server.run("rm role create guest");
        server.run("rm role setdefault guest true");
        server.run("rm role delete member");
        server.run("rm repair defaults");
        // The recreated member does not take the default flag, so guest stays the only default
        // role.
        assertEquals(List.of("guest"), server.plugin().getRoleService().getAllRoles().stream().filter(Role::isDefaultRole).map(Role::getId).toList());
    }
}
