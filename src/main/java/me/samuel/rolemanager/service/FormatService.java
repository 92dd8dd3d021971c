/*
 * Builds display text by filling player, role and message placeholders into a pattern, then
 * translating color codes according to config. Placeholders are filled before the colors are
 * applied.
 */
package me.samuel.rolemanager.service;

import me.samuel.rolemanager.model.Role;
import me.samuel.rolemanager.util.TextFormatUtil;

import org.bukkit.entity.Player;

public class FormatService {
    private final ColorService colorService;
    public FormatService(ColorService colorService){this.colorService=colorService;}
    public String format(String pattern, Player player, Role role, String message){
        return colorService.colorize(TextFormatUtil.applyPlaceholders(pattern,player,role,message));
    }
}
