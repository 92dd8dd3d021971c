/*
 * Cancels player commands that the command restriction service decides to block and sends the
 * player its colorized notice. ignoreCancelled skips commands another listener has already
 * cancelled.
 */
package me.samuel.rolemanager.listener;

import me.samuel.rolemanager.RoleManagerPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class CommandRestrictionListener implements Listener {
    private final RoleManagerPlugin plugin;

    public CommandRestrictionListener(RoleManagerPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        if (!plugin.getCommandRestrictionService().shouldBlock(event.getPlayer(), event.getMessage())) return;
        event.setCancelled(true);
        event.getPlayer().sendMessage(plugin.getCommandRestrictionService().blockedMessage());
    }
}
