/*
 * Checks clan experience from kills, the level thresholds and the four ranking menus. Experience,
 * balance and level are set with console admin lines, war wins are inserted straight into
 * clan_wars, and values are read back through ClanManager, LevelManager and the first three slots
 * of the open ranking menu.
 */
package com.torvitec.clanesplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.ChatColor;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

import com.torvitec.clanesplugin.models.Clan;

class LevelRankingTest extends ServerHarness {

    private static final String LEVEL_UP = "¡EL CLAN HA SUBIDO DE NIVEL!";

    private Clan clan(String name) { return plugin.getClanManager().getClanByName(name); }

    /**
     * The part is used as a regex, and limit -1 keeps a match at the very end counted.
     */
    private int count(String text, String part) { return text.split(part, -1).length - 1; }

    /** "#1 Osos Nivel: ..." for the three first places of the open top. */
    private String top(String p) {
        StringBuilder sb = new StringBuilder();
        for (int slot = 11; slot <= 13; slot++) {
            ItemMeta m = menuItem(p, slot).getItemMeta();
            sb.append(ChatColor.stripColor(m.getDisplayName() + " " + m.getLore().get(1))).append('|');
        }
        return sb.toString();
    }

    @Test
    void killsGiveClanExpAndLevelUpsAreAnnounced() {
        // A mob kill gives 2 EXP; killing Bob and Zed raises Lobos to 17, so those two kills add
        // 15, while Osos, Bob's clan, gains nothing.
        run("Alice /clan create Lobos", "Bob /clan create Osos", "Zed inv", "Alice killmob");
        assertEquals(2, clan("Lobos").getExp());
        run("Alice kill Bob", "Alice kill Zed");
        assertEquals(17, clan("Lobos").getExp());
        assertEquals(0, clan("Osos").getExp());
        // This brings Lobos close to the 1000 EXP that level 2 needs, so the next kill of Bob
        // crosses it.
        run("console /clanadmin exp Lobos 980");
        said("Alice");
        run("Alice kill Bob");
        String alice = said("Alice");
        assertTrue(alice.contains(LEVEL_UP) && alice.contains("Nuevo nivel: 2"), alice);
        assertEquals(2, clan("Lobos").getLevel());
    }

    @Test
    void levelThresholdsProgressAndMaxLevel() {
        run("Alice /clan create Lobos", "Bob /clan create Osos", "console /clanadmin exp Lobos 999");
        assertEquals(1, clan("Lobos").getLevel());
        var levels = plugin.getLevelManager();
        // 999 of the 1000 needed gives 99.9% progress and 1 EXP to go, so level 2 starts at 1000.
        assertEquals(99.9, levels.getLevelProgress(clan("Lobos")), 0.01);
        assertEquals(1, levels.getExpToNextLevel(clan("Lobos")));
        run("console /clanadmin exp Osos 1600");
        String bob = said("Bob");
        // 1600 EXP in one step crosses two thresholds and announces each level; 20% progress with
        // 400 to go puts level 3 at 1500 to 2000, since (1600-1500)/500 is 20%.
        assertEquals(2, count(bob, LEVEL_UP));
        assertTrue(bob.contains("Nuevo nivel: 2") && bob.contains("Nuevo nivel: 3"));
        assertEquals(3, clan("Osos").getLevel());
        assertEquals(20.0, levels.getLevelProgress(clan("Osos")), 0.01);
        assertEquals(400, levels.getExpToNextLevel(clan("Osos")));
        // Level 5 has no next level here: EXP to next is 0, progress is 100%, and only the two new
        // levels are announced.
        run("console /clanadmin exp Osos 5000");
        assertEquals(5, clan("Osos").getLevel());
        assertEquals(2, count(said("Bob"), LEVEL_UP));
        assertEquals(0, levels.getExpToNextLevel(clan("Osos")));
        assertEquals(100.0, levels.getLevelProgress(clan("Osos")));
    }

    @Test
    void rankingMenusListClansInOrder() throws Exception {
        run("Alice /clan create Lobos", "Bob /clan create Osos", "Carl /clan create Tigres",
                "Dan inv", "Eve inv", "Fay inv",
                "Bob /clan invite Dan", "Dan /clan accept", "Bob /clan invite Eve", "Eve /clan accept",
                "Alice /clan invite Fay", "Fay /clan accept",
                "console /clanadmin exp Osos 1600", "console /clanadmin exp Tigres 1000",
                "console /clanadmin balance Tigres 300", "console /clanadmin balance Lobos 200",
                "console /clanadmin balance Osos 100");
        // Every row records Tigres attacking Lobos, with Tigres winning two and Osos one, giving
        // the 2, 1, 0 victory order.
        try (var c = plugin.getDatabaseManager().getConnection(); var s = c.createStatement()) {
            int t = clan("Tigres").getId(), o = clan("Osos").getId(), l = clan("Lobos").getId();
            for (int winner : new int[] {t, t, o}) {
                s.executeUpdate("INSERT INTO clan_wars (clan_attacker_id, clan_defender_id, status, winner_clan_id)"
                        + " VALUES (" + t + ", " + l + ", 'FINISHED', " + winner + ")");
            }
        }
        run("Alice /clanstop level");
        // Orders checked: level by EXP, balance, war victories, and member count, where Osos has
        // Bob, Dan and Eve.
        assertEquals("#1 Osos Nivel: Nv.3 (1600 EXP)|#2 Tigres Nivel: Nv.2 (1000 EXP)|#3 Lobos Nivel: Nv.1 (0 EXP)|",
                top("Alice"));
        run("Alice /clanstop balance");
        assertEquals("#1 Tigres Balance: $300.00|#2 Lobos Balance: $200.00|#3 Osos Balance: $100.00|", top("Alice"));
        run("Alice /clanstop wars");
        assertEquals("#1 Tigres Guerras: 2 victorias|#2 Osos Guerras: 1 victorias|#3 Lobos Guerras: 0 victorias|",
                top("Alice"));
        run("Alice /clanstop members");
        assertEquals("#1 Osos Miembros: 3 miembros|#2 Lobos Miembros: 2 miembros|#3 Tigres Miembros: 1 miembros|",
                top("Alice"));

        // From the main menu slot 14 opens the war top, 40 goes back, and 10 opens the level top.
        run("Alice /clanstop");
        assertEquals("🏆 Top Clanes", ChatColor.stripColor(menuTitle("Alice")));
        run("Alice click 14");
        assertEquals("⚔ Top Guerras", ChatColor.stripColor(menuTitle("Alice")));
        run("Alice click 40", "Alice click 10");
        assertEquals("🏆 Top Nivel", ChatColor.stripColor(menuTitle("Alice")));
        run("Alice click 40");
        assertEquals("🏆 Top Clanes", ChatColor.stripColor(menuTitle("Alice")));
    }
}
