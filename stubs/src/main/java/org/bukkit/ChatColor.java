// Stand-in for the Bukkit server API (host): legacy colour-code helpers.
package org.bukkit;

import java.util.regex.Pattern;

/** Legacy colour codes (section sign followed by a code character). */
public enum ChatColor {
    RED('c');

    public static final char COLOR_CHAR = '\u00A7';
    private static final Pattern STRIP = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9A-FK-ORX]");
    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, code});
    }

    /** Removes all section-sign colour codes; null stays null. */
    public static String stripColor(String input) {
        return input == null ? null : STRIP.matcher(input).replaceAll("");
    }

    /** Turns altColorChar + code into section-sign codes. */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        // Null text throws NullPointerException here, while Bukkit throws
        // IllegalArgumentException.
        char[] b = text.toCharArray();
        for (int i = 0; i < b.length - 1; i++) {
            if (b[i] == altColorChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(b[i + 1]) > -1) {
                b[i] = COLOR_CHAR;
                b[i + 1] = Character.toLowerCase(b[i + 1]);
            }
        }
        return new String(b);
    }
}
