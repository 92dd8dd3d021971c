package me.samuel.rolemanager.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.samuel.rolemanager.model.AuditLogEntry;

/**
 * Data access for audit_logs. Reads come newest first.
 */
public class AuditLogDao {
    private final DatabaseManager database;

    public AuditLogDao(DatabaseManager database) {
        this.database = database;
    }

    public void insert(long timestamp, String actor, String action, String details) throws SQLException {
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement("INSERT INTO audit_logs (timestamp, actor, action, details) VALUES (?, ?, ?, ?)")) {
            statement.setLong(1, timestamp);
            statement.setString(2, actor);
            statement.setString(3, action);
            statement.setString(4, details);
            statement.executeUpdate();
        }
    }

    public List<AuditLogEntry> latest(int limit) throws SQLException {
        return search(null, null, null, limit);
    }

    /**
     * Each filter matches as a case-insensitive substring: actor against the actor, action against
     * the action, and query against actor, action or details. A null or blank filter is no filter.
     */
    public List<AuditLogEntry> search(String actor, String action, String query, int limit) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT * FROM audit_logs WHERE 1=1");
        List<String> values = new ArrayList<>();
        if (actor != null && !actor.isBlank()) {
            sql.append(" AND instr(lower(actor), ?) > 0");
            values.add(actor.trim().toLowerCase(Locale.ROOT));
        }
        if (action != null && !action.isBlank()) {
            sql.append(" AND instr(lower(action), ?) > 0");
            values.add(action.trim().toLowerCase(Locale.ROOT));
        }
        if (query != null && !query.isBlank()) {
            sql.append(" AND instr(lower(actor || ' ' || action || ' ' || details), ?) > 0");
            values.add(query.trim().toLowerCase(Locale.ROOT));
        }
        sql.append(" ORDER BY timestamp DESC, id DESC LIMIT ?");
        List<AuditLogEntry> entries = new ArrayList<>();
        try (Connection connection = database.getConnection(); PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                statement.setString(i + 1, values.get(i));
            }
            statement.setInt(values.size() + 1, limit);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    entries.add(new AuditLogEntry(resultSet.getLong("id"), resultSet.getLong("timestamp"), resultSet.getString("actor"), resultSet.getString("action"), resultSet.getString("details")));
                }
            }
        }
        return entries;
    }
}
