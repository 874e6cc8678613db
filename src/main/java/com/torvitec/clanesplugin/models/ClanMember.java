package com.torvitec.clanesplugin.models;

import java.util.UUID;

public class ClanMember {

    private int id;
    private int clanId;
    private UUID playerUUID;
    private String playerName;
    private ClanRank rank;

    public ClanMember(int id, int clanId, UUID playerUUID, String playerName, ClanRank rank) {
        this.id = id;
        this.clanId = clanId;
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.rank = rank;
    }

    public int getId() { return id; }
    public int getClanId() { return clanId; }
    public UUID getPlayerUUID() { return playerUUID; }
    public String getPlayerName() { return playerName; }
    public ClanRank getRank() { return rank; }

    public void setRank(ClanRank rank) { this.rank = rank; }
    public void setPlayerName(String playerName) { this.playerName = playerName; }

    /**
     * Verifica si este miembro tiene al menos el rango indicado.
     * NOTA: los rangos están ordenados por importancia (LEADER=0 ... MEMBER=3),
     * por lo que ordinal menor = rango más alto. isAtLeast devuelve true
     * si este miembro tiene igual o mayor importancia que el ordinal indicado.
     */
    public boolean isAtLeast(ClanRank rank) {
        return this.rank.isAtLeast(rank);
    }

    public String getFormattedRank() {
        return rank.getFormattedName();
    }
}
