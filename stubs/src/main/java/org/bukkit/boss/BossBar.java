// Stand-in for the Bukkit server API (host): a boss bar shown to players.
package org.bukkit.boss;

import java.util.List;
import org.bukkit.entity.Player;

/** A boss bar. */
public interface BossBar {
    String getTitle();

    void setTitle(String title);

    /** Progress between 0.0 and 1.0. */
    void setProgress(double progress);

    void addPlayer(Player player);

    void removeAll();

    List<Player> getPlayers();

    void setVisible(boolean visible);
}
