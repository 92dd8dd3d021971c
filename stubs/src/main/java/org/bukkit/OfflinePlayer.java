// Stand-in for Bukkit's OfflinePlayer: a player that may or may not be online.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();
}
