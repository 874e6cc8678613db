/*
 * Builds chest menus that show clan rankings and handles clicks on them. openMainMenu shows four
 * buttons, and each opens a 45-slot top list that openTop fills from the ranking manager, which is
 * asked for TOP_SIZE clans. onInventoryClick recognises these menus only by the view title and
 * cancels every click in them. In the main menu a click opens a top list; in a top list the arrow
 * in slot 40 returns to the main menu. No state is kept between clicks, so the title alone tells
 * which menu is open.
 */
package com.torvitec.clanesplugin.gui;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class RankingGUI implements Listener {

    private final ClanesPlugin plugin;

    /**
     * Titles serve as the menu identity. Any inventory opened with one of these exact titles is
     * handled as one of these menus. The § codes are written directly because titles do not pass
     * through colorize.
     */
    private static final String TITLE_MAIN    = "§6🏆 Top Clanes";
    private static final String TITLE_LEVEL   = "§6🏆 Top Nivel";
    private static final String TITLE_BALANCE = "§6💰 Top Balance";
    private static final String TITLE_WARS    = "§c⚔ Top Guerras";
    private static final String TITLE_MEMBERS = "§b👥 Top Miembros";

    /**
     * Set.of rejects duplicates, so the five titles must stay distinct or class initialisation
     * fails.
     */
    private static final Set<String> OUR_TITLES = Set.of(
        TITLE_MAIN, TITLE_LEVEL, TITLE_BALANCE, TITLE_WARS, TITLE_MEMBERS
    );

    private static final int TOP_SIZE = 10;
    /**
     * Ten slots form two rows of five in the 9-wide grid: the second and third rows, columns 2 to
     * 6 counted from 0. The array's length caps how many clans are shown, even if a list is
     * longer.
     */
    private static final int[] TOP_SLOTS = {11, 12, 13, 14, 15, 20, 21, 22, 23, 24};
    /**
     * Slot 40 is the middle of the fifth and last row of a 45-slot top menu.
     */
    private static final int BACK_SLOT = 40;

    public RankingGUI(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    private String colorize(String t) {
        return ChatColor.translateAlternateColorCodes('&', t);
    }

    private ItemStack makeItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // Some materials give no meta, such as AIR in Bukkit. The item is then returned without a
        // name or lore.
        if (meta == null) return item;
        meta.setDisplayName(colorize(name));
        List<String> colored = new ArrayList<>();
        for (String l : lore) colored.add(colorize(l));
        meta.setLore(colored);
        item.setItemMeta(meta);
        return item;
    }

    // ══════════════════════════════════════════════════════
    // MENÚ PRINCIPAL
    // ══════════════════════════════════════════════════════
    public void openMainMenu(Player player) {
        // The layout below uses slots 4, 10, 12, 14, 16 and 22, and onInventoryClick switches on
        // the same numbers, so any change must be made in both places.
        Inventory inv = Bukkit.createInventory(null, 27, TITLE_MAIN);

        // The click handler ignores filler panes, so clicks on cells that look empty do nothing.
        ItemStack filler = makeItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 27; i++) inv.setItem(i, filler);

        // ── Slot 4: Info ──
        inv.setItem(4, makeItem(Material.NETHER_STAR, "&6&l🏆 Rankings de Clanes",
            "&8───────────────────", "&7Elige un ranking para ver", "&7los " + TOP_SIZE + " mejores clanes."));

        // ── Slots 10-16: Tops ──
        inv.setItem(10, makeItem(Material.EXPERIENCE_BOTTLE, "&6&l🏆 Top Nivel",
            "&7Clanes con más nivel y EXP", "", "&eClick para ver"));
        inv.setItem(12, makeItem(Material.GOLD_INGOT, "&6&l💰 Top Balance",
            "&7Clanes con más dinero en sus arcas", "", "&eClick para ver"));
        inv.setItem(14, makeItem(Material.DIAMOND_SWORD, "&c&l⚔ Top Guerras",
            "&7Clanes con más guerras ganadas", "", "&eClick para ver"));
        inv.setItem(16, makeItem(Material.PLAYER_HEAD, "&b&l👥 Top Miembros",
            "&7Clanes con más miembros", "", "&eClick para ver"));

        // ── Slot 22: Cerrar ──
        inv.setItem(22, makeItem(Material.BARRIER, "&cCerrar", "&7Click para cerrar el menú"));

        player.openInventory(inv);
    }

    // ══════════════════════════════════════════════════════
    // TOPS
    // ══════════════════════════════════════════════════════
    public void openTopLevel(Player player) {
        openTop(player, TITLE_LEVEL, Material.EXPERIENCE_BOTTLE, "&6&l🏆 TOP CLANES - NIVEL", "level",
            plugin.getRankingManager().getTopByLevel(TOP_SIZE));
    }

    public void openTopBalance(Player player) {
        openTop(player, TITLE_BALANCE, Material.GOLD_INGOT, "&6&l💰 TOP CLANES - BALANCE", "balance",
            plugin.getRankingManager().getTopByBalance(TOP_SIZE));
    }

    public void openTopWars(Player player) {
        openTop(player, TITLE_WARS, Material.DIAMOND_SWORD, "&c&l⚔ TOP CLANES - GUERRAS", "wars",
            plugin.getRankingManager().getTopByWars(TOP_SIZE));
    }

    public void openTopMembers(Player player) {
        openTop(player, TITLE_MEMBERS, Material.PLAYER_HEAD, "&b&l👥 TOP CLANES - MIEMBROS", "members",
            plugin.getRankingManager().getTopByMembers(TOP_SIZE));
    }

    /**
     * The type string picks the value line shown under each clan. A type the switch does not list
     * gives an empty line.
     */
    private void openTop(Player player, String title, Material icon, String header, String type, List<Clan> top) {
        Inventory inv = Bukkit.createInventory(null, 45, title);

        ItemStack filler = makeItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 45; i++) inv.setItem(i, filler);

        // ── Slot 4: Cabecera ──
        inv.setItem(4, makeItem(icon, header, "&8───────────────────", "&7Los " + TOP_SIZE + " mejores clanes"));

        // ── Slots 11-15, 20-24: Clanes ──
        String[] medals = {"&6#1", "&7#2", "&e#3"};
        // Both bounds apply: fewer clans leave filler panes in place, and more than ten are cut
        // off. For example, i = 4 gives the medal &f#5 in slot 15, and i = 5 gives #6 in slot 20.
        for (int i = 0; i < top.size() && i < TOP_SLOTS.length; i++) {
            Clan clan = top.get(i);
            String medal = i < medals.length ? medals[i] : "&f#" + (i + 1);
            String value = switch (type) {
                case "level"   -> "&7Nivel: &eNv." + clan.getLevel() + " &8(&f" + clan.getExp() + " EXP&8)";
                // String.format uses the default locale, so the decimal separator may be a comma.
                case "balance" -> "&7Balance: &a$" + String.format("%.2f", clan.getBalance());
                // This calls the ranking manager again for each listed clan.
                case "wars"    -> "&7Guerras: &f" + plugin.getRankingManager().getWarsWon(clan.getId()) + " victorias";
                case "members" -> "&7Miembros: &f" + clan.getMemberCount() + " miembros";
                default        -> "";
            };
            inv.setItem(TOP_SLOTS[i], makeItem(icon, medal + " &f" + clan.getName(),
                "&8───────────────────", value));
        }

        // Slot 22 is TOP_SLOTS[7]. An empty list puts the paper there; when eight or more clans
        // are listed, the eighth clan holds that slot.
        if (top.isEmpty()) {
            inv.setItem(22, makeItem(Material.PAPER, "&7Sin clanes", "&7Todavía no hay clanes."));
        }

        // ── Slot 40: Volver ──
        inv.setItem(BACK_SLOT, makeItem(Material.ARROW, "&7← Volver", "&7Click para volver a los rankings"));

        player.openInventory(inv);
    }

    // ══════════════════════════════════════════════════════
    // CLICK
    // ══════════════════════════════════════════════════════
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle();
        // The title is the only check, so it covers clicks in the top inventory and in the
        // player's own inventory below it, and all of them are cancelled.
        if (!OUR_TITLES.contains(title)) return;
        event.setCancelled(true);

        // Null, air and filler items end handling after the cancel, so those cells stay inert.
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR
            || event.getCurrentItem().getType() == Material.GRAY_STAINED_GLASS_PANE) return;

        // Raw slots number the top inventory from 0 and so match the setItem indices. Clicks in
        // the player's inventory get raw slots from 27 or 45 upward and match no case.
        int slot = event.getRawSlot();

        if (TITLE_MAIN.equals(title)) {
            switch (slot) {
                // The current menu closes before the next one opens. The switch has no default, so
                // other slots, such as the info star in slot 4, do nothing.
                case 10 -> { player.closeInventory(); openTopLevel(player); }
                case 12 -> { player.closeInventory(); openTopBalance(player); }
                case 14 -> { player.closeInventory(); openTopWars(player); }
                case 16 -> { player.closeInventory(); openTopMembers(player); }
                case 22 -> player.closeInventory();
            }
            return;
        }

        // In a top list, any other non-filler click, such as on a clan entry, stays cancelled and
        // does nothing else.
        if (slot == BACK_SLOT) {
            player.closeInventory();
            openMainMenu(player);
        }
    }
}
