/*
 * Normalizes and checks user-supplied values for roles, permissions, commands, colors and the web
 * password. The normalizers map null to an empty string, then trim and lowercase using the root
 * locale. Each validator runs its pattern on the normalized form, so " Admin " passes as the role
 * ID "admin".
 */
package me.samuel.rolemanager.util;

import java.util.Locale;
import java.util.regex.Pattern;

public final class ValidationUtil {
    /**
     * A role ID has 2 to 32 characters of lowercase letters, digits, underscore or hyphen.
     * Uppercase input is accepted only because it is lowercased before the match.
     */
    private static final Pattern ROLE_ID = Pattern.compile("^[a-z0-9_-]{2,32}$");
    private static final Pattern HEX_COLOR = Pattern.compile("^#?[0-9a-fA-F]{6}$");
    private static final Pattern LEGACY_COLOR = Pattern.compile("^&[0-9a-fk-orA-FK-OR]$");
    private static final Pattern PERMISSION = Pattern.compile("^[A-Za-z0-9_.*:-]+(\\.[A-Za-z0-9_.*:-]+)*$");
    private static final Pattern COMMAND = Pattern.compile("^[a-z0-9_:-]{1,64}$");

    private ValidationUtil() {
    }

    public static String normalizeRoleId(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    public static boolean isValidRoleId(String value) {
        return ROLE_ID.matcher(normalizeRoleId(value)).matches();
    }

    public static boolean isValidDisplayName(String value) {
        return value != null && !value.trim().isEmpty() && value.length() <= 64;
    }

    public static boolean isValidDescription(String value) {
        return value == null || value.length() <= 256;
    }

    /**
     * The range is inclusive at both ends: -100000 and 100000 are both valid.
     */
    public static boolean isValidPriority(int priority) {
        return priority >= -100000 && priority <= 100000;
    }

    public static boolean isValidPrefixSuffix(String value) {
        return value == null || value.length() <= 64;
    }

    /**
     * Accepts "&" plus one legacy code such as "&a" or "&L", or six hex digits with an optional
     * "#", such as "#ff8800". Null or blank input counts as valid.
     */
    public static boolean isValidColor(String value) {
        if (value == null || value.isBlank()) {
            return true;
        }
        String trimmed = value.trim();
        return LEGACY_COLOR.matcher(trimmed).matches() || HEX_COLOR.matcher(trimmed).matches();
    }

    public static String normalizePermission(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Rejects an empty string and anything longer than 128 characters after normalization.
     */
    public static boolean isValidPermission(String value) {
        String normalized = normalizePermission(value);
        return !normalized.isEmpty() && normalized.length() <= 128 && PERMISSION.matcher(normalized).matches();
    }

    /**
     * Strips every leading slash and everything from the first space onward, so "  //TP Steve"
     * becomes "tp". Only this label is validated afterwards.
     */
    public static String normalizeCommand(String value) {
        if (value == null) {
            return "";
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        while (normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        int space = normalized.indexOf(' ');
        if (space >= 0) {
            normalized = normalized.substring(0, space);
        }
        return normalized;
    }

    public static boolean isValidCommand(String value) {
        String normalized = normalizeCommand(value);
        return !normalized.isEmpty() && COMMAND.matcher(normalized).matches();
    }

    /**
     * Requires at least 6 characters and rejects three listed words in any letter case. No other
     * strength rule applies.
     */
    public static boolean isValidPassword(String value) {
        if (value == null || value.length() < 6) {
            return false;
        }
        String lower = value.toLowerCase(Locale.ROOT);
        return !lower.equals("password") && !lower.equals("admin") && !lower.equals("123456");
    }
}
