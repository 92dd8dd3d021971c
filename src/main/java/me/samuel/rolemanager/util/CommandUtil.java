/*
 * Reduces a typed command line to its bare lowercase label and, when Bukkit knows a plugin command
 * by that label, to that command's name.
 */
package me.samuel.rolemanager.util;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;

public final class CommandUtil {
    private CommandUtil() {
    }

    public static String baseLabel(String commandLine) {
        return ValidationUtil.normalizeCommand(commandLine);
    }

    public static String resolveKnownAlias(String commandLine) {
        String label = baseLabel(commandLine);
        PluginCommand command = Bukkit.getPluginCommand(label);
        // Labels that Bukkit does not know come back unchanged.
        if (command == null) {
            return label;
        }
        return command.getName().toLowerCase(Locale.ROOT);
    }
}
