/*
 * Shows each leader a 36-slot menu during a war's negotiation phase, where they vote for an arena
 * and for drops or KeepInventory, then confirm. All votes are stored in the WarSession, and the
 * menu is rebuilt from the session after every vote by calling openNegotiationGUI again. openMenus
 * ties a leader to the session, both clans and the arena list that was rendered, so clicks map
 * slots back to names. Confirming marks the leader ready, closes the menu and hands the session to
 * the war manager to decide whether negotiation is complete.
 */
package com.torvitec.clanesplugin.gui;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.WarSession;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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

public class WarNegotiationGUI implements Listener {

    private final ClanesPlugin plugin;
    private static final String TITLE = "§c⚔ Negociación de Guerra";
    /**
     * These are two rows of seven slots, so at most 14 arenas can be voted for; any further names
     * in the list are not shown.
     */
    private static final int[] ARENA_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23, 24, 25};
    private static final int DROPS_SLOT = 29;
    private static final int READY_SLOT = 33;

    // Líder → negociación que tiene abierta
    private final Map<UUID, Negotiation> openMenus = new HashMap<>();

    /**
     * The arena list is kept as it was rendered, so a click on slot index i picks the same name
     * the leader saw even if the arena manager's list changes.
     */
    private record Negotiation(WarSession session, Clan attacker, Clan defender, List<String> arenas) {}

    public WarNegotiationGUI(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    private String colorize(String t) {
        return ChatColor.translateAlternateColorCodes('&', t);
    }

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
    public void openNegotiationGUI(Player player, WarSession session, Clan attacker, Clan defender) {
        UUID uuid = player.getUniqueId();
        // Any viewer who is not the attacker's leader is treated as the defending side.
        boolean isAttacker = uuid.equals(attacker.getLeaderUUID());
        Clan myClan = isAttacker ? attacker : defender;
        Clan enemyClan = isAttacker ? defender : attacker;
        // The rival-status line is accurate only when the menu is drawn; it updates when the menu
        // is rebuilt after a vote.
        boolean rivalReady = session.getLeadersReady().contains(enemyClan.getLeaderUUID());

        List<String> arenas = plugin.getArenaManager().getAvailableArenaNames();
        String myArena = session.getLeaderArenaVotes().get(uuid);
        // A missing drop response counts as false, so a leader who has not voted is shown as
        // voting for KeepInventory.
        boolean wantsDrops = Boolean.TRUE.equals(session.getLeaderDropResponses().get(uuid));

        Inventory inv = Bukkit.createInventory(null, 36, TITLE);

        ItemStack filler = makeItem(Material.GRAY_STAINED_GLASS_PANE, " ");
        ItemStack fillerRed = makeItem(Material.RED_STAINED_GLASS_PANE, " ");
        for (int i = 0; i < 36; i++) inv.setItem(i, filler);
        // The top-row corners are drawn in red over the grey filler, leaving slots 3–5 grey, with
        // the info item at 4.
        for (int i : new int[]{0,1,2,6,7,8}) inv.setItem(i, fillerRed);

        // ── Slot 4: Info ──
        inv.setItem(4, makeItem(Material.DIAMOND_SWORD, "&c&l⚔ Negociación de Guerra",
            "&8───────────────────", "&7Tu clan: &6" + myClan.getName(),
            "&7Enemigo: &c" + enemyClan.getName(),
            "&7Líder rival: " + (rivalReady ? "&aListo" : "&eNegociando..."),
            "&8───────────────────", "&7Vota una arena y los drops,", "&7luego pulsa &aListo&7.",
            "&e¡Tienes 60 segundos!"));

        // ── Slots 10-16, 19-25: Arenas ──
        for (int i = 0; i < arenas.size() && i < ARENA_SLOTS.length; i++) {
            String arena = arenas.get(i);
            // An arena is marked as voted only by exact, case-sensitive equality with the leader's
            // stored vote.
            boolean voted = arena.equals(myArena);
            inv.setItem(ARENA_SLOTS[i], makeItem(voted ? Material.FILLED_MAP : Material.MAP,
                (voted ? "&a&l✔ " : "&f") + arena,
                "&8───────────────────",
                voted ? "&aTu voto actual" : "&7Click para votar esta arena"));
        }

        // ── Slot 29: KeepInventory / Drops ──
        inv.setItem(DROPS_SLOT, makeItem(wantsDrops ? Material.REDSTONE : Material.CHEST,
            wantsDrops ? "&c&lDrops: ON" : "&a&lKeepInventory: ON",
            "&8───────────────────",
            "&7Tu voto: " + (wantsDrops ? "&cperder items al morir" : "&aconservar items"),
            "&7Solo habrá drops si ambos", "&7líderes votan por ellos.", " ",
            wantsDrops ? "&eClick para votar KeepInventory" : "&eClick para votar drops"));

        // ── Slot 33: Listo ──
        inv.setItem(READY_SLOT, makeItem(Material.EMERALD_BLOCK, "&a&l✔ LISTO",
            "&8───────────────────",
            "&7Arena: &f" + (myArena != null ? myArena : "Sin votar"),
            "&7KeepInventory: " + (wantsDrops ? "&cOFF" : "&aON"), " ",
            "&aClick para confirmar"));

        // The entry is replaced on every rebuild, so it always points at the latest render of this
        // leader's menu.
        openMenus.put(uuid, new Negotiation(session, attacker, defender, arenas));
        player.openInventory(inv);
    }

    // ══════════════════════════════════════════════════════
    // CLICK
    // ══════════════════════════════════════════════════════
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // This menu is matched only by its exact title, and every click in it is cancelled, so no
        // item can be taken out.
        if (!TITLE.equals(event.getView().getTitle())) return;
        event.setCancelled(true);

        // Filler panes and empty slots do nothing; only the info item, arenas, drops and ready
        // buttons get past this check.
        if (event.getCurrentItem() == null || event.getCurrentItem().getType() == Material.AIR
            || event.getCurrentItem().getType() == Material.GRAY_STAINED_GLASS_PANE
            || event.getCurrentItem().getType() == Material.RED_STAINED_GLASS_PANE) return;

        UUID uuid = player.getUniqueId();
        Negotiation n = openMenus.get(uuid);
        // A stale menu, or one whose war is no longer negotiating, or whose leader has already
        // confirmed, is closed instead of accepting the vote.
        if (n == null || n.session().getStatus() != WarSession.Status.NEGOTIATING
            || n.session().getLeadersReady().contains(uuid)) {
            openMenus.remove(uuid);
            player.closeInventory();
            return;
        }

        int slot = event.getRawSlot();
        // Raw slots from 36 upward belong to the player's own inventory below this 36-slot menu,
        // so they are ignored.
        if (slot >= 36) return;

        WarSession session = n.session();

        if (slot == DROPS_SLOT) {
            // The vote is toggled from the stored value; for example, no vote yet (false) becomes
            // true, which means drops.
            boolean wantsDrops = !Boolean.TRUE.equals(session.getLeaderDropResponses().get(uuid));
            session.voteDrops(uuid, wantsDrops);
            MessageUtils.send(player, wantsDrops ? "&cVotaste por drops." : "&aVotaste por KeepInventory.");
            // The menu is rebuilt so the button icon and the summary on the ready slot show the
            // new vote.
            openNegotiationGUI(player, session, n.attacker(), n.defender());
            return;
        }

        if (slot == READY_SLOT) {
            boolean isAttacker = uuid.equals(n.attacker().getLeaderUUID());
            Clan myClan = isAttacker ? n.attacker() : n.defender();
            Clan enemyClan = isAttacker ? n.defender() : n.attacker();
            UUID rivalLeader = enemyClan.getLeaderUUID();

            // The leader is marked ready before the menu entry is removed and the menu closed, so
            // any later click hits the stale-menu check.
            session.setLeaderReady(uuid);
            openMenus.remove(uuid);
            player.closeInventory();

            // This message reflects the rival's state right now; whether the war starts is decided
            // only by the call below.
            if (session.getLeadersReady().contains(rivalLeader))
                MessageUtils.send(player, "&a✔ ¡Listo! Ambos líderes han confirmado.");
            else
                MessageUtils.send(player, "&a✔ ¡Listo! Esperando al líder de &c" + enemyClan.getName() + "&a...");

            Player rival = Bukkit.getPlayer(rivalLeader);
            if (rival != null)
                MessageUtils.send(rival, "&6[Guerra] &fEl líder de &6" + myClan.getName() + " &aestá listo.");

            // The war manager decides from the session whether both sides are done; this menu does
            // not start the war itself.
            plugin.getWarManager().checkNegotiationComplete(session, n.attacker(), n.defender());
            return;
        }

        // The slot position in ARENA_SLOTS is the index into the stored arena list; for example,
        // slot 19 is index 7, the eighth arena.
        for (int i = 0; i < ARENA_SLOTS.length && i < n.arenas().size(); i++) {
            if (slot != ARENA_SLOTS[i]) continue;
            String arena = n.arenas().get(i);
            session.voteArena(uuid, arena);
            MessageUtils.send(player, "&aVotaste por la arena &f" + arena + "&a.");
            openNegotiationGUI(player, session, n.attacker(), n.defender());
            return;
        }
    }
}
