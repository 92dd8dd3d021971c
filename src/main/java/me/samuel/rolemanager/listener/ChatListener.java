/*
 * Replaces the chat format with the role-styled line from the display service when chat formatting
 * is enabled.
 */
package me.samuel.rolemanager.listener;

import me.samuel.rolemanager.RoleManagerPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class ChatListener implements Listener {
    private final RoleManagerPlugin plugin;
    public ChatListener(RoleManagerPlugin plugin){this.plugin=plugin;}

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event){
        if(!plugin.getConfigManager().isChatFormatting()) return;
        String format=plugin.getDisplayService().chatLine(event.getPlayer(),"%2$s");
        // setFormat is fed to String.format, so every literal % in the styled line is doubled,
        // then the message slot is restored; "50% %2$s" becomes "50%% %2$s".
        event.setFormat(format.replace("%","%%").replace("%%2$s","%2$s"));
    }
}
