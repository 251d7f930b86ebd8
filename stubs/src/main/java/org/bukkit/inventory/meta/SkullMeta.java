// Stand-in for the Bukkit server API (host): meta of a player head.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** Item meta of a player head with its owning player. */
public interface SkullMeta extends ItemMeta {
    boolean setOwningPlayer(OfflinePlayer owner);

    @Override
    SkullMeta clone();
}
