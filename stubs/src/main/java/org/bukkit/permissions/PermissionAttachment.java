// Stand-in for Bukkit's PermissionAttachment: node values a plugin sets on one player.
package org.bukkit.permissions;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();

    public void setPermission(String name, boolean value) {
        permissions.put(name.toLowerCase(Locale.ROOT), value);
    }

    public Map<String, Boolean> getPermissions() {
        return Map.copyOf(permissions);
    }
}
