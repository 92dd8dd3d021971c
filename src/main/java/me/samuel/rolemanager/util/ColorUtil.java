package me.samuel.rolemanager.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ColorUtil {
    private static final char SECTION = '\u00A7';
    private static final Pattern HEX = Pattern.compile("&?#([0-9a-fA-F]{6})");
    private static final Pattern LEGACY = Pattern.compile("&([0-9a-fk-orxA-FK-ORX])");

    private ColorUtil() {
    }

    /**
     * Turns "&#rrggbb" and "#rrggbb" into Bukkit's hex form (§x§r§r§g§g§b§b) when hex is on, and
     * "&" codes into "§" codes when legacy is on. Null gives "".
     */
    public static String colorize(String text, boolean legacy, boolean hex) {
        if (text == null) {
            return "";
        }
        String result = text;
        if (hex) {
            Matcher matcher = HEX.matcher(result);
            StringBuilder builder = new StringBuilder();
            while (matcher.find()) {
                StringBuilder code = new StringBuilder().append(SECTION).append('x');
                for (char c : matcher.group(1).toLowerCase().toCharArray()) {
                    code.append(SECTION).append(c);
                }
                matcher.appendReplacement(builder, Matcher.quoteReplacement(code.toString()));
            }
            matcher.appendTail(builder);
            result = builder.toString();
        }
        if (legacy) {
            result = LEGACY.matcher(result).replaceAll(SECTION + "$1");
        }
        return result;
    }

    /**
     * Cuts the text to at most max characters without leaving a "§" at the end.
     */
    public static String limit(String text, int max) {
        if (text == null) {
            return "";
        }
        String result = text.length() <= max ? text : text.substring(0, max);
        while (!result.isEmpty() && result.charAt(result.length() - 1) == SECTION) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
