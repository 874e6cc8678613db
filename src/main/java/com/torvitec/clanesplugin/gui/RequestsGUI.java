/*
 * Builds a chest menu that lists up to nine pending join requests for the viewer's clan, and turns
 * clicks on its buttons into approvals or denials. openRequestsGUI checks that the viewer belongs
 * to a clan and ranks at least officer. It then lays each request out as a column: the requester's
 * head in the top row, approve wool below it and deny wool below that. onInventoryClick recognises
 * the menu by its title prefix and recovers the clan from the rest of the title. It maps the
 * clicked column back to a request index in a freshly fetched list and reopens the menu after a
 * successful action.
 */
package com.torvitec.clanesplugin.gui;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;
import com.torvitec.clanesplugin.models.ClanRank;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.util.Arrays;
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
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Menu de solicitudes de ingreso para oficiales+
 */
public class RequestsGUI implements Listener {

    private final ClanesPlugin plugin;

    // Última solicitud mostrada a cada jugador
    private final Map<UUID, UUID> approveMap = new HashMap<>(); // jugador -> solicitante
    private final Map<UUID, UUID> denyMap = new HashMap<>();    // jugador -> solicitante

    public RequestsGUI(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    public void openRequestsGUI(Player player) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());

        if (clan == null) {
            MessageUtils.send(player, "&cNo perteneces a ningún clan.");
            return;
        }

        ClanMember member = clan.getMember(player.getUniqueId());
        // A null member is refused in the same way as a rank below officer.
        if (member == null || !member.isAtLeast(ClanRank.OFFICER)) {
            MessageUtils.send(player, "&cNo tienes permisos para ver las solicitudes.");
            return;
        }

        List<UUID> requests = plugin.getRequestManager().getRequestsForClan(clan.getId());

        // The size is ceil(n/9) rows plus one, with a floor of three rows and a cap of six. For
        // example, 0 or 5 requests give 27, 10 requests give 2+1 rows = 27, and 37 requests give
        // 5+1 rows = 54. The layout below uses only the first three rows.
        int size = Math.max(27, (int) (Math.ceil(requests.size() / 9.0) * 9) + 9);
        size = Math.min(size, 54);

        // The prefix is how onInventoryClick recognises this menu, and the text after it is how
        // that method finds the clan again, so both must stay in step with the strings there.
        Inventory inv = Bukkit.createInventory(null, size, "§6Solicitudes - " + clan.getName());

        // Relleno
        ItemStack filler = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        // Every slot gets a pane first, so empty cells show glass; clicks on panes do nothing
        // because the handler reacts only to the two wool types.
        for (int i = 0; i < size; i++) {
            inv.setItem(i, filler);
        }

        int slot = 0;
        for (UUID requestUUID : requests) {
            // Caps the list at nine requests, one per column. With approve at slot+9 and deny at
            // slot+18, the three used rows fit even the smallest 27-slot inventory.
            if (slot >= 9) break;

            String name = getPlayerName(requestUUID, clan.getId());
            // This is null when the requester is offline, which sets both the status line and
            // whether the head gets the player's skin.
            Player requestPlayer = Bukkit.getPlayer(requestUUID);

            // Cabeza del jugador solicitante
            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta skullMeta = (SkullMeta) skull.getItemMeta();
            skullMeta.setDisplayName("§e" + name);
            // The lore shows only the first eight characters of the UUID, followed by an ellipsis.
            skullMeta.setLore(Arrays.asList(
                    "§7UUID: §f" + requestUUID.toString().substring(0, 8) + "...",
                    "§7Estado: " + (requestPlayer != null ? "§aOnline" : "§7Offline"),
                    "",
                    "§7Haz click para ver opciones"
            ));

            if (requestPlayer != null) {
                skullMeta.setOwningPlayer(requestPlayer);
            }
            skull.setItemMeta(skullMeta);
            inv.setItem(slot, skull);

            // Botón aprobar debajo
            ItemStack approve = createItem(Material.LIME_WOOL,
                    "§a✅ Aprobar a " + name,
                    "§7Click para aprobar la solicitud",
                    "§7de §f" + name
            );
            inv.setItem(slot + 9, approve);
            approveMap.put(player.getUniqueId(), requestUUID); // Guardar el target

            // Botón denegar debajo
            ItemStack deny = createItem(Material.RED_WOOL,
                    "§c❌ Rechazar a " + name,
                    "§7Click para rechazar la solicitud",
                    "§7de §f" + name
            );
            inv.setItem(slot + 18, deny);
            denyMap.put(player.getUniqueId(), requestUUID); // Guardar el target

            slot++;
        }

        // With no requests the loop places nothing, and slot 13, the centre of the 27-slot menu,
        // gets the barrier notice.
        if (requests.isEmpty()) {
            ItemStack noRequests = createItem(Material.BARRIER,
                    "§cNo hay solicitudes pendientes",
                    "§7Nadie ha solicitado unirse al clan"
            );
            inv.setItem(13, noRequests);
        }

        player.openInventory(inv);
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Any open inventory whose title starts with this prefix is handled here.
        if (!event.getView().getTitle().startsWith("§6Solicitudes - ")) return;

        // The click is cancelled before the top-inventory check, so clicks in the player's own
        // inventory are also blocked while this menu is open and nothing can be moved in or out.
        event.setCancelled(true);
        if (event.getClickedInventory() != event.getView().getTopInventory()) return; // click en el inventario propio

        if (event.getCurrentItem() == null) return;

        Material mat = event.getCurrentItem().getType();
        String title = event.getView().getTitle();
        // Everything after the prefix is taken as the clan name; if no clan has that name, the
        // click is ignored.
        String clanName = title.replace("§6Solicitudes - ", "");
        Clan clan = plugin.getClanManager().getClanByName(clanName);
        if (clan == null) return;

        // The list is fetched again at click time rather than kept from when the menu opened, and
        // the clicked column indexes into it.
        List<UUID> requests = plugin.getRequestManager().getRequestsForClan(clan.getId());

        // Obtener el índice de la solicitud basado en el slot
        // Los botones están en las filas siguientes
        int slot = event.getSlot();

        if (mat == Material.LIME_WOOL) {
            // Aprobar - encontrar la solicitud asociada
            int requestIndex = slot % 9; // Aproximación
            if (requestIndex < requests.size()) {
                UUID targetUUID = requests.get(requestIndex);
                // The viewer's UUID is passed along with the target. On false, no message is sent
                // and the menu stays open.
                if (plugin.getRequestManager().approveRequest(player.getUniqueId(), targetUUID)) {
                    MessageUtils.send(player, "&aHas aprobado la solicitud.");
                    player.closeInventory();
                    // Reopening rebuilds the whole menu from the request list as it now stands.
                    openRequestsGUI(player);
                }
            }
        } else if (mat == Material.RED_WOOL) {
            // Rechazar - el botón está en la misma columna, una fila debajo del de aprobar
            int requestIndex = slot % 9;
            // slot % 9 cannot be negative for the non-negative slot numbers of the top inventory,
            // so in practice only the upper bound filters anything.
            if (requestIndex >= 0 && requestIndex < requests.size()) {
                UUID targetUUID = requests.get(requestIndex);
                if (plugin.getRequestManager().denyRequest(player.getUniqueId(), targetUUID)) {
                    MessageUtils.send(player, "&cHas rechazado la solicitud.");
                    player.closeInventory();
                    openRequestsGUI(player);
                }
            }
        }
    }

    /**
     * Lore is set only when lines are given, so the filler pane gets just its blank name.
     */
    private ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(name);
        if (lore.length > 0) {
            meta.setLore(Arrays.asList(lore));
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * An online player's current name wins; otherwise the name stored with the request for this
     * clan is used.
     */
    private String getPlayerName(UUID uuid, int clanId) {
        Player onlinePlayer = Bukkit.getPlayer(uuid);
        if (onlinePlayer != null) {
            return onlinePlayer.getName();
        }
        return plugin.getRequestManager().getStoredName(uuid, clanId);
    }
}
