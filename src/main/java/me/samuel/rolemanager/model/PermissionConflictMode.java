/*
 * Lists the ways a conflict between allow and deny entries can be settled, each paired with its
 * configuration string.
 */
package me.samuel.rolemanager.model;

public enum PermissionConflictMode {
    DENY_WINS("deny-wins"),
    PRIORITY_WINS("priority-wins"),
    ALLOW_WINS("allow-wins");

    private final String configValue;

    PermissionConflictMode(String configValue) {
        this.configValue = configValue;
    }

    public String getConfigValue() { return configValue; }

    /**
     * Matching trims the input and ignores case, so " Priority-Wins " gives PRIORITY_WINS. Null or
     * unknown text falls back to DENY_WINS.
     */
    public static PermissionConflictMode fromConfig(String value) {
        if (value == null) return DENY_WINS;
        for (PermissionConflictMode mode : values()) {
            if (mode.configValue.equalsIgnoreCase(value.trim())) return mode;
        }
        return DENY_WINS;
    }
}
