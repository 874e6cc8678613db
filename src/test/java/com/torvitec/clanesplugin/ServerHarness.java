package com.torvitec.clanesplugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/** Arranca el servidor sustituto con el plugin cargado desde el classpath, como en la consola. */
abstract class ServerHarness {

    /**
     * JUnit gives one folder per test. restart() reuses it, which is what lets tests check
     * persistence.
     */
    @TempDir File root;
    protected StandInServer server;
    protected ClanesPlugin plugin;
    private ByteArrayOutputStream out;

    @BeforeEach
    void startServer() {
        out = new ByteArrayOutputStream();
        // Autoflush with UTF-8 keeps accents and emoji intact when output() decodes the buffer.
        server = new StandInServer(root, new PrintStream(out, true, StandardCharsets.UTF_8));
        plugin = (ClanesPlugin) server.loadPluginFromClasspath();
    }

    @AfterEach
    void stopServer() {
        // Tests may already have stopped the server with the console word stop, so it is only
        // stopped if still running.
        if (!server.isStopped()) server.stop();
    }

    /** Para y vuelve a arrancar sobre la misma carpeta (lo guardado debe seguir ahí). */
    protected void restart() {
        // This replaces server and plugin. References taken before the restart point at the
        // stopped instance.
        stopServer();
        startServer();
    }

    /** Líneas de consola, como las escribiría alguien en ./start.sh. */
    protected void run(String... lines) {
        for (String line : lines) server.run(line);
    }

    protected StandInPlayer player(String name) { return server.player(name); }

    /** Todo lo que ha recibido el jugador, una línea por mensaje; y lo olvida. */
    protected String said(String name) {
        // Clearing after reading means each call sees only messages received since the previous
        // one.
        String all = String.join("\n", player(name).messages());
        player(name).clearMessages();
        return all;
    }

    /** Lo que la consola ha impreso desde la última llamada (menús, resultados de tab/papi...). */
    protected String output() {
        String text = out.toString(StandardCharsets.UTF_8);
        out.reset();
        return text;
    }

    protected String menuTitle(String name) { return player(name).getOpenInventory().getTitle(); }

    protected ItemStack menuItem(String name, int slot) {
        return player(name).getOpenInventory().getTopInventory().getItem(slot);
    }
}
