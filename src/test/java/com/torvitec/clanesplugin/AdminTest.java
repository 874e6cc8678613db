/*
 * Integration tests for the admin commands: arena setup, holograms and clan admin tools. Each test
 * drives the server through scripted "player command" lines and checks the chat or console text.
 * Most tests restart partway through to show that what was set is kept. The hologram test also
 * inspects the spawned entities and the holograms.yml file, and checks that no armor stands remain
 * after the server stops.
 */
package com.torvitec.clanesplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.entity.ArmorStand;
import org.junit.jupiter.api.Test;

class AdminTest extends ServerHarness {

    /**
     * output() is called once to throw away earlier console text, so the second call returns only
     * the entity listing.
     */
    private String entities() {
        output();
        run("entities");
        return output();
    }

    /**
     * The hologram definitions are read straight from the plugin's data folder to check what was
     * written to disk.
     */
    private String holoFile() throws Exception {
        return Files.readString(new File(root, "plugins/ClanesPlugin/holograms.yml").toPath());
    }

    @Test
    void arenaCommands() {
        // Bob has no arena permission, so even the list subcommand is refused.
        run("Bob /clansarena list");
        assertTrue(said("Bob").contains("No tienes permiso."));
        // Creating the same arena name twice must fail the second time with the duplicate message.
        run("Alice perm clans.admin.arena", "Alice /clansarena create Coliseo", "Alice /clansarena create Coliseo");
        String alice = said("Alice");
        assertTrue(alice.contains("Arena Coliseo creada!") && alice.contains("Ya existe una arena con ese nombre."));
        run("Alice move 10 64 10", "Alice /clansarena setspawn Coliseo 1", "Alice move 30 64 10",
                "Alice /clansarena setspawn Coliseo 2", "Alice /clansarena setlobby Coliseo", "Alice move 0 64 0");
        // With two spawns and the lobby set, the arena is still not announced as ready; the exit
        // is the last missing point.
        assertFalse(said("Alice").contains("lista!"));
        run("Alice /clansarena setexit Coliseo");
        assertTrue(said("Alice").contains("¡Arena 'Coliseo' completamente configurada y lista!"));
        run("Alice /clansarena info Coliseo", "Alice /clansarena tp Coliseo spawn2");
        String info = said("Alice");
        // The info output must show spawn 1 at the position Alice stood on when she set it, (10,
        // 64, 10).
        assertTrue(info.contains("Estado: Lista") && info.contains("Spawn 1: world (10, 64, 10)"), info);
        // Teleporting to spawn2 must put her at x=30, where spawn 2 was recorded.
        assertEquals(30, player("Alice").getLocation().getBlockX());

        // After the restart, the arena and its four points must still be there, and isReady must
        // agree with the list output.
        restart();
        run("Alice op", "Alice /clansarena list");
        assertTrue(said("Alice").contains("✅ Coliseo - Spawn1: ✓ Spawn2: ✓ Lobby: ✓ Exit: ✓"));
        assertTrue(plugin.getArenaManager().isReady("Coliseo"));
        // Deleting twice checks that the second delete reports the arena as missing, right after
        // the first delete's confirmation.
        run("Alice /clansarena delete Coliseo", "Alice /clansarena delete Coliseo", "Alice /clansarena list");
        alice = said("Alice");
        assertTrue(alice.contains("Arena Coliseo eliminada.\nArena no encontrada."));
        assertTrue(alice.contains("No hay arenas."));
    }

    @Test
    void hologramsAreKeptRefreshedAndRemoved() throws Exception {
        run("Bob /clansholo list");
        assertTrue(said("Bob").contains("No tienes permiso."));
        // This creates one top-clans hologram and one per-clan hologram at a second position.
        run("Alice /clan create Lobos", "Alice op", "Alice /clansholo create tops top_level",
                "Alice move 10 64 10", "Alice /clansholo create info clan Lobos", "Alice /clansholo list");
        String list = said("Alice");
        assertTrue(list.contains("- tops") && list.contains("- info"));
        String ents = entities();
        // Entity names are shown wrapped in « » by the entities listing, so these strings match
        // whole hologram lines.
        assertTrue(ents.contains("«#1 Lobos - Nv.1 (0 EXP)»"), ents);
        assertTrue(ents.contains("«Nivel: 1 | EXP: 0»"));
        assertTrue(holoFile().contains("tops:") && holoFile().contains("clan: Lobos"));

        // The Gatos hologram is created before the clan exists, and must later show the clan's
        // leader rather than an error once Gus creates it.
        run("Alice /clansholo create gatos clan Gatos", "Gus /clan create Gatos");
        // The level is changed from the console, then time passes so the holograms refresh without
        // any command.
        run("console /clanadmin setlevel Lobos 3", "wait 60");
        ents = entities();
        assertTrue(ents.contains("«Nivel: 3 | EXP: 0»") && ents.contains("«#1 Lobos - Nv.3 (0 EXP)»"), ents);
        assertTrue(ents.contains("«Líder: Gus»") && !ents.contains("Clan no encontrado"), ents);

        // After the restart, the holograms must be rebuilt from the file with the level still at
        // 3.
        restart();
        run("wait 2");
        assertTrue(entities().contains("«Nivel: 3 | EXP: 0»"));
        run("Alice op", "Alice /clansholo delete info");
        assertTrue(said("Alice").contains("Holograma info eliminado."));
        ents = entities();
        assertFalse(ents.contains("Nivel: 3 |"));
        assertFalse(holoFile().contains("info:"));
        run("Alice /clansholo reload");
        assertTrue(entities().contains("«#1 Lobos - Nv.3 (0 EXP)»"));
        // Counting the pieces from split with limit -1, minus one, gives the number of "#1 Lobos"
        // lines, so a reload must not leave duplicates.
        assertEquals(1, entities().split("«#1 Lobos", -1).length - 1);
        run("stop");
        // After stop, the world's private entities list is read by reflection to prove every
        // hologram armor stand was removed.
        var f = standin.StandInWorld.class.getDeclaredField("entities");
        f.setAccessible(true);
        assertTrue(((List<?>) f.get(server.getWorld("world"))).stream().noneMatch(e -> e instanceof ArmorStand));
    }

    @Test
    void clanAdminCommands() {
        run("Alice /clan create Lobos", "Bob inv", "Alice /clan invite Bob", "Bob /clan accept", "Bob /clanadmin info Lobos");
        assertTrue(said("Bob").contains("No tienes permiso."));
        output();
        // The console sets the balance, EXP, rank and level; setlevel 9 must be rejected as out of
        // range, and endwar must fail because Lobos is at peace.
        run("console /clanadmin balance Lobos 500", "console /clanadmin exp Lobos 100",
                "console /clanadmin rank Bob OFFICER", "console /clanadmin setlevel Lobos 3",
                "console /clanadmin setlevel Lobos 9", "console /clanadmin endwar Lobos");
        String out = output();
        assertTrue(out.contains("Balance de Lobos establecido a $500.00"));
        assertTrue(out.contains("Nivel debe ser entre 1 y 5"));
        assertTrue(out.contains("Ese clan no está en guerra."));
        assertTrue(said("Bob").contains("Tu rango en el clan fue cambiado a OFFICER"));

        // After the restart, the info output and Bob's rank must show that every change made above
        // was kept.
        restart();
        run("console /clanadmin info Lobos");
        out = output();
        assertTrue(out.contains("Nivel: 3 | EXP: 100") && out.contains("Balance: $500.00"), out);
        var lobos = plugin.getClanManager().getClanByName("Lobos");
        assertEquals("OFFICER", lobos.getMember(player("Bob").getUniqueId()).getRank().name());
    }
}
