/*
 * Maps Role objects to and from rows of the roles table over JDBC, and each method opens its own
 * connection from the DatabaseManager and closes it before returning. Writes set their parameters
 * through bindRole or directly, reads build objects through map, and role ids passed in go through
 * ValidationUtil.normalizeRoleId first, so lookups use the same key form that create stored. Flags
 * are stored as the integers 1 and 0. Deleting a role and switching the default role each run as
 * one transaction over several statements; the other methods rely on auto-commit.
 */
package me.samuel.rolemanager.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import me.samuel.rolemanager.model.Role;
import me.samuel.rolemanager.util.ValidationUtil;

public class RoleDao {
    /**
     * Supplies a fresh Connection for every call; the DAO keeps no connection or other state
     * between calls.
     */
    private final DatabaseManager database;

    public RoleDao(DatabaseManager database) {
        this.database = database;
    }

    public void create(Role role) throws SQLException {
        // The sixteen columns are listed in the order bindRole fills the placeholders, with id
        // first and the two timestamps last, so reordering either side puts values into the wrong
        // columns.
        String sql = "INSERT INTO roles (id, display_name, description, prefix, suffix, name_color, chat_color, prefix_color_mode, priority, is_default, show_chat, show_nametag, show_tab, show_join_leave, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            // Passing false keeps the parameter count at sixteen; true would set a seventeenth
            // parameter that this statement does not have.
            bindRole(statement, role, false);
            statement.executeUpdate();
        }
    }

    public void update(Role role) throws SQLException {
        // Unlike the insert, id is the last placeholder, in the WHERE clause, and created_at is
        // absent, so an update keeps the original creation time; bindRole's numbering starts with
        // id and does not fit this statement.
        String sql = "UPDATE roles SET display_name=?, description=?, prefix=?, suffix=?, name_color=?, chat_color=?, prefix_color_mode=?, priority=?, is_default=?, show_chat=?, show_nametag=?, show_tab=?, show_join_leave=?, updated_at=? WHERE id=?";
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, role.getDisplayName());
            statement.setString(2, role.getDescription());
            statement.setString(3, role.getPrefix());
            statement.setString(4, role.getSuffix());
            statement.setString(5, role.getNameColor());
            statement.setString(6, role.getChatColor());
            statement.setString(7, role.getPrefixColorMode());
            statement.setInt(8, role.getPriority());
            statement.setInt(9, role.isDefaultRole() ? 1 : 0);
            statement.setInt(10, role.isShowInChat() ? 1 : 0);
            statement.setInt(11, role.isShowInNametag() ? 1 : 0);
            statement.setInt(12, role.isShowInTab() ? 1 : 0);
            statement.setInt(13, role.isShowInJoinLeave() ? 1 : 0);
            statement.setLong(14, role.getUpdatedAt());
            // If no row has the normalized id, executeUpdate changes nothing and no error is
            // raised.
            statement.setString(15, ValidationUtil.normalizeRoleId(role.getId()));
            statement.executeUpdate();
        }
    }

    public void delete(String roleId) throws SQLException {
        try (Connection connection = database.getConnection()) {
            // Auto-commit is turned off so the four deletes form one unit: either the role and all
            // of its permission, command and player rows are removed, or none are.
            connection.setAutoCommit(false);
            try (PreparedStatement permissions = connection.prepareStatement("DELETE FROM role_permissions WHERE role_id=?");
                 PreparedStatement commands = connection.prepareStatement("DELETE FROM role_commands WHERE role_id=?");
                 PreparedStatement players = connection.prepareStatement("DELETE FROM player_roles WHERE role_id=?");
                 PreparedStatement role = connection.prepareStatement("DELETE FROM roles WHERE id=?")) {
                // The id is normalized once and reused for all four statements, so every table is
                // matched on the same key.
                String normalized = ValidationUtil.normalizeRoleId(roleId);
                permissions.setString(1, normalized);
                permissions.executeUpdate();
                commands.setString(1, normalized);
                commands.executeUpdate();
                players.setString(1, normalized);
                players.executeUpdate();
                role.setString(1, normalized);
                role.executeUpdate();
                connection.commit();
            } catch (SQLException exception) {
                // A failing delete undoes the earlier ones in this transaction before the
                // exception is passed on to the caller.
                connection.rollback();
                throw exception;
            } finally {
                // Runs after both commit and rollback, so the connection is not left in
                // manual-commit mode when it is closed.
                connection.setAutoCommit(true);
            }
        }
    }

    public Role findById(String roleId) throws SQLException {
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT * FROM roles WHERE id=?")) {
            statement.setString(1, ValidationUtil.normalizeRoleId(roleId));
            try (ResultSet resultSet = statement.executeQuery()) {
                // Returns null rather than throwing when no role has that id.
                return resultSet.next() ? map(resultSet) : null;
            }
        }
    }

    public Role findDefault() throws SQLException {
        // More than one row may carry is_default=1. The highest priority wins and ties go to the
        // alphabetically first id: defaults a(5), b(10) and c(10) yield b. Returns null when no
        // row is flagged.
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT * FROM roles WHERE is_default=1 ORDER BY priority DESC, id ASC LIMIT 1");
             ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? map(resultSet) : null;
        }
    }

    /**
     * Uses the same ordering as findDefault, so the list runs from the highest priority down; an
     * empty table gives an empty list, not null.
     */
    public List<Role> findAll() throws SQLException {
        List<Role> roles = new ArrayList<>();
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT * FROM roles ORDER BY priority DESC, id ASC");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                roles.add(map(resultSet));
            }
        }
        return roles;
    }

    public int count() throws SQLException {
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM roles"); ResultSet resultSet = statement.executeQuery()) {
            // COUNT(*) returns one row, so the 0 fallback only covers an empty result set.
            return resultSet.next() ? resultSet.getInt(1) : 0;
        }
    }

    /**
     * Counts rows in player_roles for the normalized id without checking that the role exists, so
     * an unknown id gives 0.
     */
    public int countPlayersWithRole(String roleId) throws SQLException {
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM player_roles WHERE role_id=?")) {
            statement.setString(1, ValidationUtil.normalizeRoleId(roleId));
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? resultSet.getInt(1) : 0;
            }
        }
    }

    /**
     * Clearing every flag and setting the chosen role run in one transaction, and a failure rolls
     * both back. If roleId matches no row, the commit still happens and no role is left as
     * default. Only the chosen role gets updated_at set to now; rows that merely lost the flag
     * keep their old timestamp.
     */
    public void setOnlyDefault(String roleId, long now) throws SQLException {
        try (Connection connection = database.getConnection()) {
            connection.setAutoCommit(false);
            try (Statement clear = connection.createStatement();
                 PreparedStatement set = connection.prepareStatement("UPDATE roles SET is_default=1, updated_at=? WHERE id=?")) {
                clear.executeUpdate("UPDATE roles SET is_default=0");
                set.setLong(1, now);
                set.setString(2, ValidationUtil.normalizeRoleId(roleId));
                set.executeUpdate();
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        }
    }

    /**
     * Runs under auto-commit and leaves updated_at unchanged on every row; findDefault returns
     * null afterwards.
     */
    public void clearAllDefaults() throws SQLException {
        try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("UPDATE roles SET is_default=0");
        }
    }

    /**
     * Fills placeholders 1 to 16 in the column order of the insert in create; includeIdAtEnd adds
     * the id again as parameter 17, for a statement that also needs it in a WHERE clause.
     */
    private void bindRole(PreparedStatement statement, Role role, boolean includeIdAtEnd) throws SQLException {
        statement.setString(1, ValidationUtil.normalizeRoleId(role.getId()));
        statement.setString(2, role.getDisplayName());
        statement.setString(3, role.getDescription());
        statement.setString(4, role.getPrefix());
        statement.setString(5, role.getSuffix());
        statement.setString(6, role.getNameColor());
        statement.setString(7, role.getChatColor());
        statement.setString(8, role.getPrefixColorMode());
        statement.setInt(9, role.getPriority());
        statement.setInt(10, role.isDefaultRole() ? 1 : 0);
        statement.setInt(11, role.isShowInChat() ? 1 : 0);
        statement.setInt(12, role.isShowInNametag() ? 1 : 0);
        statement.setInt(13, role.isShowInTab() ? 1 : 0);
        statement.setInt(14, role.isShowInJoinLeave() ? 1 : 0);
        statement.setLong(15, role.getCreatedAt());
        statement.setLong(16, role.getUpdatedAt());
        if (includeIdAtEnd) {
            statement.setString(17, ValidationUtil.normalizeRoleId(role.getId()));
        }
    }

    private Role map(ResultSet resultSet) throws SQLException {
        // Builds a Role from the current row by column name, so the column order of SELECT * does
        // not matter. A flag is true only when the stored value is 1; any other integer, such as
        // 2, reads as false. Under JDBC, a SQL NULL in a numeric column reads as 0.
        return new Role(
                resultSet.getString("id"),
                resultSet.getString("display_name"),
                resultSet.getString("description"),
                resultSet.getString("prefix"),
                resultSet.getString("suffix"),
                resultSet.getString("name_color"),
                resultSet.getString("chat_color"),
                resultSet.getString("prefix_color_mode"),
                resultSet.getInt("priority"),
                resultSet.getInt("is_default") == 1,
                resultSet.getInt("show_chat") == 1,
                resultSet.getInt("show_nametag") == 1,
                resultSet.getInt("show_tab") == 1,
                resultSet.getInt("show_join_leave") == 1,
                resultSet.getLong("created_at"),
                resultSet.getLong("updated_at")
        );
    }
}
