// Stand-in for the Bukkit server (no Minecraft server is rebuilt here): online players, commands,
// events, scheduler and scoreboard of the stand-in host, and its console output.
package org.bukkit;

import java.io.PrintStream;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Bukkit declares Server as an interface; here it is a concrete class that also holds the players,
 * commands and console.
 */
public class Server {
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final PrintStream out;
    private volatile StringBuilder capture;

    public Server(PrintStream out) {
        this.out = out;
    }

    /** Prints a console line without colour codes; lines printed while capturing are also kept. */
    public synchronized void print(String text) {
        String plain = ChatColor.stripColor(text);
        out.println(plain);
        if (capture != null) capture.append(plain).append('\n');
    }

    public synchronized void startCapture() {
        capture = new StringBuilder();
    }

    public synchronized String endCapture() {
        String text = capture == null ? "" : capture.toString();
        capture = null;
        return text;
    }

    public Logger createLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public synchronized Collection<? extends Player> getOnlinePlayers() {
        // Returns a snapshot copy, so later joins and quits don't show in it; Bukkit documents a
        // live view of its internal player list.
        return List.copyOf(online.values());
    }

    public synchronized void addPlayer(Player player) {
        online.put(player.getUniqueId(), player);
        knownNames.put(player.getUniqueId(), player.getName());
    }

    public synchronized void removePlayer(Player player) {
        online.remove(player.getUniqueId());
    }

    public synchronized Player getPlayer(UUID uuid) {
        return online.get(uuid);
    }

    public synchronized Player getPlayerExact(String name) {
        for (Player player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        return null;
    }

    /** Any UUID gives an offline player; its name is known once that player has joined. */
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        String name = knownNames.get(uuid);
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getUniqueId() {
                return uuid;
            }
        };
    }

    public void registerCommand(PluginCommand command) {
        commands.put(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
    }

    public PluginCommand getPluginCommand(String name) {
        return name == null ? null : commands.get(name.toLowerCase(Locale.ROOT));
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }
}
