/*
 * Shows clan leaders a menu of rival clans to declare war on and hands the chosen clan to the war
 * manager. openWarGUI opens the menu only if the viewer is co-leader or higher, their clan is not
 * already at war and at least one arena is fully configured and free. It then fills a 54-slot grid
 * with one item per eligible clan. onInventoryClick recognises the menu by its exact title and
 * reads the clan name back from the clicked item's display name. It then turns the result of
 * declareWar into a chat message.
 */
package com.torvitec.clanesplugin.gui;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.managers.WarManager;
import com.torvitec.clanesplugin.models.Arena;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;
import com.torvitec.clanesplugin.models.ClanRank;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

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

/**
 * GUI para declarar guerra a otro clan.
 * Muestra los clanes disponibles, marcando los aliados.
 */
public class WarGUI implements Listener {

    private final ClanesPlugin plugin;
    private static final String TITLE = "§c⚔ Declarar Guerra";

    public WarGUI(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Translates '&' colour codes into section-sign codes, so names and lore can be written with
     * '&'.
     */
    private String colorize(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    private ItemStack createItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        // Without item meta, the item is returned bare, with no name or lore.
        if (meta == null) return item;
        meta.setDisplayName(colorize(name));
        List<String> colored = new ArrayList<>();
        for (String line : lore) {
            colored.add(colorize(line));
        }
        // Lore is always set; with no lines passed, as for the filler panes, it is an empty list.
        meta.setLore(colored);
        item.setItemMeta(meta);
        return item;
    }

    public void openWarGUI(Player player) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());

        if (clan == null) {
            MessageUtils.send(player, "&cNo perteneces a ningún clan.");
            return;
        }

        ClanMember member = clan.getMember(player.getUniqueId());
        // A null member is refused in the same way as a rank below co-leader.
        if (member == null || !member.isAtLeast(ClanRank.CO_LEADER)) {
            MessageUtils.send(player, "&cNecesitas ser Co-Líder o Líder.");
            return;
        }

        // Verificar si el clan está en guerra
        if (plugin.getWarManager().isClanInWar(clan.getId())) {
            MessageUtils.send(player, "&cTu clan ya está en guerra.");
            return;
        }

        // Verificar si hay arenas disponibles
        Collection<Arena> arenas = plugin.getArenaManager().getAllArenas();
        // One arena that is fully configured and not in use is enough to open the menu; this
        // method does not pick which arena will be used.
        boolean hasArenas = arenas.stream().anyMatch(a -> a.isFullyConfigured() && !a.isInUse());
        if (!hasArenas) {
            MessageUtils.send(player, "&cNo hay arenas disponibles. Contacta a un administrador.");
            return;
        }

        Inventory inv = Bukkit.createInventory(null, 54, TITLE);

        // Relleno superior e inferior
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        ItemStack fillerRed = createItem(Material.RED_STAINED_GLASS_PANE, " ");
        // Gray panes go everywhere first, then the top row (0–8) and bottom row (45–53) are
        // overwritten with red. The header at 4 and the close button at 49 are placed over those
        // afterwards.
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, filler);
        }
        for (int i = 0; i < 9; i++) {
            inv.setItem(i, fillerRed);
        }
        for (int i = 45; i < 54; i++) {
            inv.setItem(i, fillerRed);
        }

        // Info del clan actual
        inv.setItem(4, createItem(Material.DIAMOND_SWORD,
                "&c&l\ufffd\ufffd\ufffd Declarar Guerra",
                "&8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500",
                "&7Tu clan: &6" + clan.getName(),
                "&7Selecciona un clan enemigo",
                "&7para declararle la guerra."
        ));

        // Listar clanes disponibles (excepto el propio y los que están en guerra)
        int slot = 10;
        // Clans fill the inner 7x4 block, columns 1–7 of rows 1–4: slots 10–16, 19–25, 28–34 and
        // 37–43. So at most 28 clans are shown, and any further ones are left out.
        for (Clan enemy : plugin.getClanManager().getAllClans()) {
            // After slot 43 the increment gives 44, which no jump rule handles, so the next clan
            // ends the loop here.
            if (slot >= 44) break;
            if (enemy.getId() == clan.getId()) continue;
            // Clans already at war are left out entirely rather than shown as unavailable.
            if (plugin.getWarManager().isClanInWar(enemy.getId())) continue;

            // Allies are still listed and clickable; they only get an emerald icon, a green name
            // and a warning line.
            boolean isAlly = plugin.getAllianceManager().areAllies(clan.getId(), enemy.getId());

            // Counts the members whose UUID resolves to a player currently online.
            long online = enemy.getMembers().stream()
                    .filter(m -> Bukkit.getPlayer(m.getPlayerUUID()) != null)
                    .count();

            inv.setItem(slot, createItem(
                    isAlly ? Material.EMERALD : Material.REDSTONE,
                    (isAlly ? "&a" : "&c") + enemy.getName(),
                    "&8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500",
                    "&7Nivel: &f" + enemy.getLevel(),
                    "&7Miembros: &f" + enemy.getMemberCount(),
                    "&7Online: &f" + online,
                    isAlly ? "&a⚠ Es tu aliado" : "",
                    "",
                    "&eClick para declarar guerra"
            ));

            slot++;
            // Skips the border columns. For example, after 16 the increment gives 17, the
            // right-edge slot of row 1, so it jumps to 19, the first inner slot of row 2.
            if (slot == 17) slot = 19;
            if (slot == 26) slot = 28;
            if (slot == 35) slot = 37;
        }

        // Botón cerrar
        inv.setItem(49, createItem(Material.BARRIER,
                "&7← Cerrar",
                "&7Click para cerrar"
        ));

        player.openInventory(inv);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Only an exact title match is handled; all other menus are left alone.
        if (!event.getView().getTitle().equals(TITLE)) return;

        // The click is cancelled before the top-inventory check, so the player's own inventory is
        // also locked while this menu is open.
        event.setCancelled(true);
        if (event.getClickedInventory() != event.getView().getTopInventory()) return; // click en el inventario propio
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR) return;

        Material mat = event.getCurrentItem().getType();
        ItemMeta meta = event.getCurrentItem().getItemMeta();
        if (meta == null) return;

        // Stripping colours and trimming gives back the plain clan name that was written on the
        // item when the menu was built.
        String name = ChatColor.stripColor(meta.getDisplayName()).trim();

        if (mat == Material.BARRIER) {
            player.closeInventory();
            return;
        }

        // Only clan icons go further; panes and the header sword end here with no effect.
        if (mat != Material.REDSTONE && mat != Material.EMERALD) return;

        Clan enemy = plugin.getClanManager().getClanByName(name);
        // If no clan has that name any more, the player is told and the menu stays open.
        if (enemy == null) {
            MessageUtils.send(player, "&cClan no encontrado.");
            return;
        }

        // The menu is closed before the declaration, whatever its outcome.
        player.closeInventory();

        // The war manager gets the player and the enemy's name, with null as the third argument.
        // Its result can report the same conditions checked when the menu opened, such as no clan,
        // missing rank or no free arena, since these can change while the menu is open.
        WarManager.DeclareResult result =
                plugin.getWarManager().declareWar(player, enemy.getName(), null);

        // Each result listed below gets its own chat message.
        switch (result) {
            case SUCCESS -> MessageUtils.send(player, "&a✅ ¡Guerra declarada contra &6" + enemy.getName() + "&a!");
            case NO_CLAN -> MessageUtils.send(player, "&cNo perteneces a ningún clan.");
            case NO_PERMISSION -> MessageUtils.send(player, "&cNecesitas ser Co-Líder o Líder.");
            case CLAN_NOT_FOUND -> MessageUtils.send(player, "&cEse clan no existe.");
            case ALREADY_IN_WAR -> MessageUtils.send(player, "&cUno de los clanes ya está en guerra.");
            case SAME_CLAN -> MessageUtils.send(player, "&cNo puedes declararle guerra a tu propio clan.");
            case NO_ARENA_AVAILABLE -> MessageUtils.send(player, "&cNo hay arenas disponibles.");
            case ERROR -> MessageUtils.send(player, "&cError al declarar guerra.");
        }
    }
}
