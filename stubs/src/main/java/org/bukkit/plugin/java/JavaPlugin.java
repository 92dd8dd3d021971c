// Stand-in for Bukkit's JavaPlugin: data folder plugins/<name>/, the config.yml in it, the
// descriptor, the logger and the plugin's commands. The stand-in host calls init before onEnable.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;

    public final void init(Server server, PluginDescriptionFile description, File serverFolder) {
        this.server = server;
        this.description = description;
        this.dataFolder = new File(new File(serverFolder, "plugins"), description.getName());
        this.logger = server.createLogger(description.getName());
    }

    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        // The name is used as given; Bukkit lowercases it and tries a plugin-prefixed label too.
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        try {
            // Bundled defaults are not attached and read errors throw; Bukkit attaches them and
            // only logs errors.
            config = FileConfiguration.load(configFile());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void saveConfig() {
        try {
            dataFolder.mkdirs();
            getConfig().save(configFile());
        } catch (IOException exception) {
            logger.severe("Could not save config to " + configFile() + ": " + exception.getMessage());
        }
    }

    /** Copies the bundled config.yml into the data folder only when no file is there yet. */
    public void saveDefaultConfig() {
        if (configFile().exists()) return;
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            // A missing bundled file is skipped silently; Bukkit throws IllegalArgumentException.
            if (bundled == null) return;
            dataFolder.mkdirs();
            Files.copy(bundled, configFile().toPath());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private File configFile() {
        return new File(dataFolder, "config.yml");
    }
}
