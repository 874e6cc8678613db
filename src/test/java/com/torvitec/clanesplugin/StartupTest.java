/*
 * Checks that enabling the plugin logs readiness and the PlaceholderAPI hook, creates config.yml
 * and clanes.db and loads the default forbidden words, and that the console stop line logs the
 * database closing and the disable message.
 */
package com.torvitec.clanesplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

class StartupTest extends ServerHarness {

    @Test
    void enablesAndDisablesThePlugin() {
        String log = output();
        assertTrue(log.contains("ClanesPlugin LISTO!"), log);
        assertTrue(log.contains("PlaceholderAPI conectado."), log);
        assertTrue(new File(plugin.getDataFolder(), "config.yml").isFile());
        assertTrue(new File(plugin.getDataFolder(), "clanes.db").isFile());
        assertEquals(java.util.List.of("admin", "staff"), plugin.getConfig().getStringList("clan.forbidden-words"));
        run("stop");
        log = output();
        assertTrue(log.contains("Base de datos cerrada."), log);
        assertTrue(log.contains("ClanesPlugin deshabilitado."), log);
    }
}
