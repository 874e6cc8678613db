/*
 * Keeps two in-memory caches that mirror SQLite tables: chunk ownership keyed by world and chunk
 * coordinates, and one beacon record per clan id. The constructor fills both from the database.
 * Each mutating method runs its SQL first and updates the cache after the statement returns; a
 * SQLException is logged and skips the remaining cache changes. Placing a beacon stores its block
 * coordinates and claims chunks around it according to its upgrade level, upgrading charges the
 * clan and re-claims at the new level, and breaking clears the coordinates and releases all
 * territory. The getters read only the caches or the config, never the database.
 */
package com.torvitec.clanesplugin.managers;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;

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
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class TerritoryManager {

    /**
     * Source of database connections, config values, the clan manager and the event log used by
     * every method here.
     */
    private final ClanesPlugin plugin;

    // Caché de territorios: key = "world,x,z"
    private final Map<String, Integer> claimedChunks = new HashMap<>();

    // Caché de beacons: clanId -> ClanBlockData
    private final Map<Integer, ClanBlockData> clanBlocks = new HashMap<>();

    /**
     * Territory is loaded before beacon data. Both loads log and swallow their SQL errors, so
     * construction always completes, possibly with partially filled caches.
     */
    public TerritoryManager(ClanesPlugin plugin) {
        this.plugin = plugin;
        loadTerritory();
        loadClanBlocks();
    }

    // ── Clase interna para guardar datos del bloque ───────────────
    public static class ClanBlockData {
        /**
         * Mutable mirror of one clan_blocks row, changed in place by breakBlock and upgradeBlock.
         * While the beacon is not placed, world is null and x, y and z are 0.
         */
        public int clanId;
        public String world;
        public int x, y, z;
        public int upgradeLevel;
        /**
         * Read from an integer column in which 1 means placed and any other value means not
         * placed.
         */
        public boolean placed;

        public ClanBlockData(int clanId, String world, int x, int y, int z,
                             int upgradeLevel, boolean placed) {
            this.clanId = clanId;
            this.world = world;
            this.x = x;
            this.y = y;
            this.z = z;
            this.upgradeLevel = upgradeLevel;
            this.placed = placed;
        }

        /**
         * Returns null for an unplaced beacon (world is null) or when the named world is not
         * loaded. The int block coordinates become the block's corner, not its centre.
         */
        public Location getLocation() {
            if (world == null) return null;
            World w = Bukkit.getWorld(world);
            if (w == null) return null;
            return new Location(w, x, y, z);
        }
    }

    // ── Cargar desde SQLite ───────────────────────────────────────
    private void loadTerritory() {
        // Each row becomes a "world,x,z" key. If two rows share a key, the later row's clan wins.
        // Rows read before an exception stay cached.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM clan_territory")) {
            while (rs.next()) {
                int clanId = rs.getInt("clan_id");
                String world = rs.getString("world");
                int cx = rs.getInt("chunk_x");
                int cz = rs.getInt("chunk_z");
                claimedChunks.put(getKey(world, cx, cz), clanId);
            }
            plugin.getLogger().info("Territorio cargado: " + claimedChunks.size() + " chunks.");
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al cargar territorio: " + e.getMessage());
        }
    }

    private void loadClanBlocks() {
        // JDBC getInt returns 0 for SQL NULL and getString returns null, so an unplaced row, whose
        // coordinates are NULL, loads as world null at 0,0,0.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM clan_blocks")) {
            while (rs.next()) {
                int clanId = rs.getInt("clan_id");
                String world = rs.getString("world");
                int x = rs.getInt("x");
                int y = rs.getInt("y");
                int z = rs.getInt("z");
                int upgrade = rs.getInt("upgrade_level");
                boolean placed = rs.getInt("placed") == 1;
                clanBlocks.put(clanId, new ClanBlockData(clanId, world, x, y, z, upgrade, placed));
            }
            plugin.getLogger().info("Clan blocks cargados: " + clanBlocks.size());
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al cargar clan blocks: " + e.getMessage());
        }
    }

    // ── Crear beacon como ITEM ────────────────────────────────────
    public ItemStack createBeaconItem(String clanName) {
        // isBeaconItem recognises the item only by the "Beacon del Clan" text in this display
        // name, so that text must stay in step with the check there. The § codes are Minecraft
        // colour and format codes.
        ItemStack item = new ItemStack(Material.BEACON);
        ItemMeta meta = item.getItemMeta();
        // If no meta is available, a plain beacon is returned, and isBeaconItem rejects it.
        if (meta != null) {
            meta.setDisplayName("§6§lBeacon del Clan §f" + clanName);
            List<String> lore = new ArrayList<>();
            lore.add("§7Pertenece al clan: §f" + clanName);
            lore.add("§7Colócalo para reclamar");
            lore.add("§7territorio para tu clan.");
            lore.add("§8Solo el líder o co-líder");
            lore.add("§8puede colocarlo o romperlo.");
            meta.setLore(lore);
            item.setItemMeta(meta);
        }
        return item;
    }

    // ── Verificar si un ItemStack es el beacon de un clan ────────
    public boolean isBeaconItem(ItemStack item) {
        // Checks run cheapest first: type, then meta presence, then the name text. Any beacon
        // whose name contains the phrase passes, whichever clan it names.
        if (item == null || item.getType() != Material.BEACON) return false;
        if (!item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.hasDisplayName()
                && meta.getDisplayName().contains("Beacon del Clan");
    }

    // ── Registrar creación del beacon en la DB (sin colocarlo aún) ─
    public void createBlockEntry(int clanId) {
        // INSERT OR IGNORE leaves an existing row untouched, including a placed one with
        // coordinates. The upsert in placeBlock shows clan_id is unique, and the cache is filled
        // only when empty, to match that ignore.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT OR IGNORE INTO clan_blocks " +
                             "(clan_id, upgrade_level, placed) VALUES (?, 0, 0)"
             )) {
            ps.setInt(1, clanId);
            ps.executeUpdate();
            // Cargar en caché como no colocado
            if (!clanBlocks.containsKey(clanId)) {
                // A placeholder that is not placed: no world and level 0.
                clanBlocks.put(clanId, new ClanBlockData(clanId, null, 0, 0, 0, 0, false));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al crear block entry: " + e.getMessage());
        }
    }

    // ── Colocar beacon en la ubicación ────────────────────────────
    public PlaceResult placeBlock(int clanId, Location location) {
        // Verificar si ya tiene uno colocado
        ClanBlockData existing = clanBlocks.get(clanId);
        // Decided from the cache alone. An entry that is not placed, or no entry at all, may
        // continue.
        if (existing != null && existing.placed) {
            return PlaceResult.ALREADY_PLACED;
        }

        // Obtener chunk de destino
        Chunk chunk = location.getChunk();
        // Only the beacon's own chunk is checked here. Surrounding chunks held by other clans are
        // skipped later in claimChunksAround.
        Integer owner = getChunkOwner(chunk);
        // owner is an Integer, so != against the int clanId unboxes it and compares values, not
        // references.
        if (owner != null && owner != clanId) {
            return PlaceResult.CHUNK_TAKEN;
        }

        int bx = location.getBlockX();
        int by = location.getBlockY();
        int bz = location.getBlockZ();
        String world = location.getWorld().getName();

        // Keeps the level when a beacon is re-placed after being broken. A clan with no cache
        // entry starts at 0.
        int upgradeLevel = existing != null ? existing.upgradeLevel : 0;

        // Upsert keyed on clan_id. On conflict, upgrade_level is not in the SET list, so the
        // stored level is kept and parameter 6 only matters for a new row. For example, a broken
        // level-2 beacon placed again keeps level 2.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO clan_blocks (clan_id, world, x, y, z, upgrade_level, placed, placed_at) " +
                             "VALUES (?,?,?,?,?,?,1,CURRENT_TIMESTAMP) " +
                             "ON CONFLICT(clan_id) DO UPDATE SET " +
                             "world=excluded.world, x=excluded.x, y=excluded.y, z=excluded.z, " +
                             "placed=1, placed_at=CURRENT_TIMESTAMP"
             )) {
            ps.setInt(1, clanId);
            ps.setString(2, world);
            ps.setInt(3, bx);
            ps.setInt(4, by);
            ps.setInt(5, bz);
            ps.setInt(6, upgradeLevel);
            ps.executeUpdate();

            // Actualizar caché
            ClanBlockData data = new ClanBlockData(clanId, world, bx, by, bz, upgradeLevel, true);
            // Replaces the cached object, so references obtained earlier from getClanBlock no
            // longer track this clan.
            clanBlocks.put(clanId, data);

            // Reclamar territorio alrededor
            claimChunksAround(clanId, location, upgradeLevel);

            // Log
            Clan clan = plugin.getClanManager().getClanById(clanId);
            // Logging is skipped when the clan manager has no such clan; the placement still
            // succeeds.
            if (clan != null) {
                plugin.getLogManager().logEvent(clan.getName(),
                        "Beacon colocado en " + world + " " + bx + "," + by + "," + bz);
            }
            // Reported even if some or all chunk claims failed, because claimChunksAround only
            // logs its errors.
            return PlaceResult.SUCCESS;

        } catch (SQLException e) {
            plugin.getLogger().severe("Error al colocar beacon: " + e.getMessage());
            return PlaceResult.ERROR;
        }
    }

    // ── Romper beacon (por dueño) ─────────────────────────────────
    public BreakResult breakBlock(int clanId, Location location) {
        // A missing entry and an unplaced one both give NOT_PLACED.
        ClanBlockData data = clanBlocks.get(clanId);
        if (data == null || !data.placed) return BreakResult.NOT_PLACED;

        // Verificar que sea este beacon
        int bx = location.getBlockX();
        int by = location.getBlockY();
        int bz = location.getBlockZ();
        // Avoids a NullPointerException when the location carries no world.
        String world = location.getWorld() != null ? location.getWorld().getName() : "";

        // All three coordinates and the world must match the stored beacon. Breaking any other
        // block gives NOT_THIS_BLOCK.
        if (data.x != bx || data.y != by || data.z != bz || !world.equals(data.world)) {
            return BreakResult.NOT_THIS_BLOCK;
        }

        // Coordinates become NULL but upgrade_level is kept, which is what lets placeBlock reuse
        // the level later.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE clan_blocks SET placed=0, world=NULL, x=NULL, y=NULL, z=NULL WHERE clan_id=?"
             )) {
            ps.setInt(1, clanId);
            ps.executeUpdate();

            // Actualizar caché
            data.placed = false;
            // Same shape loadClanBlocks produces from NULL columns, so the cache looks as it would
            // after a restart.
            data.world = null;
            data.x = 0;
            data.y = 0;
            data.z = 0;

            // Liberar todo el territorio
            unclaimAll(clanId);

            // Territory is already released at this point. A missing clan only skips the log
            // entry.
            Clan clan = plugin.getClanManager().getClanById(clanId);
            if (clan != null)
                plugin.getLogManager().logEvent(clan.getName(), "Beacon roto — territorio liberado.");

            return BreakResult.SUCCESS;

        } catch (SQLException e) {
            plugin.getLogger().severe("Error al romper beacon: " + e.getMessage());
            return BreakResult.ERROR;
        }
    }

    // ── Mejorar el beacon ─────────────────────────────────────────
    public UpgradeResult upgradeBlock(int clanId) {
        // Recargar desde DB para evitar caché desactualizado
        reloadClanBlock(clanId);

        // Read after the reload. If the reload found no row or failed, whatever was cached before,
        // possibly null, is used.
        ClanBlockData data = clanBlocks.get(clanId);

        // Diagnostic trace. The "[BEACON]" lines below follow each decision in order.
        plugin.getLogger().info("[BEACON] upgradeBlock clanId=" + clanId + " data=" + (data == null ? "NULL" : "placed=" + data.placed + " level=" + data.upgradeLevel));

        // NO_BLOCK means no record at all; NOT_PLACED means a record exists but the beacon is not
        // in the world.
        if (data == null) return UpgradeResult.NO_BLOCK;
        if (!data.placed) return UpgradeResult.NOT_PLACED;

        int maxLevel = getMaxLevelFromConfig();
        plugin.getLogger().info("[BEACON] maxLevel=" + maxLevel + " currentLevel=" + data.upgradeLevel);

        // With upgrade keys 0 to 3 in the config, maxLevel is 3, so a level-3 beacon gets
        // MAX_LEVEL.
        if (data.upgradeLevel >= maxLevel) return UpgradeResult.MAX_LEVEL;

        int nextLevel = data.upgradeLevel + 1;
        // Costs come from the next level's config keys and default to 0, so a level with no cost
        // keys is free.
        double cost = plugin.getConfig().getDouble("clan-block.upgrades." + nextLevel + ".cost-money", 0);
        int expCost = plugin.getConfig().getInt("clan-block.upgrades." + nextLevel + ".cost-exp", 0);

        plugin.getLogger().info("[BEACON] nextLevel=" + nextLevel + " cost=" + cost + " expCost=" + expCost);

        Clan clan = plugin.getClanManager().getClanById(clanId);
        // Returns before any write or charge.
        if (clan == null) { plugin.getLogger().severe("[BEACON] Clan NULL!"); return UpgradeResult.ERROR; }

        plugin.getLogger().info("[BEACON] balance=" + clan.getBalance() + " exp=" + clan.getExp());

        // Money is checked before exp, so a clan short of both gets NO_MONEY.
        if (clan.getBalance() < cost) {
            plugin.getLogger().info("[BEACON] NO_MONEY");
            return UpgradeResult.NO_MONEY;
        }
        if (clan.getExp() < expCost) {
            plugin.getLogger().info("[BEACON] NO_EXP");
            return UpgradeResult.NO_EXP;
        }

        // The level is written before the clan is charged. The row count is only logged, so the
        // charges and cache update go ahead even when no row matched.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE clan_blocks SET upgrade_level=? WHERE clan_id=?"
             )) {
            ps.setInt(1, nextLevel);
            ps.setInt(2, clanId);
            int rows = ps.executeUpdate();
            plugin.getLogger().info("[BEACON] DB rows updated=" + rows);
            plugin.getClanManager().removeBalance(clanId, cost);
            plugin.getClanManager().removeExp(clanId, expCost);
            // The cached object here is the one reloadClanBlock just stored.
            data.upgradeLevel = nextLevel;

            Location loc = data.getLocation();
            plugin.getLogger().info("[BEACON] loc=" + (loc == null ? "NULL" : loc.toString()));

            // If the world isn't loaded, the level still rises but the territory keeps its old
            // shape.
            if (loc != null) {
                // Liberar territorio actual y reclamar con el nuevo radio
                unclaimAll(clanId);
                claimChunksAround(clanId, loc, nextLevel);
            }

            plugin.getLogManager().logEvent(clan.getName(),
                    "Beacon mejorado a nivel " + nextLevel + " por $" + cost + " y " + expCost + " EXP.");

            plugin.getLogger().info("[BEACON] SUCCESS nivel=" + nextLevel);
            return UpgradeResult.SUCCESS;

        } catch (SQLException e) {
            plugin.getLogger().severe("[BEACON] Error SQL: " + e.getMessage());
            return UpgradeResult.ERROR;
        }
    }

    // ── Obtener nivel máximo desde config ─────────────────────────
    public int getMaxLevelFromConfig() {
        // Scans levels from 0 upward and stops at the first missing one, up to 20. Keys 0, 1, 2
        // and 4 give 2. A config without key 0 gives 0.
        int maxLevel = 0;
        for (int i = 0; i <= 20; i++) {
            if (plugin.getConfig().contains("clan-block.upgrades." + i)) {
                maxLevel = i;
            } else {
                break;
            }
        }
        return maxLevel;
    }

    // ── Recargar un clan block específico desde la DB ─────────────
    private void reloadClanBlock(int clanId) {
        // Replaces the cached object rather than updating it, so callers must fetch it again
        // afterwards, as upgradeBlock does. The ResultSet is closed with its statement.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT * FROM clan_blocks WHERE clan_id=?"
             )) {
            ps.setInt(1, clanId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String world = rs.getString("world");
                int x = rs.getInt("x");
                int y = rs.getInt("y");
                int z = rs.getInt("z");
                int upgrade = rs.getInt("upgrade_level");
                boolean placed = rs.getInt("placed") == 1;
                clanBlocks.put(clanId, new ClanBlockData(clanId, world, x, y, z, upgrade, placed));
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al recargar clan block: " + e.getMessage());
        }
    }

    // ── Reclamar chunks alrededor según nivel ─────────────────────
    private void claimChunksAround(int clanId, Location center, int upgradeLevel) {
        // Defaults to 1 when the level has no radius key. Level 0 ignores the radius.
        int radius = plugin.getConfig().getInt("clan-block.upgrades." + upgradeLevel + ".chunks-radius", 1);
        World world = center.getWorld();
        if (world == null) return;

        int centerCx = center.getChunk().getX();
        int centerCz = center.getChunk().getZ();

        List<int[]> toInsert = new ArrayList<>();

        // Level 0 always claims three chunks in a row along X: the centre and its two X
        // neighbours.
        if (upgradeLevel == 0) {
            // Nivel 0: chunk central y sus vecinos en X (total 3)
            toInsert.add(new int[]{centerCx, centerCz});
            toInsert.add(new int[]{centerCx + 1, centerCz});
            toInsert.add(new int[]{centerCx - 1, centerCz});
        } else {
            // Niveles superiores: cuadrado de lado 2*(radius/2)+1 chunks
            int half = radius / 2;
            // The square has side 2*(radius/2)+1. Radius 3 gives half 1 and 9 chunks, radius 5
            // gives 25, radius 1 claims only the centre, and radius 4 gives the same 5x5 as radius
            // 5.
            for (int dx = -half; dx <= half; dx++) {
                for (int dz = -half; dz <= half; dz++) {
                    toInsert.add(new int[]{centerCx + dx, centerCz + dz});
                }
            }
        }

        // One connection serves every insert. An exception stops the loop, and chunks inserted
        // before it stay claimed.
        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            for (int[] c : toInsert) {
                int cx = c[0];
                int cz = c[1];
                String key = getKey(world.getName(), cx, cz);

                // Verificar que no sea de otro clan
                if (claimedChunks.containsKey(key) && claimedChunks.get(key) != clanId) continue;

                // A chunk held by another clan is skipped silently. OR IGNORE makes a repeated
                // claim of a chunk the clan already holds a no-op.
                try (PreparedStatement ps = conn.prepareStatement(
                        "INSERT OR IGNORE INTO clan_territory (clan_id, world, chunk_x, chunk_z) VALUES (?,?,?,?)"
                )) {
                    ps.setInt(1, clanId);
                    ps.setString(2, world.getName());
                    ps.setInt(3, cx);
                    ps.setInt(4, cz);
                    ps.executeUpdate();
                }
                // The cache records ownership even when the insert was ignored.
                claimedChunks.put(key, clanId);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al reclamar chunks: " + e.getMessage());
        }
    }

    // ── Liberar todo el territorio de un clan ─────────────────────
    public void unclaimAll(int clanId) {
        // Deletes the rows first, then drops every cache entry whose value unboxes to this clan
        // id.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM clan_territory WHERE clan_id=?"
             )) {
            ps.setInt(1, clanId);
            ps.executeUpdate();
            claimedChunks.entrySet().removeIf(e -> e.getValue() == clanId);
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al liberar territorio: " + e.getMessage());
        }
    }

    // ── Borrar clan block completamente ───────────────────────────
    public void deleteClanBlock(int clanId) {
        // The clan_blocks row and cache entry go first, then territory. unclaimAll runs while this
        // connection is still open.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM clan_blocks WHERE clan_id=?"
             )) {
            ps.setInt(1, clanId);
            ps.executeUpdate();
            clanBlocks.remove(clanId);
            unclaimAll(clanId);
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al borrar clan block: " + e.getMessage());
        }
    }

    // ── Getters ───────────────────────────────────────────────────

    public Integer getChunkOwner(Chunk chunk) {
        // Constant-time lookup by key. Null means unclaimed.
        return claimedChunks.get(getKey(chunk.getWorld().getName(), chunk.getX(), chunk.getZ()));
    }

    /**
     * Resolves the owner through the chunk that contains the location.
     */
    public Integer getLocationOwner(Location location) {
        return getChunkOwner(location.getChunk());
    }

    /**
     * True for a chunk claimed by any clan.
     */
    public boolean isClaimed(Chunk chunk) {
        return claimedChunks.containsKey(getKey(chunk.getWorld().getName(), chunk.getX(), chunk.getZ()));
    }

    /**
     * A null owner is checked before unboxing, which would otherwise throw.
     */
    public boolean isOwnedBy(Chunk chunk, int clanId) {
        Integer owner = getChunkOwner(chunk);
        return owner != null && owner == clanId;
    }

    /**
     * Scans every claimed chunk, so the cost grows with the total territory of all clans.
     */
    public int getChunkCount(int clanId) {
        return (int) claimedChunks.values().stream().filter(id -> id == clanId).count();
    }

    /**
     * Read from the config per clan level, defaulting to 5. The claiming code in this class does
     * not consult it.
     */
    public int getMaxChunks(int clanLevel) {
        return plugin.getConfig().getInt("territory.max-chunks-per-level." + clanLevel, 5);
    }

    /**
     * Returns the live cached object. Changing its fields changes the cache without touching the
     * database.
     */
    public ClanBlockData getClanBlock(int clanId) {
        return clanBlocks.get(clanId);
    }

    /**
     * Also true for an unplaced beacon created by createBlockEntry.
     */
    public boolean hasBlock(int clanId) {
        return clanBlocks.containsKey(clanId);
    }

    /**
     * False both when the clan has no entry and when its beacon is not placed.
     */
    public boolean isBlockPlaced(int clanId) {
        ClanBlockData d = clanBlocks.get(clanId);
        return d != null && d.placed;
    }

    /**
     * Returns 0 both for no entry and for a real level 0.
     */
    public int getUpgradeLevel(int clanId) {
        ClanBlockData d = clanBlocks.get(clanId);
        return d != null ? d.upgradeLevel : 0;
    }

    /**
     * Yields at most one name, "beacon", and only while placed.
     */
    public List<String> getClaimNames(int clanId) {
        List<String> names = new ArrayList<>();
        ClanBlockData data = clanBlocks.get(clanId);
        if (data != null && data.placed) names.add("beacon");
        return names;
    }

    /**
     * claimName is not read. Any name returns the placed beacon's location, or null.
     */
    public Location getClaimLocation(int clanId, String claimName) {
        ClanBlockData data = clanBlocks.get(clanId);
        if (data != null && data.placed) return data.getLocation();
        return null;
    }

    /**
     * Linear scan over all beacons, using the same matching rule as getBeaconOwner.
     */
    public boolean isBeaconLocation(Location location) {
        int bx = location.getBlockX();
        int by = location.getBlockY();
        int bz = location.getBlockZ();
        String world = location.getWorld().getName();

        for (ClanBlockData data : clanBlocks.values()) {
            if (data.placed
                    && world.equals(data.world)
                    && data.x == bx
                    && data.y == by
                    && data.z == bz) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first placed beacon at exactly this block, or null.
     */
    public Integer getBeaconOwner(Location location) {
        int bx = location.getBlockX();
        int by = location.getBlockY();
        int bz = location.getBlockZ();
        String world = location.getWorld().getName();

        for (ClanBlockData data : clanBlocks.values()) {
            if (data.placed
                    && world.equals(data.world)
                    && data.x == bx
                    && data.y == by
                    && data.z == bz) {
                return data.clanId;
            }
        }
        return null;
    }

    /**
     * Rebuilds coordinates from the key's three parts and returns the chunk centre at y 64. Chunk
     * 2,-3 gives x 40 and z -40. Chunks in unloaded worlds are omitted.
     */
    public Map<String, Location> getClanClaims(int clanId) {
        Map<String, Location> result = new HashMap<>();
        claimedChunks.forEach((key, id) -> {
            if (id == clanId) {
                String[] parts = key.split(",");
                World w = Bukkit.getWorld(parts[0]);
                if (w != null) {
                    int cx = Integer.parseInt(parts[1]);
                    int cz = Integer.parseInt(parts[2]);
                    result.put(key, new Location(w, cx * 16 + 8, 64, cz * 16 + 8));
                }
            }
        });
        return result;
    }

    /**
     * The single key format shared by loading, claiming and every lookup. All of them must build
     * keys through here to match.
     */
    private String getKey(String world, int x, int z) {
        return world + "," + x + "," + z;
    }

    // ── Enums de resultado ────────────────────────────────────────
    public enum PlaceResult {
        /**
         * Outcome of placeBlock. CHUNK_TAKEN refers only to the beacon's own chunk.
         */
        SUCCESS, ALREADY_PLACED, CHUNK_TAKEN, ERROR
    }

    public enum BreakResult {
        /**
         * Outcome of breakBlock.
         */
        SUCCESS, NOT_PLACED, NOT_THIS_BLOCK, ERROR
    }

    public enum UpgradeResult {
        /**
         * Outcome of upgradeBlock, in the order its checks run after NO_BLOCK.
         */
        SUCCESS, NO_BLOCK, NOT_PLACED, MAX_LEVEL, NO_MONEY, NO_EXP, ERROR
    }
}
