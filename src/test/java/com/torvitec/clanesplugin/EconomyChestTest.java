/*
 * Drives the clan treasury, paid recruitment announcements and per-level shared chests through
 * console-style lines, then checks messages, economy balances, open menu slots and the database.
 * restart() reopens the same folder, so assertions after it test persistence. said() drains a
 * player's messages, so each call sees only what arrived since the previous one.
 */
package com.torvitec.clanesplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

class EconomyChestTest extends ServerHarness {

    private double money(String name) { return server.economy().getBalance(player(name)); }

    private void lobosWithBob() {
        player("Bob");
        run("Alice /clan create Lobos", "Alice /clan invite Bob", "Bob /clan accept");
        // Draining both inboxes keeps the create, invite and accept messages out of each test's
        // own assertions.
        said("Alice"); said("Bob");
    }

    @Test
    void treasuryDepositsPlayerMoneyIntoTheClan() throws Exception {
        // Alice starts with 5000 and clicks slot 23 then 21 in the clan menu; the $1000.00 deposit
        // leaves her 4000.
        run("Alice /clan create Lobos", "Alice money 5000", "Alice /clan", "Alice click 23", "Alice click 21");
        assertTrue(said("Alice").contains("Depositaste $1000.00 en las arcas del clan."));
        assertEquals(4000, money("Alice"));
        assertEquals(Material.BARRIER, menuItem("Alice", 23).getType());
        run("Alice click 23");
        assertTrue(said("Alice").contains("No tienes suficiente dinero."));
        assertEquals(4000, money("Alice"));
        restart();
        run("Alice /clan info");
        assertTrue(said("Alice").contains("Balance: $1000.00"));
        try (Connection c = plugin.getDatabaseManager().getConnection();
             ResultSet rs = c.createStatement().executeQuery("SELECT balance FROM clans WHERE name = 'Lobos'")) {
            assertEquals(1000, rs.getDouble(1));
        }
    }

    @Test
    void recruitBroadcastsChargesAndHasACooldown() {
        lobosWithBob();
        player("Dave");
        // Recruiting costs 500, so 600 leaves 100; Dave, outside the clan, receives the broadcast
        // with the clan name and the quoted text.
        run("Alice money 600", "Alice /clan recruit Buscamos gente");
        String dave = said("Dave");
        assertTrue(dave.contains("RECLUTAMIENTO | Lobos") && dave.contains("\"Buscamos gente\""), dave);
        assertEquals(100, money("Alice"));
        run("Alice money 1000", "Alice /clan recruit otra vez");
        // (?s) lets .* cross the newlines said() joins with, and the remaining cooldown may read
        // 59 or 60 minutes; the refused attempt charges nothing.
        assertTrue(said("Alice").matches("(?s).*Espera (59|60) minutos\\..*"));
        assertEquals(1000, money("Alice"));
        run("Bob /clan recruit hola", "Eve /clan create Osos", "Eve /clan recruit hola");
        assertTrue(said("Bob").contains("Necesitas ser al menos Oficial."));
        assertTrue(said("Eve").contains("Necesitas $500.00."));
        assertFalse(said("Dave").contains("RECLUTAMIENTO"));
    }

    @Test
    void recruitBypassSkipsOnlyTheCooldownAndFailuresDoNotStartIt() {
        // Eve's first attempt fails for lack of money and starts no cooldown, so her second, right
        // after receiving 500, goes through.
        run("Eve /clan create Osos", "Eve /clan recruit sin dinero", "Eve money 500", "Eve /clan recruit ahora");
        assertTrue(said("Eve").contains("Anuncio enviado."));
        // The bypass skips only the cooldown: 1000 pays for two back-to-back 500 announcements,
        // and the third fails on money, ending at 0.
        run("Alice /clan create Lobos", "Alice perm clans.admin.recruitment.bypass", "Alice money 1000",
                "Alice /clan recruit uno", "Alice /clan recruit dos", "Alice /clan recruit tres");
        String alice = said("Alice");
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // occurrence, even one at the very end.
        assertEquals(2, alice.split("Anuncio enviado.", -1).length - 1, alice);
        assertTrue(alice.contains("Necesitas $500.00."), alice);
        assertEquals(0, money("Alice"));
    }

    @Test
    void sharedChestsByLevelPersistAndAreLogged() {
        lobosWithBob();
        // Chests appear one per clan level starting at slot 10: level 1 shows only slot 10, level
        // 3 shows slots 10 to 12.
        run("Alice /clan chest");
        assertEquals(Material.CHEST, menuItem("Alice", 10).getType());
        assertNotEquals(Material.CHEST, menuItem("Alice", 11).getType());
        run("console /clanadmin setlevel Lobos 3", "Alice /clan chest");
        assertEquals(Material.CHEST, menuItem("Alice", 12).getType());
        assertNotEquals(Material.CHEST, menuItem("Alice", 13).getType());
        run("Alice give DIAMOND 10", "Alice give GOLD_INGOT 5", "Alice click 10", "Alice click 55", "Alice click 56", "Alice close");
        restart();
        run("Bob /clan chest", "Bob click 10");
        assertEquals(Material.DIAMOND, menuItem("Bob", 0).getType());
        assertEquals(10, menuItem("Bob", 0).getAmount());
        // Reading the chest log needs Officer rank, so Bob is refused while the leader sees both
        // deposits and Bob's withdrawal.
        run("Bob click 1", "Bob close", "Bob /clan chest log", "Alice /clan chest log");
        assertTrue(said("Bob").contains("Necesitas ser al menos Oficial."));
        String log = said("Alice");
        assertTrue(log.contains("Alice depositó 10x DIAMOND (Cofre #1)") && log.contains("Alice depositó 5x GOLD_INGOT")
                && log.contains("Bob retiró 5x GOLD_INGOT (Cofre #1)"), log);
    }

    @Test
    void chestLogCountsWholeDepositsAndOnlyWhatEachPlayerMoved() {
        lobosWithBob();
        // Bob only watches chest #1 while Alice deposits 70 diamonds, more than one 64 stack; the
        // log must hold a single 70x entry and nothing for Bob.
        run("Bob /clan chest", "Bob click 10", "Alice give DIAMOND 70", "Alice /clan chest", "Alice click 10",
                "Alice click 55", "Alice click 56", "Alice close", "Bob close", "Alice /clan chest log");
        String log = said("Alice");
        assertTrue(log.contains("Alice depositó 70x DIAMOND"), log);
        assertFalse(log.contains("Bob"), log);
        run("Alice give EMERALD 4", "Alice /clan chest", "Alice click 10", "Alice hold 1", "Alice drag 5 6", "Alice close",
                "Alice /clan chest log");
        assertTrue(said("Alice").contains("Alice depositó 4x EMERALD"), "a drag is logged too");
    }
}
