/*
 * Integration tests for clan membership: creating, inviting, join requests, ranks, renaming,
 * disbanding, menus, tab completion and the config limits. Each test runs scripted commands and
 * menu clicks as named players, then checks chat text, menu contents, clan state through the clan
 * manager, or row counts in the database. Several tests restart partway through to check that the
 * state survives.
 */
package com.torvitec.clanesplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.UUID;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanRank;

class ClanTest extends ServerHarness {

    /**
     * player(name) is also used to create a player, so calling id() for an unseen name brings that
     * player into the test.
     */
    private UUID id(String name) { return player(name).getUniqueId(); }

    private Clan clanOf(String name) { return plugin.getClanManager().getPlayerClan(id(name)); }

    /**
     * This fails with a NullPointerException if the player has no clan; it is only used on
     * members.
     */
    private ClanRank rank(String name) { return clanOf(name).getMember(id(name)).getRank(); }

    /**
     * Each name is invited by the given leader and accepts at once.
     */
    private void recruit(String leader, String... names) {
        for (String n : names) {
            player(n);
            run(leader + " /clan invite " + n, n + " /clan accept");
        }
    }

    /**
     * The single value in column 1 of the query's result is returned, for example a COUNT(*).
     */
    private int count(String sql) throws Exception {
        try (Connection c = plugin.getDatabaseManager().getConnection(); ResultSet rs = c.createStatement().executeQuery(sql)) {
            return rs.getInt(1);
        }
    }

    @Test
    void createStoresTheClanAndGivesTheBeacon() {
        run("Alice /clan create Lobos");
        assertTrue(said("Alice").contains("¡Clan Lobos creado exitosamente!"));
        // The creator must receive a beacon whose display name contains "Beacon del Clan".
        assertTrue(Arrays.stream(player("Alice").getInventory().getContents()).anyMatch(i -> i != null
                && i.getType() == Material.BEACON && i.getItemMeta().getDisplayName().contains("Beacon del Clan")));
        restart();
        Clan clan = plugin.getClanManager().getClanByName("Lobos");
        assertEquals(id("Alice"), clan.getLeaderUUID());
        assertNotNull(clanOf("Alice"));
    }

    @Test
    void mainMenuAndItsSubMenus() {
        run("Alice /clan");
        assertTrue(said("Alice").contains("No perteneces a ningún clan."));
        run("Alice /clan create Lobos", "Bob /clan create Osos", "Alice /clan ally Osos", "Bob /clan ally accept Lobos");
        output();
        run("Alice /clan", "Alice click 19");
        // Slot 19 of the main menu opens the members view, and the console reports the 54-slot
        // main menu.
        assertTrue(output().contains("menu «⚑ Mi Clan» (54)"));
        assertTrue(menuTitle("Alice").contains("Miembros"));
        run("Alice /clan", "Alice click 29");
        // In the alliances menu (slot 29), slot 19 shows the ally Osos as an emerald block, and a
        // right click there breaks the alliance.
        assertEquals(Material.EMERALD_BLOCK, menuItem("Alice", 19).getType());
        run("Alice click 19 right");
        assertTrue(said("Alice").contains("Alianza con Osos rota."));
        assertEquals(0, plugin.getAllianceManager().getAllianceCount(clanOf("Alice").getId()));
        run("Alice /clan", "Alice click 31");
        // Before the beacon is placed, slot 11 of the beacon menu is a barrier.
        assertEquals(Material.BARRIER, menuItem("Alice", 11).getType());
        // Alice places the beacon at (100, 64, 100) and walks away; slot 11 must then teleport her
        // back to it.
        run("Alice close", "Alice hold 0", "Alice place 100 64 100", "Alice move 0 64 0", "Alice /clan", "Alice click 31", "Alice click 11");
        assertEquals(100, player("Alice").getLocation().getBlockX());
        run("Alice /clan", "Alice click 31", "Alice click 13");
        assertTrue(menuTitle("Alice").contains("Beacon del Clan"));
        run("Alice /clan", "Alice click 49");
        // Slot 49 closes the menu, leaving the default "Crafting" view.
        assertEquals("Crafting", menuTitle("Alice"));
    }

    @Test
    void inviteAcceptAndDecline() {
        player("Bob");
        player("Carol");
        run("Alice /clan create Lobos", "Alice /clan invite Bob");
        String bob = said("Bob");
        assertTrue(bob.contains("Lobos te ha invitado a unirse al clan!"), bob);
        // Clickable buttons appear in the captured chat as [TEXT]{command}.
        assertTrue(bob.contains("[ACEPTAR]{/clan accept}  [RECHAZAR]{/clan decline}"), bob);
        run("Bob /clan accept");
        assertTrue(said("Bob").contains("¡Te has unido al clan Lobos!"));
        assertTrue(said("Alice").contains("Bob se ha unido al clan!"));
        assertEquals(ClanRank.MEMBER, rank("Bob"));
        // Once Carol declines, her later accept finds no invitation, so she stays clanless.
        run("Alice /clan invite Carol", "Carol /clan decline", "Carol /clan accept");
        assertTrue(said("Carol").contains("Has rechazado la invitación."));
        assertNull(clanOf("Carol"));
    }

    @Test
    void joinRequestsWithButtonsMenuAndCommands() {
        run("Alice /clan create Lobos");
        recruit("Alice", "Bob");
        run("Alice /clan promote Bob", "Carol /clan join Lobos", "Dave /clan join Lobos");
        assertTrue(said("Carol").contains("Solicitud enviada al clan Lobos."));
        // Bob has been promoted to officer, so he receives the request buttons for Carol.
        assertTrue(said("Bob").contains("[ACEPTAR]{/clan accept-request Carol}  [RECHAZAR]{/clan decline-request Carol}"));
        run("Bob /clan requests", "Bob click 18");
        // Slot 18 of the requests menu is Carol's decline button.
        assertTrue(said("Carol").contains("Tu solicitud para unirte a Lobos ha sido rechazada."));
        assertNull(clanOf("Carol"));
        assertEquals(Material.LIME_WOOL, menuItem("Bob", 9).getType());
        // Slot 54 is in Bob's own inventory; clicking his own lime wool there must approve nobody.
        run("Bob give LIME_WOOL", "Bob click 54");
        assertNull(clanOf("Dave"), "a wool of his own approves nobody");
        // With Carol gone, slot 9 is Dave's approve button.
        run("Bob click 9");
        assertEquals("Lobos", clanOf("Dave").getName());
        run("Eve /clan join Lobos", "Alice /clan decline-request Eve", "Eve /clan join Lobos", "Alice /clan accept-request Eve");
        assertTrue(said("Alice").contains("Aprobado Eve."));
        // The clan now has four members: Alice, Bob, Dave and Eve; Eve's declined request did not
        // stop her from asking again.
        assertEquals(4, clanOf("Eve").getMemberCount());
        for (int i = 1; i <= 9; i++) run("P" + i + " /clan join Lobos");
        run("Bob /clan requests");
        assertEquals("§6Solicitudes - Lobos", menuTitle("Bob"));
        // With nine pending requests, the last request's decline button sits in slot 26.
        assertEquals(Material.RED_WOOL, menuItem("Bob", 26).getType());
    }

    @Test
    void kickLeavePromoteDemoteRenameDisband() throws Exception {
        run("Alice /clan create Lobos");
        recruit("Alice", "Bob", "Carol");
        // Two promotions then one demotion leave Bob an officer, which the restart must keep.
        run("Alice /clan promote Bob", "Alice /clan promote Bob", "Alice /clan demote Bob", "Alice /clan kick Carol");
        assertTrue(said("Carol").contains("Has sido expulsado del clan."));
        restart();
        assertEquals(ClanRank.OFFICER, rank("Bob"));
        assertNull(clanOf("Carol"));
        // A leader cannot kick himself.
        run("Alice /clan kick Alice");
        assertTrue(said("Alice").contains("No puedes expulsar a ese jugador."));
        // Carol accepts after the rename, so she joins the clan under its new name, and exactly
        // one row holds that name.
        run("Bob /clan leave", "Alice /clan invite Carol", "Alice /clan rename Lobas", "Carol /clan accept");
        assertNull(clanOf("Bob"));
        assertEquals("Lobas", clanOf("Carol").getName());
        assertEquals(1, count("SELECT COUNT(*) FROM clans WHERE name = 'Lobas'"));
        run("Alice /clan invite Bob", "Alice /clan disband", "Bob /clan accept");
        assertNull(clanOf("Alice"));
        assertTrue(said("Bob").contains("No tienes ninguna invitación pendiente."));
        // Disbanding cancels Bob's pending invite and leaves no rows in clans or clan_members.
        assertEquals(0, count("SELECT COUNT(*) FROM clans") + count("SELECT COUNT(*) FROM clan_members"));
    }

    @Test
    void infoOnlineAlliesAndHelp() {
        run("Alice /clan create Lobos", "Bob /clan create Osos", "Alice /clan ally Osos", "Bob /clan ally accept Lobos");
        said("Alice");
        run("Carol /clan info Lobos", "Carol /clan info Nada", "Carol /clan help");
        String carol = said("Carol");
        // An outsider sees the clan's leader, its member and alliance counts and caps, and a help
        // list without the leader-only disband line.
        assertTrue(carol.contains("Líder: Alice") && carol.contains("Miembros: 1/10") && carol.contains("Alianzas: 1/3"), carol);
        assertTrue(carol.contains("Clan no encontrado.") && carol.contains("/clan create <nombre> - Crear clan"), carol);
        assertFalse(carol.contains("/clan disband"));
        run("Alice /clan online", "Alice /clan allies", "Alice /clan help");
        String alice = said("Alice");
        assertTrue(alice.contains("● Alice [Líder]"), alice);
        assertTrue(alice.contains("● Osos | Nivel: 1 | Online: 1"), alice);
        assertTrue(alice.contains("/clan disband - Disolver clan"), alice);
    }

    @Test
    void tabCompletion() {
        run("Alice /clan create Lobos", "Alice op", "Bob /clan create Osos");
        output();
        run("Alice tab /clan pro", "Carol tab /clan c", "Alice tab /clanwar O", "Alice tab /clansarena setl",
                "Alice tab /clanadmin rank Bob CO");
        String out = output();
        // The console lists each completion as "  tab: <word>"; each expected word must appear as
        // a whole line.
        for (String t : new String[] {"  tab: promote\n", "  tab: create\n", "  tab: Osos\n", "  tab: setlobby\n", "  tab: CO_LEADER\n"}) {
            assertTrue(out.contains(t), t + " in " + out);
        }
    }

    @Test
    void ranksDecideWhoMayInviteKickAndPromote() {
        run("Alice /clan create Lobos");
        recruit("Alice", "Bob", "Carol", "Dave");
        run("Alice /clan promote Carol", "Alice /clan promote Dave", "Alice /clan promote Dave", "Erin /clan help");
        run("Bob /clan invite Erin");
        // Bob is a plain member and cannot invite, so Erin has no invite until officer Carol sends
        // one.
        assertFalse(plugin.getClanManager().hasPendingInvite(id("Erin")));
        run("Carol /clan invite Erin", "Carol /clan kick Dave", "Carol /clan kick Bob");
        assertTrue(plugin.getClanManager().hasPendingInvite(id("Erin")));
        // Carol can kick a member but not Dave, who outranks her.
        assertEquals("Lobos", clanOf("Dave").getName());
        assertNull(clanOf("Bob"));
        run("Dave /clan promote Carol", "Dave /clan demote Carol", "Alice /clan promote Dave");
        // Dave's promote and demote leave Carol an officer, and Alice promoting Dave again leaves
        // him co-leader.
        assertEquals(ClanRank.OFFICER, rank("Carol"));
        assertEquals(ClanRank.CO_LEADER, rank("Dave"));
        run("Alice /clan leave");
        // A leader cannot leave and is told to disband instead.
        assertTrue(said("Alice").contains("Eres el líder. Usa /clan disband."));
        assertNotNull(clanOf("Alice"));
    }

    @Test
    void nameRulesAndRenameCooldown() {
        // Names with 2 and 17 characters are outside the 3–16 limit; "ElAdmin" and "lobos" are
        // refused too, and Alice cannot make a second clan, so only Lobos exists.
        run("Bob /clan create ab", "Bob /clan create Abcdefghijklmnopq", "Bob /clan create ElAdmin", "Alice /clan create Lobos",
                "Bob /clan create lobos", "Alice /clan create Osos");
        String bob = said("Bob");
        assertTrue(bob.contains("El nombre debe tener entre 3 y 16 caracteres."), bob);
        assertTrue(bob.contains("No se pudo crear el clan."), bob);
        assertTrue(said("Alice").contains("Ya perteneces a un clan."));
        assertEquals(1, plugin.getClanManager().getAllClans().size());
        run("Bob /clan create Osos", "Alice /clan rename osos", "Alice /clan rename LobosStaff", "Alice /clan rename Lobas",
                "Alice /clan rename Lobitos");
        assertEquals("Lobas", clanOf("Alice").getName());
        // "osos", "LobosStaff" and "Lobitos" fail; only "Lobas" succeeds, giving three failure
        // messages.
        assertEquals(3, said("Alice").split("No se pudo renombrar.", -1).length - 1);
    }

    @Test
    void joinRequestLimits() {
        // A level-1 clan may have two members, and at most two requests may be pending.
        plugin.getConfig().set("levels.max-members-per-level.1", 2);
        plugin.getConfig().set("join-requests.max-pending", 2);
        run("Alice /clan create Lobos", "Bob /clan create Osos", "Carol /clan join Lobos", "Carol /clan join Osos",
                "Dave /clan join Lobos", "Erin /clan join Lobos");
        // Carol already has a pending request (to Lobos), so her request to Osos is refused.
        assertTrue(said("Carol").contains("Ya tienes una solicitud pendiente."));
        // Erin is the third request to Lobos, over the two-request cap.
        assertTrue(said("Erin").contains("No se pudo enviar la solicitud."));
        assertFalse(plugin.getRequestManager().sendRequest(id("Carol"), "Carol", "Lobos"));
        run("Alice /clan accept-request Carol", "Frank /clan join Lobos");
        // With Carol accepted, Lobos is at its two-member cap, so Frank's request is refused.
        assertTrue(said("Frank").contains("No se pudo enviar la solicitud."));
        run("Alice /clan accept-request Dave");
        // Approving Dave would go past the two-member cap, so it fails.
        assertTrue(said("Alice").contains("No se pudo aprobar."));
        assertEquals(2, clanOf("Alice").getMemberCount());
    }

    @Test
    void invitationsNeedAnInviteAndAClanlessPlayer() {
        run("Alice /clan create Lobos", "Bob /clan create Osos", "Carol /clan accept", "Alice /clan invite Bob");
        assertTrue(said("Carol").contains("No tienes ninguna invitación pendiente."));
        assertTrue(said("Alice").contains("Bob ya pertenece a un clan."));
        assertFalse(plugin.getClanManager().hasPendingInvite(id("Bob")));
        plugin.getConfig().set("levels.max-members-per-level.1", 2);
        run("Alice /clan invite Carol", "Dave inv", "Alice /clan invite Dave", "Carol /clan accept", "Dave /clan accept");
        // With the cap at two, Carol's accept fills the clan, so Dave's accept fails and the count
        // stays at two.
        assertTrue(said("Dave").contains("No se pudo procesar la invitación."));
        assertEquals(2, clanOf("Alice").getMemberCount());
    }
}
