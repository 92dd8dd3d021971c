/*
 * Starts and stops the plugin and builds its object graph when the plugin is enabled. Startup runs
 * in order: config, then the database, then the DAOs, then the services in dependency order, then
 * the web server, commands and listeners. Last, it applies roles to players who are already
 * online. The services are kept in fields and exposed through getters, so commands, listeners and
 * the web server all reach the same shared instances through the plugin. The refresh methods
 * re-queue themselves onto the main server thread when called from another thread. callSync lets
 * other threads read Bukkit state with a timeout and a fallback value.
 */
package me.samuel.rolemanager;

import java.sql.SQLException;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import me.samuel.rolemanager.command.RoleManagerCommand;
import me.samuel.rolemanager.command.RoleManagerTabCompleter;
import me.samuel.rolemanager.config.ConfigManager;
import me.samuel.rolemanager.database.AuditLogDao;
import me.samuel.rolemanager.database.DatabaseManager;
import me.samuel.rolemanager.database.PlayerDao;
import me.samuel.rolemanager.database.RoleCommandDao;
import me.samuel.rolemanager.database.RoleDao;
import me.samuel.rolemanager.database.RolePermissionDao;
import me.samuel.rolemanager.database.SettingsDao;
import me.samuel.rolemanager.listener.ChatListener;
import me.samuel.rolemanager.listener.CommandRestrictionListener;
import me.samuel.rolemanager.listener.PlayerListener;
import me.samuel.rolemanager.service.AuditService;
import me.samuel.rolemanager.service.ColorService;
import me.samuel.rolemanager.service.CommandRestrictionService;
import me.samuel.rolemanager.service.DefaultRoleService;
import me.samuel.rolemanager.service.DisplayService;
import me.samuel.rolemanager.service.FormatService;
import me.samuel.rolemanager.service.PasswordService;
import me.samuel.rolemanager.service.PermissionService;
import me.samuel.rolemanager.service.PlayerRoleService;
import me.samuel.rolemanager.service.RoleService;
import me.samuel.rolemanager.service.SessionService;
import me.samuel.rolemanager.web.WebServer;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class RoleManagerPlugin extends JavaPlugin {
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private AuditService auditService;
    private RoleService roleService;
    private PlayerRoleService playerRoleService;
    private PermissionService permissionService;
    private CommandRestrictionService commandRestrictionService;
    private DisplayService displayService;
    private DefaultRoleService defaultRoleService;
    private PasswordService passwordService;
    private SessionService sessionService;
    private WebServer webServer;

    @Override
    public void onEnable() {
        // Only SQLException is caught here. When it is thrown, the plugin disables itself and
        // every field that would have been set after the failing step stays null.
        try {
            configManager = new ConfigManager(this);
            configManager.load();

            databaseManager = new DatabaseManager(this);
            databaseManager.initialize();

            // All DAOs share the one DatabaseManager, which is initialized just above.
            RoleDao roleDao = new RoleDao(databaseManager);
            RolePermissionDao rolePermissionDao = new RolePermissionDao(databaseManager);
            RoleCommandDao roleCommandDao = new RoleCommandDao(databaseManager);
            PlayerDao playerDao = new PlayerDao(databaseManager);
            SettingsDao settingsDao = new SettingsDao(databaseManager);
            AuditLogDao auditLogDao = new AuditLogDao(databaseManager);

            auditService = new AuditService(this, auditLogDao);
            passwordService = new PasswordService(settingsDao);
            // A non-null result is a password to print for the first web login. A null result
            // means nothing is logged.
            String initialPassword = passwordService.ensureInitialized();
            if (initialPassword != null) {
                getLogger().warning("Web panel first login: " + configManager.getWebUsername() + " / " + initialPassword + " (the first login forces a password change).");
            }
            sessionService = new SessionService();
            roleService = new RoleService(this, roleDao, rolePermissionDao, roleCommandDao, auditService);
            // Missing default roles are created first, and then repairDefaultRoles runs on every
            // start under the "system" actor, the same actor name used in the audit entries.
            roleService.createDefaultRolesIfNeeded();
            roleService.repairDefaultRoles("system");

            // PlayerRoleService takes roleService, so it has to be built after it. The permission,
            // display and default-role services below depend on playerRoleService in the same way.
            playerRoleService = new PlayerRoleService(this, playerDao, roleService, auditService);

            ColorService colorService = new ColorService(configManager);
            FormatService formatService = new FormatService(colorService);

            permissionService = new PermissionService(this, playerRoleService, auditService);
            commandRestrictionService = new CommandRestrictionService(this, playerRoleService, auditService, colorService);
            displayService = new DisplayService(this, playerRoleService, formatService);
            defaultRoleService = new DefaultRoleService(this, roleService, playerRoleService, auditService);

            webServer = new WebServer(this);

            registerCommands();
            registerListeners();

            if (configManager.isWarnPublicBind() && "0.0.0.0".equals(configManager.getWebBindAddress())) {
                getLogger().warning("Web panel is bound to 0.0.0.0. Protect port " + configManager.getWebPort() + " with firewall/VPN/reverse proxy.");
            }

            if (configManager.isWebEnabled()) {
                webServer.start();
            }

            // Players who are already connected when the plugin enables get no join event, so
            // their profile is saved, their permissions applied and their display refreshed here.
            for (Player player : Bukkit.getOnlinePlayers()) {
                playerRoleService.saveOrUpdateProfile(player);
                permissionService.apply(player);
                displayService.refreshPlayer(player);
            }

            auditService.log("system", "PLUGIN_STARTED", "RoleManager V2 started");
        } catch (SQLException exception) {
            getLogger().severe("RoleManager failed to start: " + exception.getMessage());
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because a failed onEnable can leave any later service unset.
        // The stop entry is logged before databaseManager is closed at the end.
        if (auditService != null) {
            auditService.log("system", "PLUGIN_STOPPED", "RoleManager V2 stopped");
        }
        if (webServer != null) {
            webServer.stop();
        }
        if (permissionService != null) {
            permissionService.removeAll();
        }
        if (displayService != null) {
            displayService.resetAll();
        }
        if (databaseManager != null) {
            databaseManager.close();
        }
    }

    /**
     * The config is reloaded first, so that the web server restart picks up a new bind address,
     * port or enabled flag. The restart is skipped entirely when webServer was never constructed.
     */
    public void reloadRoleManager() {
        configManager.load();
        if (webServer != null) {
            webServer.stop();
            if (configManager.isWebEnabled()) {
                webServer.start();
            }
        }
        refreshAllOnlinePlayers();
    }

    /**
     * When called off the main thread, the method schedules itself for the main thread and returns
     * at once, and the rescheduled call then passes the check. Permissions are re-applied only if
     * the role-edit flag is set, while the display is always refreshed.
     */
    public void refreshAfterRoleEdit() {
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(this, this::refreshAfterRoleEdit);
            return;
        }
        if (configManager.isApplyPermissionsOnRoleEdit()) {
            permissionService.refreshAllOnline();
        }
        displayService.refreshAll();
    }

    /**
     * Nothing happens for a UUID whose player is offline. Permission re-application here depends
     * on the role-change flag, which is a different flag from the one refreshAfterRoleEdit checks.
     */
    public void refreshPlayer(UUID uuid) {
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(this, () -> refreshPlayer(uuid));
            return;
        }
        Player player = Bukkit.getPlayer(uuid);
        if (player == null) {
            return;
        }
        if (configManager.isApplyPermissionsOnRoleChange()) {
            permissionService.apply(player);
        }
        displayService.refreshPlayer(player);
    }

    /**
     * Unlike the two methods above, this one re-applies permissions without checking either config
     * flag.
     */
    public void refreshAllOnlinePlayers() {
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(this, this::refreshAllOnlinePlayers);
            return;
        }
        permissionService.refreshAllOnline();
        displayService.refreshAll();
    }

    /**
     * Returns 0 when the main-thread read throws or does not finish within the timeout.
     */
    public int getOnlinePlayerCountSafe() {
        return callSync(() -> Bukkit.getOnlinePlayers().size(), 0);
    }

    public void debugWeb(String message) {
        if (configManager != null && configManager.isDebug()) {
            getLogger().info("[WebDebug] " + message);
        }
    }

    // Runs the callable on the main server thread, waiting up to 3 seconds; returns the fallback on failure.
    public <T> T callSync(Callable<T> callable, T fallback) {
        // On the main thread the callable runs directly. Queuing it and then blocking on get()
        // would wait for a task that can only run once this same thread is free. Exceptions on
        // this path return the fallback without logging.
        if (Bukkit.isPrimaryThread()) {
            try {
                return callable.call();
            } catch (Exception exception) {
                return fallback;
            }
        }
        try {
            // A timeout, an interruption or an exception from the callable itself (wrapped by the
            // future) all end in the same warning and the fallback value.
            return Bukkit.getScheduler().callSyncMethod(this, callable).get(3, TimeUnit.SECONDS);
        } catch (Exception exception) {
            getLogger().warning("Timed out while reading Bukkit state on main thread: " + exception.getMessage());
            return fallback;
        }
    }

    private void registerCommands() {
        // getCommand returns null when the command is not declared in the plugin's descriptor, and
        // in that case no executor or completer is attached.
        PluginCommand command = getCommand("rolemanager");
        if (command != null) {
            command.setExecutor(new RoleManagerCommand(this));
            command.setTabCompleter(new RoleManagerTabCompleter(this));
        }
    }

    private void registerListeners() {
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new ChatListener(this), this);
        getServer().getPluginManager().registerEvents(new CommandRestrictionListener(this), this);
    }

    public ConfigManager getConfigManager() { return configManager; }
    public AuditService getAuditService() { return auditService; }
    public RoleService getRoleService() { return roleService; }
    public PlayerRoleService getPlayerRoleService() { return playerRoleService; }
    public PermissionService getPermissionService() { return permissionService; }
    public CommandRestrictionService getCommandRestrictionService() { return commandRestrictionService; }
    public DisplayService getDisplayService() { return displayService; }
    public DefaultRoleService getDefaultRoleService() { return defaultRoleService; }
    public PasswordService getPasswordService() { return passwordService; }
    public SessionService getSessionService() { return sessionService; }
    public WebServer getWebServer() { return webServer; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
}
