package me.samuel.rolemanager.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class HtmlUtil {
    private HtmlUtil() {
    }

    /**
     * Escapes & < > " and ' so the text is safe in element content and quoted attributes. Null
     * gives "".
     */
    public static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&' -> builder.append("&amp;");
                case '<' -> builder.append("&lt;");
                case '>' -> builder.append("&gt;");
                case '"' -> builder.append("&quot;");
                case '\'' -> builder.append("&#39;");
                default -> builder.append(c);
            }
        }
        return builder.toString();
    }

    public static String attr(String value) {
        return escape(value);
    }

    public static String url(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    public static String checked(boolean value) {
        return value ? " checked" : "";
    }

    public static String selected(boolean value) {
        return value ? " selected" : "";
    }
}
