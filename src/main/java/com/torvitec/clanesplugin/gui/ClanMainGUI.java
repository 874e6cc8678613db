/*
 * Builds a six-row clan main menu and four sub-menus (members, treasury, alliances, territory) as
 * chest inventories, and handles clicks in all of them. Each menu is recognised only by its
 * inventory title. The open methods create inventories with one of the five title constants.
 * onInventoryClick checks the view title against OUR_TITLES, cancels the click, and hands it to a
 * per-menu handler, which chooses an action by the clicked item's material or display name. Moving
 * between menus closes the current inventory and opens a new one rebuilt from current clan,
 * economy, territory and config data, so no menu state is kept between clicks. Treasury deposits
 * move money from the player's economy balance into the clan balance and write it to the clans
 * table.
 */
package com.torvitec.clanesplugin.gui;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;
import com.torvitec.clanesplugin.models.ClanRank;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * onInventoryClick only receives events once this instance is registered as a Bukkit listener; the
 * only per-instance state is the plugin reference used to reach the managers and config.
 */
public class ClanMainGUI implements Listener {

    private final ClanesPlugin plugin;

    /**
     * These titles are passed to createInventory as they are, with § codes and no colorize. The
     * click handler compares the raw view title to these exact strings, so editing one changes
     * both the menu's look and whether its clicks are handled.
     */
    private static final String TITLE_MAIN      = "§6⚑ Mi Clan";
    private static final String TITLE_MEMBERS   = "§b👥 Miembros";
    private static final String TITLE_TREASURY  = "§6💰 Arcas del Clan";
    private static final String TITLE_ALLIANCES = "§b🤝 Alianzas";
    private static final String TITLE_CLAIMS    = "§a⚑ Territorio";

    /**
     * Gate for onInventoryClick: clicks in inventories whose title is not one of these five are
     * ignored and left uncancelled.
     */
    private static final Set<String> OUR_TITLES = Set.of(
        TITLE_MAIN, TITLE_MEMBERS, TITLE_TREASURY, TITLE_ALLIANCES, TITLE_CLAIMS
    );

    public ClanMainGUI(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Turns & codes into section-sign colour codes, e.g. "&6&lText" becomes gold bold; every name
     * and lore line built here passes through it.
     */
    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    /**
     * With no lore arguments the lore is left unset. If the item has no meta, the bare item is
     * returned without a name. Filler panes use the name " " so they show no visible label.
     */
    private ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(colorize(name));
        if (lore.length > 0) {
            List<String> colored = new ArrayList<>();
            for (String line : lore) colored.add(colorize(line));
            meta.setLore(colored);
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Same as createItem, but for lore built at run time in a list; the lore is set even when the
     * list is empty.
     */
    private ItemStack createItemWithLore(Material material, String name, List<String> lore) {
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

    /** Obtiene el nivel máximo dinámicamente desde el config */
    private int getMaxLevel() {
        // Counts consecutive upgrade sections from 0 upward and stops at the first gap, capped at
        // 20. Example: sections 0, 1, 2 and 3 present and 4 missing gives 3. If section 0 is
        // missing the result is 0, even when higher sections exist.
        int maxLevel = 0;
        for (int i = 0; i <= 20; i++) {
            if (plugin.getConfig().contains("clan-block.upgrades." + i)) {
                maxLevel = i;
            } else {
                break;
            }
        }
        return maxLevel;
    }

    // ─────────────────────────────────────────
    //  MENÚ PRINCIPAL
    // ─────────────────────────────────────────

    public void openMainGUI(Player player) {
        // A player without a clan gets a chat message. A missing member entry returns silently
        // with no menu.
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) { MessageUtils.send(player, "&cNo perteneces a ningún clan."); return; }
        ClanMember member = clan.getMember(player.getUniqueId());
        if (member == null) return;

        // 54 slots is six rows; the slot numbers below are placed in the second and fourth rows,
        // with the close button in the centre of the bottom row.
        Inventory inv = Bukkit.createInventory(null, 54, TITLE_MAIN);

        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        ItemStack fillerBlack = createItem(Material.BLACK_STAINED_GLASS_PANE, " ");
        // All slots are first filled with gray panes and then the black bands; buttons set later
        // overwrite these. Pane clicks match no case in handleMainClick and do nothing.
        for (int i = 0; i < 54; i++) inv.setItem(i, filler);
        for (int i : new int[]{10,11,12,13,14,15,16}) inv.setItem(i, fillerBlack);
        for (int i : new int[]{28,29,30,31,32,33,34}) inv.setItem(i, fillerBlack);

        ClanMember leader = clan.getLeaderMember();
        int chunks    = plugin.getTerritoryManager().getChunkCount(clan.getId());
        int upgrade   = plugin.getTerritoryManager().getUpgradeLevel(clan.getId());
        int allies    = plugin.getAllianceManager().getAllianceCount(clan.getId());
        int maxAllies = plugin.getConfig().getInt("alliances.max-allies-per-clan", 3);
        // Bukkit.getPlayer(UUID) returns null for players who are not online, so this counts
        // connected members.
        long online   = clan.getMembers().stream().filter(m -> Bukkit.getPlayer(m.getPlayerUUID()) != null).count();
        // The member cap is looked up per clan level under its own config key and defaults to 10
        // when that level has no entry.
        int maxMembers = plugin.getConfig().getInt("levels.max-members-per-level." + clan.getLevel(), 10);

        // Shown as the EXP target: the amount required for the level after the current one.
        long expNext = plugin.getLevelManager().getExpForLevel(clan.getLevel() + 1);
        String progressBar = plugin.getLevelManager().getProgressBar(clan);

        // Slot 4: Info del clan
        inv.setItem(4, createItem(Material.NETHER_STAR,
            "&6&l" + clan.getName(),
            "&8───────────────────",
            "&7Nivel: &e" + clan.getLevel() + "  &8| &7EXP: &f" + clan.getExp() + "&8/&f" + expNext,
            progressBar,
            "&7Líder: &f" + (leader != null ? leader.getPlayerName() : "N/A"),
            "&7Miembros: &f" + clan.getMemberCount() + "&8/&f" + maxMembers + "  &8(&aOnline: &f" + online + "&8)",
            "&7Balance: &a$" + String.format("%.2f", clan.getBalance()),
            "&7Territorio: &f" + chunks + " chunks &7(Beacon Nv. &f" + upgrade + "&7)",
            "&7Alianzas: &f" + allies + "&8/&f" + maxAllies,
            "&7PvP: " + (clan.isPvpMode() ? "&aON" : "&cOFF"),
            "&8───────────────────",
            "&7Tu rango: " + member.getFormattedRank()
        ));

        // ── Fila 2 ──

        // Slot 19: Miembros
        inv.setItem(19, createItem(Material.PLAYER_HEAD,
            "&b&l👥 Miembros",
            "&7Ver todos los miembros del clan",
            "&8───────────────────",
            "&7Total: &f" + clan.getMemberCount(),
            "&7Online: &a" + online,
            "&7Offline: &c" + (clan.getMemberCount() - online),
            "",
            "&eClick para ver"
        ));

        // Slot 21: Cofres del Clan con contador
        int chestsAvail = plugin.getChestManager().getAvailableChests(clan.getLevel());
        // handleMainClick routes by material, so each button's material must stay unique in this
        // menu: CHEST here opens the chest selector.
        inv.setItem(21, createItem(Material.CHEST,
            "&6&l📦 Cofres del Clan",
            "&7Acceder a los cofres compartidos",
            "&8───────────────────",
            "&7Cofres disponibles: &f" + chestsAvail,
            "",
            "&eClick para abrir"
        ));

        // Slot 23: Arcas del Clan con balance
        inv.setItem(23, createItem(Material.GOLD_BLOCK,
            "&6&l💰 Arcas del Clan",
            "&7Depositar dinero al clan",
            "&8───────────────────",
            "&7Balance del clan: &a$" + String.format("%.2f", clan.getBalance()),
            "&7Tu dinero: &e$" + String.format("%.2f", plugin.getEconomyManager().getBalance(player)),
            "",
            "&eClick para depositar"
        ));

        // Slot 25: Solicitudes con contador
        if (member.isAtLeast(ClanRank.OFFICER)) {
            // The pending count only picks the icon, PAPER when there are requests and MAP when
            // there are none. Both materials lead to the requests menu.
            int pending = plugin.getRequestManager().getRequestsForClan(clan.getId()).size();
            inv.setItem(25, createItem(
                pending > 0 ? Material.PAPER : Material.MAP,
                "&e&l📩 Solicitudes",
                "&7Ver solicitudes de ingreso",
                "&8───────────────────",
                "&7Pendientes: " + (pending > 0 ? "&c" + pending : "&a0"),
                "",
                "&eClick para gestionar"
            ));
        } else {
            // Locked buttons are BARRIERs. In handleMainClick a BARRIER only acts when its name
            // contains "Cerrar", so clicking this one does nothing.
            inv.setItem(25, createItem(Material.BARRIER, "&c📩 Solicitudes", "&7Solo Oficiales o superior", "&cNo tienes acceso"));
        }

        // ── Fila 4 ──

        // Slot 29: Alianzas con lista de aliados
        if (member.isAtLeast(ClanRank.CO_LEADER)) {
            // The lore grows with one line per ally, each showing that ally's online count, which
            // is why the list-based builder is used below.
            List<Clan> allyList = plugin.getAllianceManager().getAlliesOf(clan.getId());
            List<String> allyLore = new ArrayList<>();
            allyLore.add("&7Gestionar alianzas del clan");
            allyLore.add("&8───────────────────");
            allyLore.add("&7Aliados: &f" + allyList.size() + "&8/&f" + maxAllies);
            if (!allyList.isEmpty()) {
                allyLore.add("&8───────────────────");
                allyList.forEach(a -> {
                    long allyOnline = a.getMembers().stream().filter(m -> Bukkit.getPlayer(m.getPlayerUUID()) != null).count();
                    allyLore.add("&a● &f" + a.getName() + " &8(&aOnline: &f" + allyOnline + "&8)");
                });
            }
            allyLore.add("");
            allyLore.add("&eClick para gestionar");
            inv.setItem(29, createItemWithLore(Material.TOTEM_OF_UNDYING, "&b&l🤝 Alianzas", allyLore));
        } else {
            // Same locked-barrier pattern as the requests button; the rank is also checked again
            // on click.
            inv.setItem(29, createItem(Material.BARRIER, "&c🤝 Alianzas", "&7Solo Co-Líderes o superior", "&cNo tienes acceso"));
        }

        // Slot 31: Territorio con info del beacon
        boolean beaconPlaced = plugin.getTerritoryManager().isBlockPlaced(clan.getId());
        // The lore reflects the beacon state, but clicking GRASS_BLOCK opens the territory menu
        // whether or not the beacon is placed.
        List<String> claimLore = new ArrayList<>();
        claimLore.add("&7Ver y gestionar el territorio");
        claimLore.add("&8───────────────────");
        claimLore.add("&7Chunks: &f" + chunks);
        claimLore.add("&7Beacon: " + (beaconPlaced ? "&aColocado (Nv. " + upgrade + ")" : "&cNo colocado"));
        claimLore.add("&8───────────────────");
        claimLore.add(beaconPlaced ? "&eClick para ver mejoras" : "&7Coloca el beacon primero");
        claimLore.add("");
        claimLore.add("&eClick para abrir");
        inv.setItem(31, createItemWithLore(Material.GRASS_BLOCK, "&a&l⚑ Territorio", claimLore));

        // Slot 33: Guerra con estado
        boolean inWar = plugin.getWarManager().isClanInWar(clan.getId());
        // The material switches between DIAMOND_SWORD and IRON_SWORD with war state. Both open the
        // war menu in handleMainClick.
        inv.setItem(33, createItem(
            inWar ? Material.DIAMOND_SWORD : Material.IRON_SWORD,
            inWar ? "&c&l⚔ En Guerra!" : "&c&l⚔ Guerra",
            inWar ? "&cTu clan está en guerra" : "&7Declarar guerra a otro clan",
            "&8───────────────────",
            inWar ? "&cNo puedes iniciar otra" : "&7Usa &f/clanwar <clan>"
        ));

        // Slot 49: Cerrar
        inv.setItem(49, createItem(Material.BARRIER, "&cCerrar", "&7Click para cerrar el menú"));

        // The inventory is built new on each call, so reopening after an action shows fresh
        // values.
        player.openInventory(inv);
    }

    // ─────────────────────────────────────────
    //  GUI DE MIEMBROS
    // ─────────────────────────────────────────

    private void openMembersGUI(Player player, Clan clan) {
        // Heads go from slot 9 up to the row before the last one. The last row is kept for the
        // back arrow.
        List<ClanMember> members = clan.getMembers();
        // One row is added for the header and one for the back row, with a minimum of three rows.
        // Example: 5 members gives ceil(14/9)=2, plus 1 is 3 rows (27 slots). 20 members gives
        // ceil(29/9)=4, plus 1 is 5 rows (45 slots).
        int rows = Math.max(3, (int) Math.ceil((members.size() + 9) / 9.0) + 1);
        // The size is capped at six rows (54 slots). That leaves slots 9 to 44 for heads, so at
        // most 36 members are shown.
        rows = Math.min(rows, 6);
        int size = rows * 9;

        Inventory inv = Bukkit.createInventory(null, size, TITLE_MEMBERS);
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < size; i++) inv.setItem(i, filler);

        inv.setItem(4, createItem(Material.NETHER_STAR,
            "&b" + clan.getName(),
            "&7Total: &f" + clan.getMemberCount(),
            "&7Online: &a" + members.stream().filter(m -> Bukkit.getPlayer(m.getPlayerUUID()) != null).count()
        ));

        int slot = 9;
        for (ClanMember m : members) {
            // Stops before the last row. Members beyond the available slots are not displayed.
            if (slot >= size - 9) break;
            boolean isOnline = Bukkit.getPlayer(m.getPlayerUUID()) != null;
            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
            if (skullMeta != null) {
                // Links the head to the member's profile through an offline-player lookup, so
                // offline members get a head too.
                skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(m.getPlayerUUID()));
                skullMeta.setDisplayName(colorize(m.getFormattedRank() + " &f" + m.getPlayerName()));
                List<String> lore = new ArrayList<>();
                lore.add(colorize("&7Estado: " + (isOnline ? "&aOnline" : "&7Offline")));
                lore.add(colorize("&7Rango: " + m.getFormattedRank()));
                lore.add(colorize("&8───────────────────"));
                // Offline members always show "Desconocido"; no last-seen time is read here.
                lore.add(colorize(isOnline ? "&aEstá conectado ahora" : "&7Última vez: &fDesconocido"));
                skullMeta.setLore(lore);
                skull.setItemMeta(skullMeta);
            }
            inv.setItem(slot, skull);
            slot++;
        }

        // size-5 is the middle of the bottom row, e.g. 22 in a 27-slot menu. This menu's handler
        // only reacts to names containing "Volver".
        inv.setItem(size - 5, createItem(Material.ARROW, "&7← Volver al menú principal", "&7Click para volver"));
        player.openInventory(inv);
    }

    // ─────────────────────────────────────────
    //  GUI DE ARCAS DEL CLAN
    // ─────────────────────────────────────────

    private void openTreasuryGUI(Player player, Clan clan) {
        // 45 slots is five rows. Deposit buttons fill the middle of the third row and the back
        // arrow sits in the centre of the last row.
        Inventory inv = Bukkit.createInventory(null, 45, TITLE_TREASURY);
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        ItemStack fillerGold = createItem(Material.YELLOW_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 45; i++) inv.setItem(i, filler);
        // Gold top row with slot 4 left free for the info item.
        for (int i : new int[]{0,1,2,3,5,6,7,8}) inv.setItem(i, fillerGold);

        // Read once when the menu is built. Affordability shown below reflects that moment, and
        // the click handler reads the balance again.
        double playerBalance = plugin.getEconomyManager().getBalance(player);

        // Slot 4: Info
        inv.setItem(4, createItem(Material.GOLD_BLOCK,
            "&6&lArcas del Clan",
            "&8───────────────────",
            "&7Balance del clan: &a$" + String.format("%.2f", clan.getBalance()),
            "&7Tu dinero: &e$" + String.format("%.2f", playerBalance),
            "&8───────────────────",
            "&7Selecciona una cantidad para depositar"
        ));

        // Fila de montos
        Object[][] deposits = {
            {Material.GOLD_NUGGET, "&eDepositar &f$100",    100.0},
            {Material.GOLD_NUGGET, "&eDepositar &f$500",    500.0},
            {Material.GOLD_INGOT,  "&eDepositar &f$1,000",  1000.0},
            {Material.GOLD_INGOT,  "&eDepositar &f$5,000",  5000.0},
            {Material.GOLD_BLOCK,  "&eDepositar &f$10,000", 10000.0},
            {Material.GOLD_BLOCK,  "&eDepositar &f$50,000", 50000.0},
            {Material.DIAMOND,     "&eDepositar &fTodo",    -1.0},
        };

        // One slot per row of the deposits table: seven entries and seven slots, so the two must
        // change together.
        int[] slots = {19, 20, 21, 22, 23, 24, 25};
        for (int i = 0; i < deposits.length; i++) {
            Material mat = (Material) deposits[i][0];
            String name  = (String) deposits[i][1];
            double amount = (double) deposits[i][2];
            double display = amount == -1.0 ? playerBalance : amount;
            boolean canAfford = playerBalance >= display && display > 0;
            // Unaffordable entries become BARRIERs named "&c" plus the name with &e and &f
            // removed, e.g. "&cDepositar $1,000". That keeps the amount text, so a click is still
            // parsed and then refused by the live balance check.
            inv.setItem(slots[i], createItem(
                canAfford ? mat : Material.BARRIER,
                canAfford ? name : "&c" + name.replace("&e","").replace("&f",""),
                "&8───────────────────",
                canAfford ? "&7Click para depositar &a$" + String.format("%.2f", display) : "&cNo tienes suficiente dinero",
                "&7Tu dinero: " + (canAfford ? "&a" : "&c") + "$" + String.format("%.2f", playerBalance)
            ));
        }

        // Treasury clicks on ARROW return to the main menu before any amount parsing.
        inv.setItem(40, createItem(Material.ARROW, "&7← Volver al menú principal", "&7Click para volver"));
        player.openInventory(inv);
    }

    // ─────────────────────────────────────────
    //  GUI DE ALIANZAS
    // ─────────────────────────────────────────

    private void openAlliancesGUI(Player player, Clan clan) {
        // 45 slots. Allies occupy slots 19 to 25, buttons sit at 31 and 33, and the back arrow is
        // at 40.
        Inventory inv = Bukkit.createInventory(null, 45, TITLE_ALLIANCES);
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        ItemStack fillerBlue = createItem(Material.BLUE_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 45; i++) inv.setItem(i, filler);
        for (int i : new int[]{0,1,2,3,5,6,7,8}) inv.setItem(i, fillerBlue);

        List<Clan> allyList = plugin.getAllianceManager().getAlliesOf(clan.getId());
        // Same key and default of 3 as the main menu. Both menus must read it the same way for the
        // counts to agree.
        int maxAllies = plugin.getConfig().getInt("alliances.max-allies-per-clan", 3);

        // Slot 4: Info general
        inv.setItem(4, createItem(Material.TOTEM_OF_UNDYING,
            "&b&lAlianzas de " + clan.getName(),
            "&8───────────────────",
            "&7Aliados: &f" + allyList.size() + "&8/&f" + maxAllies,
            "",
            "&7Para proponer: &f/clan ally <clan>",
            "&7Para aceptar: &f/clan ally accept <clan>",
            "&7Para romper: &f/clan ally remove <clan>"
        ));

        // Lista de aliados
        if (!allyList.isEmpty()) {
            // Slots 19 to 25 allow at most seven allies to be listed. Any further allies are not
            // shown.
            int slotA = 19;
            for (Clan ally : allyList) {
                if (slotA > 25) break;
                long allyOnline = ally.getMembers().stream().filter(m -> Bukkit.getPlayer(m.getPlayerUUID()) != null).count();
                ClanMember allyLeader = ally.getLeaderMember();
                // The display name is only colour codes plus the ally name. handleAllianceClick
                // strips colour and trims it to recover the name, so adding text here would break
                // alliance removal.
                inv.setItem(slotA, createItem(Material.EMERALD_BLOCK,
                    "&a&l" + ally.getName(),
                    "&8───────────────────",
                    "&7Nivel: &f" + ally.getLevel(),
                    "&7Líder: &f" + (allyLeader != null ? allyLeader.getPlayerName() : "N/A"),
                    "&7Miembros: &f" + ally.getMemberCount(),
                    "&7Online: &a" + allyOnline,
                    "&8───────────────────",
                    "&cClick derecho para romper alianza"
                ));
                slotA++;
            }
        } else {
            // Clicking this barrier matches nothing in handleAllianceClick.
            inv.setItem(22, createItem(Material.BARRIER, "&7Sin alianzas", "&7Usa &f/clan ally <clan>"));
        }

        // Botón proponer alianza
        if (allyList.size() < maxAllies) {
            // Informational only; WRITABLE_BOOK, the PAPER at 33 and the limit barrier have no
            // click action.
            inv.setItem(31, createItem(Material.WRITABLE_BOOK,
                "&a&l+ Proponer Alianza",
                "&8───────────────────",
                "&7Usa el comando:",
                "&f/clan ally <nombre del clan>"
            ));
        } else {
            inv.setItem(31, createItem(Material.BARRIER, "&c&lLímite alcanzado",
                "&7Máximo de &f" + maxAllies + " &7alianzas alcanzado"));
        }

        // Solicitudes de alianza pendientes
        inv.setItem(33, createItem(Material.PAPER,
            "&e&lPropuestas pendientes",
            "&8───────────────────",
            "&7/clan ally accept <clan>",
            "&7/clan ally deny <clan>"
        ));

        // Same back-arrow slot as the treasury menu.
        inv.setItem(40, createItem(Material.ARROW, "&7← Volver al menú principal", "&7Click para volver"));
        player.openInventory(inv);
    }

    // ─────────────────────────────────────────
    //  GUI DE TERRITORIO
    // ─────────────────────────────────────────

    private void openClaimsGUI(Player player, Clan clan) {
        // A three-row menu with buttons in the middle row at 11, 13 and 15 and the back arrow at
        // 22.
        Inventory inv = Bukkit.createInventory(null, 27, TITLE_CLAIMS);
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 27; i++) inv.setItem(i, filler);

        int chunks    = plugin.getTerritoryManager().getChunkCount(clan.getId());
        int upgrade   = plugin.getTerritoryManager().getUpgradeLevel(clan.getId());
        boolean placed = plugin.getTerritoryManager().isBlockPlaced(clan.getId());
        // The highest upgrade level comes from config, not from the territory manager.
        int maxLevel  = getMaxLevel();

        // Slot 4: Info
        inv.setItem(4, createItem(Material.BEACON,
            "&6&lBeacon del Clan",
            "&8───────────────────",
            "&7Estado: " + (placed ? "&aColocado" : "&cNo colocado"),
            "&7Nivel: &f" + upgrade + "&7/&f" + maxLevel,
            "&7Chunks reclamados: &f" + chunks,
            "&8───────────────────",
            placed ? "&7Clic en mejoras para subir nivel" : "&7Coloca el beacon para reclamar territorio"
        ));

        // Slot 11: Beacon → ir
        if (placed) {
            // COMPASS triggers the teleport in handleClaimsClick.
            inv.setItem(11, createItem(Material.COMPASS,
                "&a&lIr al Beacon",
                "&8───────────────────",
                "&7Click para teletransportarte",
                "&7a la ubicación del beacon"
            ));
        } else {
            // Clicks on this barrier reach the claims handler but match none of its cases.
            inv.setItem(11, createItem(Material.BARRIER, "&c&lBeacon no colocado", "&7Coloca el beacon primero"));
        }

        // Slot 13: Mejoras con nivel actual del beacon
        double nextCost = upgrade < maxLevel ? plugin.getConfig().getDouble("clan-block.upgrades." + (upgrade + 1) + ".cost-money", 0) : 0;
        // Below the max level it shows the next level and its configured cost; a cost of 0 or a
        // missing key shows "Gratis". The cost is formatted without decimals, e.g. 2500.0 shows as
        // "$2500". At max level only the completion line is shown.
        String nextUpgrade = upgrade < maxLevel
            ? "&7Siguiente: &eNivel " + (upgrade + 1) + " &8($" + (nextCost == 0 ? "Gratis" : String.format("%.0f", nextCost)) + ")"
            : "&a✅ Nivel máximo";
        // EXPERIENCE_BOTTLE is used only when the beacon is placed; handleClaimsClick opens
        // upgrades only for that material and checks placement again.
        inv.setItem(13, createItem(
            placed ? Material.EXPERIENCE_BOTTLE : Material.GRAY_STAINED_GLASS_PANE,
            placed ? "&b&lMejoras del Beacon" : "&7&lMejoras del Beacon",
            "&8───────────────────",
            "&7Nivel actual: &f" + upgrade + "&7/&f" + maxLevel,
            nextUpgrade,
            "&8───────────────────",
            placed ? "&eClick para abrir mejoras" : "&cColoca el beacon primero"
        ));

        // Slot 15: Mapa
        inv.setItem(15, createItem(Material.MAP,
            "&e&lMapa de Territorio",
            "&8───────────────────",
            "&7Usa &f/clan map",
            "&7para ver el mapa en el chat"
        ));

        // Volver
        inv.setItem(22, createItem(Material.ARROW, "&7← Volver al menú principal", "&7Click para volver"));
        // Opened fresh each time, so the upgrade level shown after an upgrade depends on
        // reopening.
        player.openInventory(inv);
    }

    // ─────────────────────────────────────────
    //  CLICKS EN LOS MENÚS
    // ─────────────────────────────────────────

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Non-player clickers are ignored before anything is cancelled.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        String title = event.getView().getTitle();
        if (!OUR_TITLES.contains(title)) return;
        // The click is cancelled before the top-inventory check. Clicks in the player's own
        // inventory below a menu, shift-clicks included, are blocked as well, so no item can move
        // in or out.
        event.setCancelled(true);
        // Only slots of the menu itself trigger actions.
        if (event.getClickedInventory() != event.getView().getTopInventory()) return; // click en el inventario propio
        // Empty slots have nothing to act on.
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

        ItemMeta meta = event.getCurrentItem().getItemMeta();
        // Items without meta give an empty name, which matches none of the name checks in the
        // handlers.
        String itemName = meta != null ? meta.getDisplayName() : "";
        // The clan is looked up again on every click. If the player has left the clan since the
        // menu opened, the click does nothing.
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) return;

        // Only this switch decides which handler runs; the members menu's only action is the back
        // arrow, found by name.
        switch (title) {
            case TITLE_MAIN      -> handleMainClick(player, clan, event.getCurrentItem().getType(), itemName);
            case TITLE_MEMBERS   -> {
                if (itemName.contains("Volver")) { player.closeInventory(); openMainGUI(player); }
            }
            case TITLE_TREASURY  -> handleTreasuryClick(player, clan, event.getCurrentItem().getType(), itemName);
            case TITLE_ALLIANCES -> handleAllianceClick(player, clan, event.getCurrentItem().getType(), itemName, event.isRightClick());
            case TITLE_CLAIMS    -> handleClaimsClick(player, clan, event.getCurrentItem().getType(), itemName);
        }
    }

    /**
     * Acts on material alone. The rank checks for PAPER, MAP and TOTEM_OF_UNDYING are repeated
     * because the rank may have changed since the menu was built. Locked buttons are BARRIERs and
     * fall to the close case.
     */
    private void handleMainClick(Player player, Clan clan, Material mat, String name) {
        switch (mat) {
            case PLAYER_HEAD -> { player.closeInventory(); openMembersGUI(player, clan); }
            case CHEST -> { player.closeInventory(); plugin.getClanChestGUI().openChestSelector(player); }
            case GOLD_BLOCK -> { player.closeInventory(); openTreasuryGUI(player, clan); }
            case PAPER, MAP -> {
                ClanMember member = clan.getMember(player.getUniqueId());
                if (member != null && member.isAtLeast(ClanRank.OFFICER)) {
                    player.closeInventory();
                    plugin.getRequestsGUI().openRequestsGUI(player);
                }
            }
            case TOTEM_OF_UNDYING -> {
                ClanMember member = clan.getMember(player.getUniqueId());
                if (member != null && member.isAtLeast(ClanRank.CO_LEADER)) {
                    player.closeInventory(); openAlliancesGUI(player, clan);
                }
            }
            case GRASS_BLOCK -> { player.closeInventory(); openClaimsGUI(player, clan); }
            case IRON_SWORD, DIAMOND_SWORD -> { player.closeInventory(); plugin.getWarGUI().openWarGUI(player); }
            // The close button and the locked buttons share BARRIER; only the name decides that
            // this one closes.
            case BARRIER -> { if (name.contains("Cerrar")) player.closeInventory(); }
        }
    }

    private void handleTreasuryClick(Player player, Clan clan, Material mat, String name) {
        // Back navigation is handled first so the arrow never reaches amount parsing.
        if (mat == Material.ARROW) { player.closeInventory(); openMainGUI(player); return; }

        double playerBalance = plugin.getEconomyManager().getBalance(player);
        double amount = 0;

        // Determinar monto por nombre (evitar colisión $100 vs $1,000)
        String cleanName = ChatColor.stripColor(name);
        if (cleanName.contains("$100") && !cleanName.contains("$1,000")) amount = 100;
        else if (cleanName.contains("$500") && !cleanName.contains("$5,000")) amount = 500;
        else if (cleanName.contains("$1,000"))   amount = 1000;
        else if (cleanName.contains("$5,000"))   amount = 5000;
        else if (cleanName.contains("$10,000"))  amount = 10000;
        else if (cleanName.contains("$50,000"))  amount = 50000;
        else if (cleanName.contains("Todo"))     amount = playerBalance;

        if (amount <= 0) return;
        if (playerBalance < amount) { MessageUtils.send(player, "&cNo tienes suficiente dinero."); return; }

        // Money leaves the player first, is added to the in-memory clan balance, and is then
        // persisted.
        plugin.getEconomyManager().withdraw(player, amount);
        clan.setBalance(clan.getBalance() + amount);
        saveClanBalance(clan);
        MessageUtils.send(player, "&a✅ Depositaste &f$" + String.format("%.2f", amount) + " &aen las arcas del clan.");
        // Logged under the clan name with the amount formatted to two decimals.
        plugin.getLogManager().logEvent(clan.getName(), player.getName() + " depositó $" + String.format("%.2f", amount));
        player.closeInventory();
        // The menu is reopened so both balances and the affordable buttons reflect the deposit.
        openTreasuryGUI(player, clan);
    }

    /**
     * Only right-clicks on EMERALD_BLOCK ally entries do anything besides the back arrow.
     */
    private void handleAllianceClick(Player player, Clan clan, Material mat, String name, boolean rightClick) {
        if (mat == Material.ARROW) { player.closeInventory(); openMainGUI(player); return; }
        if (mat == Material.EMERALD_BLOCK && rightClick) {
            // Recovers the ally name from the display name written in openAlliancesGUI by removing
            // colour codes and surrounding spaces.
            String allyName = ChatColor.stripColor(name).trim();
            // breakAlliance takes the clicking player's UUID and the ally's name and reports
            // success as a boolean.
            if (plugin.getAllianceManager().breakAlliance(player.getUniqueId(), allyName)) {
                MessageUtils.send(player, "&cAlianza con &6" + allyName + " &crota.");
                // Reopened so the removed ally disappears and the counts update.
                player.closeInventory(); openAlliancesGUI(player, clan);
            } else {
                MessageUtils.send(player, "&cNo se pudo romper la alianza.");
            }
        }
    }

    private void handleClaimsClick(Player player, Clan clan, Material mat, String name) {
        // Back is also matched by name, so any item labelled "Volver" returns to the main menu.
        if (mat == Material.ARROW || name.contains("Volver")) { player.closeInventory(); openMainGUI(player); return; }
        if (mat == Material.COMPASS) {
            // The beacon position is looked up under the "beacon" key. A null location means it is
            // not placed and no teleport happens.
            Location loc = plugin.getTerritoryManager().getClaimLocation(clan.getId(), "beacon");
            if (loc != null) { player.closeInventory(); player.teleport(loc); MessageUtils.send(player, "&a✅ Teletransportado al beacon."); }
            else MessageUtils.send(player, "&cEl beacon no está colocado.");
            return;
        }
        if (mat == Material.EXPERIENCE_BOTTLE) {
            // Placement is checked again at click time, since the menu could be stale.
            if (!plugin.getTerritoryManager().isBlockPlaced(clan.getId())) {
                MessageUtils.send(player, "&cColoca el beacon primero."); return;
            }
            // The upgrade menu is provided by another GUI reached through the plugin.
            player.closeInventory(); plugin.getClanBlockGUI().openUpgradeGUI(player, clan);
        }
    }

    /**
     * Writes the clan's current in-memory balance to its row by id. Try-with-resources closes the
     * statement and the connection. Failures are only logged as severe and not rethrown, so the
     * in-memory balance stays increased even when the write fails.
     */
    private void saveClanBalance(Clan clan) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE clans SET balance = ? WHERE id = ?")) {
            // Parameter 1 is the balance and 2 is the clan id, in the order of the placeholders in
            // the UPDATE.
            ps.setDouble(1, clan.getBalance());
            ps.setInt(2, clan.getId());
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().severe("Error al guardar balance: " + e.getMessage());
        }
    }
}
