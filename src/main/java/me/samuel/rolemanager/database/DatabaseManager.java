/*
 * Sets up an SQLite database file in the plugin data folder and hands out a new JDBC connection on
 * each request. initialize() must run before getConnection(). It creates the folder, resolves the
 * file name from config, loads the driver class and creates the schema; the table and index
 * statements use IF NOT EXISTS, so running it again on an existing file is harmless. No connection
 * is kept open here, and each caller owns and closes the one it receives.
 */
package me.samuel.rolemanager.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import me.samuel.rolemanager.RoleManagerPlugin;

public class DatabaseManager {
  /**
   * Rewritten into the schema_version table on every initialize, so the table always reflects this
   * constant.
   */
  public static final int SCHEMA_VERSION = 2;
  private final RoleManagerPlugin plugin;
  /**
   * Stays null until initialize(); getConnection() uses that to reject calls made too early.
   */
  private File databaseFile;

  public DatabaseManager(RoleManagerPlugin plugin) {
    this.plugin = plugin;
  }

  public void initialize() throws SQLException {
    File dataFolder = plugin.getDataFolder();
    // A failed mkdirs is reported as SQLException, so callers of initialize handle a single
    // exception type.
    if (!dataFolder.exists() && !dataFolder.mkdirs()) {
      throw new SQLException("Unable to create data folder: " + dataFolder.getAbsolutePath());
    }
    // Resolved relative to the data folder, using the storage.database-file value from config.
    databaseFile = new File(dataFolder, plugin.getConfigManager().getDatabaseFile());
    try {
      // Loading the driver class by name makes a missing driver fail here with a clear message,
      // not later at the first connection.
      Class.forName("org.sqlite.JDBC");
    } catch (ClassNotFoundException exception) {
      throw new SQLException("SQLite JDBC driver is not available", exception);
    }
    createTables();
    plugin.getLogger().info("Database initialized: " + databaseFile.getAbsolutePath());
  }

  public Connection getConnection() throws SQLException {
    if (databaseFile == null) {
      throw new SQLException("Database has not been initialized");
    }
    Connection connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
    try (Statement statement = connection.createStatement()) {
      // SQLite keeps foreign key enforcement per connection and off by default; without it the ON
      // DELETE CASCADE clauses on role_permissions, role_commands and player_roles would not
      // remove child rows.
      statement.execute("PRAGMA foreign_keys=ON");
      // Waits up to 5000 ms for a lock held by another connection rather than failing at once with
      // a busy error.
      statement.execute("PRAGMA busy_timeout=5000");
    }
    return connection;
  }

  /**
   * Only logs; with no long-lived connection there is nothing to release.
   */
  public void close() {
    plugin.getLogger().info("Database closed.");
  }

  private void createTables() throws SQLException {
    // Goes through getConnection, which needs databaseFile set, so initialize must assign it
    // before calling this.
    try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
      statement.execute("""
          CREATE TABLE IF NOT EXISTS roles (
            id TEXT PRIMARY KEY,
            display_name TEXT NOT NULL,
            description TEXT NOT NULL DEFAULT '',
            prefix TEXT NOT NULL DEFAULT '',
            suffix TEXT NOT NULL DEFAULT '',
            name_color TEXT NOT NULL DEFAULT '&f',
            chat_color TEXT NOT NULL DEFAULT '&f',
            prefix_color_mode TEXT NOT NULL DEFAULT 'legacy',
            priority INTEGER NOT NULL DEFAULT 0,
            is_default INTEGER NOT NULL DEFAULT 0,
            show_chat INTEGER NOT NULL DEFAULT 1,
            show_nametag INTEGER NOT NULL DEFAULT 1,
            show_tab INTEGER NOT NULL DEFAULT 1,
            show_join_leave INTEGER NOT NULL DEFAULT 1,
            created_at INTEGER NOT NULL,
            updated_at INTEGER NOT NULL
          )
          """);
      // The unique key includes value, so one permission can be stored once as granted and once as
      // denied for the same role.
      statement.execute("""
          CREATE TABLE IF NOT EXISTS role_permissions (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            role_id TEXT NOT NULL,
            permission TEXT NOT NULL,
            value INTEGER NOT NULL,
            created_at INTEGER NOT NULL,
            UNIQUE(role_id, permission, value),
            FOREIGN KEY(role_id) REFERENCES roles(id) ON DELETE CASCADE
          )
          """);
      statement.execute("""
          CREATE TABLE IF NOT EXISTS role_commands (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            role_id TEXT NOT NULL,
            command TEXT NOT NULL,
            value INTEGER NOT NULL,
            created_at INTEGER NOT NULL,
            UNIQUE(role_id, command, value),
            FOREIGN KEY(role_id) REFERENCES roles(id) ON DELETE CASCADE
          )
          """);
      statement.execute("""
          CREATE TABLE IF NOT EXISTS players (
            uuid TEXT PRIMARY KEY,
            username TEXT NOT NULL,
            first_join INTEGER NOT NULL,
            last_seen INTEGER NOT NULL
          )
          """);
      // The composite key lets a player hold each role at most once.
      statement.execute("""
          CREATE TABLE IF NOT EXISTS player_roles (
            uuid TEXT NOT NULL,
            role_id TEXT NOT NULL,
            assigned_by TEXT NOT NULL,
            assigned_at INTEGER NOT NULL,
            PRIMARY KEY(uuid, role_id),
            FOREIGN KEY(role_id) REFERENCES roles(id) ON DELETE CASCADE
          )
          """);
      statement.execute("""
          CREATE TABLE IF NOT EXISTS settings (
            key TEXT PRIMARY KEY,
            value TEXT NOT NULL
          )
          """);
      statement.execute("""
          CREATE TABLE IF NOT EXISTS audit_logs (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            timestamp INTEGER NOT NULL,
            actor TEXT NOT NULL,
            action TEXT NOT NULL,
            details TEXT NOT NULL
          )
          """);
      statement.execute("""
          CREATE TABLE IF NOT EXISTS schema_version (
            version INTEGER NOT NULL
          )
          """);
      statement.execute("CREATE INDEX IF NOT EXISTS idx_player_roles_uuid ON player_roles(uuid)");
      statement.execute("CREATE INDEX IF NOT EXISTS idx_player_roles_role_id ON player_roles(role_id)");
      statement.execute("CREATE INDEX IF NOT EXISTS idx_role_permissions_role_id ON role_permissions(role_id)");
      statement.execute("CREATE INDEX IF NOT EXISTS idx_role_commands_role_id ON role_commands(role_id)");
      statement.execute("CREATE INDEX IF NOT EXISTS idx_players_username ON players(username)");
      statement.execute("CREATE INDEX IF NOT EXISTS idx_audit_logs_timestamp ON audit_logs(timestamp DESC)");
      // Index order matches listing roles by descending priority with id as tie-breaker.
      statement.execute("CREATE INDEX IF NOT EXISTS idx_roles_priority ON roles(priority DESC, id ASC)");
      // Clearing before the insert keeps the table at exactly one row however many times
      // initialize runs.
      statement.execute("DELETE FROM schema_version");
      statement.execute("INSERT INTO schema_version(version) VALUES (" + SCHEMA_VERSION + ")");
    }
  }
}
