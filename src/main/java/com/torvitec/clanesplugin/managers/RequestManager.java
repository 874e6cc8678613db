/*
 * Manages players' requests to join clans, keeping the clan_requests table and two in-memory maps
 * in step. The constructor fills both maps from the table, sendRequest inserts a row and then adds
 * to the maps, and approveRequest and denyRequest drop the entry from maps and table through
 * removeRequest. pendingRequests lists requesters per clan id for hasRequest and
 * getRequestsForClan, while playerRequestMap maps each player to one clan id for hasAnyRequest.
 * Online officers are notified of new requests, and online requesters are told the outcome.
 */
package com.torvitec.clanesplugin.managers;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanRank;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class RequestManager {

    private final ClanesPlugin plugin;
    // clanId -> Lista de UUIDs que quieren unirse
    private final Map<Integer, List<UUID>> pendingRequests = new HashMap<>();
    // UUID jugador -> clanId solicitado
    private final Map<UUID, Integer> playerRequestMap = new HashMap<>();

    public RequestManager(ClanesPlugin plugin) {
        this.plugin = plugin;
        // Loading in the constructor makes lookups work right after the manager is created; a
        // failed query is logged and leaves the maps empty or partly filled.
        loadRequests();
    }

    private void loadRequests() {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM clan_requests")) {
            while (rs.next()) {
                int clanId = rs.getInt("clan_id");
                UUID uuid = UUID.fromString(rs.getString("player_uuid"));
                pendingRequests.computeIfAbsent(clanId, k -> new ArrayList<>()).add(uuid);
                // A player with rows for several clans appears in each clan's list, but
                // playerRequestMap keeps only the last clan read.
                playerRequestMap.put(uuid, clanId);
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al cargar solicitudes: " + e.getMessage());
        }
    }

    /**
     * Returns false with nothing stored when the clan name is unknown, the player already has a
     * clan, the same request exists, the clan is at its level cap (default 10), the clan already
     * holds join-requests.max-pending requests (default 10), or the insert fails.
     */
    public boolean sendRequest(UUID playerUUID, String playerName, String clanName) {
        Clan clan = plugin.getClanManager().getClanByName(clanName);
        if (clan == null) return false;

        // No puede solicitar si ya tiene clan
        if (plugin.getClanManager().getPlayerClan(playerUUID) != null) return false;

        // No puede solicitar al mismo clan dos veces
        if (hasRequest(playerUUID, clan.getId())) return false;

        // Verificar espacio en el clan
        int maxMembers = plugin.getConfig().getInt("levels.max-members-per-level." + clan.getLevel(), 10);
        if (clan.getMemberCount() >= maxMembers) return false;

        // Verificar máximo de solicitudes pendientes
        int maxPending = plugin.getConfig().getInt("join-requests.max-pending", 10);
        // getOrDefault does not store the empty list, so checking a clan without requests adds no
        // map entry.
        List<UUID> requests = pendingRequests.getOrDefault(clan.getId(), new ArrayList<>());
        if (requests.size() >= maxPending) return false;

        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO clan_requests (clan_id, player_uuid, player_name) VALUES (?,?,?)")) {
            ps.setInt(1, clan.getId());
            ps.setString(2, playerUUID.toString());
            ps.setString(3, playerName);
            ps.executeUpdate();

            // The maps change only after the insert succeeds, so this path never leaves memory
            // holding a request the table lacks.
            pendingRequests.computeIfAbsent(clan.getId(), k -> new ArrayList<>()).add(playerUUID);
            // A request to a different clan is allowed and replaces this player's entry, so
            // playerRequestMap then holds the newest clan.
            playerRequestMap.put(playerUUID, clan.getId());

            // Notificar a oficiales y líder online
            notifyOfficers(clan, playerName);
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al enviar solicitud: " + e.getMessage());
            return false;
        }
    }

    public boolean approveRequest(UUID officerUUID, UUID targetUUID) {
        // The clan is the approver's own, so a request can be approved only by a member of the
        // clan it targets.
        Clan clan = plugin.getClanManager().getPlayerClan(officerUUID);
        if (clan == null) return false;
        if (!hasRequest(targetUUID, clan.getId())) return false;

        Player target = Bukkit.getPlayer(targetUUID);
        // For an offline target the name is read from the stored row, which must happen before
        // removeRequest deletes it; if that lookup fails the name is "Desconocido".
        String targetName = target != null ? target.getName() : getStoredName(targetUUID, clan.getId());

        // The request stays pending when addMember returns false, so it can be retried.
        if (plugin.getClanManager().addMember(targetUUID, targetName, clan.getId())) {
            removeRequest(targetUUID, clan.getId());
            plugin.getLogManager().logEvent(clan.getName(),
                targetName + " se unió al clan (solicitud aprobada por " +
                (Bukkit.getPlayer(officerUUID) != null ? Bukkit.getPlayer(officerUUID).getName() : "Oficial") + ")");
            if (target != null && target.isOnline()) {
                MessageUtils.send(target, "&a¡Tu solicitud para unirte a &6" + clan.getName() + " &aha sido aprobada! ¡Bienvenido!");
            }
            return true;
        }
        return false;
    }

    public boolean denyRequest(UUID officerUUID, UUID targetUUID) {
        Clan clan = plugin.getClanManager().getPlayerClan(officerUUID);
        if (clan == null) return false;
        if (!hasRequest(targetUUID, clan.getId())) return false;

        removeRequest(targetUUID, clan.getId());

        Player target = Bukkit.getPlayer(targetUUID);
        if (target != null && target.isOnline()) {
            MessageUtils.send(target, "&cTu solicitud para unirte a &6" + clan.getName() + " &cha sido rechazada.");
        }
        return true;
    }

    private void notifyOfficers(Clan clan, String requesterName) {
        // Read once per call; when false no member is notified, and when true each online member
        // of rank OFFICER or above gets the request buttons.
        boolean notifyOfficers = plugin.getConfig().getBoolean("join-requests.notify-officers", true);

        clan.getMembers().forEach(m -> {
            if (notifyOfficers && m.isAtLeast(ClanRank.OFFICER)) {
                Player officer = Bukkit.getPlayer(m.getPlayerUUID());
                if (officer != null && officer.isOnline()) {
                    MessageUtils.sendRequestButtons(officer, requesterName, clan.getName());
                }
            }
        });
    }

    public boolean hasRequest(UUID playerUUID, int clanId) {
        List<UUID> requests = pendingRequests.get(clanId);
        return requests != null && requests.contains(playerUUID);
    }

    public boolean hasAnyRequest(UUID playerUUID) {
        return playerRequestMap.containsKey(playerUUID);
    }

    public List<UUID> getRequestsForClan(int clanId) {
        // For a known clan this returns the list held in pendingRequests itself, so changes to it
        // alter stored state; an unknown clan gets a new empty list that is not stored.
        return pendingRequests.getOrDefault(clanId, new ArrayList<>());
    }

    /**
     * Memory entries are dropped before the delete runs, so a failed delete is only logged while
     * memory no longer shows the request.
     */
    private void removeRequest(UUID playerUUID, int clanId) {
        List<UUID> requests = pendingRequests.get(clanId);
        if (requests != null) requests.remove(playerUUID);
        playerRequestMap.remove(playerUUID);
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM clan_requests WHERE player_uuid = ? AND clan_id = ?")) {
            ps.setString(1, playerUUID.toString());
            ps.setInt(2, clanId);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al eliminar solicitud: " + e.getMessage());
        }
    }

    public String getStoredName(UUID uuid, int clanId) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "SELECT player_name FROM clan_requests WHERE player_uuid = ? AND clan_id = ?")) {
            ps.setString(1, uuid.toString());
            ps.setInt(2, clanId);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) return rs.getString("player_name");
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al obtener nombre: " + e.getMessage());
        }
        // "Desconocido" is returned both when no row matches and after a logged query error.
        return "Desconocido";
    }
}
