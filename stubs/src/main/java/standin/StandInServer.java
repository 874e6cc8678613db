// Stand-in for a Paper server (org.bukkit.Server): loads plug-ins, keeps players, the world, commands and the tick clock.
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.logging.*;
import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.*;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.*;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.map.MapView;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer implements Server {
    final File root;
    final PrintStream out;
    private final Logger logger;
    private final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServices services = new StandInServices();
    private final MemoryEconomy economy = new MemoryEconomy();
    private final StandInWorld world = new StandInWorld(this, "world");
    private final Console console = new Console(this);
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>(); // by lower-case name, online or not
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>(); // from plugin.yml: true, false, op, not op
    private final Map<Plugin, PluginInit> inits = new LinkedHashMap<>();
    final List<BossBar> bossBars = new ArrayList<>();
    private final List<MapView> maps = new ArrayList<>();
    private boolean stopped;

    /** A server rooted at root (plug-ins in root/plugins), printing to out; it becomes Bukkit's server. */
    public StandInServer(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        logger = logger(null, out);
        scheduler = new StandInScheduler(logger);
        Bukkit.setServer(this);
        world.load(new File(root, "world/blocks.txt"));
        PlaceholderAPI.reset();
        hostPlugin("PlaceholderAPI");
        services.register(Economy.class, economy, hostPlugin("Vault"), ServicePriority.Normal);
    }

    /** Root folder = args[0] or the current one; loads its plugins/, then runs console lines from standard input. */
    public static void main(String[] args) throws IOException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        System.setOut(out);
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "."), out);
        server.loadPlugins();
        server.tick(20); // the server finishes starting up, a second, before anyone joins
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped && (line = in.readLine()) != null; ) server.run(line);
        server.stop();
    }

    /** A java.util.logging logger printing "[LEVEL] [name] message" to out. */
    static Logger logger(String name, PrintStream out) {
        Logger l = new Logger(name == null ? "Server" : name, null) {};
        SimpleFormatter format = new SimpleFormatter();
        l.setUseParentHandlers(false);
        l.setLevel(Level.INFO);
        l.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                out.println("[" + r.getLevel().getName() + "] " + (name == null ? "" : "[" + name + "] ") + format.formatMessage(r));
                if (r.getThrown() != null) r.getThrown().printStackTrace(out);
            }
            @Override public void flush() { out.flush(); }
            @Override public void close() {}
        });
        return l;
    }

    // ── Public API for tests and main ──

    /** One console line (see Console), followed by one tick. */
    public void run(String line) { console.run(line); }

    /** The player of that name, joining (at the world spawn the first time) if not online. */
    public StandInPlayer player(String name) {
        StandInPlayer p = players.computeIfAbsent(name.toLowerCase(), k -> new StandInPlayer(this, name));
        if (!p.online) {
            p.online = true;
            logger.info(p.getName() + " joined the game");
            p.respawn();
        }
        return p;
    }

    /** Advances the clock: 20 ticks a second. */
    public void tick(long ticks) {
        for (long i = 0; i < ticks && !stopped; i++) scheduler.tick();
    }

    public MemoryEconomy economy() { return economy; }

    public boolean isStopped() { return stopped; }

    /** Loads every jar in root/plugins as a server does: plugin.yml, own class loader, data folder, onEnable. */
    public void loadPlugins() {
        File[] jars = new File(root, "plugins").listFiles((d, n) -> n.endsWith(".jar"));
        if (jars == null) return;
        // Jars load in file-name order, and depend and softdepend entries are not read, so a
        // plug-in may load before one it depends on, unlike on a server.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                URL yml = loader.findResource("plugin.yml");
                if (yml == null) logger.severe("Could not load '" + jar + "': it has no plugin.yml");
                else load(loader, yml, true);
            } catch (Exception | LinkageError e) {
                logger.log(Level.SEVERE, "Could not load '" + jar + "'", e);
            }
        }
    }

    /** Loads the plug-in whose plugin.yml is on the class path (for tests), then ticks a second as main does. */
    public Plugin loadPluginFromClasspath() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL yml = loader.getResource("plugin.yml");
        if (yml == null) throw new IllegalStateException("No plugin.yml on the class path");
        try {
            Plugin plugin = load(loader, yml, false);
            tick(20);
            return plugin;
        } catch (Exception e) {
            throw new IllegalStateException("Could not load the plug-in", e);
        }
    }

    /** Disables every plug-in, last loaded first. */
    public void stop() {
        if (stopped) return;
        logger.info("Stopping the server");
        List<Plugin> loaded = new ArrayList<>(inits.keySet());
        Collections.reverse(loaded);
        loaded.forEach(this::disable);
        world.save(new File(root, "world/blocks.txt"));
        stopped = true;
    }

    // ── Plug-ins ──

    private Plugin hostPlugin(String name) {
        PluginInit init = new PluginInit(name, new File(root, "plugins/" + name), logger(name, out), getClass().getClassLoader(), false);
        PluginInit.pending = init;
        Plugin plugin = new JavaPlugin() {};
        init.enabled = true;
        pluginManager.add(plugin);
        return plugin;
    }

    private Plugin load(ClassLoader loader, URL yml, boolean ownJar) throws Exception {
        Map<?, ?> desc;
        URLConnection connection = yml.openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            desc = new Yaml().load(in);
        }
        String name = String.valueOf(desc.get("name"));
        PluginInit init = new PluginInit(name, new File(root, "plugins/" + name), logger(name, out), loader, ownJar);
        Plugin plugin;
        PluginInit.pending = init;
        try {
            plugin = (Plugin) Class.forName(String.valueOf(desc.get("main")), true, loader).getDeclaredConstructor().newInstance();
        } finally {
            PluginInit.pending = null;
        }
        if (desc.get("commands") instanceof Map<?, ?> map) map.forEach((k, v) -> addCommand(plugin, String.valueOf(k), v));
        if (desc.get("permissions") instanceof Map<?, ?> map) {
            map.forEach((k, v) -> permissionDefaults.put(String.valueOf(k).toLowerCase(),
                    String.valueOf(v instanceof Map<?, ?> p && p.get("default") != null ? p.get("default") : "op").toLowerCase()));
        }
        inits.put(plugin, init);
        pluginManager.add(plugin);
        // Each plug-in is enabled right after its own load, and onLoad is never called, whereas a
        // server first loads every plug-in, calling onLoad, and only then enables them.
        init.logger.info("Enabling " + name + " v" + desc.get("version"));
        init.enabled = true;
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            init.logger.log(Level.SEVERE, "Error occurred while enabling " + name + " (Is it up to date?)", t);
            disable(plugin);
        }
        return plugin;
    }

    private void addCommand(Plugin plugin, String name, Object yml) {
        Map<?, ?> c = yml instanceof Map<?, ?> m ? m : Map.of();
        List<String> aliases = new ArrayList<>();
        if (c.get("aliases") instanceof List<?> list) list.forEach(a -> aliases.add(String.valueOf(a)));
        else if (c.get("aliases") != null) aliases.add(String.valueOf(c.get("aliases")));
        Object description = c.get("description"), usage = c.get("usage");
        PluginCommand command = new PluginCommand(name.toLowerCase(), plugin, description == null ? null : description.toString(),
                usage == null ? null : usage.toString(), aliases);
        if (c.get("permission") != null) command.setPermission(String.valueOf(c.get("permission")));
        if (c.get("permission-message") != null) command.setPermissionMessage(String.valueOf(c.get("permission-message")));
        commands.put(name.toLowerCase(), command);
        commands.put(plugin.getName().toLowerCase() + ":" + name.toLowerCase(), command);
        // Aliases get no "plugin:alias" entry here, unlike a server's command map, which registers
        // the prefixed form for each alias as well as for the main name.
        for (String alias : aliases) commands.putIfAbsent(alias.toLowerCase(), command);
    }

    private void disable(Plugin plugin) {
        PluginInit init = inits.get(plugin);
        if (init == null || !init.enabled) return;
        init.logger.info("Disabling " + plugin.getName());
        try {
            plugin.onDisable();
        } catch (Throwable t) {
            init.logger.log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        init.enabled = false;
        scheduler.cancelTasks(plugin);
        services.unregisterAll(plugin);
        pluginManager.forget(plugin);
    }

    /** Given or taken away (console "perm") wins; then ops have everything; then the plugin.yml default. */
    boolean hasPermission(StandInPlayer p, String permission) {
        Boolean given = p.permissions.get(permission.toLowerCase());
        if (given != null) return given;
        String def = permissionDefaults.getOrDefault(permission.toLowerCase(), "op");
        // Ops pass every check here, even for permissions whose plugin.yml default is false or not
        // op, which a server denies to ops that have not been given them.
        return p.isOp() || def.equals("true") || def.equals("not op") || def.equals("notop");
    }

    // ── Commands ──

    /** Runs "name args..." (no slash) as that sender; "Unknown command" if no plug-in declares it. */
    boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = parts.length == 0 ? null : commands.get(parts[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            command.execute(sender, parts[0].toLowerCase(), Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + command.getPlugin().getName(), t);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /** Completions of a command line without its slash; a trailing space gives an empty last argument. */
    List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        if (parts.length == 1) {
            return commands.keySet().stream().filter(k -> !k.contains(":") && k.startsWith(parts[0].toLowerCase())).sorted().toList();
        }
        PluginCommand command = commands.get(parts[0].toLowerCase());
        if (command == null || !command.getPlugin().isEnabled()) return List.of();
        try {
            List<String> result = command.tabComplete(sender, parts[0].toLowerCase(), Arrays.copyOfRange(parts, 1, parts.length));
            return result == null ? List.of() : result;
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + commandLine, t);
            return List.of();
        }
    }

    @Override public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    // ── Server ──

    StandInWorld world() { return world; }

    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public BukkitScheduler getScheduler() { return scheduler; }
    @Override public ServicesManager getServicesManager() { return services; }
    @Override public Logger getLogger() { return logger; }
    /**
     * The name must match exactly here, whereas a server looks worlds up case-insensitively.
     */
    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public List<World> getWorlds() { return List.of(world); }
    @Override public Collection<? extends Player> getOnlinePlayers() { return players.values().stream().filter(p -> p.online).toList(); }

    /** Exact name first, then the shortest online name starting with it, as a server does. */
    @Override public Player getPlayer(String name) {
        Player best = null;
        for (Player p : getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
            if (p.getName().toLowerCase().startsWith(name.toLowerCase())
                    && (best == null || p.getName().length() < best.getName().length())) best = p;
        }
        return best;
    }

    @Override public Player getPlayer(UUID id) {
        for (Player p : getOnlinePlayers()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    /** A known player, or a name-less offline player for any other UUID. */
    @Override public OfflinePlayer getOfflinePlayer(UUID id) {
        for (StandInPlayer p : players.values()) if (p.getUniqueId().equals(id)) return p;
        return new OfflinePlayer() {
            @Override public UUID getUniqueId() { return id; }
            @Override public String getName() { return null; }
            @Override public boolean isOnline() { return false; }
            @Override public Player getPlayer() { return null; }
        };
    }

    /** To every online player and the console. */
    @Override public int broadcastMessage(String message) {
        // Sent to every online player regardless of permission, whereas a server sends it only to
        // holders of bukkit.broadcast.user, which players have by default.
        Collection<? extends Player> online = getOnlinePlayers();
        online.forEach(p -> p.sendMessage(message));
        console.sendMessage(message);
        return online.size();
    }

    @Override public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 (" + size + ")");
        // The owner is dropped here, while a server keeps it as the new inventory's holder.
        return new StandInInventory(size, title);
    }

    @Override public BossBar createBossBar(String title, BarColor color, BarStyle style) {
        BossBar bar = new StandInBossBar(title, color, style);
        bossBars.add(bar);
        return bar;
    }

    @Override public MapView createMap(World world) {
        // The world argument is ignored here, whereas a server ties the new map to that world.
        maps.add(new StandInMap(maps.size()));
        return maps.get(maps.size() - 1);
    }

    @Override public MapView getMap(int id) { return id >= 0 && id < maps.size() ? maps.get(id) : null; }
    @Override public BlockData createBlockData(String data) { return StandInWorld.Data.parse(data); }
}
