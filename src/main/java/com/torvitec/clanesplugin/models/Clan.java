/*
 * Holds one clan's stored fields and its member list in memory. id and leaderUUID are final and
 * have no setters, so a different leader needs a new Clan object. Member lookups scan the list in
 * order. getLeaderMember finds the leader among the members by UUID and returns null if the leader
 * is not in the list.
 */
package com.torvitec.clanesplugin.models;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Clan {

    private final int id;
    private String name;
    private String tag;
    private String description;
    private String motd;
    private int level;
    private int exp;
    private double balance;
    private boolean pvpMode;
    private final UUID leaderUUID;
    /**
     * Starts empty. getMembers returns this same list object, so callers change it in place, and
     * setMembers replaces the object itself.
     */
    private List<ClanMember> members = new ArrayList<>();

    public Clan(int id, String name, String tag, String description, String motd,
                int level, int exp, double balance, boolean pvpMode, UUID leaderUUID) {
        this.id = id;
        this.name = name;
        this.tag = tag;
        this.description = description;
        this.motd = motd;
        this.level = level;
        this.exp = exp;
        this.balance = balance;
        this.pvpMode = pvpMode;
        this.leaderUUID = leaderUUID;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getTag() { return tag; }
    public String getDescription() { return description; }
    public String getMotd() { return motd; }
    public int getLevel() { return level; }
    public int getExp() { return exp; }
    public double getBalance() { return balance; }
    public boolean isPvpMode() { return pvpMode; }
    public UUID getLeaderUUID() { return leaderUUID; }
    public List<ClanMember> getMembers() { return members; }

    public void setName(String name) { this.name = name; }
    public void setLevel(int level) { this.level = level; }
    public void setExp(int exp) { this.exp = exp; }
    public void setBalance(double balance) { this.balance = balance; }
    public void setPvpMode(boolean pvpMode) { this.pvpMode = pvpMode; }
    public void setMembers(List<ClanMember> members) { this.members = members; }

    public ClanMember getMember(UUID uuid) {
        // Linear scan. If the same UUID appears twice, the first match wins; if it is absent, the
        // result is null.
        return members.stream().filter(m -> m.getPlayerUUID().equals(uuid)).findFirst().orElse(null);
    }

    /**
     * Counts whichever list is currently set, so it is 0 until setMembers or getMembers adds
     * members.
     */
    public int getMemberCount() { return members.size(); }

    /**
     * A null argument gives false. A clan built with a null leader UUID throws
     * NullPointerException here.
     */
    public boolean isLeader(UUID uuid) { return leaderUUID.equals(uuid); }

    public ClanMember getLeaderMember() { return getMember(leaderUUID); }
}
