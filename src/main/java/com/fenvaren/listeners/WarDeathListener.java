/*
 * Records a war kill for the killer's town against the victim's town whenever one player kills
 * another and the two belong to different towns. The town names are passed to addWarKill in
 * killer-then-victim order. No war state is checked here.
 */
package com.fenvaren.listeners;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.DiplomacyManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Town;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

public class WarDeathListener implements Listener {

    private final FenvaRen plugin;
    private final DiplomacyManager dm;
    private final TownManager tm;

    public WarDeathListener(FenvaRen plugin) {
        this.plugin = plugin;
        this.dm = plugin.getDiplomacyManager();
        this.tm = plugin.getTownManager();
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // getKiller is null when no player caused the death, such as a fall or a mob.
        Player killer = victim.getKiller();

        // Must be a PVP kill
        if (killer == null) return;

        Town victimTown = tm.getPlayerTown(victim);
        Town killerTown = tm.getPlayerTown(killer);

        // Both must be in towns, and in different towns
        if (victimTown == null || killerTown == null) return;
        // Towns are matched by name, so two members of one town never count.
        if (victimTown.getName().equals(killerTown.getName())) return;

        // Record the war kill
        dm.addWarKill(killerTown.getName(), victimTown.getName());
    }
}
