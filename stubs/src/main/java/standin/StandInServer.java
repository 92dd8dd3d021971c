// Stand-in host for a Bukkit/Paper server (no Minecraft server is rebuilt here). It loads the
// plugin that plugin.yml on the class path names, enables it, and runs console lines on the main
// thread: players join, quit, chat and type commands, and console commands run.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scoreboard.Team;

public class StandInServer {
    private final File folder;
    private final Server server;
    private final CommandSender console;
    private JavaPlugin plugin;

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.server = new Server(out);
        this.console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
                server.print(message);
            }

            @Override
            public boolean hasPermission(String name) {
                return true;
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }
        };
    }

    public static void main(String[] args) throws Exception {
        StandInServer host = new StandInServer(new File(args.length > 0 ? args[0] : "run"), System.out);
        host.start();
        System.out.println("Stand-in server ready. Type join <name>, chat <name> <text>, cmd <name> <command>, tab, op, players, quit <name>, a console command such as rm help, or stop.");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !"stop".equals(line.trim())) {
            if (!line.isBlank()) host.run(line);
        }
        host.stop();
        System.exit(0);
    }

    /** Reads plugin.yml from the class path, registers its commands and enables its main class. */
    public void start() throws Exception {
        Bukkit.setServer(server);
        folder.mkdirs();
        PluginDescriptionFile description;
        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (stream == null) throw new IllegalStateException("plugin.yml is not on the class path");
            description = new PluginDescriptionFile(stream);
        }
        // The main class is loaded from this class path; Bukkit servers load each plugin jar
        // through its own class loader.
        plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(server, description, folder);
        for (Map.Entry<String, List<String>> command : description.getCommands().entrySet()) {
            server.registerCommand(new PluginCommand(command.getKey(), command.getValue(), plugin));
        }
        description.getPermissions().forEach(server.getPluginManager()::addPermission);
        onMainRun(() -> {
            server.print("Enabling " + description.getName() + " v" + description.getVersion());
            plugin.onEnable();
        });
    }

    public JavaPlugin plugin() {
        return plugin;
    }

    /** Runs one console line on the main thread and returns what it printed. */
    public String run(String line) {
        return onMain(() -> {
            server.startCapture();
            try {
                execute(line.stripLeading());
            } catch (RuntimeException exception) {
                server.print("Error: " + exception);
                exception.printStackTrace();
            }
            return server.endCapture();
        });
    }

    /** Disables the plugin, then ends the main thread. */
    public void stop() {
        onMainRun(() -> server.getPluginManager().disablePlugin(plugin));
        server.getScheduler().shutdown();
    }

    private void execute(String line) {
        String[] words = line.split(" ", 3);
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "join" -> join(words[1]);
            case "quit" -> withPlayer(words[1], this::quit);
            case "chat" -> withPlayer(words[1], player -> chat(player, rest));
            case "cmd" -> withPlayer(words[1], player -> playerCommand(player, rest));
            case "tab" -> {
                if ("console".equalsIgnoreCase(words[1])) tab(console, rest);
                else withPlayer(words[1], player -> tab(player, rest));
            }
            case "op" -> withPlayer(words[1], player -> {
                player.setOp(true);
                server.print("Made " + player.getName() + " a server operator");
            });
            case "players" -> players();
            default -> dispatch(console, line.trim());
        }
    }

    private void join(String name) {
        if (Bukkit.getPlayerExact(name) != null) {
            server.print(name + " is already online");
            return;
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Player player = new Player(name, uuid, server);
        server.addPlayer(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00A7e" + name + " joined the game");
        server.getPluginManager().callEvent(event);
        if (event.getJoinMessage() != null) server.print(event.getJoinMessage());
    }

    private void quit(Player player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00A7e" + player.getName() + " left the game");
        server.getPluginManager().callEvent(event);
        server.removePlayer(player);
        if (event.getQuitMessage() != null) server.print(event.getQuitMessage());
    }

    private void chat(Player player, String message) {
        // The chat event fires on the main thread here; Bukkit servers fire it from the player's
        // connection thread, off the main thread.
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) server.print(String.format(event.getFormat(), player.getName(), event.getMessage()));
    }

    private void playerCommand(Player player, String commandLine) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, commandLine.startsWith("/") ? commandLine : "/" + commandLine);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) dispatch(player, event.getMessage().substring(1));
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = server.getPluginCommand(parts[0]);
        if (command == null) {
            // An unknown player command is only echoed, not reported to the player as an error as
            // Bukkit servers do.
            server.print(sender == console ? "Unknown command: " + parts[0] : sender.getName() + " ran /" + commandLine);
            return;
        }
        try {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException exception) {
            exception.printStackTrace();
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    private void tab(CommandSender sender, String partial) {
        String[] parts = partial.split(" ", -1);
        PluginCommand command = server.getPluginCommand(parts[0]);
        // A line without a space gets no completions; Bukkit servers complete command names there.
        List<String> completions = command == null || parts.length < 2 ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        server.print("Completions: " + (completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    private void players() {
        if (Bukkit.getOnlinePlayers().isEmpty()) server.print("No players online");
        for (Player player : Bukkit.getOnlinePlayers()) {
            Team team = server.getScoreboardManager().getMainScoreboard().getEntryTeam(player.getName());
            server.print(player.getName() + " op=" + player.isOp() + " list=\"" + player.getPlayerListName() + "\" nametag="
                    + (team == null ? "none" : "\"" + team.getPrefix() + "\" / \"" + team.getSuffix() + "\""));
        }
    }

    private void withPlayer(String name, java.util.function.Consumer<Player> action) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) server.print("No player named " + name + " is online");
        else action.accept(player);
    }

    private <T> T onMain(java.util.concurrent.Callable<T> task) {
        try {
            return server.getScheduler().callSyncMethod(null, task).get(60, TimeUnit.SECONDS);
        } catch (Exception exception) {
            throw new IllegalStateException("Main thread task failed", exception);
        }
    }

    private void onMainRun(Runnable task) {
        onMain(() -> {
            task.run();
            return null;
        });
    }
}
