/*
 * Runs the clan chest feature: a 27-slot selector lists the chests the clan's level allows, and
 * clicking one opens a shared chest inventory. The first member to open a chest loads it from the
 * database into openChests, and later members reuse that same Inventory, so everyone sees edits
 * live. While a chest is open, each click or drag is diffed per material in the next tick and
 * added to that player's changes map. On close, the inventory is saved, the player's net changes
 * are logged as deposits or withdrawals, and the cached inventory is dropped once no one is
 * viewing it.
 */
package com.torvitec.clanesplugin.gui;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.managers.ChestManager;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Selector de cofres del clan y cofres compartidos.
 * Todos los miembros que abren el mismo cofre ven el mismo inventario;
 * al cerrarlo se guarda y se registra lo que se metió o sacó.
 */
public class ClanChestGUI implements Listener {

    private final ClanesPlugin plugin;

    /**
     * The selector is recognised only by this exact view title, so no chest title may equal it.
     */
    private static final String TITLE_SELECTOR = "§6📦 Cofres del Clan";
    /**
     * These are the seven middle-row slots of the 27-slot selector, so at most seven chests are
     * shown whatever the config allows.
     */
    private static final int[] CHEST_SLOTS = {10, 11, 12, 13, 14, 15, 16};

    // "clanId:cofre" -> inventario abierto compartido
    private final Map<String, Inventory> openChests = new HashMap<>();
    // jugador -> cofre que tiene abierto
    private final Map<UUID, String> viewing = new HashMap<>();
    // jugador -> lo que ha metido (+) o sacado (-) desde que abrió el cofre (material -> cantidad)
    private final Map<UUID, Map<String, Integer>> changes = new HashMap<>();

    public ClanChestGUI(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * Colour codes written with & are translated in the name and in each lore line; if the item
     * has no meta, the bare stack is returned.
     */
    private ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(colorize(name));
        List<String> colored = new ArrayList<>();
        for (String line : lore) colored.add(colorize(line));
        meta.setLore(colored);
        item.setItemMeta(meta);
        return item;
    }

    public void openChestSelector(Player player) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) { MessageUtils.send(player, "&cNo perteneces a ningún clan."); return; }

        // The configured count is capped at the number of selector slots; for example, a level
        // whose config gives 4 fills slots 10–13 with chests #1–#4, and a value of 9 still shows
        // only 7.
        int available = Math.min(plugin.getChestManager().getAvailableChests(clan.getLevel()), CHEST_SLOTS.length);
        Inventory inv = Bukkit.createInventory(null, 27, TITLE_SELECTOR);
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 27; i++) inv.setItem(i, filler);

        for (int i = 0; i < available; i++) {
            inv.setItem(CHEST_SLOTS[i], createItem(Material.CHEST,
                "&6&lCofre #" + (i + 1),
                "&7Cofre compartido de &6" + clan.getName(),
                "&8───────────────────",
                "&eClick para abrir"
            ));
        }

        // The barrier in the bottom-middle slot closes the menu (see the click handler) and shows
        // the level and the capped chest count.
        inv.setItem(22, createItem(Material.BARRIER, "&cCerrar", "&7Nivel del clan: &f" + clan.getLevel(),
            "&7Cofres disponibles: &f" + available));
        player.openInventory(inv);
    }

    private void openChest(Player player, Clan clan, int number) {
        // The key is "clanId:number", for example "5:2", and onInventoryClose splits it back into
        // these two ints.
        String key = clan.getId() + ":" + number;
        // Only the first opener builds the inventory and loads its contents from the database;
        // every later opener gets this same instance until the last viewer closes it.
        Inventory inv = openChests.computeIfAbsent(key, k -> {
            Inventory chest = Bukkit.createInventory(null, ChestManager.CHEST_SIZE, "§6📦 Cofre #" + number + " §8- §6" + clan.getName());
            chest.setContents(plugin.getChestManager().loadChest(clan.getId(), number));
            return chest;
        });
        // viewing is set only after openInventory, so a close event raised while the view switches
        // cannot consume this new entry.
        player.openInventory(inv);
        viewing.put(player.getUniqueId(), key);
        // The per-player tally is reset on every open, so each open–close session is logged on its
        // own.
        changes.put(player.getUniqueId(), new HashMap<>());
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Every click outside the selector is passed to tracking, which returns at once unless the
        // player has a clan chest open.
        if (!TITLE_SELECTOR.equals(event.getView().getTitle())) {
            trackChestClick(player);
            return;
        }
        // All clicks in the selector are cancelled, so its items can never be taken or moved.
        event.setCancelled(true);

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR) return;
        if (clicked.getType() == Material.BARRIER) { player.closeInventory(); return; }
        if (clicked.getType() != Material.CHEST) return;

        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) { player.closeInventory(); return; }

        int slot = event.getRawSlot();
        for (int i = 0; i < CHEST_SLOTS.length; i++) {
            // Availability is checked again against the config, so a chest slot only opens if the
            // clan's level still allows that chest index.
            if (CHEST_SLOTS[i] == slot && i < plugin.getChestManager().getAvailableChests(clan.getLevel())) {
                // The selector is closed before the chest opens; its close event finds no viewing
                // entry and does nothing.
                player.closeInventory();
                openChest(player, clan, i + 1);
                return;
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getWhoClicked() instanceof Player player) trackChestClick(player);
    }

    /** Lo que cambia en el cofre con el click o el arrastre de un jugador se le apunta a él (se aplica tras el evento). */
    private void trackChestClick(Player player) {
        String key = viewing.get(player.getUniqueId());
        if (key == null) return;
        Inventory chest = openChests.get(key);
        // The click or drag has not yet changed the inventory while the handler runs, so this
        // snapshot is the "before" state and the "after" count is taken one tick later.
        Map<String, Integer> before = count(chest.getContents());
        Bukkit.getScheduler().runTask(plugin, () -> {
            Map<String, Integer> mine = changes.get(player.getUniqueId());
            // The tally is gone if the player closed the chest before this task ran; in that case
            // nothing is recorded.
            if (mine == null) return;
            Map<String, Integer> after = count(chest.getContents());
            Set<String> types = new HashSet<>(after.keySet());
            types.addAll(before.keySet());
            // Materials on either side are compared; for example, 10 DIAMOND before and 6 after
            // adds -4 to the player's DIAMOND entry, and a material that only appears afterward
            // counts from 0.
            for (String type : types)
                mine.merge(type, after.getOrDefault(type, 0) - before.getOrDefault(type, 0), Integer::sum);
        });
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        // Removing the entry here ends tracking; players who never opened a clan chest return at
        // the next line.
        String key = viewing.remove(player.getUniqueId());
        if (key == null) return;
        Map<String, Integer> mine = changes.remove(player.getUniqueId());

        String[] parts = key.split(":");
        int clanId = Integer.parseInt(parts[0]);
        int number = Integer.parseInt(parts[1]);
        // The shared inventory is saved on every viewer's close, so the last member to close
        // writes the final state.
        plugin.getChestManager().saveChest(clanId, number, event.getInventory().getContents());

        // Only net totals are logged; for example, putting in 5 IRON_INGOT and taking out 2 logs
        // "depositó" IRON_INGOT 2, and a net 0 logs nothing.
        mine.forEach((type, diff) -> {
            if (diff > 0) plugin.getChestManager().logAction(clanId, number, player.getName(), "depositó", type, diff);
            else if (diff < 0) plugin.getChestManager().logAction(clanId, number, player.getName(), "retiró", type, -diff);
        });

        // The cached inventory is dropped once no other player has this key, so the next open
        // reloads it from the database.
        if (!viewing.containsValue(key)) openChests.remove(key);
    }

    /**
     * Amounts are summed by material name across stacks; for example, two stacks of 64 STONE give
     * STONE=128, and null or AIR slots are skipped.
     */
    private Map<String, Integer> count(ItemStack[] contents) {
        Map<String, Integer> counts = new HashMap<>();
        for (ItemStack item : contents) {
            if (item != null && item.getType() != Material.AIR)
                counts.merge(item.getType().name(), item.getAmount(), Integer::sum);
        }
        return counts;
    }
}
