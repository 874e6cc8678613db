/*
 * Cancels damage one player deals another, directly or by projectile, when both belong to the same
 * clan and that clan's PvP mode is off, or when their clans are allied. Clan membership comes from
 * the clan manager, alliances from the alliance manager, and the attacker is told why the hit was
 * blocked.
 */
package com.torvitec.clanesplugin.listeners;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.utils.MessageUtils;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

public class AllianceListener implements Listener {
    private final ClanesPlugin plugin;

    public AllianceListener(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGH priority makes this run after LOWEST, LOW and NORMAL handlers.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPvP(EntityDamageByEntityEvent event) {
        // A projectile shot by a player counts as that player's attack; any other projectile stays
        // the damager and fails the player check below.
        Entity damager = event.getDamager() instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter ? shooter : event.getDamager();
        if (!(damager instanceof Player attacker)) return;
        if (!(event.getEntity() instanceof Player victim)) return;

        Clan attackerClan = plugin.getClanManager().getPlayerClan(attacker.getUniqueId());
        Clan victimClan   = plugin.getClanManager().getPlayerClan(victim.getUniqueId());
        // Players outside any clan are never protected here.
        if (attackerClan == null || victimClan == null) return;
        // Within one clan, damage is cancelled only when PvP mode is off; returning either way
        // skips the alliance check.
        if (attackerClan.getId() == victimClan.getId()) {
            if (!attackerClan.isPvpMode()) {
                event.setCancelled(true);
                MessageUtils.send(attacker, "&cNo puedes atacar a miembros de tu clan. &7(/clan pvp on para activar)");
            }
            return;
        }
        if (plugin.getAllianceManager().areAllies(attackerClan.getId(), victimClan.getId())) {
            event.setCancelled(true);
            MessageUtils.send(attacker, "&cNo puedes atacar a miembros de un clan aliado. &7(Rompe la alianza primero)");
        }
    }
}
