/*
 * Checks how role text and configured formats become the strings Bukkit shows: the tab list name,
 * the nametag team prefix and suffix, and chat lines. Each test starts a harness server, has Steve
 * join, edits the member role or a format, and then reads the result back from Bukkit's player and
 * main scoreboard. Expected strings are assembled from S, the section sign that starts each colour
 * code.
 */
package me.samuel.rolemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Colour codes and placeholders in the chat, nametag and tab formats. */
class FormattingTest {
    private static final String S = "\u00A7";
    @TempDir
    Path folder;
    ServerHarness server;

    @AfterEach
    void stop() {
        server.close();
    }

    private Player steve() {
        return Bukkit.getPlayerExact("Steve");
    }

    private Team team() {
        // The main-scoreboard team holding Steve's name carries his nametag prefix and suffix.
        return Bukkit.getScoreboardManager().getMainScoreboard().getEntryTeam("Steve");
    }

    @Test
    void hexAndLegacyColours() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        // Both &#22C55E and the bare #ff0000 become the x form with one section sign before every
        // hex digit. The legacy &l becomes the bold code.
        server.run("rm role setprefix member &#22C55E[M]#ff0000!&l");
        assertEquals(S + "x" + S + "2" + S + "2" + S + "c" + S + "5" + S + "5" + S + "e[M]" + S + "x" + S + "f" + S + "f" + S + "0" + S + "0" + S + "0" + S + "0!" + S + "l Steve",
                steve().getPlayerListName());
        // With hex colours off, both hex codes stay as typed, while the legacy &l is still
        // converted.
        server.plugin().getConfigManager().setHexColors(false);
        server.run("rm refresh");
        assertEquals("&#22C55E[M]#ff0000!" + S + "l Steve", steve().getPlayerListName());
        // With legacy colours off as well, the text is left untouched.
        server.plugin().getConfigManager().setLegacyColors(false);
        server.run("rm refresh");
        assertEquals("&#22C55E[M]#ff0000!&l Steve", steve().getPlayerListName());
    }

    @Test
    void placeholdersAndNametagSplitAroundTheName() throws Exception {
        // The pairs set a tab format using every placeholder, and a nametag format with the suffix
        // after the name.
        server = ServerHarness.start(folder, "tab: '{prefix} {name}'", "tab: '{player}|{role}|{role_display}|{world}|{suffix}|{uuid}'",
                "nametag: '{prefix} {name}'", "nametag: '{prefix} {name} {suffix}'");
        server.run("join Steve");
        server.run("rm role setsuffix member &7*");
        assertEquals("Steve|member|Member|world|" + S + "7*|" + steve().getUniqueId(), steve().getPlayerListName());
        // Nametag text before {name} goes to the team prefix, and text after it goes to the team
        // suffix.
        assertEquals(S + "7[Member] ", team().getPrefix());
        assertEquals(" " + S + "7*", team().getSuffix());
        server.plugin().getConfigManager().setNametagFormat("{prefix}");
        server.run("rm refresh");
        assertEquals(S + "7[Member] ", team().getPrefix(), "a format without the name becomes the prefix");
        // Nothing follows {prefix} in that format, so the suffix ends up empty.
        assertEquals("", team().getSuffix());
    }

    @Test
    void percentSignsInRoleTextAndMessagesSurviveTheChatFormat() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        server.run("rm role setprefix member [100%]");
        // Percent signs in the prefix and in the message appear literally, so neither is treated
        // as a format pattern.
        assertTrue(server.run("chat Steve %s and %n and %1$s").contains("[100%] Steve: %s and %n and %1$s"));
    }

    @Test
    void longTabNameIsCutWithoutADanglingColourCode() throws Exception {
        // The tab format is 127 letters followed by &cx. The name is cut to the 127 letters, and
        // the colour code is dropped whole rather than leaving a lone section sign at the end.
        server = ServerHarness.start(folder, "tab: '{prefix} {name}'", "tab: '" + "a".repeat(127) + "&cx'");
        server.run("join Steve");
        assertEquals("a".repeat(127), steve().getPlayerListName());
    }
}
