package me.samuel.rolemanager.command;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The sender of one /rolemanager call and the actor name its audit entries carry.
 */
public record CommandContext(CommandSender sender) {
    /**
     * "player:<name>" for a player, "console" for every other sender.
     */
    public String actor() {
        return sender instanceof Player player ? "player:" + player.getName() : "console";
    }
}
