/*
 * Protects clan beacons and claimed land by reacting to Bukkit block, interaction, drop, death and
 * explosion events. A beacon item placed by a co-leader or higher goes to the TerritoryManager,
 * and the block only stays if that claim succeeds. Registered beacons cannot be broken or blown
 * up; a sneaking right-click picks one up and returns the item, while a plain right-click by a
 * member opens the upgrade GUI. The beacon item stays out of the world because drops are cancelled
 * and, on death, it is moved to kept items. Breaking or placing in another clan's chunks is
 * cancelled unless the player owns it, has the bypass permission, or is an ally while allied
 * building is enabled.
 */
package com.torvitec.clanesplugin.listeners;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.managers.TerritoryManager;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;
import com.torvitec.clanesplugin.models.ClanRank;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Holds only the plugin reference, so no state carries between events; every handler fetches
 * managers and config through it each time.
 */
public class ClanBlockListener implements Listener {

    private final ClanesPlugin plugin;

    public ClanBlockListener(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Cuando un jugador coloca un item de beacon de clan, reclama el chunk.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItemInHand();

        // Items that are not clan beacons return untouched, so ordinary placements are left to the
        // territory handlers.
        if (!plugin.getTerritoryManager().isBeaconItem(item)) return;
        // Cancelled up front so that every early return and every non-SUCCESS result leaves the
        // block unplaced; only the SUCCESS branch reverses it.
        event.setCancelled(true);

        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) {
            MessageUtils.send(player, "&cNo perteneces a ningún clan.");
            return;
        }
        ClanMember member = clan.getMember(player.getUniqueId());
        // A missing member entry is refused the same way as a rank below CO_LEADER; isAtLeast
        // admits CO_LEADER and anything above it.
        if (member == null || !member.isAtLeast(ClanRank.CO_LEADER)) {
            MessageUtils.send(player, "&cSolo el líder o co-líder puede colocar el beacon.");
            return;
        }

        Location loc = event.getBlock().getLocation();
        // The result picks one of four messages, and the block only appears when it is SUCCESS.
        TerritoryManager.PlaceResult result = plugin.getTerritoryManager().placeBlock(clan.getId(), loc);

        switch (result) {
            case SUCCESS -> {
                event.setCancelled(false); // Permitir que el bloque se coloque
                // Level and chunk count are read after placeBlock returns, so the message shows
                // the territory as it stands after this claim.
                int upgrade = plugin.getTerritoryManager().getUpgradeLevel(clan.getId());
                int chunks = plugin.getTerritoryManager().getChunkCount(clan.getId());
                MessageUtils.send(player, "&a✅ Beacon del clan colocado!");
                MessageUtils.send(player, "&7Territorio reclamado: &f" + chunks + " chunks &7(Nivel " + upgrade + ")");
                MessageUtils.send(player, "&7Shift+Click derecho para recogerlo.");
                // Bukkit.getPlayer returns null for offline members, so only online members other
                // than the placer get the notice.
                clan.getMembers().forEach(m -> {
                    Player mp = Bukkit.getPlayer(m.getPlayerUUID());
                    if (mp != null && !mp.equals(player))
                        MessageUtils.send(mp, "&6[Clan] &f" + player.getName() + " &acolocó el beacon del clan.");
                });
            }
            case ALREADY_PLACED -> MessageUtils.send(player, "&cEl beacon del clan ya está colocado. Rómpelo primero.");
            case CHUNK_TAKEN    -> MessageUtils.send(player, "&cEste chunk pertenece a otro clan.");
            case ERROR          -> MessageUtils.send(player, "&cError al colocar el beacon.");
        }
    }

    /**
     * Denegar rotura del beacon físicamente — solo se recoge con shift+click.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();

        // Only beacon blocks are checked, and a beacon with no registered owner (null) breaks
        // normally.
        if (block.getType() != Material.BEACON) return;
        Location loc = block.getLocation();
        Integer ownerClanId = plugin.getTerritoryManager().getBeaconOwner(loc);
        if (ownerClanId == null) return;

        // Cancelar rotura — debe usarse shift+click derecho
        event.setCancelled(true);
        // Drops are switched off as well, so the break yields no items even if another handler
        // later uncancels it.
        event.setDropItems(false);
        MessageUtils.send(player, "&eUsa &6Shift+Click Derecho &epara recoger el beacon.");
    }

    /**
     * Shift+Click derecho en el beacon → recoger y devolver al inventario.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Solo procesar MAIN_HAND
        if (event.getHand() != EquipmentSlot.HAND) return;
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return; // click izquierdo: lo trata onBlockBreak
        // The null check has to come before the type test, because getClickedBlock is called again
        // on the next line.
        if (event.getClickedBlock() == null) return;
        if (event.getClickedBlock().getType() != Material.BEACON) return;

        Player player = event.getPlayer();
        Location loc = event.getClickedBlock().getLocation();
        Integer ownerClanId = plugin.getTerritoryManager().getBeaconOwner(loc);
        // Unregistered beacons return before the cancel, so they keep their vanilla behaviour.
        if (ownerClanId == null) return;

        // Cancelar siempre para que el beacon no abra su GUI nativa
        event.setCancelled(true);

        Clan clan = plugin.getClanManager().getClanById(ownerClanId);
        // If the owner id does not resolve to a clan, the click stays cancelled and nothing else
        // happens.
        if (clan == null) return;

        // Null for anyone outside the owning clan, including leaders of other clans.
        ClanMember member = clan.getMember(player.getUniqueId());

        // ── Shift+Click Derecho → recoger ───────────────────────────────────────
        if (player.isSneaking()) {
            // Pickup needs membership in the owning clan at CO_LEADER or above; a co-leader of
            // another clan gets this refusal.
            if (member == null || !member.isAtLeast(ClanRank.CO_LEADER)) {
                MessageUtils.send(player, "&cNo puedes recoger el beacon del clan &6" + clan.getName() + "&c.");
                return;
            }
            Block block = event.getClickedBlock();
            // The owner id from getBeaconOwner is passed, not the player's clan id, so the
            // registration is released for the clan that owns this block.
            TerritoryManager.BreakResult result = plugin.getTerritoryManager().breakBlock(ownerClanId, loc);

            switch (result) {
                case SUCCESS -> {
                    // Destruir el bloque sin drops
                    block.setType(Material.AIR);
                    // Creative players get nothing back; in any other mode a new item is built
                    // from the clan name.
                    if (player.getGameMode() != GameMode.CREATIVE) {
                        ItemStack beaconItem = plugin.getTerritoryManager().createBeaconItem(clan.getName());
                        HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(beaconItem);
                        // addItem returns the stacks that did not fit; a non-empty map means the
                        // item is dropped at the beacon's location instead.
                        if (!leftover.isEmpty()) {
                            // Inventario lleno: dropear al suelo
                            loc.getWorld().dropItemNaturally(loc, beaconItem);
                            MessageUtils.send(player, "&eInventario lleno. Beacon dropeado.");
                        }
                    }
                    MessageUtils.send(player, "&a✅ Beacon recogido. Territorio liberado.");
                    // Online members other than the player who picked it up are told the territory
                    // is gone; offline members resolve to null and are skipped.
                    clan.getMembers().forEach(m -> {
                        Player mp = Bukkit.getPlayer(m.getPlayerUUID());
                        if (mp != null && !mp.equals(player))
                            MessageUtils.send(mp, "&c[Clan] &f" + player.getName() + " &crompió el beacon. ¡Territorio perdido!");
                    });
                }
                case NOT_PLACED     -> MessageUtils.send(player, "&cEse beacon no pertenece al clan.");
                case NOT_THIS_BLOCK -> MessageUtils.send(player, "&cEste no es el beacon registrado del clan.");
                case ERROR          -> MessageUtils.send(player, "&cError al recoger el beacon.");
            }
            return;
        }

        // ── Click Derecho normal → GUI de mejora ─────────────────────────────────
        if (member == null) {
            MessageUtils.send(player, "&cEste beacon pertenece al clan &6" + clan.getName() + "&c.");
            return;
        }
        // Any member of the owning clan reaches the upgrade GUI whatever their rank; non-members
        // were turned away above.
        plugin.getClanBlockGUI().openUpgradeGUI(player, clan);
    }

    /**
     * Impedir que se tire el beacon al suelo intencionalmente.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        var dropped = event.getItemDrop().getItemStack();
        // Cancelling the drop event keeps the stack in the player's inventory instead of spawning
        // it on the ground.
        if (plugin.getTerritoryManager().isBeaconItem(dropped)) {
            event.setCancelled(true);
            MessageUtils.send(event.getPlayer(), "&cNo puedes tirar el beacon del clan.");
        }
    }

    /**
     * Si un miembro muere con el beacon en el inventario, devolverlo al respawn.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        // An explicit Iterator lets matching drops be removed while the list is being walked.
        Iterator<ItemStack> it = event.getDrops().iterator();
        while (it.hasNext()) {
            ItemStack drop = it.next();
            if (plugin.getTerritoryManager().isBeaconItem(drop)) {
                it.remove(); // No dropear al suelo
                // Moving the stack into getItemsToKeep keeps it through the respawn even when
                // keepInventory is off.
                event.getItemsToKeep().add(drop); // Se queda en su inventario al reaparecer
                // Avisar tras un segundo
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // The player is looked up again by UUID because they may leave during the
                    // 20-tick delay, which is one second at the normal 20 ticks per second; one
                    // task is scheduled per matching stack.
                    Player p = Bukkit.getPlayer(player.getUniqueId());
                    if (p != null) {
                        MessageUtils.send(p, "&6[Clan] &7El beacon del clan fue devuelto a tu inventario.");
                    }
                }, 20L);
            }
        }
    }

    /**
     * Proteger el beacon contra explosiones — eliminarlo de la lista de destrucción.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onEntityExplode(EntityExplodeEvent event) {
        // Each block removed from blockList survives the blast. A block is spared if it is a
        // registered beacon or lies in any claimed chunk, so a blast spanning a claimed and an
        // unclaimed chunk only destroys the unclaimed blocks.
        event.blockList().removeIf(block -> {
            if (block.getType() == Material.BEACON) {
                // Es un beacon, verificar si es el beacon de un clan
                Integer owner = plugin.getTerritoryManager().getBeaconOwner(block.getLocation());
                if (owner != null) return true; // Proteger
            }
            // Proteger bloques en chunks de clan
            Integer owner = plugin.getTerritoryManager().getLocationOwner(block.getLocation());
            // Any owner protects the block, whoever caused the explosion.
            return owner != null;
        });
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockExplode(BlockExplodeEvent event) {
        // Same rule as onEntityExplode, applied to explosions that Bukkit reports as caused by
        // blocks, such as beds or respawn anchors.
        event.blockList().removeIf(block -> {
            if (block.getType() == Material.BEACON) {
                Integer owner = plugin.getTerritoryManager().getBeaconOwner(block.getLocation());
                if (owner != null) return true;
            }
            Integer owner = plugin.getTerritoryManager().getLocationOwner(block.getLocation());
            return owner != null;
        });
    }

    /**
     * Denegar rotura de cualquier bloque dentro de un chunk de otro clan.
     * Esto protege todo el territorio, no solo el beacon.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreakInTerritory(BlockBreakEvent event) {
        Player player = event.getPlayer();
        Block block = event.getBlock();
        Location loc = block.getLocation();

        // A break that is already cancelled is left alone, so this handler adds no territory
        // message to another handler's refusal.
        if (event.isCancelled()) return; // Ya cancelado

        // ¿En chunk de clan?
        Integer ownerClanId = plugin.getTerritoryManager().getLocationOwner(loc);
        if (ownerClanId == null) return; // Territorio libre de clan

        // ¿Bypass?
        if (player.hasPermission("clans.admin.territory.bypass")) return;

        // ¿Es miembro del clan dueño?
        Clan ownerClan = plugin.getClanManager().getClanById(ownerClanId);
        // An owner id that maps to no clan lets the break through.
        if (ownerClan == null) return;

        Clan playerClan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        // The break is cancelled only after the bypass permission, a missing owner clan, same-clan
        // membership and the ally rule have all failed to let it through.
        if (playerClan != null && playerClan.getId() == ownerClanId) return; // Es del clan dueño

        // Aliados con build permitido
        if (playerClan != null && plugin.getConfig().getBoolean("territory.allies-can-build", false)) {
            // Allies may build only when territory.allies-can-build is true, and it defaults to
            // false if absent; areAllies is consulted only then.
            if (plugin.getAllianceManager().areAllies(playerClan.getId(), ownerClanId)) return;
        }

        event.setCancelled(true);
        MessageUtils.send(player, "&cEste territorio pertenece al clan &6" + ownerClan.getName() + "&c.");
    }

    /**
     * Denegar colocación de bloques en chunks de otro clan.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockPlaceInTerritory(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Location loc = event.getBlock().getLocation();

        // Same checks and order as onBlockBreakInTerritory; an already-cancelled placement returns
        // here so it gets no territory message.
        if (event.isCancelled()) return;

        Integer ownerClanId = plugin.getTerritoryManager().getLocationOwner(loc);
        if (ownerClanId == null) return;

        if (player.hasPermission("clans.admin.territory.bypass")) return;

        Clan ownerClan = plugin.getClanManager().getClanById(ownerClanId);
        // As with breaking, a missing owner clan allows the placement.
        if (ownerClan == null) return;

        Clan playerClan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (playerClan != null && playerClan.getId() == ownerClanId) return;

        if (playerClan != null && plugin.getConfig().getBoolean("territory.allies-can-build", false)) {
            if (plugin.getAllianceManager().areAllies(playerClan.getId(), ownerClanId)) return;
        }

        event.setCancelled(true);
        MessageUtils.send(player, "&cEste territorio pertenece al clan &6" + ownerClan.getName() + "&c.");
    }
}
