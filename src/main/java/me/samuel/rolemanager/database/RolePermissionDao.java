/*
 * Stores per-role permission entries in role_permissions, each holding a permission string with an
 * allow value of 1 or a deny value of 0. Every method normalizes the role id through
 * ValidationUtil, and the permission too where one is given, so entries written by add are matched
 * by remove, clear and the queries. Each call opens and closes its own connection and commits on
 * its own.
 */
package me.samuel.rolemanager.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import me.samuel.rolemanager.model.RolePermission;
import me.samuel.rolemanager.util.ValidationUtil;

public class RolePermissionDao {
    private final DatabaseManager database;

    public RolePermissionDao(DatabaseManager database) {
        this.database = database;
    }

    /**
     * INSERT OR IGNORE is SQLite syntax: a row that would violate a uniqueness or primary key
     * constraint on the table is dropped without an error, and the existing row keeps its value
     * and created_at.
     */
    public void add(String roleId, String permission, boolean allowed, long createdAt) throws SQLException {
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("INSERT OR IGNORE INTO role_permissions (role_id, permission, value, created_at) VALUES (?, ?, ?, ?)")) {
            statement.setString(1, ValidationUtil.normalizeRoleId(roleId));
            statement.setString(2, ValidationUtil.normalizePermission(permission));
            statement.setInt(3, allowed ? 1 : 0);
            statement.setLong(4, createdAt);
            statement.executeUpdate();
        }
    }

    /**
     * A null allowed removes the permission whatever its value, both allow and deny rows; true or
     * false removes only rows with that value, so remove(r, p, false) leaves an allow entry for p
     * in place.
     */
    public void remove(String roleId, String permission, Boolean allowed) throws SQLException {
        String sql = allowed == null
                ? "DELETE FROM role_permissions WHERE role_id=? AND permission=?"
                : "DELETE FROM role_permissions WHERE role_id=? AND permission=? AND value=?";
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ValidationUtil.normalizeRoleId(roleId));
            statement.setString(2, ValidationUtil.normalizePermission(permission));
            // The third placeholder exists only in the second SQL form, so it is bound only when
            // allowed is not null.
            if (allowed != null) {
                statement.setInt(3, allowed ? 1 : 0);
            }
            statement.executeUpdate();
        }
    }

    /**
     * Applies the same null rule as remove to every permission of the role: null empties the
     * role's entries, while true or false clears only the allows or only the denies.
     */
    public void clear(String roleId, Boolean allowed) throws SQLException {
        String sql = allowed == null
                ? "DELETE FROM role_permissions WHERE role_id=?"
                : "DELETE FROM role_permissions WHERE role_id=? AND value=?";
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, ValidationUtil.normalizeRoleId(roleId));
            if (allowed != null) {
                statement.setInt(2, allowed ? 1 : 0);
            }
            statement.executeUpdate();
        }
    }

    /**
     * Returns the permission strings as stored, sorted ascending; the list is empty when the role
     * has none with that value.
     */
    public List<String> findByRole(String roleId, boolean allowed) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT permission FROM role_permissions WHERE role_id=? AND value=? ORDER BY permission ASC")) {
            statement.setString(1, ValidationUtil.normalizeRoleId(roleId));
            statement.setInt(2, allowed ? 1 : 0);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    values.add(resultSet.getString("permission"));
                }
            }
        }
        return values;
    }

    public List<RolePermission> findEntriesByRole(String roleId) throws SQLException {
        List<RolePermission> values = new ArrayList<>();
        // value DESC puts allow entries (1) before deny entries (0), and each group is sorted by
        // permission.
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT * FROM role_permissions WHERE role_id=? ORDER BY value DESC, permission ASC")) {
            statement.setString(1, ValidationUtil.normalizeRoleId(roleId));
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    values.add(new RolePermission(resultSet.getLong("id"), resultSet.getString("role_id"), resultSet.getString("permission"), resultSet.getInt("value") == 1, resultSet.getLong("created_at")));
                }
            }
        }
        return values;
    }

    /**
     * Counts a single value only; for rows written by add, a role's total is countByRole(id, true)
     * plus countByRole(id, false).
     */
    public int countByRole(String roleId, boolean allowed) throws SQLException {
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM role_permissions WHERE role_id=? AND value=?")) {
            statement.setString(1, ValidationUtil.normalizeRoleId(roleId));
            statement.setInt(2, allowed ? 1 : 0);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt(1) : 0;
            }
        }
    }
}
