// Stand-in for the Bukkit server API (host): who has a permission by default.
package org.bukkit.permissions;

import java.util.Locale;

/** Default holders of a permission. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    /** Whether a player with the given op status has the permission. */
    public boolean getValue(boolean op) {
        return switch (this) {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    /** Parses plugin.yml values: true, false, op, not op (and the usual spellings); null when unknown. */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ENGLISH).replaceAll("[\\s_]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
            default -> null;
        };
    }
}
