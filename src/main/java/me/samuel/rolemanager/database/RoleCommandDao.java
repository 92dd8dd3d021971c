/*
 * Reads and writes role_commands rows, each a command rule for one role marked allowed (value 1)
 * or denied (value 0). Every method opens its own connection through DatabaseManager and closes it
 * before returning. Role ids and commands pass through the ValidationUtil normalizers on both
 * writes and lookups, so queries match the stored form. In remove and clear, a null allowed flag
 * means rows of either value.
 */
package me.samuel.rolemanager.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.samuel.rolemanager.model.RoleCommandRule;
import me.samuel.rolemanager.util.ValidationUtil;

public class RoleCommandDao {
  private final DatabaseManager database;

  public RoleCommandDao(DatabaseManager database) {
    this.database = database;
  }

  /**
   * A duplicate (role, command, value) hits the unique key and is silently ignored; SQLite's OR
   * IGNORE does not cover foreign keys, so an unknown role id still raises SQLException.
   */
  public void add(String roleId, String command, boolean allowed, long createdAt) throws SQLException {
    try (Connection connection = database.getConnection();
         PreparedStatement statement = connection.prepareStatement(
             "INSERT OR IGNORE INTO role_commands (role_id, command, value, created_at) VALUES (?, ?, ?, ?)")) {
      statement.setString(1, ValidationUtil.normalizeRoleId(roleId));
      statement.setString(2, ValidationUtil.normalizeCommand(command));
      statement.setInt(3, allowed ? 1 : 0);
      statement.setLong(4, createdAt);
      statement.executeUpdate();
    }
  }

  /**
   * With allowed null the query has only two placeholders, so the third parameter is bound only
   * when the value filter is present.
   */
  public void remove(String roleId, String command, Boolean allowed) throws SQLException {
    String sql = allowed == null
        ? "DELETE FROM role_commands WHERE role_id=? AND command=?"
        : "DELETE FROM role_commands WHERE role_id=? AND command=? AND value=?";
    try (Connection connection = database.getConnection();
         PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, ValidationUtil.normalizeRoleId(roleId));
      statement.setString(2, ValidationUtil.normalizeCommand(command));
      if (allowed != null) {
        statement.setInt(3, allowed ? 1 : 0);
      }
      statement.executeUpdate();
    }
  }

  /**
   * Null deletes every command rule of the role; true or false removes only the allowed or only
   * the denied rows.
   */
  public void clear(String roleId, Boolean allowed) throws SQLException {
    String sql = allowed == null
        ? "DELETE FROM role_commands WHERE role_id=?"
        : "DELETE FROM role_commands WHERE role_id=? AND value=?";
    try (Connection connection = database.getConnection();
         PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, ValidationUtil.normalizeRoleId(roleId));
      if (allowed != null) {
        statement.setInt(2, allowed ? 1 : 0);
      }
      statement.executeUpdate();
    }
  }

  /**
   * Returns the stored command strings in alphabetical order, or an empty list when the role has
   * none of that kind.
   */
  public List<String> findByRole(String roleId, boolean allowed) throws SQLException {
    List<String> values = new ArrayList<>();
    try (Connection connection = database.getConnection();
         PreparedStatement statement = connection.prepareStatement(
             "SELECT command FROM role_commands WHERE role_id=? AND value=? ORDER BY command ASC")) {
      statement.setString(1, ValidationUtil.normalizeRoleId(roleId));
      statement.setInt(2, allowed ? 1 : 0);
      try (ResultSet resultSet = statement.executeQuery()) {
        while (resultSet.next()) {
          values.add(resultSet.getString("command"));
        }
      }
    }
    return values;
  }

  public List<RoleCommandRule> findEntriesByRole(String roleId) throws SQLException {
    List<RoleCommandRule> values = new ArrayList<>();
    try (Connection connection = database.getConnection();
         PreparedStatement statement = connection.prepareStatement(
             "SELECT * FROM role_commands WHERE role_id=? ORDER BY value DESC, command ASC")) {
      statement.setString(1, ValidationUtil.normalizeRoleId(roleId));
      try (ResultSet resultSet = statement.executeQuery()) {
        while (resultSet.next()) {
          values.add(new RoleCommandRule(
              resultSet.getLong("id"),
              resultSet.getString("role_id"),
              resultSet.getString("command"),
              resultSet.getInt("value") == 1,
              resultSet.getLong("created_at")));
        }
      }
    }
    return values;
  }
}
