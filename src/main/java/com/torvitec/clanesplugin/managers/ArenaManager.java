/*
 * Keeps war arenas in a map keyed by lower-cased name, filled from the war_arenas table at
 * construction and written back on each create, point change and delete. Each arena has four named
 * points (spawn1, spawn2, lobby, exit), and each point is stored as five columns that share that
 * prefix. A terrain snapshot records every block in a cube around a centre. It is held in memory
 * per arena and also written to arena_snapshots. Restore uses the memory copy first, falls back to
 * the table, and then reapplies the blocks on the server's main thread.
 */
package com.torvitec.clanesplugin.managers;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Arena;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

/**
 * Gestiona las arenas de guerra — creación, configuración de puntos de spawn,
 * y save/restore del terreno (bloque a bloque incluyendo state).
 *
 * El snapshot guarda todos los bloques en un radio dado alrededor
 * de un centro. Al restaurar, se colocan exactamente.
 */
public class ArenaManager {

    /**
     * Used only to reach the database manager, the logger and the scheduler.
     */
    private final ClanesPlugin plugin;
    /**
     * Keys are lower-case, which makes every lookup case-insensitive; each Arena keeps the name as
     * it was first given.
     */
    private final Map<String, Arena> arenas = new HashMap<>();

    // Snapshots en memoria para restauración rápida
    // Clave: nombre de la arena, Valor: lista de BlockSnapshot
    private final Map<String, List<BlockSnapshot>> snapshots = new HashMap<>();

    public ArenaManager(ClanesPlugin plugin) {
        this.plugin = plugin;
        // Loading runs inside the constructor, so the plugin's database manager must already be
        // usable when this object is built.
        loadArenas();
    }

    // ─────────────────────────────────────────────────────────
    // Clase interna — snapshot de un bloque
    // ─────────────────────────────────────────────────────────

    public static class BlockSnapshot {
        /**
         * These are integer block coordinates taken from the loop in saveSnapshot, not exact
         * positions.
         */
        public final int x, y, z;
        public final String worldName;
        public final String blockType;
        /**
         * Holds the text produced by BlockData.getAsString; restoreSnapshot parses it back with
         * Bukkit.createBlockData.
         */
        public final String blockData; // BlockData serializado

        public BlockSnapshot(int x, int y, int z, String worldName,
                             String blockType, String blockData) {
            this.x = x; this.y = y; this.z = z;
            this.worldName = worldName;
            this.blockType = blockType;
            this.blockData = blockData;
        }
    }

    // ─────────────────────────────────────────────────────────
    // Cargar arenas desde BD
    // ─────────────────────────────────────────────────────────

    private void loadArenas() {
        // SELECT * lets buildLocation read the prefixed columns of all four points from each row.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             Statement stmt  = conn.createStatement();
             ResultSet rs    = stmt.executeQuery("SELECT * FROM war_arenas")) {
            while (rs.next()) {
                String name  = rs.getString("name");
                String world = rs.getString("world");

                Arena arena = new Arena(name);

                // Reconstruir ubicaciones usando el objeto World
                World w = Bukkit.getWorld(world);
                // All four points share the row's single world; if that world is not loaded,
                // Bukkit.getWorld returns null and each point comes back null.
                arena.setSpawn1(buildLocation(w, rs, "spawn1"));
                arena.setSpawn2(buildLocation(w, rs, "spawn2"));
                arena.setLobby(buildLocation(w, rs,  "lobby"));
                arena.setExit(buildLocation(w, rs,   "exit"));

                // Putting the same lower-cased key again replaces the earlier arena, so the last
                // row with that key wins.
                arenas.put(name.toLowerCase(), arena);
            }
            plugin.getLogger().info("Arenas cargadas: " + arenas.size());
        } catch (SQLException e) {
            plugin.getLogger().severe("Error cargando arenas: " + e.getMessage());
        }
    }

    /**
     * Construye una Location a partir de un ResultSet con prefijo dado.
     * Devuelve null si el punto no está guardado o el mundo no existe.
     */
    private Location buildLocation(World world, ResultSet rs,
                                   String prefix) throws SQLException {
        // The x column is read first because wasNull reports only on the most recent read, so a
        // SQL NULL in prefix_x marks the whole point as unset.
        double x     = rs.getDouble(prefix + "_x");
        if (rs.wasNull()) return null;
        double y     = rs.getDouble(prefix + "_y");
        double z     = rs.getDouble(prefix + "_z");
        float  yaw   = rs.getFloat(prefix + "_yaw");
        float  pitch = rs.getFloat(prefix + "_pitch");
        // The world is checked after the columns are read, so a point in an unloaded world also
        // gives null rather than a Location with no world.
        if (world == null) return null;
        return new Location(world, x, y, z, yaw, pitch);
    }

    // ─────────────────────────────────────────────────────────
    // CRUD de arenas
    // ─────────────────────────────────────────────────────────

    public boolean createArena(String name) {
        // A case-insensitive duplicate check means "Norte" is refused when "norte" already exists.
        if (arenas.containsKey(name.toLowerCase())) return false;

        // Usamos el primer mundo disponible como referencia por defecto
        World w = Bukkit.getWorlds().get(0);
        // This world name is only a starting value; each later setPoint writes the world of the
        // point being set into the same column.
        String worldName = w.getName();

        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO war_arenas (name, world) VALUES (?, ?)")) {
            ps.setString(1, name);
            ps.setString(2, worldName);
            ps.executeUpdate();
            // The arena is cached only after the insert succeeds, and it starts with all four
            // points null.
            arenas.put(name.toLowerCase(), new Arena(name));
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error creando arena: " + e.getMessage());
            return false;
        }
    }

    /**
     * Like the other three setters, this one only passes its fixed column prefix to setPoint.
     */
    public boolean setSpawn1(String name, Location loc) {
        return setPoint(name, loc, "spawn1");
    }

    public boolean setSpawn2(String name, Location loc) {
        return setPoint(name, loc, "spawn2");
    }

    public boolean setLobby(String name, Location loc) {
        return setPoint(name, loc, "lobby");
    }

    public boolean setExit(String name, Location loc) {
        return setPoint(name, loc, "exit");
    }

    /**
     * The in-memory arena is updated before the database write, so on a SQL error this returns
     * false while the cached point keeps the new value.
     */
    private boolean setPoint(String name, Location loc, String prefix) {
        Arena arena = getArena(name);
        if (arena == null) return false;

        // An unrecognised prefix matches no case and changes nothing in memory; only the four
        // wrappers above call this method.
        switch (prefix) {
            case "spawn1": arena.setSpawn1(loc); break;
            case "spawn2": arena.setSpawn2(loc); break;
            case "lobby":  arena.setLobby(loc);  break;
            case "exit":   arena.setExit(loc);   break;
        }

        // The prefix is spliced into the column names, and the world column is overwritten on
        // every call. For example, setting lobby in world "a" after both spawns were set in "b"
        // makes all four points reload in "a".
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE war_arenas SET " +
                             prefix + "_x=?, " + prefix + "_y=?, " + prefix + "_z=?, " +
                             prefix + "_yaw=?, " + prefix + "_pitch=?, world=? " +
                             "WHERE name=?")) {
            ps.setDouble(1, loc.getX());
            ps.setDouble(2, loc.getY());
            ps.setDouble(3, loc.getZ());
            ps.setFloat (4, loc.getYaw());
            ps.setFloat (5, loc.getPitch());
            ps.setString(6, loc.getWorld().getName());
            // The name is bound as the caller gave it, not lower-cased, so the WHERE clause
            // matches on the stored spelling.
            ps.setString(7, name);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error seteando punto arena: " + e.getMessage());
            return false;
        }
    }

    // ─────────────────────────────────────────────────────────
    // Snapshot del terreno — save bloque a bloque
    // Guarda todos los bloques en un radio alrededor del centro
    // ─────────────────────────────────────────────────────────

    /**
     * Guarda el estado de todos los bloques en un radio cúbico
     * alrededor del centro.
     *
     * @param arenaName nombre de la arena
     * @param center    centro del cubo
     * @param radius    radio en bloques
     */
    public void saveSnapshot(String arenaName, Location center, int radius) {
        // Returns without saving or logging anything when there is no usable centre.
        if (center == null || center.getWorld() == null) return;

        World world = center.getWorld();
        List<BlockSnapshot> list = new ArrayList<>();

        int cx = center.getBlockX();
        int cy = center.getBlockY();
        int cz = center.getBlockZ();

        // The cube is 2r+1 blocks per side: radius 10 gives 21×21×21 = 9261 snapshots, radius 0
        // gives one, and a negative radius gives an empty list.
        for (int x = cx - radius; x <= cx + radius; x++) {
            for (int y = cy - radius; y <= cy + radius; y++) {
                for (int z = cz - radius; z <= cz + radius; z++) {
                    Block block = world.getBlockAt(x, y, z);
                    list.add(new BlockSnapshot(x, y, z,
                            world.getName(),
                            block.getType().name(),
                            block.getBlockData().getAsString()));
                }
            }
        }

        // Replaces any earlier in-memory snapshot for this arena, even when the new list is empty.
        snapshots.put(arenaName.toLowerCase(), list);

        // Guardar en BD también para persistencia
        saveSnapshotToDb(arenaName, list);

        plugin.getLogger().info("Snapshot guardado para '" + arenaName + "' — "
                + list.size() + " bloques.");
    }

    private void saveSnapshotToDb(String arenaName,
                                  List<BlockSnapshot> list) {
        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            // With auto-commit off, the delete and all inserts take effect together at the commit
            // below.
            conn.setAutoCommit(false); // una sola transacción para todos los bloques
            // Borrar snapshot anterior
            try (PreparedStatement del = conn.prepareStatement(
                    "DELETE FROM arena_snapshots WHERE arena_name=?")) {
                // The table is keyed by arenaName as given, while the memory map uses the
                // lower-cased form.
                del.setString(1, arenaName);
                del.executeUpdate();
            }
            // Insertar
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO arena_snapshots " +
                            "(arena_name, world, x, y, z, block_type, block_data) " +
                            "VALUES (?,?,?,?,?,?,?)")) {
                for (BlockSnapshot snap : list) {
                    ps.setString(1, arenaName);
                    ps.setString(2, snap.worldName);
                    ps.setInt   (3, snap.x);
                    ps.setInt   (4, snap.y);
                    ps.setInt   (5, snap.z);
                    ps.setString(6, snap.blockType);
                    ps.setString(7, snap.blockData);
                    // Rows are queued and sent in one executeBatch call, which saves a round trip
                    // per block on large cubes.
                    ps.addBatch();
                }
                ps.executeBatch();
            }
            conn.commit();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error guardando snapshot: " + e.getMessage());
        }
    }

    // ─────────────────────────────────────────────────────────
    // Restore del terreno — bloque a bloque
    // ─────────────────────────────────────────────────────────

    /**
     * Restaura el terreno de la arena al estado guardado.
     */
    public void restoreSnapshot(String arenaName) {
        // The memory copy is checked first because it skips a query that may return thousands of
        // rows.
        List<BlockSnapshot> list = snapshots.get(arenaName.toLowerCase());

        // Si no está en memoria cargar desde BD
        if (list == null || list.isEmpty()) {
            // An empty cached list also triggers the database read, so an empty snapshot never
            // blocks a stored one.
            list = loadSnapshotFromDb(arenaName);
        }

        // The fallback method returns an empty list rather than null when no rows are found or the
        // query fails.
        if (list == null || list.isEmpty()) {
            plugin.getLogger().warning("No hay snapshot para '" + arenaName + "'.");
            return;
        }

        // The lambda needs an effectively final reference, and list was reassigned above.
        final List<BlockSnapshot> finalList = list;
        // Ejecutar en el hilo principal para setBlockData
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Counts only blocks whose type and data were both applied without an exception.
            int restored = 0;
            for (BlockSnapshot snap : finalList) {
                World w = Bukkit.getWorld(snap.worldName);
                // A snapshot block whose world is not loaded is skipped and not counted.
                if (w == null) continue;
                Block block = w.getBlockAt(snap.x, snap.y, snap.z);
                try {
                    // valueOf throws for a material name the server does not know; the catch below
                    // then skips that block.
                    Material mat = Material.valueOf(snap.blockType);
                    // Physics is off both here and in setBlockData below, so neighbouring blocks
                    // do not react while the area is only partly rebuilt.
                    block.setType(mat, false); // false = no aplicar física
                    // When no data text is stored, the block keeps the default data of its
                    // material.
                    if (snap.blockData != null && !snap.blockData.isEmpty()) {
                        BlockData bd = Bukkit.createBlockData(snap.blockData);
                        block.setBlockData(bd, false);
                    }
                    restored++;
                } catch (Exception ignored) {
                    // Ignorar bloques problemáticos sin romper el proceso
                }
            }
            plugin.getLogger().info("Arena '" + arenaName + "' restaurada — "
                    + restored + " bloques.");
        });
    }

    /**
     * Never returns null: the result is empty when there are no rows or when the query fails.
     */
    private List<BlockSnapshot> loadSnapshotFromDb(String arenaName) {
        List<BlockSnapshot> list = new ArrayList<>();
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT * FROM arena_snapshots WHERE arena_name=?")) {
            ps.setString(1, arenaName);
            // No ORDER BY is given, so rows come back in whatever order the database chooses;
            // restore does not depend on order.
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                list.add(new BlockSnapshot(
                        rs.getInt("x"), rs.getInt("y"), rs.getInt("z"),
                        rs.getString("world"),
                        rs.getString("block_type"),
                        rs.getString("block_data")));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error cargando snapshot: " + e.getMessage());
        }
        return list;
    }

    // ─────────────────────────────────────────────────────────
    // Borrar arena
    // ─────────────────────────────────────────────────────────

    public boolean deleteArena(String name) {
        // Unknown arenas are refused before any database work.
        if (!arenas.containsKey(name.toLowerCase())) return false;
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM war_arenas WHERE name=?")) {
            ps.setString(1, name);
            ps.executeUpdate();
            arenas.remove(name.toLowerCase());
            // Drops only the cached snapshot; the DELETE above touches war_arenas alone.
            snapshots.remove(name.toLowerCase());
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error borrando arena: " + e.getMessage());
            return false;
        }
    }

    // ─────────────────────────────────────────────────────────
    // Getters
    // ─────────────────────────────────────────────────────────

    public Arena getArena(String name) {
        // A null name gives null, whereas the methods that call name.toLowerCase directly would
        // throw.
        if (name == null) return null;
        return arenas.get(name.toLowerCase());
    }

    /** Devuelve todas las arenas */
    public List<Arena> getAllArenas() {
        // Returns a copy, so changing the list does not change the map, although the Arena objects
        // themselves are shared.
        return new ArrayList<>(arenas.values());
    }

    /** Devuelve los nombres de todas las arenas */
    public List<String> getArenaNames() {
        // These are the lower-cased map keys, while getAvailableArenaNames returns each Arena's
        // own name.
        return new ArrayList<>(arenas.keySet());
    }

    /** Devuelve las arenas completas y libres */
    public List<String> getAvailableArenaNames() {
        List<String> list = new ArrayList<>();
        for (Arena a : arenas.values()) {
            // An arena is available only when all its points are configured and no match is using
            // it.
            if (a.isFullyConfigured() && !a.isInUse()) {
                list.add(a.getName());
            }
        }
        return list;
    }

    public boolean isReady(String name) {
        Arena a = getArena(name);
        // Uses the same rule as getAvailableArenaNames, and returns false for an unknown or null
        // name.
        return a != null && a.isFullyConfigured() && !a.isInUse();
    }

    public boolean exists(String name) {
        if (name == null) return false;
        return arenas.containsKey(name.toLowerCase());
    }

    // ─────────────────────────────────────────────────────────
    // Info de arena
    // ─────────────────────────────────────────────────────────

    public String getArenaInfo(String name) {
        Arena a = getArena(name);
        if (a == null) return null;

        // The text keeps raw & colour codes, unlike sendArenaList, so the caller must translate
        // them before showing it.
        StringBuilder sb = new StringBuilder();
        sb.append("&8─────────────────────\n");
        sb.append("&6Arena: &f").append(a.getName()).append("\n");
        sb.append("&7Spawn 1: ").append(formatLoc(a.getSpawn1())).append("\n");
        sb.append("&7Spawn 2: ").append(formatLoc(a.getSpawn2())).append("\n");
        sb.append("&7Lobby: ").append(formatLoc(a.getLobby())).append("\n");
        sb.append("&7Salida: ").append(formatLoc(a.getExit())).append("\n");
        // "In use" is checked first, so an arena that is in use shows that state whatever its
        // configuration.
        sb.append("&7Estado: ")
                .append(a.isInUse() ? "&cEn uso" : a.isFullyConfigured() ? "&aLista" : "&eIncompleta")
                .append("\n");
        sb.append("&8─────────────────────");
        return sb.toString();
    }

    private String formatLoc(Location loc) {
        // Unset points, stored as null by buildLocation, are shown as not configured.
        if (loc == null) return "&cNo configurado";
        // getBlockX and the others floor the coordinates, so x = -0.5 is shown as -1.
        return "&f" + loc.getBlockX() + "&7, &f" + loc.getBlockY()
                + "&7, &f" + loc.getBlockZ()
                + " &8(" + (loc.getWorld() != null ? loc.getWorld().getName() : "?") + ")";
    }

    // ─────────────────────────────────────────────────────────
    // Exists y lista
    // ─────────────────────────────────────────────────────────

    public boolean arenaExists(String name) { return exists(name); }

    public void sendArenaList(Player player) {
        // With no arenas, only the hint to create one is sent.
        if (arenas.isEmpty()) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    "&cNo hay arenas. Usa &f/clansarena create <nombre>"));
            return;
        }
        player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                "&8─────────────────────"));
        player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                "&6Arenas (&f" + arenas.size() + "&6):"));
        for (Arena a : arenas.values()) {
            // Uses the same precedence as getArenaInfo: in use first, then ready, then incomplete.
            String status = a.isInUse() ? "&c[EN USO]"
                    : a.isFullyConfigured() ? "&a[LISTA]"
                    : "&e[INCOMPLETA]";
            player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                    "  " + status + " &f" + a.getName()));
        }
        player.sendMessage(ChatColor.translateAlternateColorCodes('&',
                "&8─────────────────────"));
    }
}
