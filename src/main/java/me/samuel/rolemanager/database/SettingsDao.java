package me.samuel.rolemanager.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Key/value access to the settings table. Each method opens and closes its own connection.
 */
public class SettingsDao {
    private final DatabaseManager database;

    public SettingsDao(DatabaseManager database) {
        this.database = database;
    }

    /**
     * Returns null when the key is absent.
     */
    public String get(String key) throws SQLException {
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT value FROM settings WHERE key=?")) {
            statement.setString(1, key);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getString("value") : null;
            }
        }
    }

    public String getOrDefault(String key, String fallback) throws SQLException {
        String value = get(key);
        return value == null ? fallback : value;
    }

    public void set(String key, String value) throws SQLException {
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("INSERT OR REPLACE INTO settings (key, value) VALUES (?, ?)")) {
            statement.setString(1, key);
            statement.setString(2, value);
            statement.executeUpdate();
        }
    }
}
