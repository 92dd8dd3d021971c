/*
 * Wraps the audit log DAO so that a SQLException from it is logged as a warning instead of
 * reaching callers. Writes are stamped with the current time. Reads and searches return an empty
 * list when the database call fails, so an empty result can mean no entries or a failed query.
 */
package me.samuel.rolemanager.service;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import me.samuel.rolemanager.database.AuditLogDao;
import me.samuel.rolemanager.model.AuditLogEntry;
import me.samuel.rolemanager.util.TimeUtil;

import org.bukkit.plugin.Plugin;

public class AuditService {
    private final Plugin plugin;
    private final AuditLogDao auditLogDao;

    public AuditService(Plugin plugin, AuditLogDao auditLogDao) {
        this.plugin = plugin;
        this.auditLogDao = auditLogDao;
    }

    public void log(String actor, String action, String details) {
        try {
            // A null actor, action or details value is stored as an empty string, so the insert
            // never receives null for these fields.
            auditLogDao.insert(TimeUtil.now(), safe(actor), safe(action), safe(details));
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to write audit log: " + exception.getMessage());
        }
    }

    public List<AuditLogEntry> latest(int limit) {
        try {
            return auditLogDao.latest(limit);
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to read audit logs: " + exception.getMessage());
            return Collections.emptyList();
        }
    }

    public List<AuditLogEntry> search(String actor, String action, String query, int limit) {
        try {
            return auditLogDao.search(actor, action, query, limit);
        } catch (SQLException exception) {
            plugin.getLogger().warning("Failed to search audit logs: " + exception.getMessage());
            return Collections.emptyList();
        }
    }

    private String safe(String value) { return value == null ? "" : value; }
}
