// Stand-in for Bukkit's Player (no Minecraft server here): a name, an offline-mode UUID, op status,
// permission attachments, and a player list name. Messages go to the stand-in console.
package org.bukkit.entity;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public class Player implements CommandSender, OfflinePlayer {
    private static final World WORLD = new World("world");
    private final String name;
    private final UUID uuid;
    private final Server server;
    private final List<PermissionAttachment> attachments = new CopyOnWriteArrayList<>();
    private volatile boolean op;
    private volatile String playerListName;

    public Player(String name, UUID uuid, Server server) {
        this.name = name;
        this.uuid = uuid;
        this.server = server;
        this.playerListName = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    public World getWorld() {
        return WORLD;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean value) {
        op = value;
    }

    /** The value set by the player's attachments, the later one winning; an unset node follows op. */
    @Override
    public boolean hasPermission(String permission) {
        String node = permission.toLowerCase(Locale.ROOT);
        Boolean value = null;
        for (PermissionAttachment attachment : attachments) {
            Boolean set = attachment.getPermissions().get(node);
            if (set != null) value = set;
        }
        return value == null ? op : value;
    }

    /**
     * The plugin is ignored; Bukkit ties the attachment to it and rejects a disabled plugin.
     */
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment attachment = new PermissionAttachment();
        attachments.add(attachment);
        return attachment;
    }

    public void removeAttachment(PermissionAttachment attachment) {
        if (!attachments.remove(attachment)) {
            throw new IllegalArgumentException("Given attachment is not part of " + name);
        }
    }

    /**
     * Empty here because hasPermission reads the attachments on each call, while Bukkit recomputes
     * its stored effective permissions.
     */
    public void recalculatePermissions() {
    }

    public void updateCommands() {
    }

    public String getPlayerListName() {
        return playerListName;
    }

    public void setPlayerListName(String value) {
        playerListName = value == null ? name : value;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[to " + name + "] " + message);
    }
}
