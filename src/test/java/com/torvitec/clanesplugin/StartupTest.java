package com.torvitec.clanesplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class StartupTest extends ServerHarness {

    @Test
    void enablesAndDisablesThePlugin() {
        assertTrue(output().contains("ClanesPlugin LISTO!"));
        assertNotNull(plugin.getDatabaseManager());
        run("Alice /clan create Lobos");
        assertTrue(said("Alice").contains("Clan Lobos creado"));
        run("console /clansholo list");
        run("stop");
        String log = output();
        assertTrue(log.contains("ClanesPlugin deshabilitado."), log);
    }
}
