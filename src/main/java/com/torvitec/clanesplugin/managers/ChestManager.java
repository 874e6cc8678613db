/*
 * Stores each clan's shared chests in clan_chest_items, with one row per non-empty slot keyed by
 * clan id, chest number and slot index, and each item serialised as bytes. loadChest and saveChest
 * are used by the chest menu on the first open and on every close. logAction appends one history
 * row per deposit or withdrawal, and getChestLog reads the newest rows back as text. Each call
 * opens its own connection from the database manager, and every SQLException is logged rather than
 * thrown.
 */
package com.torvitec.clanesplugin.managers;

import com.torvitec.clanesplugin.ClanesPlugin;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

/**
 * Cofres compartidos del clan: contenido en clan_chest_items y
 * una línea por depósito o retiro en clan_chest_logs.
 */
public class ChestManager {

    private final ClanesPlugin plugin;
    /**
     * This size is used both for the chest inventories the menu creates and for the slot bounds
     * when loading and saving.
     */
    public static final int CHEST_SIZE = 27;

    public ChestManager(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    /** Número de cofres que tiene un clan según su nivel. */
    public int getAvailableChests(int level) {
        // The count is read from config key levels.chests-per-level.<level>; for example, level 3
        // reads levels.chests-per-level.3, and an unset level gives 1 chest.
        return plugin.getConfig().getInt("levels.chests-per-level." + level, 1);
    }

    public ItemStack[] loadChest(int clanId, int chestNumber) {
        // Slots with no row stay null, which the inventory shows as empty.
        ItemStack[] contents = new ItemStack[CHEST_SIZE];
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT slot, item FROM clan_chest_items WHERE clan_id = ? AND chest_number = ?")) {
            ps.setInt(1, clanId);
            ps.setInt(2, chestNumber);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                int slot = rs.getInt("slot");
                // Rows whose slot falls outside 0–26 are skipped, so stored data can never index
                // past the array.
                if (slot >= 0 && slot < CHEST_SIZE) contents[slot] = ItemStack.deserializeBytes(rs.getBytes("item"));
            }
        } catch (SQLException e) {
            // On a database error the partly filled or empty array is still returned, so the chest
            // opens with whatever was read.
            plugin.getLogger().severe("Error al cargar cofre: " + e.getMessage());
        }
        return contents;
    }

    public void saveChest(int clanId, int chestNumber, ItemStack[] contents) {
        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            conn.setAutoCommit(false); // borrar e insertar juntos: si falla, el cofre queda como estaba
            try (PreparedStatement del = conn.prepareStatement(
                    "DELETE FROM clan_chest_items WHERE clan_id = ? AND chest_number = ?")) {
                del.setInt(1, clanId);
                del.setInt(2, chestNumber);
                del.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO clan_chest_items (clan_id, chest_number, slot, item) VALUES (?,?,?,?)")) {
                // Only the first CHEST_SIZE entries are written, even if a longer array is passed
                // in.
                for (int slot = 0; slot < contents.length && slot < CHEST_SIZE; slot++) {
                    ItemStack item = contents[slot];
                    // Empty slots get no row; loadChest turns the missing rows back into nulls.
                    if (item == null || item.getType() == Material.AIR) continue;
                    ps.setInt(1, clanId);
                    ps.setInt(2, chestNumber);
                    ps.setInt(3, slot);
                    ps.setBytes(4, item.serializeAsBytes());
                    ps.addBatch();
                }
                // All slot inserts are sent as one batch inside the same transaction as the delete
                // above.
                ps.executeBatch();
            }
            // Nothing is visible to other connections until this commit, which runs only if the
            // delete and all inserts succeeded.
            conn.commit();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al guardar cofre: " + e.getMessage());
        }
    }

    /**
     * One row is written per call; the chest menu calls this once for each material with a
     * non-zero net change, passing a positive amount.
     */
    public void logAction(int clanId, int chestNumber, String playerName, String action, String item, int amount) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO clan_chest_logs (clan_id, chest_number, player_name, action, item, amount) VALUES (?,?,?,?,?,?)")) {
            ps.setInt(1, clanId);
            ps.setInt(2, chestNumber);
            ps.setString(3, playerName);
            ps.setString(4, action);
            ps.setString(5, item);
            ps.setInt(6, amount);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al registrar cofre: " + e.getMessage());
        }
    }

    /** Últimas líneas del historial de cofres, de la más antigua a la más nueva. */
    public String getChestLog(int clanId, int lines) {
        List<String> result = new ArrayList<>();
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT * FROM clan_chest_logs WHERE clan_id = ? ORDER BY id DESC LIMIT ?")) {
            ps.setInt(1, clanId);
            ps.setInt(2, lines);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add("[" + rs.getString("created_at") + "] " + rs.getString("player_name") + " "
                        + rs.getString("action") + " " + rs.getInt("amount") + "x " + rs.getString("item")
                        + " (Cofre #" + rs.getInt("chest_number") + ")");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al leer historial de cofres: " + e.getMessage());
        }
        // The rows are reversed from newest-first to oldest-first, so the last line printed is the
        // most recent.
        Collections.reverse(result);
        // If there are no rows, or the query failed, the result is an empty string.
        return String.join("\n", result);
    }
}
