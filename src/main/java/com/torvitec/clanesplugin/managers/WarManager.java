/*
 * Runs a war between two clans from declaration to result. declareWar checks the request and
 * registers one WarSession under both clan ids. Leader negotiation then fixes the arena and
 * keep-inventory, and a participation window collects a role for each online member. A 10-second
 * countdown follows, then launchWar places fighters and starts a boss-bar timer; kills feed points
 * until time runs out or the kill target is reached. Shared state is the sessions map keyed by
 * clan id, the boss bars and timer tasks keyed by arena name, and cooldowns keyed by clan id. The
 * session status gates most scheduled tasks, so setting it to FINISHED stops their pending work.
 */
package com.torvitec.clanesplugin.managers;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Arena;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;
import com.torvitec.clanesplugin.models.ClanRank;
import com.torvitec.clanesplugin.models.WarSession;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Gestiona el ciclo de vida completo de las guerras entre clanes.
 *
 * Fases:
 *  1. Declaración     → validación, crear WarSession
 *  2. Negociación     → ambos líderes eligen keep y arena
 *  3. Participación  → todos eligen FIGHTER / SPECTATOR / DECLINED (30s límite)
 *  4. Desafío         → solo FIGHTERs se enfrentan
 *  5. Bossbar         → marcador + temporizador visible para todos en sesión
 *  6. Muertes         → reaparición
 *  7. Resultado       → MVP, stats, exp, restauración
 */
public class WarManager {

    /**
     * Single entry point to the other managers, the GUIs, config, the logger and the scheduler
     * owner that every task here is registered under.
     */
    private final ClanesPlugin plugin;

    // Sesiones activas clanId → WarSession
    private final Map<Integer, WarSession> activeSessions = new HashMap<>();
    // BossBars activas por arenaName
    private final Map<String, BossBar> bossBars = new HashMap<>();
    // Tasks de timer de bossbar
    private final Map<String, BukkitTask> timerTasks = new HashMap<>();
    // Cooldowns clanId → timestamp de fin de guerra
    private final Map<Integer, Long> warCooldowns = new HashMap<>();

    /**
     * Only stores the plugin, so all four maps start empty and nothing is read back from the
     * database here; cooldowns live only in memory.
     */
    public WarManager(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    // ═════════════════════════════════════════════════════════════
    // FASE 1: Declaración
    // ═════════════════════════════════════════════════════════════

    public enum DeclareResult {
        /**
         * declareWar returns the first failing check in the order it tests them, so when several
         * apply, the earlier check decides which value the caller sees.
         */
        SUCCESS, NO_CLAN, NO_PERMISSION, CLAN_NOT_FOUND,
        ALREADY_IN_WAR, SAME_CLAN, NO_ARENA_AVAILABLE, COOLDOWN, ERROR
    }

    /**
     * On success the session is registered under both clans and a 60-second negotiation timeout is
     * scheduled; arenaName may be null, in which case no vote is recorded.
     */
    public DeclareResult declareWar(Player attacker, String defenderClanName, String arenaName) {
        Clan attackerClan = plugin.getClanManager().getPlayerClan(attacker.getUniqueId());
        if (attackerClan == null) return DeclareResult.NO_CLAN;

        ClanMember member = attackerClan.getMember(attacker.getUniqueId());
        // A player with no member entry is refused the same way as one ranked below CO_LEADER.
        if (member == null || !member.isAtLeast(ClanRank.CO_LEADER))
            return DeclareResult.NO_PERMISSION;

        Clan defenderClan = plugin.getClanManager().getClanByName(defenderClanName);
        if (defenderClan == null) return DeclareResult.CLAN_NOT_FOUND;
        // Clans are compared by id, not by name, so a clan cannot declare on itself even through a
        // differently cased name lookup that resolves to it.
        if (attackerClan.getId() == defenderClan.getId()) return DeclareResult.SAME_CLAN;
        // activeSessions is filled at declaration, so a clan still negotiating or choosing roles
        // already counts as being in a war.
        if (isClanInWar(attackerClan.getId()) || isClanInWar(defenderClan.getId()))
            return DeclareResult.ALREADY_IN_WAR;

        // Cooldown — lee de config
        int cooldownMin = plugin.getConfig().getInt("war.cooldown-minutes", 30);
        // Only the declaring clan's cooldown entry is read here; a clan with no entry has never
        // finished a war in this run.
        long now = System.currentTimeMillis();
        Long lastWar = warCooldowns.get(attackerClan.getId());
        if (lastWar != null) {
            long diff = now - lastWar;
            // The cast comes before the multiplication, so the product is computed as a long; the
            // default of 30 minutes gives 1,800,000 ms.
            long cooldownMs = (long) cooldownMin * 60 * 1000;
            if (diff < cooldownMs) {
                // Integer division truncates: with 90 seconds left this reports 1 minute, and with
                // under 60 seconds left it reports 0.
                long remaining = (cooldownMs - diff) / 1000 / 60;
                MessageUtils.send(attacker, "&cDebes esperar &f" + remaining + " minutos &cpara declarar otra guerra.");
                return DeclareResult.COOLDOWN;
            }
        }

        // This only checks that some arena is free; the actual arena is resolved later, when
        // negotiation completes, against a fresh list.
        List<String> available = plugin.getArenaManager().getAvailableArenaNames();
        if (available.isEmpty()) return DeclareResult.NO_ARENA_AVAILABLE;

        // The same object goes under both ids, so a lookup from either side reaches one shared
        // session and one shared status.
        WarSession session = new WarSession(attackerClan.getId(), defenderClan.getId());
        activeSessions.put(attackerClan.getId(), session);
        activeSessions.put(defenderClan.getId(), session);
        // The vote is stored under the attacker leader's UUID even when the declaring player is a
        // co-leader, so it counts as the leader's choice.
        if (arenaName != null) session.voteArena(attackerClan.getLeaderUUID(), arenaName); // arena elegida al declarar

        notifyClanWar(defenderClan, attackerClan.getName());
        notifyClanWar(attackerClan, defenderClan.getName());
        // If both leaders are offline this completes negotiation at once and moves the status to
        // WAITING, which makes the timeout below do nothing.
        openNegotiationForLeaders(session, attackerClan, defenderClan);

        // 20 ticks × 60 = 1200 ticks, about one minute; the war is cancelled only if it is still
        // NEGOTIATING by then.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (session.getStatus() == WarSession.Status.NEGOTIATING) {
                broadcastToSession(session, "&cTiempo de negociación agotado. Guerra cancelada.");
                cancelWar(session);
            }
        }, 20L * 60);

        return DeclareResult.SUCCESS;
    }

    // ═════════════════════════════════════════════════════════════
    // FASE 2: Negociación
    // ═════════════════════════════════════════════════════════════

    private void openNegotiationForLeaders(WarSession session, Clan attackerClan, Clan defenderClan) {
        // Opens the negotiation GUI for each online leader and marks any offline leader as ready,
        // so negotiation waits only on leaders who can answer.
        UUID aLeader = attackerClan.getLeaderUUID();
        UUID dLeader = defenderClan.getLeaderUUID();

        Player attackLeader = Bukkit.getPlayer(aLeader);
        Player defLeader    = Bukkit.getPlayer(dLeader);

        if (attackLeader != null)
            plugin.getWarNegotiationGUI().openNegotiationGUI(attackLeader, session, attackerClan, defenderClan);
        else
            session.setLeaderReady(aLeader); // auto-aceptar si está offline

        if (defLeader != null)
            plugin.getWarNegotiationGUI().openNegotiationGUI(defLeader, session, attackerClan, defenderClan);
        else
            session.setLeaderReady(dLeader);

        // Checked right away so that two offline leaders finish negotiation without any GUI input.
        checkNegotiationComplete(session, attackerClan, defenderClan);
    }

    /**
     * Does nothing until both leaders are ready; then it resolves the arena against the arenas
     * free right now, because the one voted for at declaration may have been taken since.
     */
    public void checkNegotiationComplete(WarSession session, Clan attacker, Clan defender) {
        UUID aLeader = attacker.getLeaderUUID();
        UUID dLeader = defender.getLeaderUUID();

        if (!session.bothLeadersReady(aLeader, dLeader)) return;

        List<String> available = plugin.getArenaManager().getAvailableArenaNames();
        String resolvedArena = session.resolveArena(aLeader, dLeader, available);

        if (resolvedArena == null) {
            broadcastToSession(session, "&cNo hay arenas disponibles. Guerra cancelada.");
            cancelWar(session);
            return;
        }

        // The arena name is set on the session before anything that keys off it, such as the boss
        // bar, removeBossBar and the database row.
        session.setArenaName(resolvedArena);
        boolean keep = session.resolveKeep(aLeader, dLeader);
        session.setKeepInventory(keep);
        // The in-use flag set here is cleared by cancelWar, or by endWar's delayed restore.
        plugin.getArenaManager().getArena(resolvedArena).setInUse(true);

        // Guardar snapshot para restaurar después
        Arena a = plugin.getArenaManager().getArena(resolvedArena);
        if (a != null && a.getLobby() != null) {
            // The snapshot is taken from the lobby location with the argument 50; only endWar
            // restores it, five seconds after the war ends.
            plugin.getArenaManager().saveSnapshot(resolvedArena, a.getLobby(), 50);
        }

        String keepMsg = keep
            ? "&a✅ KeepInventory: ON"
            : "&c⚠ KeepInventory: OFF — perderás items al morir";

        // Pasar a WAITING y abrir selección de rol para todos (máx 30s)
        session.setStatus(WarSession.Status.WAITING);
        // WAITING must be set before this call, because the participation timer cancels itself and
        // checkAllResponded returns unless the status is WAITING.
        startParticipationPhase(session, attacker, defender);

        // From here on the leaders hold roles, so these lines go to role holders and pending
        // players rather than to every clan member.
        broadcastToSession(session, "&8&m                              ");
        broadcastToSession(session, "  &6&l⚔ CONFIGURACIÓN FINAL");
        broadcastToSession(session, "  &7Arena: &f" + resolvedArena);
        broadcastToSession(session, "  " + keepMsg);
        broadcastToSession(session, "&8&m                              ");
    }

    // ═════════════════════════════════════════════════════════════
    // FASE 3: Elección de participación (30s límite)
    // ═════════════════════════════════════════════════════════════

    private void startParticipationPhase(WarSession session, Clan attacker, Clan defender) {
        // Both leaders become fighters without choosing; every other online member is put into the
        // pending set and shown the role GUI.
        UUID aLeader = attacker.getLeaderUUID();
        UUID dLeader = defender.getLeaderUUID();

        // Líderes son FIGHTERs automáticamente
        session.setRole(aLeader, WarSession.PlayerRole.FIGHTER);
        // Leaders get the FIGHTER role even when offline; startWar and launchWar skip them later
        // only because Bukkit.getPlayer returns null.
        session.setRole(dLeader, WarSession.PlayerRole.FIGHTER);

        // Recopilar todos los miembros de ambos clanes
        List<ClanMember> allMembers = new ArrayList<>();
        allMembers.addAll(attacker.getMembers());
        allMembers.addAll(defender.getMembers());

        for (ClanMember m : allMembers) {
            UUID uuid = m.getPlayerUUID();
            // Leaders are skipped so they are never added to the pending set or asked to choose
            // again.
            if (uuid.equals(aLeader) || uuid.equals(dLeader)) continue;
            Player p = Bukkit.getPlayer(uuid);
            // Offline members get neither a pending entry nor a role, so they take no part in this
            // war at all.
            if (p != null) {
                session.getPendingResponses().add(uuid);
                plugin.getWarParticipationGUI()
                    .openParticipationGUI(p, session, attacker, defender);
            }
        }

        broadcastToSession(session, "&e⏳ &f30 segundos &epara elegir tu rol en la guerra!");

        // Countdown visual de 30s
        new BukkitRunnable() {
            // The first run comes after 20 ticks with seconds at 30; the runs for 30 down to 1
            // each decrement, so the deadline hits on the 31st run, about 31 seconds in.
            int seconds = 30;
            @Override public void run() {
                // Stops quietly once the war has been cancelled or has already moved to COUNTDOWN
                // through checkAllResponded.
                if (session.getStatus() != WarSession.Status.WAITING) { cancel(); return; }
                // The allPendingResponded check makes the timer start the war early, within a
                // second of the last answer, even if no GUI calls checkAllResponded.
                if (seconds <= 0 || session.allPendingResponded()) {
                    // Tiempo agotado o todos respondieron — pendientes = DECLINED
                    for (UUID uuid : new HashSet<>(session.getPendingResponses()))
                        session.setRole(uuid, WarSession.PlayerRole.DECLINED);
                    // The timer is cancelled before startWar so it never runs again once the
                    // countdown has begun.
                    cancel();
                    startWar(session, attacker, defender);
                    return;
                }
                // Reminders fire only when seconds equals 15 or 5, so each goes out once.
                if (seconds == 15 || seconds == 5)
                    broadcastToSession(session, "&e⏳ &f" + seconds + "s &epara elegir tu rol!");
                seconds--;
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /** Si todos los pendientes respondieron, inicia la guerra */
    public void checkAllResponded(WarSession session) {
        // Requiring WAITING means that once startWar has set COUNTDOWN, a late answer cannot start
        // the war a second time.
        if (session.getStatus() != WarSession.Status.WAITING) return;
        if (!session.allPendingResponded()) return;

        Clan attacker = plugin.getClanManager().getClanById(session.getAttackerClanId());
        Clan defender = plugin.getClanManager().getClanById(session.getDefenderClanId());
        // If either clan no longer resolves, nothing happens here; the participation timer still
        // holds its own clan references and can start the war later.
        if (attacker == null || defender == null) return;

        startWar(session, attacker, defender);
    }

    // ═════════════════════════════════════════════════════════════
    // FASE 4: Inicio de la guerra
    // ═════════════════════════════════════════════════════════════

    public void startWar(WarSession session, Clan attacker, Clan defender) {
        if (session.getStatus() == WarSession.Status.IN_PROGRESS ||
            session.getStatus() == WarSession.Status.FINISHED) return;

        // Balancear si están desequilibrados
        session.balanceFighters(attacker, defender);
        // The fighter list is read after balancing, so teleports and the summary use the balanced
        // roles.
        List<UUID> fighters = session.getFighters();

        // Both per-clan lists must be non-empty; a side whose only fighter is an offline leader
        // still counts here, since the list is built from roles, not from online players.
        List<UUID> aFighters = session.getFightersForClan(attacker.getId(), attacker);
        List<UUID> dFighters = session.getFightersForClan(defender.getId(), defender);

        if (aFighters.isEmpty() || dFighters.isEmpty()) {
            broadcastToSession(session, "&cNo hay suficientes combatientes. Guerra cancelada.");
            cancelWar(session);
            return;
        }

        // COUNTDOWN is set before any teleport so the participation timer and checkAllResponded
        // both stop triggering startWar.
        session.setStatus(WarSession.Status.COUNTDOWN);
        Arena arena = plugin.getArenaManager().getArena(session.getArenaName());
        // A missing arena ends the war with winner -1, which endWar treats as a draw with no
        // reward.
        if (arena == null) { endWar(session, -1); return; }

        // Guardar en DB
        saveWarToDb(session);

        // GameRule en el mundo de las arenas
        World warWorld = arena.getSpawn1() != null ? arena.getSpawn1().getWorld() : null;
        // The rule is set on the whole world of spawn1, so it affects everyone in that world;
        // endWar sets it back to true regardless of its earlier value.
        if (warWorld != null)
            warWorld.setGameRule(GameRule.KEEP_INVENTORY, session.isKeepInventory());

        // Preparar: fighters y espectadores al lobby de la arena
        Location lobby = arena.getLobby();
        // Fighters wait in the lobby during the countdown; if the arena has no lobby, nobody is
        // moved. 20 health and 20 food are full values for a player at default maximum health.
        for (UUID uuid : fighters) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && lobby != null) {
                p.teleport(lobby);
                p.setHealth(20);
                p.setFoodLevel(20);
            }
        }
        // Spectators are switched to SPECTATOR mode here, and endWar switches players in that mode
        // back to SURVIVAL.
        for (UUID uuid : session.getSpectators()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && lobby != null) {
                p.teleport(lobby);
                p.setGameMode(GameMode.SPECTATOR);
                MessageUtils.send(p, "&7👁 Eres espectador.");
            }
        }

        broadcastToSession(session, "&8&m                              ");
        broadcastToSession(session, "  &c&l⚔ GUERRA A PUNTO DE INICIAR");
        broadcastToSession(session, "  &7Fighters " + attacker.getName() + ": &f" + aFighters.size());
        broadcastToSession(session, "  &7Fighters " + defender.getName() + ": &f" + dFighters.size());
        broadcastToSession(session, "  &7Keep: " + (session.isKeepInventory() ? "&aON" : "&cOFF"));
        broadcastToSession(session, "&8&m                              ");

        // Countdown clásico 10s
        new BukkitRunnable() {
            // With a 0-tick delay the first run shows 10; after 1 is shown, the 11th run, about 10
            // seconds in, launches the war.
            int count = 10;
            @Override public void run() {
                if (count <= 0) {
                    cancel();
                    launchWar(session, attacker, defender, arena);
                    return;
                }
                broadcastToFighters(session, "&c" + count + "...");
                count--;
            }
        }.runTaskTimer(plugin, 0L, 20L);
    }

    /**
     * The fighter lists are recomputed here rather than passed in; attackers go to spawn1 and
     * defenders to spawn2, matching the respawn rule in handleWarDeath.
     */
    private void launchWar(WarSession session, Clan attacker, Clan defender, Arena arena) {
        session.setStatus(WarSession.Status.IN_PROGRESS);
        // The start time is recorded when fighting begins, after the countdown.
        session.setStartTime(System.currentTimeMillis());

        List<UUID> aFighters = session.getFightersForClan(attacker.getId(), attacker);
        List<UUID> dFighters = session.getFightersForClan(defender.getId(), defender);

        for (UUID uuid : aFighters) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && arena.getSpawn1() != null) {
                p.teleport(arena.getSpawn1()); p.setHealth(20); p.setFoodLevel(20);
                MessageUtils.send(p, "&c⚔ ¡LA GUERRA HA COMENZADO! ¡Lucha!");
            }
        }
        for (UUID uuid : dFighters) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && arena.getSpawn2() != null) {
                p.teleport(arena.getSpawn2()); p.setHealth(20); p.setFoodLevel(20);
                MessageUtils.send(p, "&c⚔ ¡LA GUERRA HA COMENZADO! ¡Lucha!");
            }
        }

        broadcastToSession(session, "&c&l⚔ ¡LA GUERRA HA COMENZADO!");
        // The default is 10 minutes when the config key is missing.
        int maxMin = plugin.getConfig().getInt("war.max-duration-minutes", 10);
        startBossBar(session, attacker, defender, maxMin);
    }

    // ═════════════════════════════════════════════════════════════
    // Bossbar
    // ═════════════════════════════════════════════════════════════

    /**
     * Muestra la BossBar a TODOS los que participan: fighters, espectadores,
     * declinados y jugadores pendientes de responder.
     */
    private void startBossBar(WarSession session, Clan attacker, Clan defender, int minutes) {
        // For example, 10 minutes gives 600 seconds, the divisor for the bar's progress.
        int totalSeconds = minutes * 60;
        // Bars and timer tasks are keyed by arena name, so removeBossBar only needs the session's
        // arena.
        String key = session.getArenaName();

        // This first title is replaced on the first timer run, which happens immediately.
        BossBar bar = Bukkit.createBossBar(
            "⚔ " + attacker.getName() + " vs " + defender.getName() + " | " + minutes + ":00",
            BarColor.RED, BarStyle.SEGMENTED_10
        );

        // Incluir a todos: fighters, espectadores y pendientes
        addPlayersToBossBar(bar, session);
        // The bar is stored before the task starts so that an early removeBossBar can find it.
        bossBars.put(key, bar);

        // Runs every 20 ticks starting at once; each run draws the current value and then
        // decrements it.
        BukkitTask task = new BukkitRunnable() {
            int remaining = totalSeconds;
            @Override public void run() {
                // If endWar or cancelWar has already changed the status, the task only tears down
                // its bar and stops.
                if (session.getStatus() != WarSession.Status.IN_PROGRESS) {
                    removeBossBar(key);
                    cancel();
                    return;
                }
                // With 600 seconds the value 0 is reached on the 601st run, about ten minutes
                // after launch.
                if (remaining <= 0) {
                    cancel();
                    removeBossBar(key);
                    broadcastToSession(session, "&e⏰ ¡Tiempo agotado!");
                    // Mayor puntos gana
                    int ap = session.getPoints(session.getAttackerClanId());
                    int dp = session.getPoints(session.getDefenderClanId());
                    // Equal points give -1; for example, 3 against 3 ends as a draw.
                    int winner = ap > dp ? session.getAttackerClanId()
                               : dp > ap ? session.getDefenderClanId() : -1;
                    endWar(session, winner);
                    return;
                }

                // For example, 300 of 600 remaining gives 0.5; the clamp keeps the value inside
                // the 0 to 1 range that BossBar accepts.
                double progress = (double) remaining / totalSeconds;
                bar.setProgress(Math.max(0, Math.min(1, progress)));

                // For example, 175 seconds gives 2 minutes and 55 seconds, shown as 2:55.
                int mins = remaining / 60;
                int secs = remaining % 60;

                int ap = session.getPoints(session.getAttackerClanId());
                int dp = session.getPoints(session.getDefenderClanId());

                // Título rápido con marcador: "Clan A 3 - 1 Clan B | 2:55"
                bar.setTitle(MessageUtils.color("⚔ " + attacker.getName() + " &f" + ap +
                             " &7- &f" + dp + " " + defender.getName() +
                             " | " + String.format("%d:%02d", mins, secs)));

                // Color: verde normal / amarillo < 3min / rojo < 1min
                if (remaining <= 60) bar.setColor(BarColor.RED);
                else if (remaining <= 180) bar.setColor(BarColor.YELLOW);
                else bar.setColor(BarColor.GREEN);

                // Refrescar lista de jugadores (por si alguien se unió después)
                addPlayersToBossBar(bar, session);
                // The decrement comes last, so the value shown on each run is the one before the
                // decrement.
                remaining--;
            }
        }.runTaskTimer(plugin, 0L, 20L);

        // The task is kept so that removeBossBar can cancel it when the war ends another way.
        timerTasks.put(key, task);
    }

    /** Añade a todos los jugadores relevantes a la bossbar */
    private void addPlayersToBossBar(BossBar bar, WarSession session) {
        // role map cubre fighters, espectadores y declined
        Set<UUID> all = new HashSet<>();
        // Builds a set of role holders plus pending players, so each UUID is handled once; players
        // already on the bar are skipped, so repeated calls add only newcomers.
        all.addAll(session.getPlayerRoles().keySet());
        // También los pendientes (futuros fighters aún eligiendo)
        all.addAll(session.getPendingResponses());

        for (UUID uuid : all) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && !bar.getPlayers().contains(p))
                bar.addPlayer(p);
        }
    }

    private void removeBossBar(String key) {
        // Both entries are removed together, so a second call for the same key finds nothing and
        // does nothing.
        BossBar bar = bossBars.remove(key);
        if (bar != null) { bar.removeAll(); bar.setVisible(false); }
        BukkitTask task = timerTasks.remove(key);
        if (task != null) task.cancel();
    }

    // ═════════════════════════════════════════════════════════════
    // Muerte y puntuación
    // ═════════════════════════════════════════════════════════════

    public void handleWarDeath(Player player, WarSession session) {
        // Silently does nothing if the arena or the player's clan cannot be found; a player in
        // neither war clan would respawn at spawn2.
        Arena arena = plugin.getArenaManager().getArena(session.getArenaName());
        if (arena == null) return;

        Clan playerClan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (playerClan == null) return;

        // Reaparecer en el spawn de arena de su clan (NO en el lobby)
        Location respawn = playerClan.getId() == session.getAttackerClanId()
            ? arena.getSpawn1() : arena.getSpawn2();

        if (respawn != null) {
            // Two one-tick delays: the respawn is forced a tick after the death, and the teleport
            // waits one more tick so it applies after the respawn has placed the player.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                player.spigot().respawn();
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    // If the war ended during those ticks, the player goes to the arena exit
                    // instead; with no exit set, they stay where they respawned.
                    if (session.getStatus() == WarSession.Status.FINISHED) { // terminó mientras reaparecía
                        if (arena.getExit() != null) player.teleport(arena.getExit());
                        return;
                    }
                    player.teleport(respawn);
                    player.setHealth(20);
                    player.setFoodLevel(20);
                    MessageUtils.send(player, "&c☠ Moriste. ¡Sigue luchando!");
                }, 1L);
            }, 1L);
        }
    }

    /** Registrar un kill limpio */
    public void registerKill(Player killer, Player victim) {
        // The session is found through the killer's clan, and only kills during IN_PROGRESS count.
        WarSession session = getSessionForPlayer(killer.getUniqueId());
        if (session == null || session.getStatus() != WarSession.Status.IN_PROGRESS) return;

        Clan killerClan = plugin.getClanManager().getPlayerClan(killer.getUniqueId());
        if (killerClan == null) return;

        // No contar kills del propio clan
        Clan victimClan = plugin.getClanManager().getPlayerClan(victim.getUniqueId());
        // Kills within one clan are ignored; a victim with no clan still counts as a kill.
        if (victimClan != null && victimClan.getId() == killerClan.getId()) return;

        // Points are read after the kill and death are recorded, and both the broadcast and the
        // kill-target check use those values.
        session.addKill(killer.getUniqueId(), killerClan.getId());
        session.addDeath(victim.getUniqueId());

        // Mensaje de kill al chat de la sesión
        Clan attacker = plugin.getClanManager().getClanById(session.getAttackerClanId());
        Clan defender = plugin.getClanManager().getClanById(session.getDefenderClanId());
        int ap = session.getPoints(session.getAttackerClanId());
        int dp = session.getPoints(session.getDefenderClanId());
        broadcastToSession(session,
            "&c☠ &f" + killer.getName() + " &7eliminó a &f" + victim.getName() +
            "  &8| &6" + (attacker != null ? attacker.getName() : "?") + " &f" + ap +
            " &8- &f" + dp + " &6" + (defender != null ? defender.getName() : "?"));

        // Reaparición de la víctima
        handleWarDeath(victim, session);

        // Kills objetivo alcanzados → fin de guerra
        int killsToWin = plugin.getConfig().getInt("war.kills-to-win", 0);
        // A target of 0, the default, turns off kill-based wins; with a target of 5, the attacker
        // reaching 5 ends the war, and the attacker is checked first.
        if (killsToWin > 0) {
            if (ap >= killsToWin) endWar(session, session.getAttackerClanId());
            else if (dp >= killsToWin) endWar(session, session.getDefenderClanId());
        }
    }

    // ═════════════════════════════════════════════════════════════
    // Fin de guerra
    // ═════════════════════════════════════════════════════════════

    public void endWar(WarSession session, int winnerClanId) {
        // Repeated calls return here, so the timer, a kill target and the missing-arena path
        // cannot end the same war twice.
        if (session.getStatus() == WarSession.Status.FINISHED) return;
        session.setStatus(WarSession.Status.FINISHED);
        // Removing the bar first also cancels its timer task.
        removeBossBar(session.getArenaName());

        Clan attacker = plugin.getClanManager().getClanById(session.getAttackerClanId());
        Clan defender = plugin.getClanManager().getClanById(session.getDefenderClanId());
        // Any id of 0 or less, such as the -1 used for draws, means no winner, no reward and a
        // null winner in the database.
        Clan winner   = winnerClanId > 0 ? plugin.getClanManager().getClanById(winnerClanId) : null;

        Arena arena = plugin.getArenaManager().getArena(session.getArenaName());

        broadcastToSession(session, "&8&m                              ");
        if (winner != null) {
            broadcastToSession(session, "  &6&l🏆 ¡" + winner.getName() + " ganó la guerra!");
        } else {
            broadcastToSession(session, "  &7🤝 La guerra terminó en empate.");
        }

        UUID mvpUUID = session.getMVP();
        if (mvpUUID != null) {
            Player mvp = Bukkit.getPlayer(mvpUUID);
            // An MVP who is offline is shown by UUID string instead of name.
            String mvpName = mvp != null ? mvp.getName() : mvpUUID.toString();
            broadcastToSession(session, "  &e⭐ MVP: &f" + mvpName + " &7— &f" + session.getKills(mvpUUID) + " kills");
        }

        if (attacker != null && defender != null) {
            broadcastToSession(session,
                "  &7" + attacker.getName() + ": &f" + session.getPoints(attacker.getId()) + " kills" +
                "  &8|  &7" + defender.getName() + ": &f" + session.getPoints(defender.getId()) + " kills");
        }
        broadcastToSession(session, "&8&m                              ");

        // Recompensas al clan ganador
        if (winner != null) {
            // The default reward is 500 experience, given only to a winning clan.
            int expReward = plugin.getConfig().getInt("war.exp-reward-winner", 500);
            plugin.getLevelManager().addExp(winner, expReward);
            broadcastToSession(session, "&6+" + expReward + " EXP para &f" + winner.getName() + "!");
        }

        // Restaurar KeepInventory por defecto
        if (arena != null && arena.getSpawn1() != null) {
            World w = arena.getSpawn1().getWorld();
            if (w != null) w.setGameRule(GameRule.KEEP_INVENTORY, true);
        }

        // Todos al spawn
        Location exitLoc = arena != null && arena.getExit() != null
            ? arena.getExit() : Bukkit.getWorlds().get(0).getSpawnLocation();

        // Everyone with a role or a pending answer is sent to the exit, or to the first world's
        // spawn if the arena or its exit is missing; only players currently in SPECTATOR mode are
        // switched back to SURVIVAL.
        Set<UUID> allPlayers = new HashSet<>();
        allPlayers.addAll(session.getPlayerRoles().keySet());
        allPlayers.addAll(session.getPendingResponses());
        for (UUID uuid : allPlayers) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) {
                if (p.getGameMode() == GameMode.SPECTATOR)
                    p.setGameMode(GameMode.SURVIVAL);
                p.teleport(exitLoc);
                MessageUtils.send(p, "&7Teletransportado al spawn.");
            }
        }

        // Cooldown para los dos clanes
        warCooldowns.put(session.getAttackerClanId(), System.currentTimeMillis());
        // Both clans get the same cooldown start; declareWar measures from these timestamps.
        warCooldowns.put(session.getDefenderClanId(), System.currentTimeMillis());

        // Persistir en DB
        updateWarInDb(session, winnerClanId, mvpUUID);

        // Limpiar sesiones por clanId
        activeSessions.remove(session.getAttackerClanId());
        // Once these entries are removed, isClanInWar returns false, though the arena stays in use
        // until the delayed restore below.
        activeSessions.remove(session.getDefenderClanId());

        // Restaurar arena 5 segundos después
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // 100 ticks later the snapshot is restored and the arena freed; the lambda keeps the
            // session and arena captured at this point.
            plugin.getArenaManager().restoreSnapshot(session.getArenaName());
            if (arena != null) arena.setInUse(false);
            plugin.getLogger().info("Arena '" + session.getArenaName() + "' restaurada.");
        }, 20L * 5);
    }

    /**
     * Unlike endWar it gives no result, sets no cooldown, writes nothing to the database and
     * restores no snapshot; it frees the arena flag, drops the session and closes any open
     * inventories.
     */
    public void cancelWar(WarSession session) {
        if (session == null) return;
        session.setStatus(WarSession.Status.FINISHED);
        // During negotiation the arena name can still be null; HashMap accepts a null key, so
        // removeBossBar then finds nothing.
        removeBossBar(session.getArenaName());
        String arenaName = session.getArenaName();
        if (arenaName != null) {
            Arena arena = plugin.getArenaManager().getArena(arenaName);
            if (arena != null) arena.setInUse(false);
        }
        activeSessions.remove(session.getAttackerClanId());
        activeSessions.remove(session.getDefenderClanId());

        // Cerrar inventarios de los que estén en UI
        Set<UUID> all = new HashSet<>();
        all.addAll(session.getPlayerRoles().keySet());
        all.addAll(session.getPendingResponses());
        for (UUID uuid : all) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) p.closeInventory();
        }
    }

    // ═════════════════════════════════════════════════════════════
    // DB
    // ═════════════════════════════════════════════════════════════

    private void saveWarToDb(WarSession session) {
        // Inserts the row with status IN_PROGRESS at countdown time and stores the generated id on
        // the session for the later update; on an SQL error it only logs, leaving the war id as it
        // was.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO clan_wars (clan_attacker_id, clan_defender_id, arena_name, " +
                 "keep_inventory, status, started_at) VALUES (?,?,?,?,?,CURRENT_TIMESTAMP)",
                 Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, session.getAttackerClanId());
            ps.setInt(2, session.getDefenderClanId());
            ps.setString(3, session.getArenaName());
            ps.setInt(4, session.isKeepInventory() ? 1 : 0);
            ps.setString(5, "IN_PROGRESS");
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            if (keys.next()) session.setWarId(keys.getInt(1));
        } catch (SQLException e) {
            plugin.getLogger().severe("Error guardando guerra: " + e.getMessage());
        }
    }

    private void updateWarInDb(WarSession session, int winnerClanId, UUID mvpUUID) {
        // A negative war id skips the update.
        if (session.getWarId() < 0) return;
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "UPDATE clan_wars SET status=?, winner_clan_id=?, mvp_player=?, ended_at=CURRENT_TIMESTAMP WHERE id=?")) {
            ps.setString(1, "FINISHED");
            // A draw stores SQL NULL as the winner, and a war with no MVP stores NULL for the
            // player.
            ps.setObject(2, winnerClanId > 0 ? winnerClanId : null);
            ps.setString(3, mvpUUID != null ? mvpUUID.toString() : null);
            ps.setInt(4, session.getWarId());
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error actualizando guerra: " + e.getMessage());
        }
    }

    // ═════════════════════════════════════════════════════════════
    // Helpers
    // ═════════════════════════════════════════════════════════════

    public boolean isClanInWar(int clanId) { return activeSessions.containsKey(clanId); }
    /**
     * Either clan's id returns the same shared session.
     */
    public WarSession getSession(int clanId) { return activeSessions.get(clanId); }
    public WarSession getSessionForPlayer(UUID uuid) {
        // Players outside any clan get null, as do members of clans with no active session.
        Clan clan = plugin.getClanManager().getPlayerClan(uuid);
        if (clan == null) return null;
        return activeSessions.get(clan.getId());
    }

    /**
     * Only online members receive the notice; nothing is queued for offline members.
     */
    private void notifyClanWar(Clan clan, String enemyName) {
        clan.getMembers().forEach(m -> {
            Player p = Bukkit.getPlayer(m.getPlayerUUID());
            if (p != null) {
                MessageUtils.send(p, "&8&m                              ");
                MessageUtils.send(p, "  &c&l⚔ ¡GUERRA DECLARADA!");
                MessageUtils.send(p, "  &7Tu clan vs &6" + enemyName);
                MessageUtils.send(p, "  &7Los líderes están negociando...");
                MessageUtils.send(p, "&8&m                              ");
            }
        });
    }

    /** Mensaje a todos los que están en la sesión (fighters + espectadores + pendientes) */
    private void broadcastToSession(WarSession session, String message) {
        // While negotiating, no roles or pending players exist yet, so the fallback sends to both
        // clans' full member lists; once roles exist, clan members without a role stop receiving
        // these messages.
        Set<UUID> all = new HashSet<>();
        all.addAll(session.getPlayerRoles().keySet());
        all.addAll(session.getPendingResponses());
        if (all.isEmpty()) { // aún negociando, sin roles: a los miembros de ambos clanes
            Clan a = plugin.getClanManager().getClanById(session.getAttackerClanId());
            Clan d = plugin.getClanManager().getClanById(session.getDefenderClanId());
            if (a != null) a.getMembers().forEach(m -> all.add(m.getPlayerUUID()));
            if (d != null) d.getMembers().forEach(m -> all.add(m.getPlayerUUID()));
        }
        all.forEach(uuid -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) MessageUtils.send(p, message);
        });
    }

    /** Mensaje solo a los que salen al campo de batalla */
    private void broadcastToFighters(WarSession session, String message) {
        // Only online fighters receive the message; spectators and declined players see nothing
        // from this method.
        session.getFighters().forEach(uuid -> {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) MessageUtils.send(p, message);
        });
    }
}
