/*
 * Keeps the set of clan alliances in memory as a mirror of the clan_alliances table, loaded once
 * when the manager is built, and answers ally lookups and counts from that set without touching
 * the database. Proposals live only in the pendingAlliances map, keyed by the proposing player,
 * and are resolved to clans through the clan manager each time they are checked. Accepting writes
 * the row first and then adds the key; breaking or disbanding deletes rows and removes keys, then
 * messages online members. The same class also flips a clan's PvP flag, saving it to the clans
 * table before changing the in-memory clan.
 */
package com.torvitec.clanesplugin.managers;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;
import com.torvitec.clanesplugin.models.ClanRank;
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

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AllianceManager {

    private final ClanesPlugin plugin;
    /**
     * Each pair is stored once as "smaller-larger" built by getAllianceKey, so clans 7 and 3 give
     * "3-7" whichever order they are passed in.
     */
    private final Set<String> alliances = new HashSet<>();          // "id1-id2" ordenados
    /**
     * Holds at most one proposal per player, because put replaces an earlier one; the value is the
     * target clan name exactly as the proposer typed it.
     */
    private final Map<UUID, String> pendingAlliances = new HashMap<>(); // uuid proposer → clanName

    public AllianceManager(ClanesPlugin plugin) {
        this.plugin = plugin;
        // Loading here means the database manager must already be usable when this constructor
        // runs.
        loadAlliances();
    }

    /**
     * Turns '&' colour codes into an Adventure component, so hover and click events can be
     * attached to it.
     */
    private Component comp(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }

    private void loadAlliances() {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM clan_alliances")) {
            while (rs.next()) {
                int id1 = rs.getInt("clan_id_1");
                int id2 = rs.getInt("clan_id_2");
                // Keys are rebuilt through getAllianceKey, so a row saved with its ids in either
                // column order gives the same key; on an SQLException the set keeps only the rows
                // read before the error.
                alliances.add(getAllianceKey(id1, id2));
            }
            plugin.getLogger().info("Alianzas cargadas: " + alliances.size());
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al cargar alianzas: " + e.getMessage());
        }
    }

    // ── Proponer alianza ──────────────────────────────────────────────────────

    public ProposeResult proposeAlliance(UUID proposerUUID, String targetClanName) {
        // Checks run in a fixed order and the first one that fails decides the result, so a clan
        // that is both full and already allied reports ALREADY_ALLIES.
        Clan proposerClan = plugin.getClanManager().getPlayerClan(proposerUUID);
        if (proposerClan == null) return ProposeResult.NO_CLAN;

        ClanMember member = proposerClan.getMember(proposerUUID);
        // Only members ranked CO_LEADER or higher may propose.
        if (member == null || !member.isAtLeast(ClanRank.CO_LEADER)) return ProposeResult.NO_PERMISSION;

        Clan targetClan = plugin.getClanManager().getClanByName(targetClanName);
        if (targetClan == null) return ProposeResult.CLAN_NOT_FOUND;
        if (proposerClan.getId() == targetClan.getId()) return ProposeResult.SAME_CLAN;
        if (areAllies(proposerClan.getId(), targetClan.getId())) return ProposeResult.ALREADY_ALLIES;

        // The limit comes from config, 3 by default; with that default, a proposer already in 3
        // alliances gets MAX_REACHED before the target is checked.
        int maxAllies = plugin.getConfig().getInt("alliances.max-allies-per-clan", 3);
        if (getAllianceCount(proposerClan.getId()) >= maxAllies) return ProposeResult.MAX_REACHED;
        if (getAllianceCount(targetClan.getId()) >= maxAllies) return ProposeResult.TARGET_MAX_REACHED;
        // containsValue compares the stored names with exact string equality, so this blocks a new
        // proposal when any player already has one pending towards the same typed name.
        if (pendingAlliances.containsValue(targetClanName)) return ProposeResult.ALREADY_PENDING;

        pendingAlliances.put(proposerUUID, targetClanName);
        notifyAllianceProposal(proposerClan, targetClan, proposerUUID);
        plugin.getLogManager().logEvent(proposerClan.getName(), "Propuesta de alianza enviada a " + targetClanName);
        return ProposeResult.SUCCESS;
    }

    // ── Aceptar alianza ───────────────────────────────────────────────────────

    public boolean acceptAlliance(UUID acceptorUUID, String proposerClanName) {
        // Every failure path returns false without a reason, so the caller cannot tell which check
        // stopped the acceptance.
        Clan acceptorClan = plugin.getClanManager().getPlayerClan(acceptorUUID);
        if (acceptorClan == null) return false;

        ClanMember member = acceptorClan.getMember(acceptorUUID);
        if (member == null || !member.isAtLeast(ClanRank.CO_LEADER)) return false;

        Clan proposerClan = plugin.getClanManager().getClanByName(proposerClanName);
        if (proposerClan == null) return false;

        // A proposal counts only if its proposer is still in proposerClan and its target name
        // matches the acceptor's clan ignoring case, so a proposal loses its force if the proposer
        // leaves that clan.
        boolean validProposal = pendingAlliances.entrySet().stream()
                .anyMatch(e -> {
                    Clan c = plugin.getClanManager().getPlayerClan(e.getKey());
                    return c != null && c.getId() == proposerClan.getId()
                            && e.getValue().equalsIgnoreCase(acceptorClan.getName());
                });
        if (!validProposal) return false;
        // The limits are checked again because other alliances may have formed between the
        // proposal and this acceptance.
        int maxAllies = plugin.getConfig().getInt("alliances.max-allies-per-clan", 3);
        if (areAllies(proposerClan.getId(), acceptorClan.getId()) || getAllianceCount(proposerClan.getId()) >= maxAllies
                || getAllianceCount(acceptorClan.getId()) >= maxAllies) return false;

        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "INSERT INTO clan_alliances (clan_id_1, clan_id_2) VALUES (?,?)")) {

            // The smaller id goes in clan_id_1, matching the key format used in memory.
            int id1 = Math.min(proposerClan.getId(), acceptorClan.getId());
            int id2 = Math.max(proposerClan.getId(), acceptorClan.getId());
            ps.setInt(1, id1);
            ps.setInt(2, id2);
            ps.executeUpdate();

            // The in-memory set changes only after the insert succeeds, so a failed write leaves
            // no phantom alliance.
            alliances.add(getAllianceKey(id1, id2));
            // This drops every pending proposal from any member of proposerClan, including ones
            // aimed at other clans.
            pendingAlliances.entrySet().removeIf(e -> {
                Clan c = plugin.getClanManager().getPlayerClan(e.getKey());
                return c != null && c.getId() == proposerClan.getId();
            });

            announceAlliance(proposerClan, acceptorClan);
            plugin.getLogManager().logEvent(acceptorClan.getName(), "Alianza formada con " + proposerClanName);
            plugin.getLogManager().logEvent(proposerClanName, "Alianza formada con " + acceptorClan.getName());
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al crear alianza: " + e.getMessage());
            return false;
        }
    }

    // ── Rechazar alianza ──────────────────────────────────────────────────────

    public boolean denyAlliance(UUID denierUUID, String proposerClanName) {
        Clan denierClan = plugin.getClanManager().getPlayerClan(denierUUID);
        if (denierClan == null) return false;

        Clan proposerClan = plugin.getClanManager().getClanByName(proposerClanName);
        if (proposerClan == null) return false;

        // removeIf returns true when at least one matching entry was removed, and that value is
        // the method's result.
        boolean removed = pendingAlliances.entrySet().removeIf(e -> {
            Clan c = plugin.getClanManager().getPlayerClan(e.getKey());
            return c != null && c.getId() == proposerClan.getId()
                    && e.getValue().equalsIgnoreCase(denierClan.getName());
        });

        if (removed) {
            // Only online members of the proposing clan ranked CO_LEADER or higher are told of the
            // refusal.
            proposerClan.getMembers().forEach(m -> {
                Player p = Bukkit.getPlayer(m.getPlayerUUID());
                if (p != null && m.isAtLeast(ClanRank.CO_LEADER)) {
                    MessageUtils.send(p, "&cEl clan &6" + denierClan.getName() + " &cha rechazado tu propuesta de alianza.");
                }
            });
        }
        return removed;
    }

    // ── Romper alianza ────────────────────────────────────────────────────────

    public boolean breakAlliance(UUID breakerUUID, String targetClanName) {
        Clan breakerClan = plugin.getClanManager().getPlayerClan(breakerUUID);
        if (breakerClan == null) return false;

        ClanMember member = breakerClan.getMember(breakerUUID);
        if (member == null || !member.isAtLeast(ClanRank.CO_LEADER)) return false;

        Clan targetClan = plugin.getClanManager().getClanByName(targetClanName);
        if (targetClan == null) return false;
        if (!areAllies(breakerClan.getId(), targetClan.getId())) return false;

        // Notification is requested here, so both clans' online members are messaged on success.
        return removeAllianceFromDB(breakerClan, targetClan, true);
    }

    /** Llamado internamente cuando un clan se disuelve */
    public void removeAllAlliances(int clanId) {
        // Allies are gathered before any key is removed, because getAlliesOf reads the same set.
        List<Clan> allies = getAlliesOf(clanId);
        allies.forEach(ally -> {
            ally.getMembers().forEach(m -> {
                Player p = Bukkit.getPlayer(m.getPlayerUUID());
                if (p != null) {
                    // If the clan can no longer be found, the message falls back to a generic
                    // name.
                    Clan disbandedClan = plugin.getClanManager().getClanById(clanId);
                    String disbandedName = disbandedClan != null ? disbandedClan.getName() : "un clan";
                    MessageUtils.send(p, "&c⚠ El clan &6" + disbandedName + " &cha sido disuelto. La alianza ha sido rota.");
                }
            });
            alliances.remove(getAllianceKey(clanId, ally.getId()));
        });

        // Eliminar de la base de datos
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM clan_alliances WHERE clan_id_1 = ? OR clan_id_2 = ?")) {
            ps.setInt(1, clanId);
            ps.setInt(2, clanId);
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al eliminar alianzas: " + e.getMessage());
        }

        // Limpiar propuestas pendientes
        pendingAlliances.entrySet().removeIf(e -> {
            Clan c = plugin.getClanManager().getPlayerClan(e.getKey());
            return c != null && c.getId() == clanId;
        });
    }

    private boolean removeAllianceFromDB(Clan clan1, Clan clan2, boolean notify) {
        // The key is built first so the same normalised pair is removed from memory after the
        // delete.
        String key = getAllianceKey(clan1.getId(), clan2.getId());

        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "DELETE FROM clan_alliances WHERE (clan_id_1 = ? AND clan_id_2 = ?) OR (clan_id_1 = ? AND clan_id_2 = ?)")) {
            // Both id orders are matched, so the row is deleted whether it was stored as (min,max)
            // or (max,min).
            ps.setInt(1, Math.min(clan1.getId(), clan2.getId()));
            ps.setInt(2, Math.max(clan1.getId(), clan2.getId()));
            ps.setInt(3, Math.max(clan1.getId(), clan2.getId()));
            ps.setInt(4, Math.min(clan1.getId(), clan2.getId()));
            ps.executeUpdate();
            // Memory is updated only after the delete runs without an exception.
            alliances.remove(key);

            if (notify) {
                notifyAllianceBroken(clan1, clan2);
            }
            // The break is logged only under clan1, the breaking clan.
            plugin.getLogManager().logEvent(clan1.getName(), "Alianza rota con " + clan2.getName());
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Error al romper alianza: " + e.getMessage());
            return false;
        }
    }

    // ── PvP toggle ───────────────────────────────────────────────────────────

    public boolean togglePvp(UUID leaderUUID) {
        Clan clan = plugin.getClanManager().getPlayerClan(leaderUUID);
        if (clan == null) return false;
        // Only the clan leader may toggle, not co-leaders.
        if (!clan.isLeader(leaderUUID)) return false;

        boolean newMode = !clan.isPvpMode();

        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement(
                     "UPDATE clans SET pvp_mode = ? WHERE id = ?")) {
            // The flag is stored as 1 or 0 in the pvp_mode column.
            ps.setInt(1, newMode ? 1 : 0);
            ps.setInt(2, clan.getId());
            ps.executeUpdate();
            // The clan object is changed only after the update succeeds, so memory and database
            // stay in step.
            clan.setPvpMode(newMode);
        } catch (SQLException e) {
            plugin.getLogger().severe("Error PvP mode: " + e.getMessage());
            return clan.isPvpMode(); // no se guardó: sigue el modo anterior
        }
        // The leader is logged by raw UUID, not by player name.
        plugin.getLogManager().logEvent(clan.getName(), leaderUUID + " cambió PvP a " + (newMode ? "ON" : "OFF"));
        return newMode;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void notifyAllianceProposal(Clan proposer, Clan target, UUID proposerUUID) {
        // Only CO_LEADER-or-higher members who are online receive the proposal, each with
        // clickable accept and deny buttons.
        target.getMembers().forEach(m -> {
            if (!m.isAtLeast(ClanRank.CO_LEADER)) return;
            Player p = Bukkit.getPlayer(m.getPlayerUUID());
            if (p == null || !p.isOnline()) return;

            MessageUtils.send(p, "&8&m                              ");
            MessageUtils.send(p, "  &6[Alianza] &fEl clan &6" + proposer.getName() + " &fquiere aliarse contigo.");

            Component accept = comp("  &a[✅ ACEPTAR]")
                    .hoverEvent(HoverEvent.showText(comp("&aAceptar alianza con " + proposer.getName())))
                    .clickEvent(ClickEvent.runCommand("/clan ally accept " + proposer.getName()));
            Component deny = comp(" &c[❌ RECHAZAR]")
                    .hoverEvent(HoverEvent.showText(comp("&cRechazar alianza con " + proposer.getName())))
                    .clickEvent(ClickEvent.runCommand("/clan ally deny " + proposer.getName()));

            // Appending puts both buttons on one chat line.
            p.sendMessage(accept.append(deny));
            MessageUtils.send(p, "&8&m                              ");
        });
    }

    private void announceAlliance(Clan clan1, Clan clan2) {
        // The announcement goes to every online player, not just the two clans.
        for (Player online : Bukkit.getOnlinePlayers()) {
            MessageUtils.send(online, "&8&m\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
            MessageUtils.send(online, "  &b&l🤝 NUEVA ALIANZA");
            MessageUtils.send(online, "  &6" + clan1.getName() + " &7y &6" + clan2.getName() + " &7son ahora aliados!");
            MessageUtils.send(online, "&8&m\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        }
    }

    /**
     * Every online member of both clans is told, with wording that depends on which side broke the
     * alliance.
     */
    private void notifyAllianceBroken(Clan breaker, Clan target) {
        target.getMembers().forEach(m -> {
            Player p = Bukkit.getPlayer(m.getPlayerUUID());
            if (p != null) {
                MessageUtils.send(p, "&c⚠ El clan &6" + breaker.getName() + " &cha roto la alianza con vosotros.");
            }
        });
        breaker.getMembers().forEach(m -> {
            Player p = Bukkit.getPlayer(m.getPlayerUUID());
            if (p != null) {
                MessageUtils.send(p, "&c⚠ Has roto la alianza con &6" + target.getName() + "&c.");
            }
        });
    }

    /**
     * Order of the ids does not matter, since the key is normalised.
     */
    public boolean areAllies(int clanId1, int clanId2) {
        return alliances.contains(getAllianceKey(clanId1, clanId2));
    }

    /**
     * Scans every key and splits it on "-"; for key "3-7" and clanId 7 it looks up clan 3, and
     * clans no longer found are skipped.
     */
    public List<Clan> getAlliesOf(int clanId) {
        List<Clan> allies = new ArrayList<>();
        alliances.forEach(key -> {
            String[] parts = key.split("-");
            int id1 = Integer.parseInt(parts[0]);
            int id2 = Integer.parseInt(parts[1]);
            if (id1 == clanId) {
                Clan c = plugin.getClanManager().getClanById(id2);
                if (c != null) allies.add(c);
            } else if (id2 == clanId) {
                Clan c = plugin.getClanManager().getClanById(id1);
                if (c != null) allies.add(c);
            }
        });
        return allies;
    }

    /**
     * Counts every key containing the id, including alliances whose other clan can no longer be
     * found, so it can be higher than getAlliesOf's size.
     */
    public int getAllianceCount(int clanId) {
        return (int) alliances.stream()
                .filter(key -> {
                    String[] parts = key.split("-");
                    int id1 = Integer.parseInt(parts[0]);
                    int id2 = Integer.parseInt(parts[1]);
                    return id1 == clanId || id2 == clanId;
                }).count();
    }

    /**
     * Returns the live map itself, so changes made by a caller change this manager's pending
     * proposals.
     */
    public Map<UUID, String> getPendingAlliances() {
        return pendingAlliances;
    }

    /**
     * For example getAllianceKey(7, 3) and getAllianceKey(3, 7) both return "3-7".
     */
    private String getAllianceKey(int id1, int id2) {
        return Math.min(id1, id2) + "-" + Math.max(id1, id2);
    }

    /**
     * Results of proposeAlliance, one for each check it makes plus SUCCESS.
     */
    public enum ProposeResult {
        SUCCESS, NO_CLAN, NO_PERMISSION, CLAN_NOT_FOUND, SAME_CLAN,
        ALREADY_ALLIES, MAX_REACHED, TARGET_MAX_REACHED, ALREADY_PENDING
    }
}
