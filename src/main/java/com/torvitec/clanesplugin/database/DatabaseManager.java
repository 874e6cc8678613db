/*
 * Opens connections to a SQLite file, clanes.db, in the plugin's data folder and creates its
 * tables. The constructor fixes the JDBC URL once from that folder's absolute path. initialize
 * must run before any query, because it creates the folder and runs each CREATE TABLE IF NOT
 * EXISTS statement in TABLES on one connection. Existing tables are never altered, so a column
 * added to a definition here will not appear in a database file that already has that table.
 */
package com.torvitec.clanesplugin.database;

import com.torvitec.clanesplugin.ClanesPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Base de datos SQLite en la carpeta del plugin (clanes.db).
 * Cada llamada a getConnection() abre una conexión nueva: quien la pide la cierra
 * (try-with-resources en todos los managers).
 */
public class DatabaseManager {

    private final ClanesPlugin plugin;
    private final String url;

    /**
     * SQLite constraints enforce these rules. A player can belong to only one clan, because
     * player_uuid is UNIQUE in clan_members. A player has at most one request per clan. A chunk
     * belongs to at most one clan, since the primary key is the world and the chunk coordinates.
     * Each clan has at most one clan_blocks row and one item per chest slot. Alliance uniqueness
     * covers only the ordered pair, so (1,2) and (2,1) can both exist. Flags such as pvp_mode are
     * stored as INTEGER.
     */
    private static final String[] TABLES = {
        "CREATE TABLE IF NOT EXISTS clans (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE, tag TEXT, " +
            "description TEXT, motd TEXT, level INTEGER NOT NULL DEFAULT 1, exp INTEGER NOT NULL DEFAULT 0, " +
            "balance REAL NOT NULL DEFAULT 0, pvp_mode INTEGER NOT NULL DEFAULT 1, leader_uuid TEXT NOT NULL)",
        "CREATE TABLE IF NOT EXISTS clan_members (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, clan_id INTEGER NOT NULL REFERENCES clans(id), " +
            "player_uuid TEXT NOT NULL UNIQUE, player_name TEXT, rank TEXT NOT NULL)",
        "CREATE TABLE IF NOT EXISTS clan_requests (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, clan_id INTEGER NOT NULL REFERENCES clans(id), " +
            "player_uuid TEXT NOT NULL, player_name TEXT, UNIQUE (clan_id, player_uuid))",
        "CREATE TABLE IF NOT EXISTS clan_alliances (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, clan_id_1 INTEGER NOT NULL REFERENCES clans(id), " +
            "clan_id_2 INTEGER NOT NULL REFERENCES clans(id), UNIQUE (clan_id_1, clan_id_2))",
        "CREATE TABLE IF NOT EXISTS clan_territory (" +
            "clan_id INTEGER NOT NULL REFERENCES clans(id), world TEXT NOT NULL, " +
            "chunk_x INTEGER NOT NULL, chunk_z INTEGER NOT NULL, PRIMARY KEY (world, chunk_x, chunk_z))",
        "CREATE TABLE IF NOT EXISTS clan_blocks (" +
            "clan_id INTEGER PRIMARY KEY REFERENCES clans(id), world TEXT, x INTEGER, y INTEGER, z INTEGER, " +
            "upgrade_level INTEGER NOT NULL DEFAULT 0, placed INTEGER NOT NULL DEFAULT 0, placed_at TIMESTAMP)",
        "CREATE TABLE IF NOT EXISTS clan_wars (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, clan_attacker_id INTEGER NOT NULL, clan_defender_id INTEGER NOT NULL, " +
            "arena_name TEXT, keep_inventory INTEGER, status TEXT, winner_clan_id INTEGER, mvp_player TEXT, " +
            "started_at TIMESTAMP, ended_at TIMESTAMP)",
        "CREATE TABLE IF NOT EXISTS war_arenas (" +
            "name TEXT PRIMARY KEY, world TEXT, " +
            "spawn1_x REAL, spawn1_y REAL, spawn1_z REAL, spawn1_yaw REAL, spawn1_pitch REAL, " +
            "spawn2_x REAL, spawn2_y REAL, spawn2_z REAL, spawn2_yaw REAL, spawn2_pitch REAL, " +
            "lobby_x REAL, lobby_y REAL, lobby_z REAL, lobby_yaw REAL, lobby_pitch REAL, " +
            "exit_x REAL, exit_y REAL, exit_z REAL, exit_yaw REAL, exit_pitch REAL)",
        "CREATE TABLE IF NOT EXISTS arena_snapshots (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, arena_name TEXT NOT NULL, world TEXT, " +
            "x INTEGER, y INTEGER, z INTEGER, block_type TEXT, block_data TEXT)",
        "CREATE TABLE IF NOT EXISTS clan_chest_items (" +
            "clan_id INTEGER NOT NULL REFERENCES clans(id), chest_number INTEGER NOT NULL, slot INTEGER NOT NULL, " +
            "item BLOB NOT NULL, PRIMARY KEY (clan_id, chest_number, slot))",
        "CREATE TABLE IF NOT EXISTS clan_chest_logs (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, clan_id INTEGER NOT NULL REFERENCES clans(id), " +
            "chest_number INTEGER NOT NULL, player_name TEXT, action TEXT, item TEXT, amount INTEGER, " +
            "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP)"
    };

    public DatabaseManager(ClanesPlugin plugin) {
        this.plugin = plugin;
        // The absolute path keeps the URL independent of the server's working directory.
        this.url = "jdbc:sqlite:" + new File(plugin.getDataFolder(), "clanes.db").getAbsolutePath();
    }

    public void initialize() {
        // SQLite needs the folder to exist before it can create the file. The result of mkdirs is
        // ignored, which matters because it is false when the folder already exists.
        plugin.getDataFolder().mkdirs();
        try (Connection conn = getConnection();
             Statement stmt = conn.createStatement()) {
            // Statements run in array order. Under JDBC's default auto-commit, each table is
            // committed on its own, so a failure partway leaves the earlier tables created.
            for (String sql : TABLES) stmt.execute(sql);
            plugin.getLogger().info("Base de datos SQLite lista.");
        } catch (SQLException e) {
            // The error is only logged, not rethrown, so callers of initialize cannot tell that
            // setup failed.
            plugin.getLogger().severe("Error al inicializar la base de datos: " + e.getMessage());
        }
    }

    public Connection getConnection() throws SQLException {
        // Throws SQLException if the file cannot be opened, and leaves handling to the caller.
        return DriverManager.getConnection(url);
    }

    public void close() {
        // This method only logs. No connection is held here, so nothing is closed, and connections
        // still open in callers are unaffected.
        plugin.getLogger().info("Base de datos cerrada.");
    }
}
