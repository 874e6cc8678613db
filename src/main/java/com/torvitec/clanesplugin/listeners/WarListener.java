package com.torvitec.clanesplugin.listeners;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.WarSession;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Handles death, respawn and quit events for players in a war session. On death, only fighters of
 * a session whose status is IN_PROGRESS are affected.
 */
public class WarListener implements Listener {

    private final ClanesPlugin plugin;

    // Almacena jugadores que deben respawnear → sesión a la que deben volver
    private final Map<UUID, WarSession> respawnQueue = new HashMap<>();

    public WarListener(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    // ── Muerte de jugador ────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        WarSession session = plugin.getWarManager().getSessionForPlayer(victim.getUniqueId());
        // Deaths outside a running war keep the normal behaviour, including drops and the death
        // message.
        if (session == null || session.getStatus() != WarSession.Status.IN_PROGRESS) return;
        if (!session.isFighter(victim.getUniqueId())) return;

        // Cancelar pérdida de inventario si la guerra lo indica
        if (session.isKeepInventory()) {
            event.setKeepInventory(true);
            event.setKeepLevel(true);
            // Clearing the drops and zeroing the dropped exp alongside keep-inventory stops items
            // and experience from also landing on the ground.
            event.getDrops().clear();
            event.setDroppedExp(0);
        }

        Player killer = victim.getKiller();
        if (killer != null) {
            // Verificar que el killer también está en la sesión
            WarSession killerSession = plugin.getWarManager().getSessionForPlayer(killer.getUniqueId());
            // The sessions are compared by identity, so the killer must be a fighter in this same
            // session. Kills from another war or from non-fighters are not counted.
            if (killerSession != null && killerSession == session && session.isFighter(killer.getUniqueId())) {
                plugin.getWarManager().registerKill(killer, victim);
            }
        } else {
            // Muerte sin killer (lava, caída, etc.)
            session.addDeath(victim.getUniqueId());
            // Only deaths without a killer are queued. handleWarDeath runs for them once the
            // player respawns.
            respawnQueue.put(victim.getUniqueId(), session);
        }

        // Sustituir el mensaje de muerte por el aviso de guerra
        event.setDeathMessage(null);
        String msg = MessageUtils.color("&c☠ &f" + victim.getName() + " &7cayó en la arena de guerra.");
        Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(msg));
    }

    // ── Respawn tras muerte sin killer ───────────────────────────────────────

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Removing rather than reading means each queued death is handled only once.
        WarSession session = respawnQueue.remove(player.getUniqueId());
        if (session == null) return;
        plugin.getWarManager().handleWarDeath(player, session);
    }

    // ── Desconexión durante guerra ────────────────────────────────────────────

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Dropping the entry here means a later respawn is not treated as a war death.
        respawnQueue.remove(player.getUniqueId()); // ya no reaparecerá en esta guerra
        WarSession session = plugin.getWarManager().getSessionForPlayer(player.getUniqueId());
        if (session == null) return;

        if (session.isFighter(player.getUniqueId())) {
            // El jugador se desconectó durante la guerra → marcarlo como inactivo
            session.setRole(player.getUniqueId(), WarSession.PlayerRole.DECLINED);
            String msg = MessageUtils.color("&7[Guerra] &f" + player.getName() + " &7se desconectó.");
            Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(msg));
        }
    }
}
