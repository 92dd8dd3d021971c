/*
 * Translates color codes, with legacy and hex support switched on or off by the current config
 * settings.
 */
package me.samuel.rolemanager.service;

import me.samuel.rolemanager.config.ConfigManager;
import me.samuel.rolemanager.util.ColorUtil;

public class ColorService {
    private final ConfigManager config;
    public ColorService(ConfigManager config){this.config=config;}
    public String colorize(String input){return ColorUtil.colorize(input,config.isLegacyColors(),config.isHexColors());}
}
