/*
 * Runs each /rolemanager subcommand end to end against a harness server started in a temporary
 * folder, reading back the text that each line returns. Console lines go to server.run as typed.
 * The lines `cmd Steve ...`, `tab`, `join`, `quit`, `chat` and `players` act as a player, ask for
 * completions or simulate players. Each test checks both the reply text and the resulting state:
 * the plugin's services, the saved config file, Bukkit player permissions or the web panel.
 * Changing a message string or a default role therefore breaks these tests. Each test assigns its
 * own server, and stop closes it afterwards.
 */
package me.samuel.rolemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.samuel.rolemanager.model.Role;
import me.samuel.rolemanager.service.RoleService;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /rolemanager from the console and from players, one test a subcommand group. */
class CommandTest {
    @TempDir
    Path folder;
    /**
     * Assigned inside each test, because some tests need a changed starting config. stop closes
     * whichever server was started.
     */
    ServerHarness server;

    @AfterEach
    void stop() {
        server.close();
    }

    private RoleService roles() {
        return server.plugin().getRoleService();
    }

    /**
     * Bukkit's exact-name lookup returns null once Steve has quit, so call this only while he is
     * online.
     */
    private Player steve() {
        return Bukkit.getPlayerExact("Steve");
    }

    @Test
    void help() throws Exception {
        server = ServerHarness.start(folder);
        String help = server.run("rm help");
        assertTrue(help.contains("RoleManager v2.0.0"));
        assertTrue(help.contains("/rm role perm list|allow|deny|remove|clearallow|cleardeny|clearall"));
        // A bare rm produces the same text as rm help.
        assertEquals(help, server.run("rm"));
        // rolemanager is the full label, and an unknown subcommand gets a pointer to help.
        assertTrue(server.run("rolemanager bogus").contains("Unknown subcommand. Use /rolemanager help."));
    }

    @Test
    void version() throws Exception {
        server = ServerHarness.start(folder);
        String version = server.run("rm version");
        assertTrue(version.contains("Version: RoleManager v2.0.0"));
        // server.port is the port the harness gave the web panel at start.
        assertTrue(version.contains("Web panel: http://127.0.0.1:" + server.port));
        assertTrue(version.contains("Permission mode: deny-wins"));
        assertTrue(version.contains("Wildcard expansion: true Owner grants known: true"));
    }

    @Test
    void reloadAppliesHandEditsRestartsWebPanelAndRefreshesPlayers() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        int newPort;
        // Binding port 0 lets the OS pick a free port. The socket closes at once so the plugin can
        // bind that port after reload.
        try (ServerSocket socket = new ServerSocket(0)) {
            newPort = socket.getLocalPort();
        }
        // The file is edited on disk, outside the plugin, to set a new tab format, the new web
        // port and a new chat format.
        Files.writeString(server.config(), Files.readString(server.config())
                .replace("tab: '{prefix} {name}'", "tab: '{name} the {role}'").replace("port: " + server.port, "port: " + newPort)
                .replace("chat: '{prefix} {name}&7: {message}'", "chat: '{name} says {message}'"));
        // Reload must read these hand edits from the file.
        assertTrue(server.run("rm reload").contains("Reloaded config"));
        // The '{name} the {role}' tab format now gives "Steve the member", which shows that
        // players already online were refreshed.
        assertEquals("Steve the member", steve().getPlayerListName());
        assertTrue(server.run("chat Steve hello").contains("Steve says hello"));
        // The old port no longer answers, so the panel was stopped before it started on the new
        // port.
        assertThrows(IOException.class, () -> server.get("/"));
        assertTrue(server.run("rm version").contains("127.0.0.1:" + newPort));
        assertTrue(server.plugin().getWebServer().isRunning());
    }

    @Test
    void refreshReappliesPermissionsAndDisplays() throws Exception {
        // apply-on-role-edit is off, so role edits reach online players only after a refresh.
        server = ServerHarness.start(folder, "apply-on-role-edit: true", "apply-on-role-edit: false");
        server.run("join Steve");
        server.run("rm role perm allow member fly.use");
        server.run("rm role setprefix member &9[M]");
        // The allow was just added, but it has not reached Steve's attachment yet.
        assertFalse(steve().hasPermission("fly.use"));
        assertTrue(server.run("rm refresh").contains("Refreshed all online player displays and permissions."));
        assertTrue(steve().hasPermission("fly.use"));
        // The prefix edit shows in the player listing only after the refresh.
        assertTrue(server.run("players").contains("list=\"[M] Steve\""));
    }

    @Test
    void repairDefaultsAndPermissions() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        server.run("rm role delete vip");
        server.run("rm role perm remove admin rolemanager.admin");
        // Deleting vip and removing rolemanager.admin from admin are two departures from the
        // defaults, hence Changes: 2.
        assertTrue(server.run("rm repair defaults").contains("Default roles repaired. Changes: 2."));
        assertTrue(roles().getRole("vip") != null);
        assertTrue(roles().getRole("admin").getAllowPermissions().contains("rolemanager.admin"));
        // A second run finds nothing left to repair.
        assertTrue(server.run("rm repair defaults").contains("Changes: 0."));
        // Only Steve is online, so exactly one attachment is rebuilt.
        assertTrue(server.run("rm repair permissions").contains("Rebuilt permission attachments for 1 online player(s)."));
        assertTrue(server.run("rm repair nothing").contains("Usage: /rm repair <defaults|permissions>"));
    }

    @Test
    void webStatusStartStopAndPassword() throws Exception {
        server = ServerHarness.start(folder);
        assertTrue(server.run("rm web status").contains("Web server: running"));
        server.run("rm web stop");
        assertTrue(server.run("rm web status").contains("Web server: stopped"));
        // Once stopped, the port refuses connections, which the client reports as an IOException.
        assertThrows(IOException.class, () -> server.get("/"));
        server.run("rm web start");
        assertEquals(200, server.get("/").statusCode());
        // admin has five characters and abc has three. Both fall under the six-character minimum
        // named in the reply.
        assertTrue(server.run("rm web password admin").contains("Password must be at least 6 characters"));
        assertTrue(server.run("rm web password abc").contains("Password must be at least 6 characters"));
        assertTrue(server.run("rm web password Tr1cky-one").contains("Web panel password updated."));
        assertTrue(server.plugin().getPasswordService().checkPassword("Tr1cky-one"));
        assertFalse(server.plugin().getPasswordService().isDefaultPassword());
        // A successful password change also writes force-password-change: false back into
        // config.yml.
        assertTrue(Files.readString(server.config()).contains("force-password-change: false"));
    }

    @Test
    void roleListAndInfo() throws Exception {
        server = ServerHarness.start(folder);
        String list = server.run("rm role list");
        // The five built-in roles exist from the start.
        assertTrue(list.contains("Roles (5):"));
        // Roles are listed highest priority first: owner at 100000 comes before member at 1, and
        // the default role carries a marker.
        assertTrue(list.indexOf("owner | priority: 100000") < list.indexOf("member | priority: 1 | prefix: [Member] [default]"));
        String info = server.run("rm role info admin");
        assertTrue(info.contains("Role: admin"));
        // Counts for the built-in admin role: three allowed and two denied permission nodes, and
        // no command rules.
        assertTrue(info.contains("Counts: CAN 3 CANNOT 2 Cmd Allow 0 Cmd Block 0"));
        assertTrue(info.contains("CANNOT DO: [bukkit.command.stop, minecraft.command.stop]"));
        assertTrue(server.run("rm role info ghost").contains("Role not found: ghost"));
    }

    @Test
    void roleCreateAndDeleteWithRefusals() throws Exception {
        server = ServerHarness.start(folder);
        // IDs are lower-cased, so Builder becomes ID builder, while the display name keeps the
        // case as typed.
        assertTrue(server.run("rm role create Builder").contains("Role builder was created."));
        assertEquals("Builder", roles().getRole("builder").getDisplayName());
        // The duplicate check compares the lower-cased ID.
        assertTrue(server.run("rm role create builder").contains("A role with ID 'builder' already exists."));
        // A one-character ID is refused, and so is an ID containing !.
        assertTrue(server.run("rm role create x").contains("Invalid role ID"));
        assertTrue(server.run("rm role create bad!id").contains("Invalid role ID"));
        // A role cannot be deleted while it is the default.
        assertTrue(server.run("rm role delete member").contains("Set another default role before deleting 'member'."));
        assertTrue(server.run("rm role delete builder").contains("Role builder was deleted."));
        assertNull(roles().getRole("builder"));
        // Deleting the other four built-in roles leaves only member.
        for (String id : List.of("owner", "admin", "moderator", "vip")) server.run("rm role delete " + id);
        // With member as the only role, the last-role refusal is reported instead of the
        // default-role one seen earlier.
        assertTrue(server.run("rm role delete member").contains("Cannot delete the last role."));
        assertTrue(server.run("rm role delete ghost").contains("Role not found: ghost"));
    }

    @Test
    void roleEditSetters() throws Exception {
        server = ServerHarness.start(folder);
        // Setters take the rest of the line, so spaces in the prefix, display name and description
        // are kept.
        server.run("rm role setprefix vip &b[V I P]");
        server.run("rm role setsuffix vip &7*");
        server.run("rm role setdisplay vip Very Important");
        server.run("rm role setdescription vip Pays for the server");
        server.run("rm role setnamecolor vip #22c55e");
        server.run("rm role setchatcolor vip &e");
        server.run("rm role setpriority vip 60");
        // Making vip the default also clears the flag on member, as checked below.
        server.run("rm role setdefault vip true");
        // All four show flags start on, so toggling each once turns it off, as asserted below.
        for (String toggle : List.of("togglechat", "togglenametag", "toggletab", "togglejoinleave")) {
            assertTrue(server.run("rm role " + toggle + " vip").contains("Role vip updated."));
        }
        Role vip = roles().getRole("vip");
        assertEquals(List.of("&b[V I P]", "&7*", "Very Important", "Pays for the server", "#22c55e", "&e"),
                List.of(vip.getPrefix(), vip.getSuffix(), vip.getDisplayName(), vip.getDescription(), vip.getNameColor(), vip.getChatColor()));
        assertEquals(60, vip.getPriority());
        assertTrue(vip.isDefaultRole());
        assertFalse(roles().getRole("member").isDefaultRole());
        assertFalse(vip.isShowInChat() || vip.isShowInNametag() || vip.isShowInTab() || vip.isShowInJoinLeave());
        // A hex form like #22c55e and a legacy form like &e are accepted, but a colour name is
        // not.
        assertTrue(server.run("rm role setnamecolor vip purple").contains("Name and chat colors must be valid color codes"));
        assertTrue(server.run("rm role setpriority vip high").contains("Expected a number."));
        // 200000 is over the 100000 upper bound.
        assertTrue(server.run("rm role setpriority vip 200000").contains("Priority must be between -100000 and 100000."));
        assertTrue(server.run("rm role setdefault vip maybe").contains("Use true or false."));
        // None of the refused edits changed the stored priority of 60.
        assertEquals(60, roles().getRole("vip").getPriority());
    }

    @Test
    void rolePermissionSubcommands() throws Exception {
        server = ServerHarness.start(folder);
        // Nodes are lower-cased, so Fly.Use is stored as fly.use.
        server.run("rm role perm allow vip Fly.Use");
        server.run("rm role perm allow vip home.*");
        // The same node may sit in the allow list and the deny list at once.
        server.run("rm role perm deny vip fly.use");
        String list = server.run("rm role perm list vip");
        assertTrue(list.contains("CAN DO for vip: [fly.use, home.*]"));
        assertTrue(list.contains("CANNOT DO for vip: [fly.use]"));
        // remove takes the node out of both lists.
        server.run("rm role perm remove vip fly.use");
        assertEquals(List.of("home.*"), roles().getRole("vip").getAllowPermissions());
        assertEquals(List.of(), roles().getRole("vip").getDenyPermissions());
        server.run("rm role perm deny vip a.b");
        server.run("rm role perm clearallow vip");
        assertEquals(List.of(), roles().getRole("vip").getAllowPermissions());
        server.run("rm role perm cleardeny vip");
        assertEquals(List.of(), roles().getRole("vip").getDenyPermissions());
        server.run("rm role perm allow vip a.b");
        server.run("rm role perm deny vip c.d");
        // clear with deny empties the deny list only, and allow entries stay.
        server.run("rm role perm clear vip deny");
        assertEquals(List.of("a.b"), roles().getRole("vip").getAllowPermissions());
        server.run("rm role perm deny vip c.d");
        server.run("rm role perm clearall vip");
        assertTrue(server.run("rm role perm list vip").contains("CAN DO for vip: []"));
        assertTrue(roles().getRole("vip").getDenyPermissions().isEmpty());
        assertTrue(server.run("rm role perm allow vip bad!node").contains("Invalid permission node."));
        assertTrue(server.run("rm role perm allow ghost a.b").contains("Role not found: ghost"));
        // The clear target must be allow, deny or all.
        assertTrue(server.run("rm role perm clear vip some").contains("Use allow, deny, or all."));
    }

    @Test
    void roleCommandSubcommands() throws Exception {
        server = ServerHarness.start(folder);
        // The leading slash is stripped and the label lower-cased, so /Home becomes home.
        server.run("rm role cmd allow vip /Home");
        server.run("rm role cmd block vip gamemode");
        server.run("rm role cmd block vip tp");
        String list = server.run("rm role cmd list vip");
        assertTrue(list.contains("Allowed commands for vip: [home]"));
        assertTrue(list.contains("Blocked commands for vip: [gamemode, tp]"));
        server.run("rm role cmd remove vip tp");
        assertEquals(List.of("gamemode"), roles().getRole("vip").getBlockedCommands());
        // clear with block empties the block list and leaves the allow list alone.
        server.run("rm role cmd clear vip block");
        assertEquals(List.of(), roles().getRole("vip").getBlockedCommands());
        assertEquals(List.of("home"), roles().getRole("vip").getAllowedCommands());
        server.run("rm role cmd clearallow vip");
        assertEquals(List.of(), roles().getRole("vip").getAllowedCommands());
        server.run("rm role cmd block vip op");
        server.run("rm role cmd clearblock vip");
        assertEquals(List.of(), roles().getRole("vip").getBlockedCommands());
        server.run("rm role cmd allow vip spawn");
        server.run("rm role cmd block vip op");
        server.run("rm role cmd clearall vip");
        assertTrue(server.run("rm role cmd list vip").contains("Allowed commands for vip: []"));
        assertTrue(roles().getRole("vip").getBlockedCommands().isEmpty());
        // $ is not allowed in a command label.
        assertTrue(server.run("rm role cmd block vip bad$cmd").contains("Invalid command label."));
    }

    @Test
    void userRoleSubcommands() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        // Player names match regardless of case, so steve finds Steve, and replies use the stored
        // name.
        assertTrue(server.run("rm user steve add vip").contains("Added role to Steve."));
        String list = server.run("rm user Steve list");
        // A player's roles are listed highest priority first: vip at 50 comes before member at 1.
        assertTrue(list.indexOf("vip | priority 50") < list.indexOf("member | priority 1"));
        server.run("rm user Steve remove member");
        assertTrue(server.run("rm user Steve list").contains("vip | priority 50"));
        assertFalse(server.run("rm user Steve list").contains("member"));
        server.run("rm user Steve add admin");
        // set replaces every role Steve holds, here vip and admin, with moderator alone.
        assertTrue(server.run("rm user Steve set moderator").contains("Set role for Steve."));
        assertEquals(List.of("moderator"), server.plugin().getPlayerRoleService().getRoles(steve().getUniqueId()).stream().map(Role::getId).toList());
        assertTrue(server.run("rm user Steve clear").contains("Cleared all roles for Steve."));
        assertTrue(server.run("rm user Steve list").contains("No roles."));
        server.run("quit Steve");
        // Steve is offline now, but his profile from the earlier join lets his roles still be
        // edited.
        assertTrue(server.run("rm user Steve add vip").contains("Added role to Steve."), "a known offline player can be managed");
        // A name that never joined has no profile.
        assertTrue(server.run("rm user Nobody add vip").contains("Player not found: Nobody. They must have joined once."));
        assertTrue(server.run("rm user Steve add ghost").contains("Role not found: ghost"));
        // Steve has no member role at this point, because clear took it away.
        assertTrue(server.run("rm user Steve remove member").contains("Player does not have role: member"));
    }

    @Test
    void userPermissionsDebugAndCheck() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        server.run("rm role perm allow member fly.use");
        server.run("rm role perm deny member tnt.place");
        String permissions = server.run("rm user Steve permissions");
        assertTrue(permissions.contains("Assigned roles: [member]"));
        assertTrue(permissions.contains("Permission attachment active: yes"));
        // member gives one allowed node, fly.use, and one denied node, tnt.place.
        assertTrue(permissions.contains("Final allowed/denied: 1 / 1"));
        // Each final node names the role and rule that produced it.
        assertTrue(permissions.contains(" fly.use (member allowed fly.use)"));
        assertTrue(permissions.contains("Use /rm user Steve debugperms"));
        assertTrue(server.run("rm user Steve debugperms").contains("(showing up to 40)"));
        String check = server.run("rm user Steve checkperm tnt.place");
        assertTrue(check.contains("Final RoleManager result: DENY"));
        assertTrue(check.contains("Source role/reason: member denied tnt.place"));
        assertTrue(check.contains("Bukkit player.hasPermission: false"));
        assertTrue(server.run("rm user Steve checkperm fly.use").contains("Bukkit player.hasPermission: true"));
        // A node that no role mentions gets no RoleManager result at all.
        assertTrue(server.run("rm user Steve checkperm other.node").contains("Final RoleManager result: not set"));
        server.run("quit Steve");
        // The report still works offline and says Bukkit cannot be asked.
        assertTrue(server.run("rm user Steve permissions").contains("Bukkit online check: offline"));
    }

    @Test
    void userRefresh() throws Exception {
        // Role edits are not pushed at once, so only the per-player refresh below applies them.
        server = ServerHarness.start(folder, "apply-on-role-edit: true", "apply-on-role-edit: false");
        server.run("join Steve");
        server.run("rm role perm allow member fly.use");
        assertFalse(steve().hasPermission("fly.use"));
        assertTrue(server.run("rm user Steve refresh").contains("Refreshed permissions and display for Steve."));
        assertTrue(steve().hasPermission("fly.use"));
    }

    @Test
    void settingsAreSavedAndApplied() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        // Every settings line is saved to config.yml. The last one switches permission handling
        // off entirely.
        server.run("rm settings permissions conflict allow-wins");
        server.run("rm settings commandrestrictions enabled true");
        server.run("rm settings commands mode allow-list");
        assertTrue(server.run("rm settings permissions enabled false").contains("Settings updated."));
        String config = Files.readString(server.config());
        assertTrue(config.contains("conflict-mode: allow-wins"));
        assertTrue(config.contains("mode: allow-list"));
        // Whitespace is collapsed so that the nested YAML key and its enabled value can be matched
        // on one line.
        assertTrue(config.replaceAll("\\s+", " ").contains("command-restrictions: enabled: true"));
        // Disabling permissions takes Steve's attachment away immediately.
        assertFalse(server.plugin().getPermissionService().hasAttachment(steve().getUniqueId()));
        // A setting with no value gets the usage text.
        assertTrue(server.run("rm settings permissions conflict").contains("Usage: /rm settings"));
        assertTrue(server.run("rm settings permissions colour red").contains("Unknown permissions setting: colour"));
        assertTrue(server.run("rm settings permissions enabled perhaps").contains("Use true or false."));
    }

    @Test
    void subcommandsNeedTheirPermissionNode() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        // Steve holds only member, which has no rolemanager nodes, so every listed subcommand is
        // refused. The line is passed as the failure message so that a failure names it.
        for (String line : List.of("reload", "refresh", "repair defaults", "web status", "role list", "role info vip", "role create x1",
                "role delete vip", "role setprefix vip x", "role perm list vip", "role cmd list vip", "user Steve add vip",
                "user Steve remove member", "user Steve set vip", "user Steve clear", "user Steve list", "user Steve permissions",
                "user Steve debugperms", "user Steve checkperm a.b", "user Steve refresh", "settings permissions enabled false")) {
            assertTrue(server.run("cmd Steve rm " + line).contains("[to Steve] [RoleManager] You don't have permission."), line);
        }
        // help needs no permission node.
        assertTrue(server.run("cmd Steve rm help").contains("[to Steve] [RoleManager] /rm help"));
        // Granting rolemanager.role.list opens that one subcommand only, and role info stays
        // refused.
        server.run("rm role perm allow member rolemanager.role.list");
        assertTrue(server.run("cmd Steve rm role list").contains("[to Steve] [RoleManager] Roles (5):"));
        assertTrue(server.run("cmd Steve rm role info vip").contains("You don't have permission."));
        // admin includes rolemanager.admin, as the repair test relies on, and that is enough for
        // role info.
        server.run("rm user Steve add admin");
        assertTrue(server.run("cmd Steve rm role info vip").contains("Role: vip ---"));
    }

    @Test
    void tabCompletionAtEachLevel() throws Exception {
        server = ServerHarness.start(folder);
        server.run("join Steve");
        server.run("join Sam");
        server.run("rm role create builder");
        // A trailing space asks for the next argument, here the full subcommand list in order.
        assertTrue(server.run("tab console rm ").contains("help, version, reload, refresh, repair, web, role, user, settings"));
        assertTrue(server.run("tab console rm re").contains("Completions: reload, refresh, repair"));
        assertTrue(server.run("tab console rm role info b").contains("Completions: builder"));
        // Role arguments complete to every role ID, the new builder included, and players get the
        // same list.
        assertTrue(server.run("tab Steve rolemanager role perm allow ").contains("owner, admin, moderator, vip, member, builder"));
        assertTrue(server.run("tab console rm role perm clear vip ").contains("Completions: allow, deny, all"));
        assertTrue(server.run("tab console rm role cmd block vip g").contains("Completions: gamemode"));
        // command and permissions are accepted in place of cmd and perm.
        assertTrue(server.run("tab console rm role command ").contains("Completions: list, allow, block"));
        assertTrue(server.run("tab console rm role permissions ").contains("Completions: list, allow, deny"));
        // Player arguments complete to the names of online players.
        assertTrue(server.run("tab console rm user S").contains("Completions: Steve, Sam"));
        assertTrue(server.run("tab console rm user Steve add v").contains("Completions: vip"));
        assertTrue(server.run("tab console rm settings permissions conflict ").contains("deny-wins, priority-wins, allow-wins"));
        assertTrue(server.run("tab console rm web ").contains("status, start, stop, password"));
        // A free-text argument such as a new role ID offers nothing.
        assertTrue(server.run("tab console rm role create ").contains("(none)"));
    }
}
