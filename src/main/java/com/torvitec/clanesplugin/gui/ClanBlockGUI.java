/*
 * Builds and drives a 45-slot chest menu where a clan's beacon upgrades are shown and bought.
 * openUpgradeGUI reads the block data from the territory manager, the upgrade levels from the
 * plugin config and the clan's money and EXP, then draws a header, one tile per level, territory
 * info, buttons and a grey-pane border. It records which clan each player is viewing in openGUIs.
 * The click handler uses that entry to turn a click on slots 11-14 into handleUpgradeClick, which
 * checks rank and level order, calls upgradeBlock and redraws the menu; the close handler drops
 * the entry.
 */
package com.torvitec.clanesplugin.gui;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.managers.TerritoryManager;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;
import com.torvitec.clanesplugin.models.ClanRank;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI de mejoras del bloque de clan.
 * Permite a líderes y co-líderes gestionar las mejoras del beacon.
 */
public class ClanBlockGUI implements Listener {

    /**
     * Used for config, clan manager and territory manager lookups on every draw and click.
     */
    private final ClanesPlugin plugin;

    // Jugador → ID del clan cuya GUI tiene abierta
    private final Map<UUID, Integer> openGUIs = new HashMap<>();

    /**
     * The listeners recognise this menu only by this title, so clicks in any view with the same
     * title are cancelled here.
     */
    public static final String GUI_TITLE = "§6§lBeacon del Clan";

    public ClanBlockGUI(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Abre la GUI de mejoras del bloque.
     */
    public void openUpgradeGUI(Player player, Clan clan) {
        // 45 slots give five rows of nine, with raw slots 0-44; onInventoryClick relies on this to
        // drop raw slots of 45 and up.
        Inventory inv = Bukkit.createInventory(null, 45, GUI_TITLE);

        // Null when the clan has no block record; the level then counts as 0 and the compass shows
        // the beacon as not placed.
        TerritoryManager.ClanBlockData data = plugin.getTerritoryManager().getClanBlock(clan.getId());

        // Refresca el clan para tener balance/EXP actualizados
        Clan freshClan = plugin.getClanManager().getClanById(clan.getId());
        // If the lookup fails, the clan passed in is kept, so the caller's copy is drawn.
        if (freshClan != null) clan = freshClan;

        // Without block data the clan is treated as level 0.
        int currentLevel = data != null ? data.upgradeLevel : 0;
        int maxLevel = getMaxLevel();
        int chunks = plugin.getTerritoryManager().getChunkCount(clan.getId());

        // ── Cabecera con info del clan ──
        inv.setItem(4, makeItem(Material.BEACON,
                "§6§lBeacon de §f" + clan.getName(),
                List.of(
                        "§7Nivel actual: §f" + currentLevel + "§7/§f" + maxLevel,
                        "§7Chunks reclamados: §f" + chunks,
                        "§7Balance del clan: §a$" + String.format("%.2f", clan.getBalance()),
                        "§7EXP del clan: §f" + clan.getExp(),
                        " ",
                        currentLevel >= maxLevel
                                ? "§a✅ Nivel máximo"
                                : "§eMejora el beacon para expandir tu territorio"
                )
        ));

        // ── Slots de mejora por nivel ──
        // Layout: los niveles 1-4 en la segunda fila
        int[] upgradeSlots = {11, 12, 13, 14}; // Hasta 4 niveles

        // Level L goes into upgradeSlots[L - 1], so level 1 lands in slot 11 and level 4 in slot
        // 14.
        for (int level = 1; level <= maxLevel; level++) {
            double cost  = plugin.getConfig().getDouble("clan-block.upgrades." + level + ".cost-money", 0);
            int expCost  = plugin.getConfig().getInt("clan-block.upgrades." + level + ".cost-exp", 0);
            int radius   = plugin.getConfig().getInt("clan-block.upgrades." + level + ".chunks-radius", 1);
            // A square radius of chunks: a radius of 3 is shown as 9 chunks, "3x3".
            int totalChunks = radius * radius;

            List<String> lore = new ArrayList<>();
            lore.add("§8▸ Nivel " + level);
            lore.add(" ");
            lore.add("§7Chunks: §f" + totalChunks + " §8(" + radius + "x" + radius + ")");
            // A cost of 0 prints "Gratis"; otherwise %.0f rounds to a whole number, so 1500.0
            // shows as 1500.
            lore.add("§7Costo: §a$" + (cost == 0 ? "Gratis" : String.format("%.0f", cost)));
            lore.add("§7EXP: §b" + (expCost == 0 ? "Gratis" : expCost));
            lore.add(" ");

            // Each level falls into exactly one state: below current (bought), equal (current),
            // current + 1 (buyable), or higher (locked).
            if (level < currentLevel) {
                // Ya comprado
                lore.add("§a✅ Completado");
                inv.setItem(upgradeSlots[level - 1], makeItem(
                        Material.LIME_STAINED_GLASS_PANE,
                        "§a§lNivel " + level + " §a✅",
                        lore));
            } else if (level == currentLevel) {
                // Nivel actual
                lore.add("§e⭐ Nivel actual");
                inv.setItem(upgradeSlots[level - 1], makeItem(
                        Material.GOLD_BLOCK,
                        "§e§lNivel " + level + " §e⭐",
                        lore));
            } else if (level == currentLevel + 1) {
                // Siguiente mejora disponible
                boolean canAfford = clan.getBalance() >= cost && clan.getExp() >= expCost;
                // canAfford needs both enough money and enough EXP, so the red "insufficient
                // funds" tile also appears when only EXP is short, even though the lines below
                // compare money only.
                lore.add(canAfford
                        ? "§a► Click para mejorar"
                        : "§c✗ Fondos insuficientes");
                lore.add(" ");
                lore.add(canAfford
                        ? "§7Balance: §a$" + String.format("%.2f", clan.getBalance())
                          + " §7/ Necesitas: §a$" + String.format("%.0f", cost)
                        : "§7Balance: §c$" + String.format("%.2f", clan.getBalance())
                          + " §7/ Necesitas: §a$" + String.format("%.0f", cost));

                inv.setItem(upgradeSlots[level - 1], makeItem(
                        canAfford ? Material.EMERALD_BLOCK : Material.REDSTONE_BLOCK,
                        canAfford ? "§a§lMejorar a Nivel " + level : "§c§lNivel " + level + " §c(Sin fondos)",
                        lore));
            } else {
                // Bloqueado, hace falta el anterior
                lore.add("§7🔒 Requiere nivel " + (level - 1) + " primero");
                inv.setItem(upgradeSlots[level - 1], makeItem(
                        Material.GRAY_STAINED_GLASS_PANE,
                        "§7§lNivel " + level + " §7🔒",
                        lore));
            }
        }

        // ── Info de territorio actual ──
        int nextRadius = currentLevel < maxLevel
                ? plugin.getConfig().getInt("clan-block.upgrades." + (currentLevel + 1) + ".chunks-radius", 1)
                : 0;
        // At max level nextRadius is 0, but that value is never shown because the max-level text
        // replaces it.
        int nextChunks = nextRadius * nextRadius;
        // Level 0 gets radius 1 here, yet its area text is the fixed cross of 3 chunks instead of
        // a radius.
        int currentRadius = currentLevel > 0
                ? plugin.getConfig().getInt("clan-block.upgrades." + currentLevel + ".chunks-radius", 1)
                : 1;

        inv.setItem(22, makeItem(Material.MAP, "§b§lTerritorio actual",
                List.of(
                        "§7Nivel beacon: §f" + currentLevel,
                        "§7Área actual: §f" + (currentLevel == 0 ? "Cruz (3 chunks)"
                            : currentRadius + "x" + currentRadius + " = " + (currentRadius * currentRadius) + " chunks"),
                        " ",
                        currentLevel < maxLevel
                                ? "§7Siguiente: §f" + nextRadius + "x" + nextRadius + " = " + nextChunks + " chunks"
                                : "§a✅ Área máxima"
                )));

        // ── Botones inferiores ──
        inv.setItem(38, makeItem(Material.BARRIER, "§c§lCerrar",
                List.of("§7Cierra este menú.")));

        inv.setItem(40, makeItem(Material.BOOK, "§e§lInformación del Clan",
                List.of(
                        "§7Clan: §f" + clan.getName(),
                        "§7Nivel clan: §f" + clan.getLevel(),
                        "§7Miembros: §f" + clan.getMemberCount(),
                        "§7Balance: §a$" + String.format("%.2f", clan.getBalance()),
                        "§7EXP: §b" + clan.getExp()
                )));

        // The rank check here only picks the compass text; handleUpgradeClick repeats it before
        // any upgrade happens.
        ClanMember member = clan.getMember(player.getUniqueId());
        boolean canUpgrade = member != null && member.isAtLeast(ClanRank.CO_LEADER);
        inv.setItem(42, makeItem(Material.COMPASS, "§d§lUbicación del Beacon",
                List.of(
                        data != null && data.placed
                                ? "§7Mundo: §f" + data.world
                                : "§cBeacon no colocado",
                        data != null && data.placed
                                ? "§7X: §f" + data.x + " §7Y: §f" + data.y + " §7Z: §f" + data.z
                                : "§7Coloca el beacon para reclamar.",
                        " ",
                        canUpgrade ? "§8Eres líder/co-líder ✅" : "§cNecesitas ser al menos Co-Líder"
                )));

        // Relleno de bordes
        fillBorders(inv);

        // Opening a new view closes any open one with this title, which fires onInventoryClose and
        // removes the map entry; putting the entry after the open keeps it for the new view.
        player.openInventory(inv);
        openGUIs.put(player.getUniqueId(), clan.getId());
    }

    // ── Event handlers ────────────────────────────────────────────────────────

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Clicks by non-player entities are ignored.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!GUI_TITLE.equals(event.getView().getTitle())) return;
        // Cancelled before any other check, so no item can be moved in this menu, including from
        // the player's own rows.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        // Grey panes are both border filler and locked-level tiles, so a click on a locked level
        // stops here without a message.
        if (clicked == null || clicked.getType() == Material.AIR
                || clicked.getType() == Material.GRAY_STAINED_GLASS_PANE) return;

        Integer clanId = openGUIs.get(player.getUniqueId());
        // No entry means the view was not opened through openUpgradeGUI, so the click is cancelled
        // but does nothing.
        if (clanId == null) return;

        Clan clan = plugin.getClanManager().getClanById(clanId);
        if (clan == null) return;

        int slot = event.getRawSlot();
        // Raw slots of 45 and up belong to the player's inventory below the 45-slot menu.
        if (slot >= 45) return; // Ignorar el inventario del jugador

        // ── Botón cerrar ──
        if (slot == 38) {
            player.closeInventory();
            return;
        }

        // ── Slots de mejora (11-14) ──
        int[] upgradeSlots = {11, 12, 13, 14};
        // The slot's index plus one is the target level: slot 13 gives index 2, so level 3.
        for (int i = 0; i < upgradeSlots.length; i++) {
            if (slot == upgradeSlots[i]) {
                handleUpgradeClick(player, clan, i + 1);
                return;
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (!GUI_TITLE.equals(event.getView().getTitle())) return;
        // Drops the entry so later clicks can't act on a clan from an old view.
        openGUIs.remove(player.getUniqueId());
    }

    // ── Lógica interna ────────────────────────────────────────────────────────

    private void handleUpgradeClick(Player player, Clan clan, int targetLevel) {
        // Refresca el clan
        Clan freshClan = plugin.getClanManager().getClanById(clan.getId());
        if (freshClan != null) clan = freshClan;

        ClanMember member = clan.getMember(player.getUniqueId());
        if (member == null || !member.isAtLeast(ClanRank.CO_LEADER)) {
            MessageUtils.send(player, "&cNecesitas ser al menos Co-Líder para mejorar.");
            return;
        }

        // The level is read again from the territory manager instead of from the drawn tiles, so
        // an outdated view can't skip a level.
        int currentLevel = plugin.getTerritoryManager().getUpgradeLevel(clan.getId());
        // With the clan at level 1, a click on level 2 goes on, level 1 gets "already unlocked"
        // and level 3 gets "upgrade to level 2 first".
        if (targetLevel != currentLevel + 1) {
            if (targetLevel <= currentLevel) {
                MessageUtils.send(player, "&eEse nivel ya está desbloqueado.");
            } else {
                MessageUtils.send(player, "&cDebes mejorar al nivel " + (currentLevel + 1) + " primero.");
            }
            return;
        }

        // Checked before calling upgradeBlock, though its NOT_PLACED result is still handled
        // below.
        if (!plugin.getTerritoryManager().isBlockPlaced(clan.getId())) {
            MessageUtils.send(player, "&cEl beacon no está colocado.");
            return;
        }

        // Costs are checked and charged inside upgradeBlock; this class only reads config to show
        // costs and reports the result.
        TerritoryManager.UpgradeResult result = plugin.getTerritoryManager().upgradeBlock(clan.getId());

        switch (result) {
            case SUCCESS -> {
                // Read after the upgrade so the messages show the new level and chunk count.
                int newLevel = plugin.getTerritoryManager().getUpgradeLevel(clan.getId());
                int chunks = plugin.getTerritoryManager().getChunkCount(clan.getId());
                MessageUtils.send(player, "&a✅ Beacon mejorado a §6Nivel " + newLevel + "&a!");
                MessageUtils.send(player, "&7Territorio ahora: §f" + chunks + " chunks.");

                // Notifica a todos los miembros del clan
                clan.getMembers().forEach(m -> {
                    // Offline members return null and are skipped; the clicker already has the
                    // messages above and is skipped too.
                    Player mp = Bukkit.getPlayer(m.getPlayerUUID());
                    if (mp != null && !mp.equals(player)) {
                        MessageUtils.send(mp, "&6[Clan] &f" + player.getName()
                            + " &amejoró el beacon a Nivel &6" + newLevel + "&a!");
                    }
                });

                // Recarga la GUI con datos actualizados
                Clan updated = plugin.getClanManager().getClanById(clan.getId());
                // Redraws with the post-payment balance; the reopen removes and then restores the
                // openGUIs entry as in openUpgradeGUI.
                if (updated != null) openUpgradeGUI(player, updated);
            }
            case NO_MONEY -> {
                // The cost is read from config again only to build the message.
                double cost = plugin.getConfig().getDouble("clan-block.upgrades." + targetLevel + ".cost-money", 0);
                MessageUtils.send(player, "&c✗ Balance insuficiente. Necesitas §f$"
                    + String.format("%.0f", cost) + "&c, tienes §f$"
                    + String.format("%.2f", clan.getBalance()) + "&c.");
                // The balance in the message comes from the clan fetched at the start of this
                // method; openUpgradeGUI fetches it again when redrawing.
                openUpgradeGUI(player, clan); // Reabre con datos frescos
            }
            case NO_EXP -> {
                int expCost = plugin.getConfig().getInt("clan-block.upgrades." + targetLevel + ".cost-exp", 0);
                MessageUtils.send(player, "&c✗ EXP insuficiente. Necesitas §b" + expCost
                    + " EXP&c, tienes §b" + clan.getExp() + "&c.");
                openUpgradeGUI(player, clan);
            }
            // The last four results send a message without redrawing, so the menu keeps its
            // current tiles.
            case MAX_LEVEL -> MessageUtils.send(player, "&eEl beacon ya está al nivel máximo.");
            case NOT_PLACED -> MessageUtils.send(player, "&cEl beacon no está colocado.");
            case NO_BLOCK   -> MessageUtils.send(player, "&cEste clan no tiene beacon.");
            case ERROR      -> MessageUtils.send(player, "&cError al mejorar el beacon.");
        }
    }

    private int getMaxLevel() {
        int max = 0;
        // Counts up from key 0 and stops at the first missing key, so with keys 0 to 3 present it
        // returns 3, and if key 0 is absent it returns 0; the scan never goes past 20.
        for (int i = 0; i <= 20; i++) {
            if (plugin.getConfig().contains("clan-block.upgrades." + i)) max = i;
            else break;
        }
        return max;
    }

    private void fillBorders(Inventory inv) {
        // One filler stack is handed to every border slot.
        ItemStack filler = makeItem(Material.GRAY_STAINED_GLASS_PANE, " ", List.of());
        // Covers the top row except slot 4, the side columns of rows two to four, and the bottom
        // row except 38, 40 and 42, so no item drawn earlier is overwritten.
        int[] borders = {0, 1, 2, 3, 5, 6, 7, 8, 9, 17, 18, 26, 27, 35, 36, 37, 39, 41, 43, 44};
        for (int slot : borders) inv.setItem(slot, filler);
    }

    private ItemStack makeItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        // If no meta is returned, the stack is returned without a name or lore.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }
}
