package com.fenvaren.managers;

import com.fenvaren.FenvaRen;
import com.fenvaren.models.Town;

import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * PlaceholderAPI hook: %fenvaren_town%, %fenvaren_mayor%, %fenvaren_level%, %fenvaren_members%,
 * %fenvaren_chunks% and %fenvaren_bank% for the player's own town.
 */
public class FenvaRenPlaceholderExpansion extends PlaceholderExpansion {

    private final FenvaRen plugin;

    public FenvaRenPlaceholderExpansion(FenvaRen plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() {
        return "fenvaren";
    }

    @Override
    public String getAuthor() {
        return String.join(", ", plugin.getDescription().getAuthors());
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /** Kept registered across PlaceholderAPI reloads. */
    @Override
    public boolean persist() {
        return true;
    }

    /** Returns "" for a known placeholder when the player has no town, null for unknown ones. */
    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Unknown names return null before any town lookup, which PlaceholderAPI treats as not
        // handled and leaves the text as written.
        if (!List.of("town", "mayor", "level", "members", "chunks", "bank").contains(params)) return null;
        // player can be null when text is parsed without a player.
        Town town = player == null ? null : plugin.getTownManager().getPlayerTown(player.getUniqueId());
        if (town == null) return "";
        return switch (params) {
            case "town" -> town.getName();
            case "mayor" -> town.getMayorName();
            case "level" -> String.valueOf(town.getLevel());
            case "members" -> String.valueOf(town.getMemberCount());
            case "chunks" -> String.valueOf(town.getChunkCount());
            // Only "bank" gets here: two decimals in the default locale, e.g. 1234.5 gives
            // "1234.50", or "1234,50" where comma is the decimal sign.
            default -> String.format("%.2f", town.getBank());
        };
    }
}
