/*
 * Builds and handles a three-row chest menu where a player in a waiting clan war chooses to fight,
 * spectate or decline. openParticipationGUI fills the slots with glass panes, an info item and
 * three choice items, then records the player in openInventories. onInventoryClick recognises the
 * menu only by its title, cancels the click, rechecks that the player's session is still WAITING,
 * stores the chosen role on the WarSession, tells the session's other players and asks the war
 * manager whether everyone has answered. onInventoryClose drops the player from openInventories.
 */
package com.torvitec.clanesplugin.gui;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.WarSession;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class WarParticipationGUI implements Listener {

    private final ClanesPlugin plugin;
    /**
     * Both handlers recognise this menu only by this title, so any other inventory view with the
     * same title would also have its clicks cancelled and handled here.
     */
    private static final String TITLE = "§c⚔ ¿Participas en la guerra?";
    /**
     * Holds the UUIDs of players the menu was opened for; entries are added on open and removed on
     * close.
     */
    private final Set<UUID> openInventories = new HashSet<>();

    public WarParticipationGUI(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    private String colorize(String t) {
        // Turns '&' codes into Bukkit colour codes, so "&c" renders as red.
        return ChatColor.translateAlternateColorCodes('&', t);
    }

    /**
     * If the material has no meta, as with AIR, the item is returned bare, without name or lore.
     */
    private ItemStack makeItem(Material mat, String name, String... lore) {
        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(colorize(name));
        List<String> colored = new ArrayList<>();
        for (String l : lore) colored.add(colorize(l));
        meta.setLore(colored);
        item.setItemMeta(meta);
        return item;
    }

    // ══════════════════════════════════════════════════════
    // ABRIR GUI
    // ══════════════════════════════════════════════════════
    public void openParticipationGUI(Player player, WarSession session, Clan attacker, Clan defender) {
        // A null holder with 27 slots gives three rows of nine, slots 0 to 26.
        Inventory inv = Bukkit.createInventory(null, 27, TITLE);

        ItemStack filler = makeItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        ItemStack fillerRed = makeItem(Material.RED_STAINED_GLASS_PANE, " ");
        // Every slot is filled gray first, then slots 0-2 and 6-8 are overwritten red, leaving 3-5
        // gray around the info item in slot 4.
        for (int i = 0; i < 27; i++) inv.setItem(i, filler);
        for (int i : new int[]{0,1,2,6,7,8}) inv.setItem(i, fillerRed);

        // Determinar quién es el contrincante para este jugador
        Clan myClan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        // If the player has no clan, or their clan id differs from the attacker's, the attacker is
        // treated as the enemy.
        Clan enemyClan = (myClan != null && myClan.getId() == attacker.getId()) ? defender : attacker;

        // Cupo actual
        int myFighters = myClan != null ? session.getFightersForClan(myClan.getId(), myClan).size() : 0;
        // This limit drives both the count shown in slot 4 and the full-quota check below.
        int maxFighters = session.getMaxFightersPerClan();

        // ── Slot 4: Info ──
        inv.setItem(4, makeItem(Material.DIAMOND_SWORD, "&c&l⚔ Guerra de Clanes",
            "&8───────────────────", "&7Tu clan: &6" + (myClan != null ? myClan.getName() : "?"),
            "&7Enemigo: &c" + enemyClan.getName(),
            "&7Arena: &f" + session.getArenaName(),
            "&7KeepInventory: " + (session.isKeepInventory() ? "&aON" : "&cOFF"), "&8───────────────────", "&7Luchadores de tu clan: &f" + myFighters + "&7/&f" + maxFighters, "&8───────────────────", "&e¡Tienes 30 segundos!"));

        // ── Slot 10: COMBATIR ──
        boolean cupoLleno = myFighters >= maxFighters;
        // With cupoLleno, e.g. 5 fighters against a limit of 5, slot 10 shows a barrier, but it is
        // only visual: a click there still reaches case 10, which counts again.
        inv.setItem(10, makeItem(cupoLleno ? Material.BARRIER : Material.DIAMOND_SWORD,
            cupoLleno ? "&c&lCupo lleno (" + maxFighters + "/" + maxFighters + ")" : "&a&l⚔ COMBATIR",
            "&8───────────────────",
            cupoLleno ? "&cYa hay " + maxFighters + " luchadores en tu clan." : "&7Entrarás a la arena.",
            cupoLleno ? "&7Puedes ser espectador." : "&7Serás teletransportado",
            cupoLleno ? "" : "&7al spawn de tu clan.", " ",
            "&7KeepInventory: " + (session.isKeepInventory() ? "&aON" : "&cOFF"),
            " ", cupoLleno ? "&cNo hay cupo disponible" : "&aClick para combatir"));

        // ── Slot 13: ESPECTADOR ──
        inv.setItem(13, makeItem(Material.SPYGLASS, "&e&l👁 ESPECTADOR",
            "&8───────────────────", "&7Verás la guerra sin participar.", "&7Modo espectador en el lobby.", " ", "&eClick para espectir"));

        // ── Slot 16: NO PARTICIPAR ──
        inv.setItem(16, makeItem(Material.RED_BED, "&c&l❌ NO PARTICIPAR",
            "&8───────────────────", "&7No entrarás a la arena.", "&7Te quedarás donde estás.", " ", "&cClick para no participar"));

        // The UUID is recorded before the inventory is opened.
        openInventories.add(player.getUniqueId());
        player.openInventory(inv);
    }

    // ══════════════════════════════════════════════════════
    // CLICK
    // ══════════════════════════════════════════════════════
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (!TITLE.equals(event.getView().getTitle())) return;
        // Cancelling before any further check stops items being moved, including filler panes and
        // clicks in the player's own inventory below.
        event.setCancelled(true);

        // Clicks on empty slots or on either kind of pane do nothing further.
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR
            || event.getCurrentItem().getType() == Material.GRAY_STAINED_GLASS_PANE
            || event.getCurrentItem().getType() == Material.RED_STAINED_GLASS_PANE) return;

        UUID uuid = player.getUniqueId();
        WarSession session = plugin.getWarManager().getSessionForPlayer(uuid);
        // A late click after the session has left WAITING, or has ended, just closes the menu
        // without changing any role.
        if (session == null || session.getStatus() != WarSession.Status.WAITING) {
            player.closeInventory();
            return;
        }

        int slot = event.getRawSlot();
        // Raw slots 27 and above belong to the player's own inventory under the menu.
        if (slot >= 27) return;

        Clan myClan = plugin.getClanManager().getPlayerClan(uuid);

        switch (slot) {
            case 10 -> { // COMBATIR
                // The count is taken again at click time because other players may have taken
                // places since the menu was built; a player without a clan counts as 0 and is
                // never blocked.
                int myFighters = myClan != null ? session.getFightersForClan(myClan.getId(), myClan).size() : 0;
                if (myFighters >= session.getMaxFightersPerClan()) {
                    MessageUtils.send(player, "&cCupo lleno. Sé espectador.");
                    return;
                }
                // The role is stored before checkAllResponded runs, so this answer is counted in
                // that check.
                session.setRole(uuid, WarSession.PlayerRole.FIGHTER);
                player.closeInventory();
                MessageUtils.send(player, "&a⚔ ¡Entrarás a combatir! Prepárate...");
                notifyOthers(session, player, "&6[Guerra] &f" + player.getName() + " &ase unió como combatiente.");
                plugin.getWarManager().checkAllResponded(session);
            }
            case 13 -> { // ESPECTADOR
                session.setRole(uuid, WarSession.PlayerRole.SPECTATOR);
                player.closeInventory();
                MessageUtils.send(player, "&e👁 Serás espectador.");
                notifyOthers(session, player, "&6[Guerra] &f" + player.getName() + " &7será espectador.");
                plugin.getWarManager().checkAllResponded(session);
            }
            case 16 -> { // NO PARTICIPAR
                session.setRole(uuid, WarSession.PlayerRole.DECLINED);
                player.closeInventory();
                MessageUtils.send(player, "&7❌ No participarás.");
                notifyOthers(session, player, "&6[Guerra] &f" + player.getName() + " &7no participará.");
                plugin.getWarManager().checkAllResponded(session);
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        if (!TITLE.equals(event.getView().getTitle())) return;
        // This also runs when the click handler calls closeInventory after a choice.
        openInventories.remove(player.getUniqueId());
    }

    /**
     * Merges players who have a role and those still pending; the HashSet makes someone in both
     * lists get one message, and the actor and offline players, for whom getPlayer returns null,
     * are skipped.
     */
    private void notifyOthers(WarSession session, Player except, String message) {
        Set<UUID> all = new HashSet<>();
        all.addAll(session.getPlayerRoles().keySet());
        all.addAll(session.getPendingResponses());
        all.forEach(uuid -> {
            if (uuid.equals(except.getUniqueId())) return;
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) MessageUtils.send(p, message);
        });
    }
}
