/*
 * Wraps the plugin's Bukkit FileConfiguration in typed getters and setters, one pair per config
 * key, so the rest of the plugin never handles raw paths. Getters pass a fallback that is returned
 * when the key is absent. Setters change only the in-memory config, and nothing reaches disk until
 * save() runs. load() must run first so that a config file exists and is read from disk. Several
 * setters clamp or normalize their input so that the stored value is one the matching getter would
 * itself produce.
 */
package me.samuel.rolemanager.config;

import me.samuel.rolemanager.RoleManagerPlugin;
import me.samuel.rolemanager.model.PermissionConflictMode;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {
  private final RoleManagerPlugin plugin;

  public ConfigManager(RoleManagerPlugin plugin) {
    this.plugin = plugin;
  }

  public void load() {
    // saveDefaultConfig only copies the bundled config when no file exists yet, so it runs before
    // reloadConfig to give the reload a file to read; the reload also discards any unsaved
    // in-memory changes.
    plugin.saveDefaultConfig();
    plugin.reloadConfig();
  }

  public void save() {
    // Writes every pending set() call to disk; values changed through the setters but not saved
    // are lost on the next load().
    plugin.saveConfig();
  }

  /**
   * Returns the live config object, so edits made directly through it skip the clamping and
   * normalization done by the setters below.
   */
  public FileConfiguration raw() {
    return plugin.getConfig();
  }

  public boolean isWebEnabled() {
    return raw().getBoolean("web.enabled", true);
  }

  public void setWebEnabled(boolean value) {
    raw().set("web.enabled", value);
  }

  public String getWebBindAddress() {
    return raw().getString("web.bind-address", "0.0.0.0");
  }

  public void setWebBindAddress(String value) {
    // Null or blank input resets the key to the default bind value instead of storing an empty
    // string; other input is trimmed.
    raw().set("web.bind-address", value == null || value.isBlank() ? "0.0.0.0" : value.trim());
  }

  public int getWebPort() {
    return raw().getInt("web.port", 8867);
  }

  public void setWebPort(int value) {
    // Clamps into the valid port range, e.g. 70000 is stored as 65535 and 0 or -5 as 1.
    raw().set("web.port", Math.max(1, Math.min(65535, value)));
  }

  public String getWebUsername() {
    return raw().getString("web.username", "admin");
  }

  public boolean isForcePasswordChange() {
    return raw().getBoolean("web.force-password-change", true);
  }

  public void setForcePasswordChange(boolean value) {
    raw().set("web.force-password-change", value);
  }

  public int getSessionTimeoutMinutes() {
    return raw().getInt("web.session-timeout-minutes", 30);
  }

  public void setSessionTimeoutMinutes(int value) {
    // Clamps to 1..1440 minutes, one day at most; e.g. 0 becomes 1 and 2000 becomes 1440.
    raw().set("web.session-timeout-minutes", Math.max(1, Math.min(1440, value)));
  }

  /**
   * Read-only and unclamped, unlike the session timeout, so a hand-edited value is returned
   * exactly as written.
   */
  public int getLoginRateLimitAttempts() {
    return raw().getInt("web.login-rate-limit-attempts", 5);
  }

  public int getLoginRateLimitWindowSeconds() {
    return raw().getInt("web.login-rate-limit-window-seconds", 60);
  }

  public String getDatabaseFile() {
    return raw().getString("storage.database-file", "rolemanager.db");
  }

  public boolean isPermissionSystemEnabled() {
    return raw().getBoolean("permissions.enabled", true);
  }

  public void setPermissionSystemEnabled(boolean value) {
    raw().set("permissions.enabled", value);
  }

  public boolean isApplyPermissionsOnJoin() {
    return raw().getBoolean("permissions.apply-on-join", true);
  }

  public boolean isApplyPermissionsOnRoleChange() {
    return raw().getBoolean("permissions.apply-on-role-change", true);
  }

  public boolean isApplyPermissionsOnRoleEdit() {
    return raw().getBoolean("permissions.apply-on-role-edit", true);
  }

  public PermissionConflictMode getPermissionConflictMode() {
    // The mapping of unrecognized strings is left to PermissionConflictMode.fromConfig.
    return PermissionConflictMode.fromConfig(raw().getString("permissions.conflict-mode", "deny-wins"));
  }

  public void setPermissionConflictMode(String value) {
    // Passing the input through the enum and back stores that enum's own config value rather than
    // the raw text the caller gave.
    raw().set("permissions.conflict-mode", PermissionConflictMode.fromConfig(value).getConfigValue());
  }

  public boolean isRecalculateAfterApply() {
    return raw().getBoolean("permissions.recalculate-after-apply", true);
  }

  public boolean isWildcardExpansionEnabled() {
    return raw().getBoolean("permissions.wildcard-expansion", true);
  }

  public void setWildcardExpansionEnabled(boolean value) {
    raw().set("permissions.wildcard-expansion", value);
  }

  public boolean isOwnerGrantsAllKnownPermissions() {
    return raw().getBoolean("permissions.owner-grants-all-known-permissions", true);
  }

  public void setOwnerGrantsAllKnownPermissions(boolean value) {
    raw().set("permissions.owner-grants-all-known-permissions", value);
  }

  public boolean isOwnerOpSyncEnabled() {
    return raw().getBoolean("permissions.owner-op-sync.enabled", false);
  }

  public void setOwnerOpSyncEnabled(boolean value) {
    raw().set("permissions.owner-op-sync.enabled", value);
  }

  public String getOwnerRoleId() {
    String value = raw().getString("permissions.owner-op-sync.role-id", "owner");
    // Normalizes on read too, so a hand-edited " Owner " compares as "owner"; a blank value falls
    // back to "owner".
    return value == null || value.isBlank() ? "owner" : value.trim().toLowerCase();
  }

  public void setOwnerRoleId(String value) {
    raw().set("permissions.owner-op-sync.role-id", value == null || value.isBlank() ? "owner" : value.trim().toLowerCase());
  }

  public boolean isCommandRestrictionsEnabled() {
    return raw().getBoolean("command-restrictions.enabled", false);
  }

  public void setCommandRestrictionsEnabled(boolean value) {
    raw().set("command-restrictions.enabled", value);
  }

  public String getCommandRestrictionMode() {
    String mode = raw().getString("command-restrictions.mode", "deny-list");
    // Only "allow-list" in any letter case selects allow mode; anything else, including typos such
    // as "allowlist", reads as "deny-list".
    return "allow-list".equalsIgnoreCase(mode) ? "allow-list" : "deny-list";
  }

  public void setCommandRestrictionMode(String value) {
    // Applies the same coercion on write, so the file only ever holds one of the two canonical
    // strings.
    raw().set("command-restrictions.mode", "allow-list".equalsIgnoreCase(value) ? "allow-list" : "deny-list");
  }

  public boolean isAuditBlockedAttempts() {
    return raw().getBoolean("command-restrictions.audit-blocked-attempts", true);
  }

  public boolean isOwnerCommandBypassEnabled() {
    return raw().getBoolean("command-restrictions.owner-bypass", true);
  }

  public void setOwnerCommandBypassEnabled(boolean value) {
    raw().set("command-restrictions.owner-bypass", value);
  }

  public String getCommandRestrictionAdminBypassPermission() {
    String value = raw().getString("command-restrictions.admin-bypass-permission", "rolemanager.admin");
    // Trimmed and lowercased like the owner role id, with blank falling back to the default
    // permission node.
    return value == null || value.isBlank() ? "rolemanager.admin" : value.trim().toLowerCase();
  }

  public void setCommandRestrictionAdminBypassPermission(String value) {
    raw().set("command-restrictions.admin-bypass-permission", value == null || value.isBlank() ? "rolemanager.admin" : value.trim().toLowerCase());
  }

  public boolean isBlockOpBypass() {
    return raw().getBoolean("command-restrictions.block-op-bypass", false);
  }

  public String getBlockedCommandMessage() {
    return raw().getString("command-restrictions.blocked-message", "&cYou do not have permission to use this command.");
  }

  public void setBlockedCommandMessage(String value) {
    // Blank input restores the default message, but unlike the id setters the value is not
    // trimmed, so leading color codes and spacing are kept.
    raw().set("command-restrictions.blocked-message", value == null || value.isBlank() ? "&cYou do not have permission to use this command." : value);
  }

  public boolean isChatFormatting() {
    return raw().getBoolean("features.chat-formatting", true);
  }

  public void setChatFormatting(boolean value) {
    raw().set("features.chat-formatting", value);
  }

  public boolean isNametagFormatting() {
    return raw().getBoolean("features.nametag-formatting", true);
  }

  public void setNametagFormatting(boolean value) {
    raw().set("features.nametag-formatting", value);
  }

  public boolean isTabFormatting() {
    return raw().getBoolean("features.tab-formatting", true);
  }

  public void setTabFormatting(boolean value) {
    raw().set("features.tab-formatting", value);
  }

  public boolean isJoinLeaveFormatting() {
    return raw().getBoolean("features.join-leave-formatting", true);
  }

  public void setJoinLeaveFormatting(boolean value) {
    raw().set("features.join-leave-formatting", value);
  }

  public boolean isDefaultRoleOnFirstJoin() {
    return raw().getBoolean("features.default-role-on-first-join", true);
  }

  public void setDefaultRoleOnFirstJoin(boolean value) {
    raw().set("features.default-role-on-first-join", value);
  }

  public boolean isApplyDefaultIfRoleless() {
    return raw().getBoolean("features.apply-default-if-roleless", true);
  }

  public void setApplyDefaultIfRoleless(boolean value) {
    raw().set("features.apply-default-if-roleless", value);
  }

  public String getChatFormat() {
    return raw().getString("format.chat", "{prefix} {name}&7: {message}");
  }

  public void setChatFormat(String value) {
    // Stored as given; in Bukkit, setting null removes the key, after which getChatFormat returns
    // its built-in default again. The other format and color setters behave the same way.
    raw().set("format.chat", value);
  }

  public String getNametagFormat() {
    return raw().getString("format.nametag", "{prefix} {name}");
  }

  public void setNametagFormat(String value) {
    raw().set("format.nametag", value);
  }

  public String getTabFormat() {
    return raw().getString("format.tab", "{prefix} {name}");
  }

  public void setTabFormat(String value) {
    raw().set("format.tab", value);
  }

  public String getJoinFormat() {
    return raw().getString("format.join", "&a+ {prefix} {name} joined the server");
  }

  public void setJoinFormat(String value) {
    raw().set("format.join", value);
  }

  public String getLeaveFormat() {
    return raw().getString("format.leave", "&c- {prefix} {name} left the server");
  }

  public void setLeaveFormat(String value) {
    raw().set("format.leave", value);
  }

  public boolean isLegacyColors() {
    return raw().getBoolean("colors.legacy-colors", true);
  }

  public void setLegacyColors(boolean value) {
    raw().set("colors.legacy-colors", value);
  }

  public boolean isHexColors() {
    return raw().getBoolean("colors.hex-colors", true);
  }

  public void setHexColors(boolean value) {
    raw().set("colors.hex-colors", value);
  }

  public String getDefaultNameColor() {
    return raw().getString("colors.default-name-color", "#ffffff");
  }

  public void setDefaultNameColor(String value) {
    raw().set("colors.default-name-color", value);
  }

  public String getDefaultChatColor() {
    return raw().getString("colors.default-chat-color", "#d1d5db");
  }

  public void setDefaultChatColor(String value) {
    raw().set("colors.default-chat-color", value);
  }

  public boolean isWarnDefaultPassword() {
    return raw().getBoolean("security.warn-default-password", true);
  }

  public boolean isWarnPublicBind() {
    return raw().getBoolean("security.warn-public-bind", true);
  }

  public boolean isDebug() {
    return raw().getBoolean("debug.enabled", false);
  }
}
