/*
 * Keeps every clan and each player's clan membership in memory, loaded once from the database when
 * the manager is built, and serves all lookups from those maps. Each change (create, disband,
 * join, kick, leave, rank change, rename, balance, experience) passes its rule checks, writes to
 * the database on a fresh connection from the plugin's database manager, and only then updates the
 * in-memory objects. Rule failures and SQLExceptions both surface as a false return, and SQL
 * errors are also logged. Pending invites and rename cooldowns live only in memory and are never
 * written to the database.
 */
package com.torvitec.clanesplugin.managers;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;
import com.torvitec.clanesplugin.models.ClanRank;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ClanManager {

    private final ClanesPlugin plugin;
    /**
     * Keyed by the database id of each clan; getAllClans hands out a live view of these values.
     */
    private final Map<Integer, Clan> clans = new HashMap<>(); // id -> clan
    /**
     * Maps each player to at most one clan id. getPlayerClan reads only this map, so it must
     * change together with each clan's member list.
     */
    private final Map<UUID, Integer> playerClanMap = new HashMap<>(); // uuid -> clanId

    public ClanManager(ClanesPlugin plugin) {
        this.plugin = plugin;
        // Loading runs synchronously inside the constructor, so lookups work as soon as
        // construction returns.
        loadAllClans();
    }

    private void loadAllClans() {
        // One connection serves the whole load; loadMembers reuses it for each clan before the try
        // block closes it.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM clans")) {
            while (rs.next()) {
                // pvp_mode is stored as an integer where 1 means enabled. A leader_uuid that is
                // not a valid UUID string makes UUID.fromString throw IllegalArgumentException,
                // which the SQLException handler below does not catch.
                Clan clan = new Clan(
                    rs.getInt("id"),
                    rs.getString("name"),
                    rs.getString("tag"),
                    rs.getString("description"),
                    rs.getString("motd"),
                    rs.getInt("level"),
                    rs.getInt("exp"),
                    rs.getDouble("balance"),
                    rs.getInt("pvp_mode") == 1,
                    UUID.fromString(rs.getString("leader_uuid"))
                );
                // Members are loaded before the clan is registered, and that step also fills
                // playerClanMap.
                loadMembers(clan, conn);
                clans.put(clan.getId(), clan);
            }
            plugin.getLogger().info("Cargados " + clans.size() + " clanes desde la base de datos.");
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al cargar clanes: " + e.getMessage());
        }
    }

    /**
     * Replaces the clan's member list with the rows read here. The rank column must exactly match
     * a ClanRank constant name, or valueOf throws IllegalArgumentException.
     */
    private void loadMembers(Clan clan, Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM clan_members WHERE clan_id = ?")) {
            ps.setInt(1, clan.getId());
            ResultSet rs = ps.executeQuery();
            List<ClanMember> members = new ArrayList<>();
            while (rs.next()) {
                UUID uuid = UUID.fromString(rs.getString("player_uuid"));
                ClanMember member = new ClanMember(
                    rs.getInt("id"),
                    clan.getId(),
                    uuid,
                    rs.getString("player_name"),
                    ClanRank.valueOf(rs.getString("rank"))
                );
                members.add(member);
                // If one player has rows under two clans, the clan loaded later wins in
                // playerClanMap.
                playerClanMap.put(uuid, clan.getId());
            }
            clan.setMembers(members);
        }
    }

    // === CREAR CLAN ===
    public boolean createClan(String name, UUID leaderUUID, String leaderName) {
        // Verificar nombre único
        if (getClanByName(name) != null) return false;
        // Verificar que el jugador no tenga clan
        if (getPlayerClan(leaderUUID) != null) return false;
        // Verificar palabras prohibidas
        String forbidden = plugin.getConfig().getStringList("clan.forbidden-words")
            .stream().filter(w -> name.toLowerCase().contains(w.toLowerCase())).findFirst().orElse(null);
        // The match is a case-insensitive substring test, so a forbidden word "abc" rejects the
        // name "XAbCy".
        if (forbidden != null) return false;

        // The literal defaults in the SQL (level 1, exp 0, balance 0, pvp 1) match the values
        // given to the in-memory Clan below.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                 "INSERT INTO clans (name, tag, level, exp, balance, pvp_mode, leader_uuid) VALUES (?,?,1,0,0,1,?)",
                 Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, name);
            // The tag is the first four characters of the name, upper-cased: "Dragones" becomes
            // "DRAG", and "Ax" becomes "AX" because Math.min caps the end index at the length.
            ps.setString(2, name.substring(0, Math.min(4, name.length())).toUpperCase());
            ps.setString(3, leaderUUID.toString());
            ps.executeUpdate();

            // The generated key is the new clan id. The clan is only set up in memory and in the
            // territory manager when a key comes back.
            ResultSet keys = ps.getGeneratedKeys();
            if (keys.next()) {
                // The leader row is inserted on the same connection.
                int clanId = keys.getInt(1);
                // Añadir al líder como miembro
                addMemberToDb(conn, clanId, leaderUUID, leaderName, ClanRank.LEADER);
                // Crear objeto en memoria
                Clan clan = new Clan(clanId, name, name.substring(0, Math.min(4, name.length())).toUpperCase(),
                    null, null, 1, 0, 0, true, leaderUUID);
                // The in-memory leader gets id 0, because the generated id of the clan_members row
                // is not read back.
                ClanMember leader = new ClanMember(0, clanId, leaderUUID, leaderName, ClanRank.LEADER);
                clan.getMembers().add(leader);
                clans.put(clanId, clan);
                playerClanMap.put(leaderUUID, clanId);
                // Crear bloque en territorio
                plugin.getTerritoryManager().createBlockEntry(clanId);
                return true;
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al crear clan: " + e.getMessage());
        }
        return false;
    }

    // === DISOLVER CLAN ===
    public boolean disbandClan(UUID leaderUUID) {
        Clan clan = getPlayerClan(leaderUUID);
        if (clan == null) return false;
        // Only the clan's leader may disband it.
        if (!clan.isLeader(leaderUUID)) return false;

        int clanId = clan.getId();
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             Statement stmt = conn.createStatement()) {
            // Turns on SQLite foreign-key enforcement for this connection. The child tables are
            // then emptied before the clans row, so no remaining row still points at the clan when
            // it is deleted.
            stmt.execute("PRAGMA foreign_keys=ON;");
            stmt.execute("DELETE FROM clan_members WHERE clan_id = " + clanId);
            stmt.execute("DELETE FROM clan_requests WHERE clan_id = " + clanId);
            stmt.execute("DELETE FROM clan_alliances WHERE clan_id_1 = " + clanId + " OR clan_id_2 = " + clanId);
            stmt.execute("DELETE FROM clan_chest_items WHERE clan_id = " + clanId);
            stmt.execute("DELETE FROM clan_chest_logs WHERE clan_id = " + clanId);
            stmt.execute("DELETE FROM clan_territory WHERE clan_id = " + clanId);
            stmt.execute("DELETE FROM clan_blocks WHERE clan_id = " + clanId);
            stmt.execute("DELETE FROM clans WHERE id = " + clanId);

            // Memory is cleared only after every delete has succeeded. An exception part way
            // through leaves the clan in memory.
            clan.getMembers().forEach(m -> playerClanMap.remove(m.getPlayerUUID()));
            clans.remove(clanId);
            // Drops every pending invite that names this clan, matching the name without regard to
            // case.
            pendingInvites.values().removeIf(name -> name.equalsIgnoreCase(clan.getName()));
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al disolver clan: " + e.getMessage());
        }
        return false;
    }

    /**
     * Holds one invite per target player, so a second invite overwrites the first. Invites store
     * the clan name, which is why renameClan rewrites them.
     */
    private final Map<UUID, String> pendingInvites = new HashMap<>(); // targetUUID -> clanName

    // === INVITAR ===
    public boolean invitePlayer(UUID inviterUUID, UUID targetUUID) {
        Clan clan = getPlayerClan(inviterUUID);
        if (clan == null) return false;
        ClanMember inviter = clan.getMember(inviterUUID);
        // The inviter is found by clanId lookup, so they belong to this clan; they must also pass
        // isAtLeast(OFFICER).
        if (!inviter.isAtLeast(ClanRank.OFFICER)) return false;
        if (getPlayerClan(targetUUID) != null) return false;
        // The cap comes from the config key for the clan's current level, for example
        // "levels.max-members-per-level.3" at level 3, with a default of 10. addMember checks it
        // again because others may join between the invite and its acceptance.
        int maxMembers = plugin.getConfig().getInt("levels.max-members-per-level." + clan.getLevel(), 10);
        if (clan.getMemberCount() >= maxMembers) return false;
        pendingInvites.put(targetUUID, clan.getName());
        return true;
    }

    public boolean acceptInvite(UUID playerUUID, String playerName) {
        String clanName = pendingInvites.get(playerUUID);
        if (clanName == null) return false;
        Clan clan = getClanByName(clanName);
        if (clan == null) return false;
        // The invite is removed before addMember runs, so it is used up even if joining then fails
        // because the clan is full or a database error occurs. If the named clan no longer exists,
        // the invite stays in place.
        pendingInvites.remove(playerUUID);
        return addMember(playerUUID, playerName, clan.getId());
    }

    public boolean declineInvite(UUID playerUUID) {
        return pendingInvites.remove(playerUUID) != null;
    }

    public boolean hasPendingInvite(UUID uuid) { return pendingInvites.containsKey(uuid); }
    public String getPendingInviteClan(UUID uuid) { return pendingInvites.get(uuid); }

    // === AÑADIR MIEMBRO ===
    public boolean addMember(UUID playerUUID, String playerName, int clanId) {
        Clan clan = clans.get(clanId);
        // Checks no invite, so callers can add a player directly; it rejects players who are
        // already in any clan.
        if (clan == null || getPlayerClan(playerUUID) != null) return false;
        int maxMembers = plugin.getConfig().getInt("levels.max-members-per-level." + clan.getLevel(), 10);
        if (clan.getMemberCount() >= maxMembers) return false;
        try (Connection conn = plugin.getDatabaseManager().getConnection()) {
            addMemberToDb(conn, clanId, playerUUID, playerName, ClanRank.MEMBER);
            ClanMember member = new ClanMember(0, clanId, playerUUID, playerName, ClanRank.MEMBER);
            clan.getMembers().add(member);
            playerClanMap.put(playerUUID, clanId);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al añadir miembro: " + e.getMessage());
        }
        return false;
    }

    // === EXPULSAR ===
    public boolean kickMember(UUID kickerUUID, UUID targetUUID) {
        Clan clan = getPlayerClan(kickerUUID);
        if (clan == null) return false;
        ClanMember kicker = clan.getMember(kickerUUID);
        ClanMember target = clan.getMember(targetUUID);
        // The target must be in the kicker's own clan, and the leader can never be kicked.
        if (target == null || clan.isLeader(targetUUID)) return false; // al líder no se le expulsa
        if (!kicker.isAtLeast(ClanRank.OFFICER)) return false;
        // Only the leader may kick someone of rank CO_LEADER or above; officers can kick only
        // lower ranks.
        if (target.isAtLeast(ClanRank.CO_LEADER) && !kicker.getRank().equals(ClanRank.LEADER)) return false;
        return removeMember(targetUUID, clan);
    }

    // === SALIR ===
    public boolean leaveClan(UUID playerUUID) {
        Clan clan = getPlayerClan(playerUUID);
        if (clan == null) return false;
        if (clan.isLeader(playerUUID)) return false; // el líder no puede salir
        return removeMember(playerUUID, clan);
    }

    private boolean removeMember(UUID playerUUID, Clan clan) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement("DELETE FROM clan_members WHERE player_uuid = ?")) {
            ps.setString(1, playerUUID.toString());
            ps.executeUpdate();
            clan.getMembers().removeIf(m -> m.getPlayerUUID().equals(playerUUID));
            playerClanMap.remove(playerUUID);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al eliminar miembro: " + e.getMessage());
        }
        return false;
    }

    // === ASCENDER ===
    public boolean promotePlayer(UUID promoterUUID, UUID targetUUID) {
        Clan clan = getPlayerClan(promoterUUID);
        if (clan == null) return false;
        ClanMember promoter = clan.getMember(promoterUUID);
        ClanMember target = clan.getMember(targetUUID);
        if (target == null) return false;
        // Only the leader can promote anyone.
        if (!promoter.getRank().equals(ClanRank.LEADER)) return false;
        // Promotion climbs MEMBER to OFFICER to CO_LEADER. A CO_LEADER or LEADER target gets null
        // and the call returns false, so nobody is promoted to leader this way.
        ClanRank newRank = switch (target.getRank()) {
            case MEMBER -> ClanRank.OFFICER;
            case OFFICER -> ClanRank.CO_LEADER;
            default -> null;
        };
        if (newRank == null) return false;
        return updateRank(clan, target, newRank);
    }

    // === DEGRADAR ===
    public boolean demotePlayer(UUID demoterUUID, UUID targetUUID) {
        Clan clan = getPlayerClan(demoterUUID);
        if (clan == null) return false;
        ClanMember demoter = clan.getMember(demoterUUID);
        ClanMember target = clan.getMember(targetUUID);
        if (target == null) return false;
        if (!demoter.getRank().equals(ClanRank.LEADER)) return false;
        // Demotion is the reverse ladder. MEMBER and LEADER targets get null and return false.
        ClanRank newRank = switch (target.getRank()) {
            case OFFICER -> ClanRank.MEMBER;
            case CO_LEADER -> ClanRank.OFFICER;
            default -> null;
        };
        if (newRank == null) return false;
        return updateRank(clan, target, newRank);
    }

    private boolean updateRank(Clan clan, ClanMember member, ClanRank newRank) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE clan_members SET rank = ? WHERE player_uuid = ?")) {
            ps.setString(1, newRank.name());
            ps.setString(2, member.getPlayerUUID().toString());
            ps.executeUpdate();
            member.setRank(newRank);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al actualizar rango: " + e.getMessage());
        }
        return false;
    }

    /**
     * Holds the time of each clan's last successful rename, in milliseconds since the epoch. A
     * clan with no entry can rename at once.
     */
    private final Map<Integer, Long> renameCooldowns = new HashMap<>(); // clanId -> timestamp

    // === RENOMBRAR ===
    public boolean renameClan(UUID leaderUUID, String newName) {
        Clan clan = getPlayerClan(leaderUUID);
        if (clan == null || !clan.isLeader(leaderUUID)) return false;
        // The name check is case-insensitive and includes the clan itself, so changing only the
        // case of the current name is refused.
        if (getClanByName(newName) != null) return false;
        if (plugin.getConfig().getStringList("clan.forbidden-words").stream()
            .anyMatch(w -> newName.toLowerCase().contains(w.toLowerCase()))) return false;
        // Hours are converted to milliseconds; the default of 24 hours gives 86,400,000 ms.
        long cooldownMs = plugin.getConfig().getLong("clan.rename-cooldown-hours", 24) * 3600000L;
        Long lastRename = renameCooldowns.get(clan.getId());
        if (lastRename != null && System.currentTimeMillis() - lastRename < cooldownMs) return false;
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE clans SET name = ? WHERE id = ?")) {
            ps.setString(1, newName);
            ps.setInt(2, clan.getId());
            ps.executeUpdate();
            // Must run before setName, because it finds invites by comparing them with the old
            // name.
            pendingInvites.replaceAll((uuid, name) -> name.equalsIgnoreCase(clan.getName()) ? newName : name);
            clan.setName(newName);
            renameCooldowns.put(clan.getId(), System.currentTimeMillis());
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al renombrar clan: " + e.getMessage());
        }
        return false;
    }

    // === BALANCE ===
    public boolean addBalance(int clanId, double amount) {
        Clan clan = clans.get(clanId);
        if (clan == null) return false;
        // The new total comes from the cached balance and is written as an absolute value, so the
        // database takes the in-memory figure.
        double newBalance = clan.getBalance() + amount;
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE clans SET balance = ? WHERE id = ?")) {
            ps.setDouble(1, newBalance);
            ps.setInt(2, clanId);
            ps.executeUpdate();
            clan.setBalance(newBalance);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al añadir balance: " + e.getMessage());
        }
        return false;
    }

    public boolean removeBalance(int clanId, double amount) {
        Clan clan = clans.get(clanId);
        if (clan == null) return false;
        // Refuses any withdrawal that would go below zero: with a balance of 50, an amount of 80
        // fails and 50 leaves exactly 0.
        if (clan.getBalance() < amount) return false;
        double newBalance = clan.getBalance() - amount;
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE clans SET balance = ? WHERE id = ?")) {
            ps.setDouble(1, newBalance);
            ps.setInt(2, clanId);
            ps.executeUpdate();
            clan.setBalance(newBalance);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al restar balance: " + e.getMessage());
        }
        return false;
    }

    public boolean addExp(int clanId, int amount) {
        Clan clan = clans.get(clanId);
        if (clan == null) return false;
        // Changes only the exp figure; the clan's level is not recalculated here.
        int newExp = clan.getExp() + amount;
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE clans SET exp = ? WHERE id = ?")) {
            ps.setInt(1, newExp);
            ps.setInt(2, clanId);
            ps.executeUpdate();
            clan.setExp(newExp);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al añadir EXP: " + e.getMessage());
        }
        return false;
    }

    public boolean removeExp(int clanId, int amount) {
        Clan clan = clans.get(clanId);
        if (clan == null) return false;
        // Like removeBalance, this refuses to take experience below zero.
        if (clan.getExp() < amount) return false;
        int newExp = clan.getExp() - amount;
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE clans SET exp = ? WHERE id = ?")) {
            ps.setInt(1, newExp);
            ps.setInt(2, clanId);
            ps.executeUpdate();
            clan.setExp(newExp);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al restar EXP: " + e.getMessage());
        }
        return false;
    }

    // === HELPERS INTERNOS ===
    private void addMemberToDb(Connection conn, int clanId, UUID uuid, String name, ClanRank rank) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO clan_members (clan_id, player_uuid, player_name, rank) VALUES (?,?,?,?)")) {
            ps.setInt(1, clanId);
            ps.setString(2, uuid.toString());
            ps.setString(3, name);
            ps.setString(4, rank.name());
            ps.executeUpdate();
        }
    }

    // === GETTERS ===
    public Clan getPlayerClan(UUID uuid) {
        // Returns null both for players with no clan and for an id that is not in the clans map.
        Integer clanId = playerClanMap.get(uuid);
        return clanId != null ? clans.get(clanId) : null;
    }

    /**
     * A linear, case-insensitive scan that returns the first match, or null when none matches.
     */
    public Clan getClanByName(String name) {
        return clans.values().stream()
            .filter(c -> c.getName().equalsIgnoreCase(name))
            .findFirst().orElse(null);
    }

    public Clan getClanById(int id) { return clans.get(id); }

    public Collection<Clan> getAllClans() { return clans.values(); }

    /**
     * Returns the live map itself, so changes made by callers directly alter the pending invites.
     */
    public Map<UUID, String> getPendingInvites() { return pendingInvites; }

}
