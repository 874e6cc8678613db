/*
 * Holds the state of one war between an attacker clan and a defender clan. Leaders first vote on
 * the arena and on item drops and mark themselves ready, then players get roles, and kills and
 * deaths feed per-player counters and per-clan points. Status starts at NEGOTIATING and changes
 * only through setStatus. Every collection getter returns the live field itself, so callers that
 * change a returned map or set change this session directly.
 */
package com.torvitec.clanesplugin.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class WarSession {

    public enum Status { NEGOTIATING, WAITING, COUNTDOWN, IN_PROGRESS, FINISHED }
    public enum PlayerRole { FIGHTER, SPECTATOR, DECLINED }

    private final int attackerClanId;
    private final int defenderClanId;
    /**
     * Stays -1 until setWarId is called, and the arena stays null until setArenaName.
     */
    private int warId = -1;
    private String arenaName = null;
    private Status status = Status.NEGOTIATING;
    /**
     * Defaults to keeping inventory; resolveKeep gives false only when both leaders voted for
     * drops.
     */
    private boolean keepInventory = true;

    /**
     * Keyed by leader UUID; a second vote from the same leader overwrites the first.
     */
    private final Map<UUID, Boolean> leaderDropResponses = new HashMap<>();
    private final Map<UUID, String>  leaderArenaVotes    = new HashMap<>();
    private final Set<UUID>          leadersReady         = new HashSet<>();

    private final Map<UUID, PlayerRole>  playerRoles      = new HashMap<>();
    /**
     * Filled by callers through getPendingResponses; setRole removes a player, so any recorded
     * answer counts as a response.
     */
    private final Set<UUID>              pendingResponses = new HashSet<>();

    private final Map<UUID, Integer> kills   = new HashMap<>();
    private final Map<UUID, Integer> deaths  = new HashMap<>();
    private final Map<Integer, Integer> clanPoints = new HashMap<>();

    /**
     * -1 until setStartTime is called.
     */
    private long startTime = -1;
    private int  bossBarTaskId = -1;

    /**
     * Cap on fighters per side, applied only by balanceFighters.
     */
    private static final int MAX_FIGHTERS_PER_CLAN = 10;

    public WarSession(int attackerClanId, int defenderClanId) {
        this.attackerClanId = attackerClanId;
        this.defenderClanId = defenderClanId;
        // Seeds both clans with zero so clanPoints holds an entry for each side before any kill.
        clanPoints.put(attackerClanId, 0);
        clanPoints.put(defenderClanId, 0);
    }

    public int    getAttackerClanId()          { return attackerClanId; }
    public int    getDefenderClanId()          { return defenderClanId; }
    public int    getWarId()                   { return warId; }
    public String getArenaName()               { return arenaName; }
    public Status getStatus()                  { return status; }
    public boolean isKeepInventory()           { return keepInventory; }
    public long   getStartTime()               { return startTime; }
    public int    getBossBarTaskId()           { return bossBarTaskId; }
    public int    getMaxFightersPerClan()      { return MAX_FIGHTERS_PER_CLAN; }
    public Map<UUID, PlayerRole>  getPlayerRoles()   { return playerRoles; }
    public Set<UUID>              getPendingResponses(){ return pendingResponses; }
    public Map<UUID, Integer>     getKills()         { return kills; }
    public Map<UUID, Integer>     getDeaths()        { return deaths; }
    public Map<Integer, Integer>  getClanPoints()    { return clanPoints; }
    public Map<UUID, Boolean>     getLeaderDropResponses() { return leaderDropResponses; }
    public Map<UUID, String>      getLeaderArenaVotes()    { return leaderArenaVotes; }
    public Set<UUID>              getLeadersReady()        { return leadersReady; }

    public void setStatus(Status s)      { this.status = s; }
    public void setKeepInventory(boolean v) { this.keepInventory = v; }
    public void setStartTime(long t)     { this.startTime = t; }
    public void setWarId(int id)         { this.warId = id; }
    public void setArenaName(String a)   { this.arenaName = a; }
    public void setBossBarTaskId(int id) { this.bossBarTaskId = id; }

    public void voteArena(UUID leaderUUID, String arenaName) {
        leaderArenaVotes.put(leaderUUID, arenaName);
    }

    public void voteDrops(UUID leaderUUID, boolean wants) {
        leaderDropResponses.put(leaderUUID, wants);
    }

    public void setLeaderReady(UUID leaderUUID) {
        leadersReady.add(leaderUUID);
    }

    public boolean bothLeadersReady(UUID attackerLeader, UUID defenderLeader) {
        return leadersReady.contains(attackerLeader) && leadersReady.contains(defenderLeader);
    }

    /**
     * Identical votes win even if that arena is not in the list. Otherwise the attacker's vote
     * wins if it is available, then the defender's, then a random arena. Example: attacker votes
     * an unavailable arena and defender votes an available one, so the defender's arena is
     * returned. With no votes and an empty list the result is null.
     */
    public String resolveArena(UUID attackerLeader, UUID defenderLeader, List<String> availableArenas) {
        String a1 = leaderArenaVotes.get(attackerLeader);
        String a2 = leaderArenaVotes.get(defenderLeader);
        if (a1 != null && a1.equals(a2)) return a1;
        if (a1 != null && availableArenas.contains(a1)) return a1;
        if (a2 != null && availableArenas.contains(a2)) return a2;
        if (!availableArenas.isEmpty())
            return availableArenas.get(new Random().nextInt(availableArenas.size()));
        return null;
    }

    /**
     * Drops need an explicit true from both leaders; a missing vote counts as no. Example:
     * attacker true, defender never voted, so drop is false and the method returns true.
     */
    public boolean resolveKeep(UUID attackerLeader, UUID defenderLeader) {
        Boolean d1 = leaderDropResponses.get(attackerLeader);
        Boolean d2 = leaderDropResponses.get(defenderLeader);
        boolean drop = Boolean.TRUE.equals(d1) && Boolean.TRUE.equals(d2);
        return !drop;
    }

    public void setRole(UUID uuid, PlayerRole role) {
        playerRoles.put(uuid, role);
        pendingResponses.remove(uuid);
    }

    public PlayerRole getRole(UUID uuid) {
        // Players with no recorded role count as DECLINED, so isFighter and isSpectator are false
        // for them.
        return playerRoles.getOrDefault(uuid, PlayerRole.DECLINED);
    }

    public boolean isFighter(UUID uuid)    { return getRole(uuid) == PlayerRole.FIGHTER; }
    public boolean isSpectator(UUID uuid)  { return getRole(uuid) == PlayerRole.SPECTATOR; }

    /**
     * A player counts for the clan only when clan.getMember finds them. The list follows HashMap
     * iteration order, not the order in which roles were set.
     */
    public List<UUID> getFightersForClan(int clanId, Clan clan) {
        List<UUID> result = new ArrayList<>();
        for (UUID uuid : playerRoles.keySet()) {
            if (playerRoles.get(uuid) == PlayerRole.FIGHTER && clan.getMember(uuid) != null)
                result.add(uuid);
        }
        return result;
    }

    public List<UUID> getFighters() {
        List<UUID> result = new ArrayList<>();
        playerRoles.forEach((uuid, role) -> { if (role == PlayerRole.FIGHTER) result.add(uuid); });
        return result;
    }

    public List<UUID> getSpectators() {
        List<UUID> result = new ArrayList<>();
        playerRoles.forEach((uuid, role) -> { if (role == PlayerRole.SPECTATOR) result.add(uuid); });
        return result;
    }

    /**
     * First trims each side to the cap, then trims the larger side down to the smaller one, moving
     * the removed players to SPECTATOR. Example: 12 attackers and 7 defenders become 10, then 7,
     * so five attackers become spectators. If one side has no fighters, the whole other side
     * becomes spectators. The players removed are the last ones in the map's iteration order.
     */
    public void balanceFighters(Clan attackerClan, Clan defenderClan) {
        List<UUID> aFighters = getFightersForClan(attackerClanId, attackerClan);
        List<UUID> dFighters = getFightersForClan(defenderClanId, defenderClan);
        while (aFighters.size() > MAX_FIGHTERS_PER_CLAN) {
            UUID out = aFighters.remove(aFighters.size() - 1);
            setRole(out, PlayerRole.SPECTATOR);
        }
        while (dFighters.size() > MAX_FIGHTERS_PER_CLAN) {
            UUID out = dFighters.remove(dFighters.size() - 1);
            setRole(out, PlayerRole.SPECTATOR);
        }
        int minFighters = Math.min(aFighters.size(), dFighters.size());
        while (aFighters.size() > minFighters) {
            UUID out = aFighters.remove(aFighters.size() - 1);
            setRole(out, PlayerRole.SPECTATOR);
        }
        while (dFighters.size() > minFighters) {
            UUID out = dFighters.remove(dFighters.size() - 1);
            setRole(out, PlayerRole.SPECTATOR);
        }
    }

    /**
     * Each kill adds one point to the killer's clan; addDeath never takes points away.
     */
    public void addKill(UUID killer, int killerClanId) {
        kills.merge(killer, 1, Integer::sum);
        clanPoints.merge(killerClanId, 1, Integer::sum);
    }

    public void addDeath(UUID dead) {
        deaths.merge(dead, 1, Integer::sum);
    }

    public int getKills(UUID uuid)  { return kills.getOrDefault(uuid, 0); }
    public int getDeaths(UUID uuid) { return deaths.getOrDefault(uuid, 0); }
    public int getPoints(int clanId){ return clanPoints.getOrDefault(clanId, 0); }

    /**
     * Returns the player with the most kills, or null when nobody has a kill. On a tie the pick
     * depends on map iteration order.
     */
    public UUID getMVP() {
        return kills.entrySet().stream()
                .max(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .orElse(null);
    }

    public boolean involves(int clanId) {
        return clanId == attackerClanId || clanId == defenderClanId;
    }

    /**
     * Any id other than the attacker's, even one outside this war, yields the attacker's id.
     */
    public int getOpponentClanId(int clanId) {
        return clanId == attackerClanId ? defenderClanId : attackerClanId;
    }

    /**
     * Also true when no player was ever added to the pending set.
     */
    public boolean allPendingResponded() { return pendingResponses.isEmpty(); }
}
