/*
 * Shows floating text boards in the world as stacks of invisible marker armor stands, one stand
 * per line: either a five-row clan ranking or a single clan's info card. Each board has a name and
 * is saved as a section of holograms.yml, which is read when the manager is built; the stands
 * themselves are spawned 20 ticks later. Four maps keyed by board name hold the live stands,
 * anchor location, type and clan name. spawnHologram fills these maps, and the delete and reload
 * paths clear them. A repeating task rebuilds every board's lines, renames the stands in place,
 * and respawns the whole stack when the number of lines changes.
 */
package com.torvitec.clanesplugin.managers;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.scheduler.BukkitTask;

public class HologramManager {

    private final ClanesPlugin plugin;
    /**
     * Stands are stored top to bottom in the same order as the built lines, and refreshHologram
     * relies on that index match.
     */
    private final Map<String, List<ArmorStand>> holograms = new HashMap<>();
    private final Map<String, Location> hologramLocations = new HashMap<>();
    /**
     * Values are "level", "balance", "wars", "members" or "clan"; any other string gets the
     * generic title and no ranking rows.
     */
    private final Map<String, String> hologramTypes = new HashMap<>();
    /**
     * Gets an entry only when a non-null clan name was given to spawnHologram.
     */
    private final Map<String, String> hologramClans = new HashMap<>();
    /**
     * The medals array in buildTopLines has exactly five entries, so this limit cannot go above
     * five without that array growing too.
     */
    private static final int TOP_SIZE = 5;

    private BukkitTask updateTask;
    private File holoFile;
    private FileConfiguration holoConfig;

    public HologramManager(ClanesPlugin plugin) {
        this.plugin = plugin;
        loadFile();
        // Deferring by 20 ticks makes loadHolograms run from the scheduler after the constructor
        // returns, not inside it.
        Bukkit.getScheduler().runTaskLater(plugin, this::loadHolograms, 20L);
        startUpdateTask();
    }

    private void loadFile() {
        holoFile = new File(plugin.getDataFolder(), "holograms.yml");
        // A missing file is created empty; if creation fails it is only logged, and loading still
        // goes ahead.
        if (!holoFile.exists()) {
            try { holoFile.createNewFile(); }
            catch (IOException e) {
                plugin.getLogger().severe("Error al crear holograms.yml: " + e.getMessage());
            }
        }
        holoConfig = YamlConfiguration.loadConfiguration(holoFile);
    }

    private void saveFile() {
        try { holoConfig.save(holoFile); }
        catch (IOException e) {
            plugin.getLogger().severe("Error al guardar holograms.yml: " + e.getMessage());
        }
    }

    /**
     * Each board becomes a top-level section named after it, and every call writes the whole file
     * to disk right away.
     */
    private void saveHologram(String name, Location loc, String type, String clanName) {
        holoConfig.set(name + ".world",  loc.getWorld().getName());
        holoConfig.set(name + ".x",      loc.getX());
        holoConfig.set(name + ".y",      loc.getY());
        holoConfig.set(name + ".z",      loc.getZ());
        // Yaw and pitch are widened to double here and narrowed back to float by loadHolograms.
        holoConfig.set(name + ".yaw",    (double) loc.getYaw());
        holoConfig.set(name + ".pitch",  (double) loc.getPitch());
        holoConfig.set(name + ".type",   type);
        if (clanName != null) holoConfig.set(name + ".clan", clanName);
        saveFile();
    }

    private void removeFromFile(String name) {
        // Setting a section to null removes it together with all its keys.
        holoConfig.set(name, null);
        saveFile();
    }

    private void loadHolograms() {
        if (holoConfig.getKeys(false).isEmpty()) return;
        int count = 0;
        for (String name : holoConfig.getKeys(false)) {
            String worldName = holoConfig.getString(name + ".world");
            World world = Bukkit.getWorld(worldName);
            if (world == null) {
                plugin.getLogger().warning("Mundo '" + worldName + "' no encontrado para '" + name + "'");
                continue;
            }
            double x = holoConfig.getDouble(name + ".x");
            double y = holoConfig.getDouble(name + ".y");
            double z = holoConfig.getDouble(name + ".z");
            float  yaw   = (float) holoConfig.getDouble(name + ".yaw");
            float  pitch = (float) holoConfig.getDouble(name + ".pitch");
            // An entry with no stored type is treated as a level ranking.
            String type     = holoConfig.getString(name + ".type", "level");
            String clanName = holoConfig.getString(name + ".clan");

            Location loc = new Location(world, x, y, z, yaw, pitch);
            // A "clan" entry without a clan key is spawned with a null clan, so spawnHologram
            // builds a top board with the generic title and five "Sin clan" rows.
            if (type.equals("clan") && clanName != null)
                spawnHologram(name, loc, type, clanName);
            else
                spawnHologram(name, loc, type, null);
            // Counts only entries whose world was found; entries skipped for a missing world are
            // left in the file.
            count++;
        }
        plugin.getLogger().info(count + " hologramas cargados.");
    }

    public void reload() {
        // The timer is cancelled before the maps are cleared and restarted only after the new
        // boards exist. Unlike startup, boards are respawned at once, with no delay.
        if (updateTask != null) updateTask.cancel();
        holograms.values().forEach(stands ->
                stands.forEach(s -> { if (s != null && !s.isDead()) s.remove(); }));
        holograms.clear();
        hologramLocations.clear();
        hologramTypes.clear();
        hologramClans.clear();
        // Re-reading from disk drops any in-memory config and picks up manual edits to the file.
        holoConfig = YamlConfiguration.loadConfiguration(holoFile);
        loadHolograms();
        startUpdateTask();
        plugin.getLogger().info("Hologramas recargados.");
    }

    public void createTopHologram(String name, Location location, String type) {
        // Deleting first clears the old stands, map entries and file section, so reusing a name
        // replaces the board instead of leaving stale stands behind.
        deleteHologram(name);
        spawnHologram(name, location, type, null);
        saveHologram(name, location, type, null);
        plugin.getLogger().info("Holograma '" + name + "' creado.");
    }

    public void createClanHologram(String name, Location location, String clanName) {
        deleteHologram(name);
        spawnHologram(name, location, "clan", clanName);
        saveHologram(name, location, "clan", clanName);
    }

    private void spawnHologram(String name, Location location, String type, String clanName) {
        // The location is cloned so that later changes to the caller's Location cannot move a
        // board that gets respawned on refresh.
        hologramLocations.put(name, location.clone());
        hologramTypes.put(name, type);
        if (clanName != null) hologramClans.put(name, clanName);

        List<String> lines;
        if (type.equals("clan") && clanName != null) {
            Clan clan = plugin.getClanManager().getClanByName(clanName);
            lines = buildClanLines(clan, clanName);
        } else {
            lines = buildTopLines(type, TOP_SIZE);
        }

        List<ArmorStand> stands = new ArrayList<>();
        // Lines are spaced 0.25 apart, with the first line highest and the last at the anchor. An
        // 8-line board puts its title at +1.75 and its closing separator at +0.0.
        double yOffset = (lines.size() - 1) * 0.25;
        for (String line : lines) {
            Location loc = location.clone().add(0, yOffset, 0);
            ArmorStand stand = spawnArmorStand(loc, line);
            if (stand != null) stands.add(stand);
            yOffset -= 0.25;
        }
        holograms.put(name, stands);
    }

    private void startUpdateTask() {
        // The first run comes 1200 ticks after start, then every 1200 ticks.
        updateTask = Bukkit.getScheduler().runTaskTimer(plugin, () ->
                holograms.forEach(this::refreshHologram), 1200L, 1200L);
    }

    private void refreshHologram(String name, List<ArmorStand> stands) {
        String type = hologramTypes.getOrDefault(name, "");
        List<String> lines;

        if (type.equals("clan")) {
            String clanName = hologramClans.get(name);
            Clan clan = plugin.getClanManager().getClanByName(clanName);
            lines = buildClanLines(clan, clanName);
        } else {
            lines = buildTopLines(type, TOP_SIZE);
        }

        // The count changes when a clan card switches between the 8-line card and the 1-line "not
        // found" text. A top board always has limit + 3 lines.
        if (stands.size() != lines.size()) {
            stands.forEach(s -> { if (s != null && !s.isDead()) s.remove(); });
            spawnHologram(name, hologramLocations.get(name), type, hologramClans.get(name));
            return;
        }

        // Renaming in place keeps the same entities, so the boards do not flicker.
        for (int i = 0; i < stands.size() && i < lines.size(); i++) {
            ArmorStand stand = stands.get(i);
            if (stand != null && !stand.isDead())
                stand.customName(parseColors(lines.get(i)));
        }
    }

    private List<String> buildTopLines(String type, int limit) {
        List<String> lines = new ArrayList<>();

        String title = switch (type) {
            case "level"   -> "&6&l🏆 TOP CLANES - NIVEL";
            case "balance" -> "&6&l💰 TOP CLANES - BALANCE";
            case "wars"    -> "&c&l⚔ TOP CLANES - GUERRAS";
            case "members" -> "&b&l👥 TOP CLANES - MIEMBROS";
            default        -> "&6&lTOP CLANES";
        };

        lines.add(title);
        lines.add("&8&m――――――――――――――――――");

        List<Clan> top = switch (type) {
            case "level"   -> plugin.getRankingManager().getTopByLevel(limit);
            case "balance" -> plugin.getRankingManager().getTopByBalance(limit);
            case "wars"    -> plugin.getRankingManager().getTopByWars(limit);
            case "members" -> plugin.getRankingManager().getTopByMembers(limit);
            default        -> new ArrayList<>();
        };

        String[] medals = {"&6#1", "&7#2", "&e#3", "&f#4", "&f#5"};

        // Rows are padded with "Sin clan" up to limit, so a board with two ranked clans still
        // shows rows #3 to #5.
        for (int i = 0; i < limit; i++) {
            if (i < top.size()) {
                Clan clan = top.get(i);
                String value = switch (type) {
                    case "level"   -> "Nv." + clan.getLevel() + " &8(&f" + clan.getExp() + " EXP&8)";
                    // String.format uses the default locale, so the decimal separator can differ
                    // between servers.
                    case "balance" -> "&a$" + String.format("%.2f", clan.getBalance());
                    case "wars"    -> plugin.getRankingManager().getWarsWon(clan.getId()) + " victorias";
                    case "members" -> clan.getMemberCount() + " miembros";
                    default        -> "";
                };
                lines.add(medals[i] + " &f" + clan.getName() + " &7- " + value);
            } else {
                lines.add(medals[i] + " &8Sin clan");
            }
        }

        lines.add("&8&m――――――――――――――――――");
        return lines;
    }

    private List<String> buildClanLines(Clan clan, String clanName) {
        List<String> lines = new ArrayList<>();
        // An unknown clan name gives a single line, so the next refresh respawns the stack if the
        // clan shows up again.
        if (clan == null) {
            lines.add("&cClan no encontrado: " + clanName);
            return lines;
        }

        ClanMember leader = clan.getLeaderMember();
        String leaderName = leader != null ? leader.getPlayerName() : "N/A";

        lines.add("&6&l" + clan.getName());
        lines.add("&8&m――――――――――――――――――");
        lines.add("&7Nivel: &f" + clan.getLevel() + " &8| &7EXP: &f" + clan.getExp());
        lines.add("&7Líder: &f" + leaderName);
        // The member cap is looked up per level, for example levels.max-members-per-level.3 for a
        // level-3 clan, and falls back to 10.
        lines.add("&7Miembros: &f" + clan.getMemberCount()
                + "&7/&f" + plugin.getConfig().getInt(
                "levels.max-members-per-level." + clan.getLevel(), 10));
        lines.add("&7Balance: &a$" + String.format("%.2f", clan.getBalance()));
        lines.add("&7Guerras ganadas: &f" + plugin.getRankingManager().getWarsWon(clan.getId()));
        lines.add("&8&m――――――――――――――――――");

        return lines;
    }

    /**
     * The file section is removed even when no live board has this name. The result is true only
     * if stands were being tracked.
     */
    public boolean deleteHologram(String name) {
        List<ArmorStand> stands = holograms.remove(name);
        hologramLocations.remove(name);
        hologramTypes.remove(name);
        hologramClans.remove(name);
        removeFromFile(name);
        if (stands == null) return false;
        stands.forEach(s -> { if (s != null && !s.isDead()) s.remove(); });
        return true;
    }

    /**
     * The file is left untouched, so the next load or reload brings these boards back.
     */
    public void deleteAllHolograms() {
        holograms.values().forEach(stands ->
                stands.forEach(s -> { if (s != null && !s.isDead()) s.remove(); }));
        holograms.clear();
        hologramLocations.clear();
        hologramTypes.clear();
        hologramClans.clear();
    }

    /**
     * Returns the map's live key view, so it follows later creates and deletes.
     */
    public Set<String> getHologramNames() { return holograms.keySet(); }
    public boolean exists(String name)    { return holograms.containsKey(name); }

    private ArmorStand spawnArmorStand(Location location, String text) {
        World world = location.getWorld();
        if (world == null) return null;
        // Returns null when the location has no world. In that case spawnHologram just leaves out
        // that line's stand.
        ArmorStand stand = (ArmorStand) world.spawnEntity(location, EntityType.ARMOR_STAND);
        stand.setVisible(false);
        stand.setGravity(false);
        stand.setInvulnerable(true);
        stand.setSmall(true);
        stand.setCustomNameVisible(true);
        stand.customName(parseColors(text));
        // A marker stand has no hitbox, so players cannot hit or collide with the text.
        stand.setMarker(true);
        // Non-persistent stands are not saved with the chunk, so holograms.yml is the only record
        // and each start respawns the boards from it.
        stand.setPersistent(false);
        return stand;
    }

    private Component parseColors(String text) {
        // Turns ampersand codes into styled text; for example, "&6&l" gives bold gold.
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    /**
     * Stops refreshes first, then removes every stand. Saved entries stay in the file.
     */
    public void shutdown() {
        if (updateTask != null) updateTask.cancel();
        deleteAllHolograms();
    }
}
