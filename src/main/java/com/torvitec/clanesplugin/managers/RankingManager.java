/*
 * Builds clan leaderboards and placeholder-style strings from the clan list that
 * plugin.getClanManager().getAllClans() supplies, ranking by level, balance, wars won or member
 * count. Each getTopBy method sorts a fresh stream in descending order and cuts it to the
 * requested size, so nothing is cached and every call reflects current clan state. War counts come
 * from COUNT queries on the clan_wars table through getWarsWon and getWarsPlayed, which log
 * failures and fall back to 0. Each getTop...Name and getTop...Value pair fetches exactly position
 * entries and reads the last one, returning "N/A" or "0" when fewer clans exist.
 */
package com.torvitec.clanesplugin.managers;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

public class RankingManager {

    private final ClanesPlugin plugin;

    public RankingManager(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    /** Retorna el top de clanes por nivel */
    public List<Clan> getTopByLevel(int limit) {
        return plugin.getClanManager().getAllClans().stream()
                .sorted((a, b) -> {
                    // Higher level sorts first, and equal levels fall back to higher exp, so clans
                    // A (level 5, 100 exp), B (level 5, 300 exp) and C (level 6) come out as C, B,
                    // A.
                    int levelCompare = Integer.compare(b.getLevel(), a.getLevel());
                    if (levelCompare != 0) return levelCompare;
                    return Integer.compare(b.getExp(), a.getExp());
                })
                .limit(limit)
                .collect(Collectors.toList());
    }

    /** Retorna el top de clanes por balance */
    public List<Clan> getTopByBalance(int limit) {
        return plugin.getClanManager().getAllClans().stream()
                .sorted((a, b) -> Double.compare(b.getBalance(), a.getBalance()))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /** Retorna el top de clanes por guerras ganadas */
    public List<Clan> getTopByWars(int limit) {
        return plugin.getClanManager().getAllClans().stream()
                .sorted((a, b) -> {
                    // Ordering comes from the number of clan_wars rows that name each clan as
                    // winner, and clans with the same count compare as equal.
                    int winsA = getWarsWon(a.getId());
                    int winsB = getWarsWon(b.getId());
                    return Integer.compare(winsB, winsA);
                })
                .limit(limit)
                .collect(Collectors.toList());
    }

    /** Retorna el top de clanes por cantidad de miembros */
    public List<Clan> getTopByMembers(int limit) {
        return plugin.getClanManager().getAllClans().stream()
                .sorted((a, b) -> Integer.compare(b.getMemberCount(), a.getMemberCount()))
                .limit(limit)
                .collect(Collectors.toList());
    }

    /** Obtiene las guerras ganadas por un clan */
    public int getWarsWon(int clanId) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT COUNT(*) FROM clan_wars WHERE winner_clan_id = ?")) {
            ps.setInt(1, clanId);
            ResultSet rs = ps.executeQuery();
            // COUNT(*) yields one row, so a successful query returns the count, including 0; the 0
            // below is what callers get after a logged failure.
            if (rs.next()) return rs.getInt(1);
        } catch (Exception e) {
            plugin.getLogger().warning("Error al obtener guerras ganadas: " + e.getMessage());
        }
        return 0;
    }

    /** Obtiene las guerras jugadas por un clan */
    public int getWarsPlayed(int clanId) {
        // Counts only wars with status FINISHED in which the clan took either side, which is why
        // the same id fills both placeholders.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                "SELECT COUNT(*) FROM clan_wars WHERE (clan_attacker_id = ? OR clan_defender_id = ?) AND status = 'FINISHED'")) {
            ps.setInt(1, clanId);
            ps.setInt(2, clanId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) return rs.getInt(1);
        } catch (Exception e) {
            plugin.getLogger().warning("Error al obtener guerras jugadas: " + e.getMessage());
        }
        return 0;
    }

    /** Retorna la posición de un clan en el ranking de nivel */
    public int getClanPosition(int clanId) {
        // A limit of 999 treats the level ranking as complete; the result is the 1-based index,
        // and -1 when the clan is not among those first 999 entries or does not exist.
        List<Clan> top = getTopByLevel(999);
        for (int i = 0; i < top.size(); i++) {
            if (top.get(i).getId() == clanId) return i + 1;
        }
        return -1;
    }

    /** Nombre y valor en una posición del top de nivel */
    public String getTopLevelName(int position) {
        // Asking for exactly position entries makes the wanted clan the last element; position
        // must be 1 or more, and a position past the number of clans, such as 3 with two clans,
        // yields "N/A".
        List<Clan> top = getTopByLevel(position);
        if (top.size() < position) return "N/A";
        return top.get(position - 1).getName();
    }

    public String getTopLevelValue(int position) {
        List<Clan> top = getTopByLevel(position);
        if (top.size() < position) return "0";
        return String.valueOf(top.get(position - 1).getLevel());
    }

    /** Nombre y valor en una posición del top de balance */
    public String getTopBalanceName(int position) {
        List<Clan> top = getTopByBalance(position);
        if (top.size() < position) return "N/A";
        return top.get(position - 1).getName();
    }

    public String getTopBalanceValue(int position) {
        List<Clan> top = getTopByBalance(position);
        if (top.size() < position) return "0";
        // Formats to two decimals in the JVM's default locale, so a balance of 1234.5 becomes
        // "1234.50", or "1234,50" where a comma is the decimal separator.
        return String.format("%.2f", top.get(position - 1).getBalance());
    }

    /** Nombre y valor en una posición del top de guerras */
    public String getTopWarsName(int position) {
        List<Clan> top = getTopByWars(position);
        if (top.size() < position) return "N/A";
        return top.get(position - 1).getName();
    }

    public String getTopWarsValue(int position) {
        List<Clan> top = getTopByWars(position);
        if (top.size() < position) return "0";
        // The shown value is queried again from clan_wars rather than reused from the sort, giving
        // the winner count of the clan at that rank.
        return String.valueOf(getWarsWon(top.get(position - 1).getId()));
    }
}
