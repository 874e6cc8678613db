/*
 * Integration tests for clan chat: the clan channel, staff spying, the clan tag and LuckPerms
 * prefix and suffix in public chat, and the daily chat log files. Players talk through scripted
 * "say" and command lines, and each test checks what every listener received with said(). Log
 * files are read and written directly under the plugin's logs folder. One test replaces the server
 * with a fresh one that has a mocked LuckPerms service registered before the plugin loads.
 */
package com.torvitec.clanesplugin;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedMetaData;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.ServicePriority;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class ChatTest extends ServerHarness {

    /**
     * Logs live under logs/<clan folder>/<date>.log, and tests pass the folder name in lower case,
     * for example "lobos".
     */
    private File log(String clan, String date) {
        return new File(root, "plugins/ClanesPlugin/logs/" + clan + "/" + date + ".log");
    }

    /**
     * Bob and Dave are created first, then Bob joins Alice's Lobos while Dave stays clanless; the
     * said() calls clear the join messages before each test.
     */
    private void lobos() {
        player("Bob"); player("Dave");
        run("Alice /clan create Lobos", "Alice /clan invite Bob", "Bob /clan accept");
        said("Alice"); said("Bob"); said("Dave");
    }

    @Test
    void clanChatReachesMembersSpiesAndTheDailyLog() throws Exception {
        lobos();
        // Carol has only the spy permission and no clan, so she must get the message marked as a
        // SPY copy.
        run("Carol perm clans.staff.spy", "Carol /clanspy", "Alice /clan chat hola equipo");
        assertTrue(said("Bob").contains("[Lobos] [Líder] Alice » hola equipo"));
        assertTrue(said("Carol").contains("SPY | Lobos] Alice » hola equipo"));
        // "/clan chat" with no text toggles clan-chat mode, so "modo clan" goes to the clan; Bob's
        // "!" prefix sends one message to the clan without the toggle.
        run("Alice /clan chat", "Alice say modo clan", "Alice /clan chat", "Bob say !con prefijo");
        String alice = said("Alice"), bob = said("Bob"), dave = said("Dave");
        assertTrue(alice.contains("Activado.") && alice.contains("[Miembro] Bob » con prefijo"), alice);
        assertTrue(bob.contains("Alice » modo clan"), bob);
        // Dave is outside the clan and must see none of the three clan messages.
        assertFalse(dave.contains("modo clan") || dave.contains("hola equipo") || dave.contains("prefijo"), dave);
        String text = Files.readString(log("lobos", LocalDate.now().toString()).toPath());
        assertTrue(text.contains("[Líder] Alice » hola equipo") && text.contains("Alice » modo clan")
                && text.contains("[Miembro] Bob » con prefijo"), text);
    }

    @Test
    void publicChatShowsClanTagAndLuckPermsPrefixSuffix() {
        lobos();
        run("Alice say buenas", "Dave say hey");
        assertTrue(said("Dave").contains("[Lobos] Alice » buenas"));
        // A clanless speaker is tagged "[-]" in public chat.
        assertTrue(said("Alice").contains("[-] Dave » hey"));
        // A listener at LOWEST priority cancels Bob's chat, so the plugin must respect the
        // cancellation for both public messages and "!" clan messages.
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOWEST)
            public void mute(AsyncPlayerChatEvent e) { if (e.getPlayer().getName().equals("Bob")) e.setCancelled(true); }
        }, plugin);
        run("Bob say silenciado", "Bob say !silenciado");
        assertFalse(said("Alice").contains("silenciado"));

        // Deep stubs let the chained LuckPerms lookup return the same metadata mock for any user
        // UUID.
        LuckPerms lp = mock(LuckPerms.class, RETURNS_DEEP_STUBS);
        CachedMetaData meta = lp.getUserManager().getUser(any(UUID.class)).getCachedData().getMetaData();
        when(meta.getPrefix()).thenReturn("&c[Admin]");
        when(meta.getSuffix()).thenReturn("&e✦");
        // The server is rebuilt so the LuckPerms service is registered before the plugin loads and
        // looks it up.
        server.stop();
        server = new StandInServer(root, new PrintStream(OutputStream.nullOutputStream()));
        server.getServicesManager().register(LuckPerms.class, lp, null, ServicePriority.Normal);
        plugin = (ClanesPlugin) server.loadPluginFromClasspath();
        run("Dave say x", "Alice say con rango");
        // The expected line puts the clan tag, then the prefix and suffix, before the name; the &
        // colour codes are not part of the matched text.
        assertTrue(said("Dave").contains("[Lobos] [Admin]✦ Alice » con rango"));
    }

    @Test
    void clanSpyNeedsPermissionAndToggles() {
        lobos();
        // Without the spy permission, toggling is refused; after it is granted, the first toggle
        // turns spying on and the second turns it off, so "dos" must not arrive.
        run("Dave /clanspy");
        assertTrue(said("Dave").contains("No tienes permiso"));
        run("Dave perm clans.staff.spy", "Dave /clanspy", "Alice /clan chat uno", "Dave /clanspy", "Alice /clan chat dos");
        String dave = said("Dave");
        assertTrue(dave.contains("ACTIVADO") && dave.contains("Alice » uno") && dave.contains("DESACTIVADO"), dave);
        assertFalse(dave.contains("Alice » dos"), dave);
    }

    @Test
    void staffReadsAndClearsLogsAndOldOnesGoAtStart() throws Exception {
        lobos();
        run("Alice /clan chat secreto", "Bob /clan log Lobos");
        assertTrue(said("Bob").contains("No tienes permiso."));
        run("Sam perm clans.staff.log.read", "Sam /clan log Lobos 5");
        String sam = said("Sam");
        assertTrue(sam.contains("Log Lobos (últimas 5)") && sam.contains("Alice » secreto"), sam);
        // Reading needs clans.staff.log.read, but clearing needs clans.staff.log.clear as well.
        run("Sam /clan log Lobos --clear");
        assertTrue(said("Sam").contains("Sin permiso."));
        File today = log("lobos", LocalDate.now().toString()), old = log("lobos", "2000-01-01");
        // A log dated 2000-01-01 must be deleted at startup while today's log is kept.
        Files.writeString(old.toPath(), "viejo");
        restart();
        assertFalse(old.exists());
        assertTrue(today.exists());
        run("Sam perm clans.staff.log.read", "Sam perm clans.staff.log.clear", "Sam /clan log Lobos --clear", "Sam /clan log Lobos");
        String after = said("Sam");
        assertTrue(after.contains("Logs borrados.") && after.contains("No hay logs de hoy para Lobos."), after);
        assertFalse(today.exists());
    }

    @Test
    void logReaderRefusesADateOutsideTheClanFolder() throws Exception {
        File other = log("otro", "2020-01-01");
        other.getParentFile().mkdirs();
        Files.writeString(other.toPath(), "ajeno\n");
        // Clan "Otro" maps to the lower-case folder "otro", and the whole file text comes back.
        assertEquals("ajeno\n", plugin.getLogManager().readLog("Otro", "2020-01-01", 10));
        // A date containing "../" must not reach another clan's folder; readLog returns null
        // instead.
        assertNull(plugin.getLogManager().readLog("Lobos", "../otro/2020-01-01", 10));
    }
}
