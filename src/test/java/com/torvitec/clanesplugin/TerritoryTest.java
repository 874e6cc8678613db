/*
 * Exercises beacon territory: claiming, protection, upgrades, the clan map item, friendly fire and
 * alliances. clanAt places a clan's beacon, and tests then act through console lines, reading
 * results from player messages and action bars, console lines such as "[Bob] place cancelled" or
 * "hits Bob", and TerritoryManager and AllianceManager queries keyed by chunk coordinates in the
 * world named world.
 */
package com.torvitec.clanesplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Statement;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import com.torvitec.clanesplugin.managers.TerritoryManager.UpgradeResult;

class TerritoryTest extends ServerHarness {

    private int id(String clan) { return plugin.getClanManager().getClanByName(clan).getId(); }
    private int chunks(String clan) { return plugin.getTerritoryManager().getChunkCount(id(clan)); }

    private Integer owner(int cx, int cz) {
        return plugin.getTerritoryManager().getChunkOwner(Bukkit.getWorld("world").getChunkAt(cx, cz));
    }

    private ItemStack held(String p) { return player(p).getInventory().getItem(player(p).getInventory().getHeldItemSlot()); }

    /** Crea el clan y coloca su beacon en x 64 z. */
    private void clanAt(String leader, String clan, int x, int z) {
        run(leader + " /clan create " + clan, leader + " hold 0", leader + " place " + x + " 64 " + z);
    }

    /** Colour of the map cell (chunk dx+8, dz+8) in the grid printed by the console word `map`. */
    private byte cell(List<String> lines, int x, int y) {
        char c = lines.get(y + 1).charAt(x);
        return Byte.parseByte(lines.get(17).replaceAll(".*\\b" + c + "=(-?\\d+).*", "$1"));
    }

    @Test
    void mapDrawsOwnAllyEnemyAndFreeChunksAndIsTakenBack() {
        // Lobos sits on chunk 0,0, Osos at z 48 on chunk z 3 and Tigres on chunk z -3, so cells
        // 8,8, 8,5 and 8,11 are own, ally and enemy, and 0,15 lies 8 chunks west, unclaimed.
        clanAt("Alice", "Lobos", 0, 0);
        clanAt("Bob", "Osos", 0, 48);
        clanAt("Carl", "Tigres", 0, -48);
        // /clan map swaps the held diamond for a filled map; the diamond comes back after wait 15,
        // after a drop and a wait, and on quit.
        run("Alice /clan ally Tigres", "Carl /clan ally accept Lobos", "Alice give DIAMOND", "Alice /clan map");
        assertEquals(Material.FILLED_MAP, held("Alice").getType());
        output();
        run("Alice map");
        List<String> map = output().lines().map(String::strip).toList();
        assertEquals(List.of(30, 58, 18, 8), List.of((int) cell(map, 8, 8), (int) cell(map, 8, 5),
                (int) cell(map, 8, 11), (int) cell(map, 0, 15)), "own, ally, enemy, free");
        assertTrue(map.get(17).contains("cursors: PLAYER at 0,0"), map.get(17));
        run("wait 15");
        assertEquals(Material.DIAMOND, held("Alice").getType());
        run("Alice /clan map", "Alice drop", "wait 15");
        assertEquals(Material.DIAMOND, held("Alice").getType());
        run("Alice /clan map", "Alice quit");
        assertEquals(Material.DIAMOND, held("Alice").getType());
    }

    @Test
    void alliesCannotHurtEachOther() {
        // Once allied, a melee hit is refused with a message and a projectile attack is cancelled;
        // after Bob ends the alliance the same hit lands.
        run("Alice /clan create Lobos", "Bob /clan create Osos", "Alice /clan ally Osos");
        assertTrue(said("Bob").contains("El clan Lobos quiere aliarse contigo."));
        run("Bob /clan ally accept Lobos");
        assertTrue(said("Bob").contains("Alianza con Lobos formada"));
        run("Alice hit Bob");
        assertTrue(said("Alice").contains("No puedes atacar a miembros de un clan aliado"));
        output();
        run("Alice shoot Bob");
        assertTrue(output().contains("attack on Bob cancelled"));
        run("Bob /clan ally remove Lobos");
        assertFalse(plugin.getAllianceManager().areAllies(id("Lobos"), id("Osos")));
        output();
        run("Alice hit Bob");
        assertTrue(output().contains("hits Bob"));
    }

    @Test
    void pvpTogglesFriendlyFire() {
        // Clanmates can hit each other until /clan pvp switches it OFF; then melee and projectiles
        // are cancelled until it is toggled back.
        run("Alice /clan create Lobos", "Carl inv", "Alice /clan invite Carl", "Carl /clan accept", "Alice hit Carl");
        assertTrue(output().contains("hits Carl"));
        run("Alice /clan pvp", "Alice hit Carl");
        String alice = said("Alice");
        assertTrue(alice.contains("Modo PvP del clan: OFF") && alice.contains("No puedes atacar a miembros de tu clan"));
        assertTrue(output().contains("attack on Carl cancelled"));
        run("Alice shoot Carl");
        assertTrue(output().contains("attack on Carl cancelled"));
        run("Alice /clan pvp", "Alice hit Carl");
        assertTrue(output().contains("hits Carl"));
    }

    @Test
    void beaconClaimsProtectsUpgradesAndCannotBeLost() {
        clanAt("Alice", "Lobos", 0, 0);
        assertTrue(said("Alice").contains("Territorio reclamado: 3 chunks (Nivel 0)"));
        var world = Bukkit.getWorld("world");
        world.getBlockAt(3, 64, 3).setType(Material.STONE);
        world.getBlockAt(4, 64, 4).setType(Material.CHEST);
        output();
        // Bob, in no clan, is blocked from placing, breaking and opening the chest inside the
        // claim, and told which clan owns it.
        run("Bob give DIRT", "Bob hold 0", "Bob place 5 64 5", "Bob break 3 64 3", "Bob use 4 64 4");
        String out = output();
        assertTrue(out.contains("[Bob] place cancelled") && out.contains("[Bob] break cancelled"), out);
        assertFalse(out.contains("[Bob] uses CHEST"));
        assertTrue(said("Bob").contains("Este territorio pertenece al clan Lobos."));
        // Bob first moves far away so the second move is an entry into the claim, which shows the
        // enemy action bar.
        run("Bob move 200 64 200", "Bob move 20 64 5");
        assertTrue(player("Bob").actionBars().contains("⚑ Territorio enemigo: Lobos"));

        output();
        run("Alice use 0 64 0 left");
        assertFalse(output().contains("menu «Beacon del Clan»"), "a left click opens no upgrade menu");
        run("Alice use 0 64 0");
        assertEquals("Beacon del Clan", org.bukkit.ChatColor.stripColor(menuTitle("Alice")));
        // The level 1 upgrade takes 1000 balance and 100 EXP (5000 to 4000, 200 to 100) and grows
        // the claim from 3 to 9 chunks.
        run("console /clanadmin balance Lobos 5000", "console /clanadmin exp Lobos 200", "Alice click 11");
        assertTrue(said("Alice").contains("Beacon mejorado a Nivel 1!"));
        assertEquals(9, chunks("Lobos"));
        var lobos = plugin.getClanManager().getClanByName("Lobos");
        assertEquals(4000, lobos.getBalance());
        assertEquals(100, lobos.getExp());

        run("Alice explode 0 64 0");
        assertEquals(Material.BEACON, world.getBlockAt(0, 64, 0).getType());
        // Sneak-using the beacon picks it up and frees every chunk; the beacon item cannot be
        // dropped and returns to slot 0 after death, even when the player quits before respawning.
        run("Alice close", "Alice use 0 64 0 sneak");
        assertTrue(said("Alice").contains("Beacon recogido. Territorio liberado."));
        assertEquals(0, chunks("Lobos"));
        assertTrue(plugin.getTerritoryManager().isBeaconItem(held("Alice")));
        run("Alice drop");
        assertTrue(said("Alice").contains("No puedes tirar el beacon del clan."));
        assertTrue(plugin.getTerritoryManager().isBeaconItem(held("Alice")));
        run("Alice die", "wait 2");
        assertTrue(plugin.getTerritoryManager().isBeaconItem(player("Alice").getInventory().getItem(0)));
        assertTrue(said("Alice").contains("El beacon del clan fue devuelto a tu inventario."));
        run("Alice die", "Alice quit", "wait 2");
        assertTrue(plugin.getTerritoryManager().isBeaconItem(player("Alice").getInventory().getItem(0)), "gone before respawn");
    }

    @Test
    void claimShapesCostsAndLastLevel() throws Exception {
        clanAt("Alice", "Lobos", 0, 0);
        int lobos = id("Lobos");
        // The level 0 claim is a row of three along x: chunks -1,0 and 1,0 belong to Lobos but 0,1
        // does not.
        assertEquals(List.of(lobos, lobos), List.of(owner(-1, 0), owner(1, 0)));
        assertNull(owner(0, 1));
        // Block 20,0 lies in chunk 1,0, owned by Lobos, so the Osos beacon is refused and the
        // block stays air.
        clanAt("Bob", "Osos", 20, 0);
        assertTrue(said("Bob").contains("Este chunk pertenece a otro clan."));
        assertEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(20, 64, 0).getType());
        run("Bob place 300 64 300");
        // Forcing the Osos row to upgrade level 4, the configured maximum, makes upgradeBlock
        // return MAX_LEVEL.
        assertEquals(4, plugin.getTerritoryManager().getMaxLevelFromConfig());
        try (var c = plugin.getDatabaseManager().getConnection(); Statement s = c.createStatement()) {
            s.executeUpdate("UPDATE clan_blocks SET upgrade_level = 4 WHERE clan_id = " + id("Osos"));
        }
        assertEquals(UpgradeResult.MAX_LEVEL, plugin.getTerritoryManager().upgradeBlock(id("Osos")));

        // Upgrading checks balance before EXP: with no money it fails on balance, with 10000 on
        // EXP, and with 400 EXP it succeeds.
        run("Alice use 0 64 0", "Alice click 11");
        assertTrue(said("Alice").contains("Balance insuficiente"));
        run("console /clanadmin balance Lobos 10000", "Alice click 11");
        assertTrue(said("Alice").contains("EXP insuficiente"));
        run("console /clanadmin exp Lobos 400", "Alice click 11");
        // Level 1 gives a 3x3 square of 9 chunks, reaching 1,1 but not 2,0; slot 12 then gives
        // 5x5, 25 chunks, reaching -2,2 but not 3,0.
        assertEquals(9, chunks("Lobos"));
        assertEquals(lobos, owner(1, 1));
        assertNull(owner(2, 0));
        run("Alice click 12");
        assertEquals(25, chunks("Lobos"));
        assertEquals(lobos, owner(-2, 2));
        assertNull(owner(3, 0));
    }

    @Test
    void whoMayBuildAndOpenInClaimedLand() {
        clanAt("Alice", "Lobos", 0, 0);
        run("Carl inv", "Alice /clan invite Carl", "Carl /clan accept", "Dan /clan create Tigres",
                "Alice /clan ally Tigres", "Dan /clan ally accept Lobos", "Eve perm clans.admin.territory.bypass");
        var world = Bukkit.getWorld("world");
        // Bob is an outsider, Carl a member, Dan an ally and Eve holds the bypass permission; Dan
        // selects slot 1 instead of 0.
        for (String p : List.of("Bob", "Carl", "Dan", "Eve")) run(p + " give DIRT 5", p + " hold " + (p.equals("Dan") ? 1 : 0));
        world.getBlockAt(4, 64, 4).setType(Material.CHEST);
        world.getBlockAt(5, 64, 5).setType(Material.JUNGLE_TRAPDOOR);
        output();
        // The outsider and the ally are blocked from placing and opening containers; the member
        // and the bypass holder can place, break and open.
        run("Bob place 1 64 1", "Bob use 4 64 4", "Bob use 5 64 5", "Dan place 1 64 1", "Dan use 4 64 4",
                "Carl place 1 64 1", "Carl break 1 64 1", "Carl use 4 64 4",
                "Eve place 2 64 2", "Eve break 2 64 2", "Eve use 4 64 4");
        String out = output();
        assertTrue(out.contains("[Bob] place cancelled") && out.contains("[Dan] place cancelled"));
        assertFalse(out.contains("[Bob] uses CHEST") || out.contains("[Dan] uses CHEST") || out.contains("[Bob] uses JUNGLE"));
        assertTrue(out.contains("[Carl] breaks DIRT") && out.contains("[Carl] uses CHEST"));
        assertTrue(out.contains("[Eve] breaks DIRT") && out.contains("[Eve] uses CHEST"));

        // Changed at runtime with no reload, the setting takes effect on the ally's next
        // placement.
        plugin.getConfig().set("territory.allies-can-build", true);
        run("Dan place 3 64 3");
        assertTrue(output().contains("[Dan] places DIRT"), "territory.allies-can-build");
    }

    @Test
    void allianceLimitsAndPendingProposals() {
        run("Alice /clan create Lobos", "Bob /clan create Osos", "Alice /clan ally Osos", "Alice /clan ally Osos");
        assertTrue(said("Alice").contains("Ya hay una propuesta pendiente."));
        // Accepting a proposal that doesn't exist fails; denying Lobos removes the pending one and
        // notifies Alice, so the later accept fails too.
        run("Bob /clan ally accept Tigres", "Bob /clan ally deny Lobos", "Bob /clan ally accept Lobos");
        String bob = said("Bob");
        assertTrue(bob.contains("No se pudo aceptar.\nRechazada propuesta de Lobos."), bob);
        assertTrue(bob.endsWith("No se pudo aceptar."));
        assertTrue(said("Alice").contains("El clan Osos ha rechazado tu propuesta de alianza."));

        // Eve proposes to Lobos first; Lobos then allies with three clans, so accepting Linces is
        // refused with the count left at 3, and new proposals fail on the limit from either side.
        run("Carl /clan create Tigres", "Dan /clan create Zorros", "Eve /clan create Linces", "Eve /clan ally Lobos");
        for (String o : List.of("Bob Osos", "Carl Tigres", "Dan Zorros")) {
            run("Alice /clan ally " + o.split(" ")[1], o.split(" ")[0] + " /clan ally accept Lobos");
        }
        run("Alice /clan ally accept Linces");
        assertEquals(3, plugin.getAllianceManager().getAllianceCount(id("Lobos")), "the limit holds at accept too");
        run("Alice /clan ally Linces");
        assertTrue(said("Alice").endsWith("Has alcanzado el límite de alianzas."));
        run("Eve /clan ally Lobos");
        assertTrue(said("Eve").endsWith("Ese clan ha alcanzado su límite."));
    }
}
