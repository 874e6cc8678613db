/*
 * Bootstraps the Bukkit plugin and serves as the hub that every other component reaches its
 * collaborators through. On enable it stores a static self-reference, writes the default config,
 * initializes the database, then builds managers and GUIs, passing this plugin instance to each.
 * It then binds commands to executors and tab completers, registers the event listeners, and hooks
 * into PlaceholderAPI when that plugin is loaded. Other classes get shared managers through the
 * getters, either via the injected plugin reference or the static getInstance. On disable it shuts
 * down holograms first and closes the database last.
 */
package com.torvitec.clanesplugin;

import com.torvitec.clanesplugin.commands.ArenaCommand;
import com.torvitec.clanesplugin.commands.ClanAdminCommand;
import com.torvitec.clanesplugin.commands.ClanCommand;
import com.torvitec.clanesplugin.commands.ClanSpyCommand;
import com.torvitec.clanesplugin.commands.ClanTabCompleter;
import com.torvitec.clanesplugin.commands.ClanWarCommand;
import com.torvitec.clanesplugin.commands.ClansTopCommand;
import com.torvitec.clanesplugin.commands.HologramCommand;
import com.torvitec.clanesplugin.database.DatabaseManager;
import com.torvitec.clanesplugin.gui.ClanBlockGUI;
import com.torvitec.clanesplugin.gui.ClanChestGUI;
import com.torvitec.clanesplugin.gui.ClanMainGUI;
import com.torvitec.clanesplugin.gui.RankingGUI;
import com.torvitec.clanesplugin.gui.RequestsGUI;
import com.torvitec.clanesplugin.gui.WarGUI;
import com.torvitec.clanesplugin.gui.WarNegotiationGUI;
import com.torvitec.clanesplugin.gui.WarParticipationGUI;
import com.torvitec.clanesplugin.listeners.AllianceListener;
import com.torvitec.clanesplugin.listeners.ChatListener;
import com.torvitec.clanesplugin.listeners.ClanBlockListener;
import com.torvitec.clanesplugin.listeners.ClanExpListener;
import com.torvitec.clanesplugin.listeners.TerritoryListener;
import com.torvitec.clanesplugin.listeners.WarListener;
import com.torvitec.clanesplugin.managers.AllianceManager;
import com.torvitec.clanesplugin.managers.ArenaManager;
import com.torvitec.clanesplugin.managers.ChestManager;
import com.torvitec.clanesplugin.managers.ClanManager;
import com.torvitec.clanesplugin.managers.EconomyManager;
import com.torvitec.clanesplugin.managers.HologramManager;
import com.torvitec.clanesplugin.managers.LevelManager;
import com.torvitec.clanesplugin.managers.LogManager;
import com.torvitec.clanesplugin.managers.RankingManager;
import com.torvitec.clanesplugin.managers.RecruitmentManager;
import com.torvitec.clanesplugin.managers.RequestManager;
import com.torvitec.clanesplugin.managers.SpyManager;
import com.torvitec.clanesplugin.managers.TerritoryManager;
import com.torvitec.clanesplugin.managers.WarManager;
import com.torvitec.clanesplugin.map.ClanMapManager;
import com.torvitec.clanesplugin.placeholders.ClanesPlaceholders;

import org.bukkit.plugin.java.JavaPlugin;

public class ClanesPlugin extends JavaPlugin {

    /**
     * Set as the very first step of onEnable, so anything built afterwards that calls
     * getInstance() gets this object; before that it is null.
     */
    private static ClanesPlugin instance;
    /**
     * Each of these fields is assigned exactly once in onEnable and stays null until then; the
     * getters below return whatever is stored at the moment of the call.
     */
    private DatabaseManager databaseManager;
    private ClanManager clanManager;
    private LogManager logManager;
    private SpyManager spyManager;
    private ChatListener chatListener;
    private RequestManager requestManager;
    private RecruitmentManager recruitmentManager;
    private EconomyManager economyManager;
    private RequestsGUI requestsGUI;
    private ChestManager chestManager;
    private ClanChestGUI clanChestGUI;
    private LevelManager levelManager;
    private RankingManager rankingManager;
    private RankingGUI rankingGUI;
    private WarManager warManager;
    private WarGUI warGUI;
    private TerritoryManager territoryManager;
    private AllianceManager allianceManager;
    private HologramManager hologramManager;
    private ClanMainGUI clanMainGUI;
    private ArenaManager arenaManager;
    private WarNegotiationGUI warNegotiationGUI;
    private WarParticipationGUI warParticipationGUI;
    private ClanBlockGUI clanBlockGUI;
    private ClanMapManager clanMapManager;

    @Override
    public void onEnable() {
        // Must precede every constructor below, since any of them may resolve the plugin through
        // getInstance() instead of the passed reference.
        instance = this;
        // Copies the bundled config.yml into the data folder only when no file exists there yet,
        // so an edited config is never overwritten and later getConfig() reads find values.
        saveDefaultConfig();

        getLogger().info("=============================");
        getLogger().info("   ClanesPlugin v1.0.0       ");
        getLogger().info("   Iniciando...               ");
        getLogger().info("=============================");

        // --- Inicializar managers ---
        databaseManager = new DatabaseManager(this);
        // Runs before any other manager is constructed, so a constructor that touches the database
        // finds it already initialized.
        databaseManager.initialize();

        // Construction order matters: a constructor here can reach managers created on earlier
        // lines through the getters, while fields for later lines are still null at that point.
        // For example, ClanManager may use economyManager or logManager during construction, but
        // not warManager.
        economyManager = new EconomyManager(this);
        logManager = new LogManager(this);
        spyManager = new SpyManager(this);
        clanManager = new ClanManager(this);
        requestManager = new RequestManager(this);
        recruitmentManager = new RecruitmentManager(this);
        chestManager = new ChestManager(this);
        levelManager = new LevelManager(this);
        rankingManager = new RankingManager(this);
        arenaManager = new ArenaManager(this);
        warManager = new WarManager(this);
        territoryManager = new TerritoryManager(this);
        allianceManager = new AllianceManager(this);
        hologramManager = new HologramManager(this);
        clanMapManager = new ClanMapManager(this);
        // The chat listener and GUI objects are kept in fields, unlike the inline listeners
        // registered later, because other code fetches these exact instances through getters.
        chatListener = new ChatListener(this);
        requestsGUI = new RequestsGUI(this);
        clanChestGUI = new ClanChestGUI(this);
        rankingGUI = new RankingGUI(this);
        warGUI = new WarGUI(this);
        clanMainGUI = new ClanMainGUI(this);
        warNegotiationGUI = new WarNegotiationGUI(this);
        warParticipationGUI = new WarParticipationGUI(this);
        clanBlockGUI = new ClanBlockGUI(this);

        // --- Registrar comandos ---
        var clanCommand = new ClanCommand(this);
        // Every command name must be declared in plugin.yml; otherwise getCommand returns null and
        // the chained call throws, which aborts enabling at this point.
        getCommand("clan").setExecutor(clanCommand);
        // Only "clan" uses a separate completer class; "clanwar", "clansarena" and "clanadmin"
        // pass one object as both executor and completer.
        getCommand("clan").setTabCompleter(new ClanTabCompleter(this));
        getCommand("clanspy").setExecutor(new ClanSpyCommand(this));
        getCommand("clanstop").setExecutor(new ClansTopCommand(this));
        var warCommand = new ClanWarCommand(this);
        getCommand("clanwar").setExecutor(warCommand);
        getCommand("clanwar").setTabCompleter(warCommand);
        getCommand("clansholo").setExecutor(new HologramCommand(this));
        var arenaCommand = new ArenaCommand(this);
        getCommand("clansarena").setExecutor(arenaCommand);
        getCommand("clansarena").setTabCompleter(arenaCommand);

        var clanAdminCommand = new ClanAdminCommand(this);
        getCommand("clanadmin").setExecutor(clanAdminCommand);
        getCommand("clanadmin").setTabCompleter(clanAdminCommand);

        // --- Registrar listeners ---
        getServer().getPluginManager().registerEvents(chatListener, this);
        getServer().getPluginManager().registerEvents(requestsGUI, this);
        getServer().getPluginManager().registerEvents(clanChestGUI, this);
        getServer().getPluginManager().registerEvents(rankingGUI, this);
        getServer().getPluginManager().registerEvents(warGUI, this);
        getServer().getPluginManager().registerEvents(clanMainGUI, this);
        getServer().getPluginManager().registerEvents(warNegotiationGUI, this);
        getServer().getPluginManager().registerEvents(warParticipationGUI, this);
        // Listeners created inline are kept only by the plugin manager and have no getter.
        getServer().getPluginManager().registerEvents(new ClanExpListener(this), this);
        getServer().getPluginManager().registerEvents(new WarListener(this), this);
        getServer().getPluginManager().registerEvents(new TerritoryListener(this), this);
        getServer().getPluginManager().registerEvents(new AllianceListener(this), this);
        getServer().getPluginManager().registerEvents(new ClanBlockListener(this), this);
        getServer().getPluginManager().registerEvents(clanBlockGUI, this);

        // --- Registrar PlaceholderAPI ---
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new ClanesPlaceholders(this).register();
            getLogger().info("PlaceholderAPI conectado.");
        } else {
            getLogger().warning("PlaceholderAPI no encontrado.");
        }

        getLogger().info("=============================");
        getLogger().info("  ClanesPlugin LISTO! ✅     ");
        getLogger().info("=============================");
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that follows an onEnable which failed partway, leaving
        // later fields unassigned. Holograms are shut down before the database is closed.
        if (hologramManager != null) hologramManager.shutdown();
        if (databaseManager != null) databaseManager.close();
        getLogger().info("ClanesPlugin deshabilitado.");
    }

    // --- GETTERS ---
    public static ClanesPlugin getInstance()            { return instance; }
    /**
     * Each getter returns null if called before onEnable reaches the matching assignment,
     * including calls made from constructors that run earlier in onEnable.
     */
    public DatabaseManager getDatabaseManager()         { return databaseManager; }
    public ClanManager getClanManager()                 { return clanManager; }
    public LogManager getLogManager()                   { return logManager; }
    public SpyManager getSpyManager()                   { return spyManager; }
    public ChatListener getChatListener()               { return chatListener; }
    public RequestManager getRequestManager()           { return requestManager; }
    public RecruitmentManager getRecruitmentManager()   { return recruitmentManager; }
    public EconomyManager getEconomyManager()           { return economyManager; }
    public RequestsGUI getRequestsGUI()                 { return requestsGUI; }
    public ChestManager getChestManager()               { return chestManager; }
    public ClanChestGUI getClanChestGUI()               { return clanChestGUI; }
    public LevelManager getLevelManager()               { return levelManager; }
    public RankingManager getRankingManager()           { return rankingManager; }
    public RankingGUI getRankingGUI()                   { return rankingGUI; }
    public WarManager getWarManager()                   { return warManager; }
    public WarGUI getWarGUI()                           { return warGUI; }
    public TerritoryManager getTerritoryManager()       { return territoryManager; }
    public AllianceManager getAllianceManager()         { return allianceManager; }
    public HologramManager getHologramManager()         { return hologramManager; }
    public ClanMainGUI getClanMainGUI()                 { return clanMainGUI; }
    public ArenaManager getArenaManager()               { return arenaManager; }
    public WarNegotiationGUI getWarNegotiationGUI()     { return warNegotiationGUI; }
    public WarParticipationGUI getWarParticipationGUI() { return warParticipationGUI; }
    public ClanBlockGUI getClanBlockGUI()               { return clanBlockGUI; }
    public ClanMapManager getClanMapManager()           { return clanMapManager; }
}
