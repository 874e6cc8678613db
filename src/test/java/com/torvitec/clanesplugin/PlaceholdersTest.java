/*
 * Resolves the clanes_ placeholders through the console papi line for a clan member and for a
 * player without a clan, reading the results from console output.
 */
package com.torvitec.clanesplugin;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PlaceholdersTest extends ServerHarness {

    @Test
    void placeholdersWithAndWithoutAClan() {
        player("Bob");
        run("Alice /clan create Lobos", "Alice /clan invite Bob", "Bob /clan accept", "Eve /clan create Osos",
                "console /clanadmin setlevel Osos 3", "console /clanadmin balance Lobos 250", "Alice hold 0", "Alice place 10 64 10");
        output();
        run("Bob papi %clanes_player_clan%|%clanes_player_rank%|%clanes_has_clan%|%clanes_clan_name%|%clanes_clan_level%"
                + "|%clanes_clan_balance%|%clanes_clan_members%|%clanes_clan_territory%|%clanes_clan_leader%"
                + "|%clanes_top_level_1_name%|%clanes_top_level_1_value%|%clanes_top_level_2_name%|%clanes_top_balance_1_name%",
            "Dave papi %clanes_player_clan%|%clanes_has_clan%|%clanes_player_rank%|%clanes_clan_name%|%clanes_clan_level%");
        String out = output();
        // Territory 3 is the claim from the block Alice placed; Osos leads the level top at 3, and
        // Lobos the balance top with 250.
        assertTrue(out.contains("papi: Lobos|Miembro|true|Lobos|1|250.00|2|3|Alice|Osos|3|Lobos|Lobos"), out);
        // Without a clan the player values fall back to Sin clan and false, while clan-scoped
        // placeholders stay unresolved.
        assertTrue(out.contains("papi: Sin clan|false|Sin clan|%clanes_clan_name%|%clanes_clan_level%"), out);
    }
}
