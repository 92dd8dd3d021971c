// Stand-in for Bukkit's ChatColor: only the colour stripping that is called.
package org.bukkit;

import java.util.regex.Pattern;

public final class ChatColor {
    private static final Pattern STRIP_COLOR = Pattern.compile("(?i)\u00A7[0-9A-FK-ORX]");

    private ChatColor() {
    }

    public static String stripColor(String input) {
        return input == null ? null : STRIP_COLOR.matcher(input).replaceAll("");
    }
}
