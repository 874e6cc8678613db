/*
 * Plays clan wars from start to finish through the harness's scripted lines, which are a player's
 * command, a menu click, a kill, a quit or a wait, and then checks positions, messages, boss bars,
 * stored rows and placeholders. arena() and clans() build the shared setup that the first four
 * tests need: one arena and two clans of two players each, led by Alice and Carol. The last test
 * needs no server. It builds Clan and WarSession objects directly to check fighter balancing,
 * arena and keep-inventory votes, and kill counting.
 */
package com.torvitec.clanesplugin;

import static org.junit.jupiter.api.Assertions.*;

import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;
import com.torvitec.clanesplugin.models.ClanRank;
import com.torvitec.clanesplugin.models.WarSession;
import java.sql.ResultSet;
import java.util.List;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class WarTest extends ServerHarness {

    /**
     * The admin moves before each set command, which puts the lobby at x 0, spawn 1 at x 20, spawn
     * 2 at x -20 and the exit at x 300. Every x() check in the tests compares against these
     * numbers.
     */
    private void arena() {
        run("Admin op", "Admin /clansarena create Coliseo", "Admin move 0 64 0", "Admin /clansarena setlobby Coliseo",
            "Admin move 20 64 0", "Admin /clansarena setspawn Coliseo 1", "Admin move -20 64 0",
            "Admin /clansarena setspawn Coliseo 2", "Admin move 300 64 300", "Admin /clansarena setexit Coliseo");
    }

    /**
     * Lobos ends up as Alice and Bob, and Rival as Carol and Dave, with the creators as leaders.
     */
    private void clans() {
        player("Bob");
        player("Dave");
        run("Alice /clan create Lobos", "Carol /clan create Rival", "Alice /clan invite Bob", "Bob /clan accept",
            "Carol /clan invite Dave", "Dave /clan accept");
    }

    private int id(String clan) { return plugin.getClanManager().getClanByName(clan).getId(); }

    /**
     * The floored block X is enough to tell which spawn point or exit a player stands at.
     */
    private int x(String name) { return player(name).getLocation().getBlockX(); }

    @Test
    void warEndsByKillsToWin() throws Exception {
        arena();
        clans();
        // With 2 kills needed, Alice's second kill on Carol ends the war; statusScoreAndEnd shows
        // the default target as 10.
        plugin.getConfig().set("war.kills-to-win", 2);
        run("Alice /clanwar Rival");
        assertTrue(menuTitle("Alice").contains("Negociación de Guerra"));
        assertTrue(menuTitle("Carol").contains("Negociación de Guerra"));
        run("Alice click 10", "Carol click 10", "Alice click 29", "Carol click 29", "Alice click 33", "Carol click 33");
        String carol = said("Carol");
        assertTrue(carol.contains("CONFIGURACIÓN FINAL") && carol.contains("Arena: Coliseo")
            && carol.contains("KeepInventory: OFF"), carol);
        assertTrue(menuTitle("Bob").contains("¿Participas en la guerra?"));
        assertTrue(menuTitle("Dave").contains("¿Participas en la guerra?"));
        // Once both members accept and the wait passes, the Lobos fighters stand at spawn 1 (x 20)
        // and the Rival fighters at spawn 2 (x -20).
        run("Bob click 10", "Dave click 10", "wait 12");
        assertEquals(List.of(20, 20, -20, -20), List.of(x("Alice"), x("Bob"), x("Carol"), x("Dave")));
        run("Bob give STONE", "Bob hold 0", "Bob place 22 64 3");
        assertEquals(Material.STONE, Bukkit.getWorld("world").getBlockAt(22, 64, 3).getType());

        WarSession s = plugin.getWarManager().getSession(id("Lobos"));
        UUID dave = player("Dave").getUniqueId();
        // A fighter who quits stops being a fighter, which leaves Carol as Rival's only fighter.
        run("Dave quit");
        assertFalse(s.isFighter(dave));

        // One kill gives Lobos 1 point and gives Carol 1 death; she comes back at her own spawn (x
        // -20), not at the exit.
        run("Alice kill Carol", "wait 1");
        assertEquals(1, s.getPoints(id("Lobos")));
        assertEquals(-20, x("Carol"));
        UUID carolId = player("Carol").getUniqueId();
        assertEquals(1, s.getDeaths(carolId));
        // A death with no killer still adds a death (now 2) but gives Lobos no point, so the bar
        // still reads 1 - 0.
        run("Carol die", "wait 1");
        assertEquals(2, s.getDeaths(carolId));
        String bar = ChatColor.stripColor(player("Bob").bossBars().get(0).getTitle());
        assertTrue(bar.contains("Lobos 1 - 0 Rival"), bar);

        // This second kill reaches the target of 2. Lobos wins, Alice is MVP with 2 kills, and the
        // clan gets 500 EXP. The bars are removed, and the players still online are sent to the
        // exit at x 300.
        run("Alice kill Carol", "wait 1");
        String bob = said("Bob");
        assertTrue(bob.contains("¡Lobos ganó la guerra!") && bob.contains("MVP: Alice — 2 kills")
            && bob.contains("+500 EXP para Lobos"), bob);
        assertTrue(plugin.getClanManager().getClanByName("Lobos").getExp() >= 500);
        assertTrue(player("Bob").bossBars().isEmpty());
        assertEquals(List.of(300, 300, 300), List.of(x("Alice"), x("Bob"), x("Carol")));
        // The war is kept as a single row in clan_wars, with status FINISHED and Lobos as the
        // winner.
        try (var c = plugin.getDatabaseManager().getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT status, winner_clan_id FROM clan_wars")) {
            assertTrue(rs.next());
            assertEquals("FINISHED", rs.getString(1));
            assertEquals(id("Lobos"), rs.getInt(2));
        }
        // With limit -1, split keeps a trailing empty piece, so the match count is pieces minus
        // one. For example, "papi: 1" found twice gives 3 pieces, which is 1 war played for Bob
        // and 1 for Carol.
        run("wait 6", "Bob papi %clanes_clan_wars_played%", "Carol papi %clanes_clan_wars_played%");
        assertTrue(Bukkit.getWorld("world").getBlockAt(22, 64, 3).getType().isAir());
        assertEquals(2, output().split("papi: 1", -1).length - 1);
    }

    @Test
    void statusScoreAndEnd() {
        arena();
        clans();
        run("Alice /clanwar Rival", "Alice click 33", "Carol click 33", "Bob click 10", "Dave click 10", "wait 12");
        said("Alice");
        run("Alice /clanwar status", "Alice /clanwar score");
        String a = said("Alice");
        assertTrue(a.contains("Estado: IN_PROGRESS") && a.contains("Combatientes: 4") && a.contains("Lobos 0/10 kills"), a);

        WarSession s = plugin.getWarManager().getSession(id("Lobos"));
        // A kill on a member of the killer's own clan scores no point.
        plugin.getWarManager().registerKill((Player) player("Alice"), player("Bob"));
        assertEquals(0, s.getPoints(id("Lobos")));

        // Ending a war by hand needs clans.admin.war.arena. Bob lacks it and is refused. Once
        // Alice has it, the war ends for both clans and Dave is sent to the exit at x 300.
        run("Bob /clanwar end");
        assertTrue(said("Bob").contains("Sin permiso."));
        run("Alice perm clans.admin.war.arena", "Alice /clanwar end");
        assertTrue(said("Alice").contains("Guerra terminada manualmente."));
        assertFalse(plugin.getWarManager().isClanInWar(id("Rival")));
        assertEquals(300, x("Dave"));
    }

    @Test
    void warMenuDeclaresForLeadersOnly() {
        arena();
        clans();
        // Slot 33 of the clan menu leads to a war declaration only for a Co-Leader or Leader; Bob
        // is a plain member.
        run("Bob /clan", "Bob click 33");
        assertTrue(said("Bob").contains("Necesitas ser Co-Líder o Líder."));
        run("Alice /clan", "Alice click 33");
        assertTrue(menuTitle("Alice").contains("⚔ Declarar Guerra"));
        // Slot 10 of the declaration menu lists the only other clan, Rival.
        assertEquals("Rival", ChatColor.stripColor(menuItem("Alice", 10).getItemMeta().getDisplayName()));
        // Slot 82 holds the redstone just given to Alice, and clicking it must not be taken as
        // choosing a clan.
        run("Alice give REDSTONE", "Alice click 82");
        assertFalse(said("Alice").contains("Clan no encontrado."), "her own redstone is no clan");
        run("Alice click 10");
        assertTrue(said("Alice").contains("¡Guerra declarada contra Rival!"));
        assertTrue(plugin.getWarManager().isClanInWar(id("Rival")));
        assertTrue(menuTitle("Carol").contains("Negociación de Guerra"));
    }

    @Test
    void declareRefusalsAndNegotiationTimeout() {
        // A declaration with no arena is refused, so the arena is built only after this check.
        clans();
        run("Alice /clanwar Rival");
        assertTrue(said("Alice").contains("No hay arenas disponibles"));
        arena();
        // Declaring war on one's own clan is refused, and so is a declaration by a member who is
        // not a leader.
        run("Alice /clanwar Lobos", "Bob /clanwar Rival");
        assertTrue(said("Alice").contains("No puedes declararte guerra a ti mismo."));
        assertTrue(said("Bob").contains("Necesitas ser Co-Líder o Líder."));
        // Naming the arena in the command records it as Alice's vote. Carol's counter-declaration
        // then fails because both clans are already in negotiation.
        run("Alice /clanwar Rival Coliseo", "Carol /clanwar Lobos");
        assertTrue(said("Carol").contains("Uno de los clanes ya está en guerra."));
        assertTrue(menuItem("Alice", 33).getItemMeta().getLore().toString().contains("Arena: §fColiseo"), "the named arena is her vote");
        // Only Alice confirms, so after wait 61 the negotiation times out, the war is cancelled
        // and the members are told.
        run("Alice click 33", "wait 61");
        assertFalse(plugin.getWarManager().isClanInWar(id("Lobos")));
        assertTrue(said("Bob").contains("Tiempo de negociación agotado. Guerra cancelada."));
    }

    /**
     * Member 0 is the leader and holds the clan's leader UUID; the rest are MEMBERs with random
     * UUIDs. For example, clan(1, 3) gives 3 members.
     */
    private static Clan clan(int id, int members) {
        Clan c = new Clan(id, "C" + id, "C" + id, "", "", 1, 0, 0, false, UUID.randomUUID());
        c.getMembers().add(new ClanMember(0, id, c.getLeaderUUID(), "L", ClanRank.LEADER));
        for (int i = 1; i < members; i++) c.getMembers().add(new ClanMember(i, id, UUID.randomUUID(), "M" + i, ClanRank.MEMBER));
        return c;
    }

    /**
     * Every member of both clans starts as a FIGHTER, so balanceFighters is what trims the sides.
     */
    private static WarSession fighting(Clan a, Clan d) {
        WarSession s = new WarSession(a.getId(), d.getId());
        for (Clan c : List.of(a, d)) c.getMembers().forEach(m -> s.setRole(m.getPlayerUUID(), WarSession.PlayerRole.FIGHTER));
        return s;
    }

    @Test
    void sessionRules() {
        Clan a = clan(1, 3), d = clan(2, 1);
        WarSession s = fighting(a, d);
        // Lobos-side clan a has 3 fighters against d's 1, so it is cut to 1 and its 2 extra
        // members become spectators.
        s.balanceFighters(a, d);
        assertEquals(1, s.getFightersForClan(1, a).size());
        assertEquals(2, s.getSpectators().size());
        // Two clans of 12 are the same size, yet each is still cut to 10 fighters, so a cap of 10
        // applies.
        Clan big1 = clan(3, 12), big2 = clan(4, 12);
        WarSession big = fighting(big1, big2);
        big.balanceFighters(big1, big2);
        assertEquals(10, big.getFightersForClan(3, big1).size());
        assertEquals(10, big.getFightersForClan(4, big2).size());

        UUID la = a.getLeaderUUID(), ld = d.getLeaderUUID();
        // With no arenas the result is null; with one arena and no votes, that arena is chosen.
        assertNull(s.resolveArena(la, ld, List.of()));
        assertEquals("B", s.resolveArena(la, ld, List.of("B")));
        // A vote for X, an arena not in the list, does not count, so the other leader's B wins.
        // When both leaders vote A, A is chosen.
        s.voteArena(la, "X");
        s.voteArena(ld, "B");
        assertEquals("B", s.resolveArena(la, ld, List.of("A", "B")));
        s.voteArena(la, "A");
        s.voteArena(ld, "A");
        assertEquals("A", s.resolveArena(la, ld, List.of("A", "B")));

        // Keep-inventory is on by default and stays on while only one leader votes for drops; it
        // turns off only when both do.
        assertTrue(s.resolveKeep(la, ld));
        s.voteDrops(la, true);
        assertTrue(s.resolveKeep(la, ld));
        s.voteDrops(ld, true);
        assertFalse(s.resolveKeep(la, ld));

        UUID m1 = a.getMembers().get(1).getPlayerUUID();
        // The leader scores 1 and m1 scores 2, so m1 is MVP and clan 1 has 3 points, the sum of
        // all kills credited to it.
        s.addKill(la, 1);
        s.addKill(m1, 1);
        s.addKill(m1, 1);
        assertEquals(m1, s.getMVP());
        assertEquals(3, s.getPoints(1));
    }
}
