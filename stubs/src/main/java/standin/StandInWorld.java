// Stand-in for a Paper world (org.bukkit.World, Block, Chunk, BlockData): sparse blocks, entities and game rules.
package standin;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.*;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps non-air block data sparsely under packed coordinates, along with spawned entities and game
 * rules, and writes blocks to a text file and reads them back; unlike Paper, nothing is generated
 * or simulated.
 */
public class StandInWorld implements World {
    final StandInServer server;
    private final String name;
    private final Map<Long, BlockData> blocks = new HashMap<>(); // no entry = AIR
    final List<Entity> entities = new ArrayList<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private final Location spawn = new Location(this, 0.5, 64, 0.5);

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    BlockData data(int x, int y, int z) {
        BlockData d = blocks.get(key(x, y, z));
        return d != null ? d : Data.AIR;
    }

    void put(int x, int y, int z, BlockData d) {
        if (d.getMaterial().isAir()) blocks.remove(key(x, y, z));
        else blocks.put(key(x, y, z), d);
    }

    /** Blocks are kept between runs as lines "x y z data", like a server saves its world. */
    void save(File file) {
        file.getParentFile().mkdirs();
        try (PrintWriter w = new PrintWriter(file, "UTF-8")) {
            blocks.forEach((k, d) -> w.println((k >> 38) + " " + (k << 52 >> 52) + " " + (k << 26 >> 38) + " " + d.getAsString()));
        } catch (IOException e) {
            server.out.println("  cannot save the world: " + e.getMessage());
        }
    }

    void load(File file) {
        if (!file.exists()) return;
        try {
            for (String line : Files.readAllLines(file.toPath())) {
                String[] w = line.split(" ");
                put(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2]), Data.parse(w[3]));
            }
        } catch (IOException e) {
            server.out.println("  cannot load the world: " + e.getMessage());
        }
    }

    @Override public String getName() { return name; }
    @Override public Block getBlockAt(int x, int y, int z) { return new BlockAt(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    @Override public Chunk getChunkAt(int x, int z) { return new ChunkAt(this, x, z); }
    @Override public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }
    /**
     * Always a fixed point at 0.5, 64, 0.5, where Paper returns the world's stored spawn.
     */
    @Override public Location getSpawnLocation() { return spawn.clone(); }

    @Override public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the given location, while Paper adds a small random offset.
        StandInEntity.Drop drop = new StandInEntity.Drop(location, item.clone());
        entities.add(drop);
        return drop;
    }

    /** ARMOR_STAND gives an ArmorStand, ZOMBIE..SPIDER a Monster, TNT a plain entity. */
    @Override public Entity spawnEntity(Location location, EntityType type) {
        StandInEntity e = switch (type) {
            case ARMOR_STAND -> new StandInEntity.Stand(location);
            case ZOMBIE, SKELETON, CREEPER, SPIDER -> new StandInEntity.Mob(type, location);
            case TNT -> new StandInEntity(type, UUID.randomUUID(), location);
            // Any other type throws here, while Paper can spawn many more entity types.
            default -> throw new IllegalArgumentException("Cannot spawn " + type);
        };
        entities.add(e);
        return e;
    }

    @Override public <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule, value);
        return true;
    }

    @SuppressWarnings("unchecked")
    @Override public <T> T getGameRuleValue(GameRule<T> rule) { return (T) rules.getOrDefault(rule, rule.defaultValue()); }

    @Override public String toString() { return "StandInWorld{" + name + "}"; }

    /** A block position; reads and writes go to the world's map. */
    record BlockAt(StandInWorld world, int x, int y, int z) implements Block {
        @Override public Material getType() { return world.data(x, y, z).getMaterial(); }
        @Override public void setType(Material type) { world.put(x, y, z, Data.of(type)); }
        /**
         * applyPhysics is ignored, while Paper updates neighbouring blocks when it is true.
         */
        @Override public void setType(Material type, boolean applyPhysics) { setType(type); }
        @Override public BlockData getBlockData() { return world.data(x, y, z); }
        @Override public void setBlockData(BlockData data, boolean applyPhysics) { world.put(x, y, z, data); }
        @Override public Location getLocation() { return new Location(world, x, y, z); }
        @Override public Chunk getChunk() { return world.getChunkAt(x >> 4, z >> 4); }
        @Override public World getWorld() { return world; }
        @Override public int getX() { return x; }
        @Override public int getY() { return y; }
        @Override public int getZ() { return z; }
    }

    record ChunkAt(StandInWorld world, int x, int z) implements Chunk {
        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return world; }
    }

    /** Block data as text like minecraft:stone; one shared instance per text. */
    record Data(Material material, String text) implements BlockData {
        private static final Map<String, Data> CACHE = new HashMap<>();
        static final Data AIR = of(Material.AIR);

        static Data of(Material m) { return parse("minecraft:" + m.name().toLowerCase(Locale.ROOT)); }

        static Data parse(String s) {
            Data d = CACHE.get(s);
            if (d == null) {
                int bracket = s.indexOf('[');
                Material m = Material.matchMaterial(bracket < 0 ? s : s.substring(0, bracket));
                if (m == null) throw new IllegalArgumentException("Could not parse data: " + s);
                CACHE.put(s, d = new Data(m, s.contains(":") ? s : "minecraft:" + s));
            }
            return d;
        }

        @Override public Material getMaterial() { return material; }
        @Override public String getAsString() { return text; }
    }
}
