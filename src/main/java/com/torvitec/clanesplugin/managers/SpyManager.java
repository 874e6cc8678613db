/*
 * Keeps an in-memory set of player UUIDs with clan-chat spying switched on, and relays formatted
 * clan chat lines to those of them who are online. Toggling adds or removes a UUID, notifySpies
 * reads the same set, and removePlayer drops an entry.
 */
package com.torvitec.clanesplugin.managers;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.ClanRank;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class SpyManager {

    private final ClanesPlugin plugin;
    // UUIDs de los jugadores que tienen spy activado
    private final Set<UUID> spyingPlayers = new HashSet<>();

    public SpyManager(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the new state: true when the UUID was just added, false when it was removed, so two
     * calls restore the original state.
     */
    public boolean toggleSpy(UUID playerUUID) {
        if (spyingPlayers.contains(playerUUID)) {
            spyingPlayers.remove(playerUUID);
            return false;
        } else {
            spyingPlayers.add(playerUUID);
            return true;
        }
    }

    public boolean isSpy(UUID playerUUID) {
        return spyingPlayers.contains(playerUUID);
    }

    /**
     * Notifica a todos los spies online de un chat de clan.
     */
    public void notifySpies(String clanName, String playerName, ClanRank rank, String message) {
        // Skips the config lookup and formatting when nobody is spying.
        if (spyingPlayers.isEmpty()) return;

        // Uses the built-in format when "spy.format" is absent; that default has no {rank}
        // placeholder, so the rank replacement changes nothing there.
        String format = plugin.getConfig().getString("spy.format",
            "&8[&c🔍 SPY &8| &6{clan}&8] &f{player} &7» &f{message}");

        String spyMessage = format
            .replace("{clan}", clanName)
            .replace("{player}", playerName)
            .replace("{rank}", rank.getDisplayName())
            .replace("{message}", message);

        for (UUID uuid : spyingPlayers) {
            Player spy = Bukkit.getPlayer(uuid);
            // Spies who are offline stay in the set and are only skipped.
            if (spy != null && spy.isOnline()) {
                MessageUtils.send(spy, spyMessage);
            }
        }
    }

    public void removePlayer(UUID uuid) {
        spyingPlayers.remove(uuid);
    }

    public int getSpyCount() {
        return spyingPlayers.size();
    }
}
