/*
 * Tracks clan experience and levels. addExp raises the level while each next threshold is met, up
 * to levels.max-level, announces each level gained, and saves EXP and level to the clans table.
 * Thresholds come from levels.exp-per-level.<n>, or n*500 if unset. The same thresholds drive the
 * remaining-EXP, percentage and progress-bar queries.
 */
package com.torvitec.clanesplugin.managers;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class LevelManager {

    private final ClanesPlugin plugin;

    public LevelManager(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    public void addExp(Clan clan, int amount) {
        if (clan == null) return;

        // EXP is a running total that is never reset on level-up, so thresholds are totals; a
        // negative amount lowers EXP, but the loop below can only raise the level.
        int currentExp   = clan.getExp() + amount;
        int currentLevel = clan.getLevel();
        int maxLevel     = plugin.getConfig().getInt("levels.max-level", 5);

        // Set before the loop so announcements and the single save see the new total; the save
        // runs even when no level is gained.
        clan.setExp(currentExp);

        // Recorre todos los niveles por si el clan sube más de uno a la vez
        while (currentLevel < maxLevel) {
            // With default thresholds, a clan at level 1 with 900 EXP that gains 700 has 1600. It
            // passes 1000 and 1500, reaching level 3 with two announcements, and stops at 2000.
            int expNeeded = getExpForLevel(currentLevel + 1);
            if (currentExp >= expNeeded) {
                currentLevel++;
                clan.setLevel(currentLevel);
                onLevelUp(clan, currentLevel);
            } else {
                break;
            }
        }

        // Guarda EXP y nivel en BD
        saveExpAndLevel(clan);
    }

    /**
     * The message is built once and sent only to members whose player is online, with msg1 as a
     * frame above and below; the member cap shown defaults to 10.
     */
    private void onLevelUp(Clan clan, int newLevel) {
        // Notifica a todos los miembros online
        String msg1 = "&8&m                              ";
        String msg2 = "  &6&l¡EL CLAN HA SUBIDO DE NIVEL!";
        String msg3 = "  &7Nuevo nivel: &6&l" + newLevel;
        String msg4 = "  &7Nuevos cofres: &f"
                + plugin.getChestManager().getAvailableChests(newLevel);
        String msg5 = "  &7Máx. miembros: &f"
                + plugin.getConfig().getInt("levels.max-members-per-level." + newLevel, 10);

        clan.getMembers().forEach(m -> {
            Player p = Bukkit.getPlayer(m.getPlayerUUID());
            if (p != null && p.isOnline()) {
                MessageUtils.send(p, msg1);
                MessageUtils.send(p, msg2);
                MessageUtils.send(p, msg3);
                MessageUtils.send(p, msg4);
                MessageUtils.send(p, msg5);
                MessageUtils.send(p, msg1);
            }
        });

        plugin.getLogManager().logEvent(clan.getName(),
                "¡El clan ha subido al nivel " + newLevel + "!");
    }

    /**
     * A missing key reads as -1 and falls back to level * 500, so level 3 needs 1500; an explicit
     * -1 in config also falls back.
     */
    public int getExpForLevel(int level) {
        int val = plugin.getConfig().getInt("levels.exp-per-level." + level, -1);
        if (val == -1) return level * 500;
        return val;
    }

    /**
     * At level 2 with 1200 EXP this gives 1500 - 1200 = 300; at max level it gives 0.
     */
    public int getExpToNextLevel(Clan clan) {
        int maxLevel = plugin.getConfig().getInt("levels.max-level", 5);
        if (clan.getLevel() >= maxLevel) return 0;
        return getExpForLevel(clan.getLevel() + 1) - clan.getExp();
    }

    /**
     * Devuelve el progreso de EXP hacia el siguiente nivel como porcentaje (0.0 - 100.0).
     */
    public double getLevelProgress(Clan clan) {
        int maxLevel = plugin.getConfig().getInt("levels.max-level", 5);
        if (clan.getLevel() >= maxLevel) return 100.0;

        // Level 1 counts from 0. At level 2 with 1200 EXP: 1200 - 1000 = 200 of 1500 - 1000 = 500
        // gives 40.0.
        int expThisLevel  = clan.getLevel() > 1 ? getExpForLevel(clan.getLevel()) : 0;
        int expNextLevel  = getExpForLevel(clan.getLevel() + 1);
        int expInCurrentLevel = clan.getExp() - expThisLevel;
        int expNeeded     = expNextLevel - expThisLevel;

        // Avoids dividing by zero or a negative span when configured thresholds do not increase.
        if (expNeeded <= 0) return 100.0;
        if (expInCurrentLevel <= 0) return 0.0;

        double progress = (double) expInCurrentLevel / expNeeded * 100.0;
        return Math.min(progress, 100.0);
    }

    /**
     * Devuelve la barra de progreso de EXP de 10 bloques con el porcentaje.
     */
    public String getProgressBar(Clan clan) {
        double progress = getLevelProgress(clan);
        // Truncates to whole blocks, so 47.5 fills 4 of 10 and 100 fills all.
        int filled = (int) (progress / 10);

        StringBuilder bar = new StringBuilder("&8[");
        for (int i = 0; i < 10; i++) {
            bar.append(i < filled ? "&a█" : "&7█");
        }
        bar.append("&8] &f").append(String.format("%.1f", progress)).append("%");
        return bar.toString();
    }

    /**
     * A SQL failure is only logged; the clan object keeps the new values in memory.
     */
    private void saveExpAndLevel(Clan clan) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE clans SET exp = ?, level = ? WHERE id = ?")) {
            ps.setInt(1, clan.getExp());
            ps.setInt(2, clan.getLevel());
            ps.setInt(3, clan.getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al guardar EXP/Nivel: " + e.getMessage());
        }
    }
}
