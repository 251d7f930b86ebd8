// Stand-in for the Bukkit server API (host): extra data of an item stack.
package org.bukkit.inventory.meta;

import java.util.List;

/** Display name and lore of an item, kept exactly as set. */
public interface ItemMeta extends Cloneable {
    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    /** A copy of the lore, or null when there is none. */
    List<String> getLore();

    /** Sets the lore; null removes it. */
    void setLore(List<String> lore);

    ItemMeta clone();
}
