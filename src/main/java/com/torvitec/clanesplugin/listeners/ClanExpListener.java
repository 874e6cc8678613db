/*
 * Awards clan experience when a clan member kills something: on each entity death it looks up the
 * killer's clan, picks an amount by victim type, and hands it to the level manager.
 */
package com.torvitec.clanesplugin.listeners;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

public class ClanExpListener implements Listener {

    private final ClanesPlugin plugin;

    public ClanExpListener(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity entity = event.getEntity();
        Player killer = event.getEntity().getKiller();
        // Deaths without a player killer award nothing.
        if (killer == null) return;

        Clan clan = plugin.getClanManager().getPlayerClan(killer.getUniqueId());
        if (clan == null) return;

        int expGain = 0;

        // A player is never a Monster, so at most one branch sets the amount: 2 for a monster, 15
        // for a player in another clan.
        if (entity instanceof Monster) expGain = 2;
        if (entity instanceof Player killed) {
            // Si matan a un miembro de otro clan, damos exp al clan
            Clan killedClan = plugin.getClanManager().getPlayerClan(killed.getUniqueId());
            if (killedClan != null && killedClan.getId() != clan.getId()) {
                expGain = 15;
            }
        }

        // Killing a clanless player, a clanmate or a non-monster mob leaves expGain at 0, so
        // addExp is skipped.
        if (expGain > 0) {
            plugin.getLevelManager().addExp(clan, expGain);
        }
    }
}
