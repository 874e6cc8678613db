/*
 * Guards claimed chunks for their owning clan and shows players whose land they enter. The break,
 * place and interact handlers each find the owner of the block's chunk through the
 * TerritoryManager and cancel the action for outsiders. Break and place exempt allies when
 * territory.allies-can-build is on, while interact only guards a fixed set of containers,
 * workstations, doors and switches and never exempts allies. Player damage within one clan or
 * between allied clans is cancelled unless the attacker's clan has PvP mode on. Crossing a chunk
 * border shows an action bar for free, own, allied or enemy land, driven by a per-player cache of
 * the last chunk key that is cleared on quit.
 */
package com.torvitec.clanesplugin.listeners;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The only state is lastChunkNotified, a plain HashMap keyed by player UUID; the protection
 * handlers keep nothing between events.
 */
public class TerritoryListener implements Listener {

    private final ClanesPlugin plugin;

    // Cache de último chunk notificado por jugador (para mostrar ActionBar)
    private final Map<UUID, String> lastChunkNotified = new HashMap<>();

    public TerritoryListener(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    // ── Proteger: BreakBlock ────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Chunk chunk = event.getBlock().getChunk();

        // Unclaimed chunks exit first, and the owner id is still null-checked before use.
        if (!plugin.getTerritoryManager().isClaimed(chunk)) return;

        Integer ownerId = plugin.getTerritoryManager().getChunkOwner(chunk);
        if (ownerId == null) return;

        // Exemptions run in order: same clan, ally with allies-can-build on (false if missing),
        // then the bypass permission; if all three fail, the break is cancelled.
        Clan playerClan = plugin.getClanManager().getPlayerClan(player.getUniqueId());

        // Miembros del mismo clan pueden romper
        if (playerClan != null && playerClan.getId() == ownerId) return;
        if (playerClan != null && plugin.getConfig().getBoolean("territory.allies-can-build", false)
                && plugin.getAllianceManager().areAllies(playerClan.getId(), ownerId)) return;

        // Jugadores con permiso de bypass pueden romper
        if (player.hasPermission("clans.admin.territory.bypass")) return;

        event.setCancelled(true);
        Clan ownerClan = plugin.getClanManager().getClanById(ownerId);
        // If the owner id no longer maps to a clan, the break is still cancelled and the message
        // uses a generic name.
        String ownerName = ownerClan != null ? ownerClan.getName() : "otro clan";
        MessageUtils.send(player, "&cEste territorio pertenece al clan &6" + ownerName + "&c.");
    }

    // ── Proteger: PlaceBlock ────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Chunk chunk = event.getBlock().getChunk();

        if (!plugin.getTerritoryManager().isClaimed(chunk)) return;

        Integer ownerId = plugin.getTerritoryManager().getChunkOwner(chunk);
        if (ownerId == null) return;

        Clan playerClan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        // Same exemptions as onBlockBreak, in the same order.
        if (playerClan != null && playerClan.getId() == ownerId) return;
        if (playerClan != null && plugin.getConfig().getBoolean("territory.allies-can-build", false)
                && plugin.getAllianceManager().areAllies(playerClan.getId(), ownerId)) return;
        if (player.hasPermission("clans.admin.territory.bypass")) return;

        event.setCancelled(true);
        Clan ownerClan = plugin.getClanManager().getClanById(ownerId);
        String ownerName = ownerClan != null ? ownerClan.getName() : "otro clan";
        MessageUtils.send(player, "&cEste territorio pertenece al clan &6" + ownerName + "&c.");
    }

    // ── Proteger: Interacción con bloques (cofres, puertas, etc.) ──────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onInteract(PlayerInteractEvent event) {
        // Clicks in the air carry no block and are ignored here.
        if (event.getClickedBlock() == null) return;

        Player player = event.getPlayer();
        Chunk chunk = event.getClickedBlock().getChunk();

        if (!plugin.getTerritoryManager().isClaimed(chunk)) return;

        Integer ownerId = plugin.getTerritoryManager().getChunkOwner(chunk);
        if (ownerId == null) return;

        Clan playerClan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (playerClan != null && playerClan.getId() == ownerId) return;
        // Unlike break and place, allies get no exemption; only own members and bypass holders may
        // use protected blocks.
        if (player.hasPermission("clans.admin.territory.bypass")) return;

        Material type = event.getClickedBlock().getType();

        // Solo bloquear bloques con inventario o interacción importante
        if (isProtectedBlock(type)) {
            // Blocks that isProtectedBlock rejects, such as stone or a pressure plate, stay usable
            // by outsiders.
            event.setCancelled(true);
            Clan ownerClan = plugin.getClanManager().getClanById(ownerId);
            String ownerName = ownerClan != null ? ownerClan.getName() : "otro clan";
            MessageUtils.send(player, "&cEste territorio pertenece al clan &6" + ownerName + "&c.");
        }
    }

    // ── Proteger: Daño entre miembros ──────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        // For a projectile shot by a player, the shooter counts as the attacker, so arrows follow
        // the same rules; other projectiles stay as the damager and fail the Player check below.
        Entity damager = event.getDamager() instanceof Projectile projectile
                && projectile.getShooter() instanceof Player shooter ? shooter : event.getDamager();
        if (!(damager instanceof Player attacker)) return;
        if (!(event.getEntity() instanceof Player victim)) return;

        Clan attackerClan = plugin.getClanManager().getPlayerClan(attacker.getUniqueId());
        Clan victimClan   = plugin.getClanManager().getPlayerClan(victim.getUniqueId());

        // No protection applies if either side has no clan.
        if (attackerClan == null || victimClan == null) return;

        // No dañar a miembros del mismo clan (a menos que el clan tenga PvP activado)
        if (attackerClan.getId() == victimClan.getId()) {
            // The attacker's clan pvpMode decides; cancelling also sends the attacker a notice.
            if (!attackerClan.isPvpMode()) {
                event.setCancelled(true);
                MessageUtils.send(attacker, "&cNo puedes atacar a miembros de tu clan.");
            }
            return;
        }

        // No dañar a aliados (a menos que el clan atacante tenga PvP activado)
        if (plugin.getAllianceManager() != null
                && plugin.getAllianceManager().areAllies(attackerClan.getId(), victimClan.getId())) {
            // Only the attacker's clan mode is read, so an attacker whose clan has PvP on can hit
            // an ally whose own mode is off, but not the reverse.
            if (!attackerClan.isPvpMode()) {
                event.setCancelled(true);
                MessageUtils.send(attacker, "&cNo puedes atacar a miembros de un clan aliado.");
            }
        }
    }

    // ── ActionBar al entrar en territorio ──────────────────────────────────────

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Solo procesar si cambió de chunk
        if (event.getFrom().getChunk().equals(event.getTo().getChunk())) return;

        Player player = event.getPlayer();
        Chunk newChunk = event.getTo().getChunk();
        // The key joins the world name and chunk coordinates, so chunk (3,-7) in world "world"
        // becomes "world,3,-7" and the same coordinates in another world stay distinct.
        String chunkKey = newChunk.getWorld().getName() + "," + newChunk.getX() + "," + newChunk.getZ();

        // No notificar si ya notificamos este chunk
        if (chunkKey.equals(lastChunkNotified.get(player.getUniqueId()))) return;
        // The key is stored before the owner lookup, so the bar is tried once per entered chunk
        // even if the owner clan does not resolve.
        lastChunkNotified.put(player.getUniqueId(), chunkKey);

        // A null owner gives the grey free-zone bar; otherwise own clan shows green, ally aqua,
        // and anything else red.
        Integer ownerId = plugin.getTerritoryManager().getChunkOwner(newChunk);

        if (ownerId == null) {
            // Territorio libre
            player.sendActionBar(MessageUtils.color("&7Zona libre"));
        } else {
            Clan ownerClan = plugin.getClanManager().getClanById(ownerId);
            // An owner id with no clan shows nothing, and the cached key stops any retry until the
            // player enters another chunk.
            if (ownerClan == null) return;

            Clan playerClan = plugin.getClanManager().getPlayerClan(player.getUniqueId());

            if (playerClan != null && playerClan.getId() == ownerId) {
                player.sendActionBar(MessageUtils.color("&a⚑ Territorio de &l" + ownerClan.getName()));
            } else if (plugin.getAllianceManager() != null
                    && playerClan != null
                    && plugin.getAllianceManager().areAllies(playerClan.getId(), ownerId)) {
                player.sendActionBar(MessageUtils.color("&b⚑ Territorio aliado: &l" + ownerClan.getName()));
            } else {
                player.sendActionBar(MessageUtils.color("&c⚑ Territorio enemigo: &l" + ownerClan.getName()));
            }
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the entry on quit keeps the map from holding every player who ever joined, and
        // the bar shows again on the first chunk change after rejoining.
        lastChunkNotified.remove(event.getPlayer().getUniqueId());
    }

    // ── Helpers ─────────────────────────────────────────────────────────────────

    private boolean isProtectedBlock(Material material) {
        // Every listed material returns true, and every other block falls through to default
        // false, so it can be used freely.
        return switch (material) {
            case CHEST, TRAPPED_CHEST, BARREL,
                 SHULKER_BOX, WHITE_SHULKER_BOX, ORANGE_SHULKER_BOX, MAGENTA_SHULKER_BOX,
                 LIGHT_BLUE_SHULKER_BOX, YELLOW_SHULKER_BOX, LIME_SHULKER_BOX, PINK_SHULKER_BOX,
                 GRAY_SHULKER_BOX, LIGHT_GRAY_SHULKER_BOX, CYAN_SHULKER_BOX, PURPLE_SHULKER_BOX,
                 BLUE_SHULKER_BOX, BROWN_SHULKER_BOX, GREEN_SHULKER_BOX, RED_SHULKER_BOX,
                 BLACK_SHULKER_BOX,
                 FURNACE, BLAST_FURNACE, SMOKER,
                 CRAFTING_TABLE, ENCHANTING_TABLE, ANVIL, GRINDSTONE,
                 OAK_DOOR, SPRUCE_DOOR, BIRCH_DOOR, JUNGLE_DOOR, ACACIA_DOOR,
                 DARK_OAK_DOOR, MANGROVE_DOOR, CHERRY_DOOR,
                 OAK_TRAPDOOR, SPRUCE_TRAPDOOR, BIRCH_TRAPDOOR, JUNGLE_TRAPDOOR, ACACIA_TRAPDOOR,
                 DARK_OAK_TRAPDOOR, MANGROVE_TRAPDOOR, CHERRY_TRAPDOOR,
                 OAK_FENCE_GATE, SPRUCE_FENCE_GATE, BIRCH_FENCE_GATE, JUNGLE_FENCE_GATE, ACACIA_FENCE_GATE,
                 DARK_OAK_FENCE_GATE, MANGROVE_FENCE_GATE, CHERRY_FENCE_GATE,
                 LEVER, STONE_BUTTON, OAK_BUTTON, SPRUCE_BUTTON, BIRCH_BUTTON, JUNGLE_BUTTON, ACACIA_BUTTON,
                 DARK_OAK_BUTTON, MANGROVE_BUTTON, CHERRY_BUTTON,
                 DROPPER, DISPENSER, HOPPER, BREWING_STAND, BEACON -> true;
            default -> false;
        };
    }
}
