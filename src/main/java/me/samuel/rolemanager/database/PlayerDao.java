package me.samuel.rolemanager.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.samuel.rolemanager.model.PlayerProfile;
import me.samuel.rolemanager.util.ValidationUtil;

/**
 * Data access for the players and player_roles tables. Each method opens its own connection and
 * closes it before returning. Role ids are normalized before every bind, as in RoleDao.
 */
public class PlayerDao {
    private static final String SELECT_PROFILE = "SELECT p.*, (SELECT group_concat(r.role_id) FROM player_roles r WHERE r.uuid = p.uuid) AS role_ids FROM players p";

    private final DatabaseManager database;

    public PlayerDao(DatabaseManager database) {
        this.database = database;
    }

    public PlayerProfile findByUuid(UUID uuid) throws SQLException {
        List<PlayerProfile> profiles = query(SELECT_PROFILE + " WHERE p.uuid=?", uuid.toString());
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    /**
     * Ignores case. If several stored names differ only in case, the most recently seen wins.
     */
    public PlayerProfile findByUsername(String username) throws SQLException {
        List<PlayerProfile> profiles = query(SELECT_PROFILE + " WHERE p.username=? COLLATE NOCASE ORDER BY p.last_seen DESC LIMIT 1", username);
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    public List<PlayerProfile> findAll() throws SQLException {
        return query(SELECT_PROFILE + " ORDER BY p.username ASC");
    }

    /**
     * Matches players whose username (ignoring case) or uuid contains the text.
     */
    public List<PlayerProfile> search(String text) throws SQLException {
        String value = text.trim().toLowerCase(Locale.ROOT);
        return query(SELECT_PROFILE + " WHERE instr(lower(p.username), ?) > 0 OR instr(p.uuid, ?) > 0 ORDER BY p.username ASC", value, value);
    }

    public int count() throws SQLException {
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM players"); ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getInt(1) : 0;
        }
    }

    /**
     * Inserts a new player or updates the name and last seen time of a known one. A stored
     * first_join is kept.
     */
    public void saveOrUpdate(PlayerProfile profile) throws SQLException {
        String sql = "INSERT INTO players (uuid, username, first_join, last_seen) VALUES (?, ?, ?, ?) ON CONFLICT(uuid) DO UPDATE SET username=excluded.username, last_seen=excluded.last_seen";
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, profile.getUuid().toString());
            statement.setString(2, profile.getUsername());
            statement.setLong(3, profile.getFirstJoin());
            statement.setLong(4, profile.getLastSeen());
            statement.executeUpdate();
        }
    }

    public boolean hasRole(UUID uuid, String roleId) throws SQLException {
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM player_roles WHERE uuid=? AND role_id=?")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, ValidationUtil.normalizeRoleId(roleId));
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    /**
     * An existing assignment of the same role is left unchanged.
     */
    public void addRole(UUID uuid, String roleId, String assignedBy, long assignedAt) throws SQLException {
        try (Connection connection = database.getConnection()) {
            insertRole(connection, uuid, roleId, assignedBy, assignedAt);
        }
    }

    public void removeRole(UUID uuid, String roleId) throws SQLException {
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("DELETE FROM player_roles WHERE uuid=? AND role_id=?")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, ValidationUtil.normalizeRoleId(roleId));
            statement.executeUpdate();
        }
    }

    /**
     * Replaces every assignment of the player with this one role, in a single transaction, so the
     * player is never seen without a role in between.
     */
    public void setSingleRole(UUID uuid, String roleId, String assignedBy, long assignedAt) throws SQLException {
        try (Connection connection = database.getConnection()) {
            connection.setAutoCommit(false);
            try (PreparedStatement clear = connection.prepareStatement("DELETE FROM player_roles WHERE uuid=?")) {
                clear.setString(1, uuid.toString());
                clear.executeUpdate();
                insertRole(connection, uuid, roleId, assignedBy, assignedAt);
                connection.commit();
            } catch (SQLException exception) {
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        }
    }

    public void clearRoles(UUID uuid) throws SQLException {
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("DELETE FROM player_roles WHERE uuid=?")) {
            statement.setString(1, uuid.toString());
            statement.executeUpdate();
        }
    }

    public List<String> getRoleIds(UUID uuid) throws SQLException {
        List<String> values = new ArrayList<>();
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT role_id FROM player_roles WHERE uuid=? ORDER BY role_id ASC")) {
            statement.setString(1, uuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    values.add(resultSet.getString("role_id"));
                }
            }
        }
        return values;
    }

    /**
     * Known players without any player_roles row.
     */
    public List<UUID> findUuidsWithNoRoles() throws SQLException {
        List<UUID> values = new ArrayList<>();
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("SELECT uuid FROM players WHERE uuid NOT IN (SELECT uuid FROM player_roles)");
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                values.add(UUID.fromString(resultSet.getString("uuid")));
            }
        }
        return values;
    }

    private void insertRole(Connection connection, UUID uuid, String roleId, String assignedBy, long assignedAt) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("INSERT OR IGNORE INTO player_roles (uuid, role_id, assigned_by, assigned_at) VALUES (?, ?, ?, ?)")) {
            statement.setString(1, uuid.toString());
            statement.setString(2, ValidationUtil.normalizeRoleId(roleId));
            statement.setString(3, assignedBy == null ? "" : assignedBy);
            statement.setLong(4, assignedAt);
            statement.executeUpdate();
        }
    }

    private List<PlayerProfile> query(String sql, String... values) throws SQLException {
        List<PlayerProfile> profiles = new ArrayList<>();
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setString(i + 1, values[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    String roleIds = resultSet.getString("role_ids");
                    profiles.add(new PlayerProfile(UUID.fromString(resultSet.getString("uuid")), resultSet.getString("username"),
                            resultSet.getLong("first_join"), resultSet.getLong("last_seen"),
                            roleIds == null ? List.of() : Arrays.asList(roleIds.split(","))));
                }
            }
        }
        return profiles;
    }
}
