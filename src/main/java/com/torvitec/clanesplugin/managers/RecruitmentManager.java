/*
 * Lets a clan officer or leader broadcast a paid, rate-limited recruitment message to every online
 * player. announce runs its checks in a fixed order (clan membership, online leader, rank, free
 * slots, cooldown, funds) and returns the first failing AnnouncementResult, so later checks never
 * run and no money is taken on an early failure. Only after all of them pass does it charge,
 * broadcast through sendAnnouncement, stamp the cooldown map and write a clan log entry. The
 * cooldowns map, keyed by clan id and holding epoch millis, is shared by announce and
 * getRemainingCooldown, so the limit applies per clan rather than per player.
 */
package com.torvitec.clanesplugin.managers;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;
import com.torvitec.clanesplugin.models.ClanRank;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class RecruitmentManager {

    private final ClanesPlugin plugin;
    // clanId -> última vez que se anunció
    private final Map<Integer, Long> cooldowns = new HashMap<>();

    public RecruitmentManager(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Intenta hacer un anuncio de reclutamiento.
     * Retorna un AnnouncementResult con el resultado.
     */
    public AnnouncementResult announce(UUID leaderUUID, String message) {
        Clan clan = plugin.getClanManager().getPlayerClan(leaderUUID);
        if (clan == null) return AnnouncementResult.NO_CLAN;

        Player leader = Bukkit.getPlayer(leaderUUID);
        // The Player object is needed for the permission check, the economy calls and the
        // broadcast, so an offline caller cannot announce even when in a clan.
        if (leader == null) return AnnouncementResult.ERROR;

        ClanMember member = clan.getMember(leaderUUID);
        if (member == null || !member.isAtLeast(ClanRank.OFFICER)) {
            return AnnouncementResult.NO_PERMISSION;
        }

        // Verificar espacio en el clan
        int maxMembers = plugin.getConfig().getInt("levels.max-members-per-level." + clan.getLevel(), 10);
        if (clan.getMemberCount() >= maxMembers) return AnnouncementResult.CLAN_FULL;

        // Verificar cooldown
        if (!leader.hasPermission("clans.admin.recruitment.bypass")) {
            long cooldownMs = plugin.getConfig().getLong("recruitment.cooldown-minutes", 60) * 60 * 1000L;
            Long lastAnnounce = cooldowns.get(clan.getId());
            if (lastAnnounce != null && System.currentTimeMillis() - lastAnnounce < cooldownMs) {
                // Remaining time is truncated to whole minutes: with a 60-minute cooldown
                // (3,600,000 ms) and 45.5 minutes elapsed, 870,000 ms remain and 14 is reported,
                // while under a minute left reports 0.
                long remaining = (cooldownMs - (System.currentTimeMillis() - lastAnnounce)) / 60000;
                return AnnouncementResult.cooldown(remaining);
            }
        }

        // Verificar costo
        double cost = plugin.getConfig().getDouble("recruitment.cost", 500.0);
        // Nothing is charged when the configured cost is zero or negative or no economy manager
        // exists; otherwise a short balance returns NO_MONEY carrying the cost before any
        // withdrawal.
        if (cost > 0 && plugin.getEconomyManager() != null) {
            if (!plugin.getEconomyManager().has(leader, cost)) {
                return AnnouncementResult.noMoney(cost);
            }
            plugin.getEconomyManager().withdraw(leader, cost);
        }

        // Hacer el anuncio global
        sendAnnouncement(clan, leader, message);
        // Stamped after the broadcast and also for users with the bypass permission, so their
        // announcements still start a cooldown for the clan.
        cooldowns.put(clan.getId(), System.currentTimeMillis());

        plugin.getLogManager().logEvent(clan.getName(),
            leader.getName() + " anunció reclutamiento: " + message);

        return AnnouncementResult.SUCCESS;
    }

    /**
     * Sends six fixed lines to each online player, the sender included, showing capacity through
     * the same config lookup as announce; the message text is inserted as given.
     */
    private void sendAnnouncement(Clan clan, Player leader, String message) {
        String line1 = "&8&m══════════════════════════════";
        String line2 = "  &6&l📢 RECLUTAMIENTO &8| &6" + clan.getName();
        String line3 = "  &f\"" + message + "\"";
        String line4 = "  &7Líder: &f" + leader.getName() + " &8| &7Nivel: &f" + clan.getLevel() +
                       " &8| &7Miembros: &f" + clan.getMemberCount() + "&7/&f" +
                       plugin.getConfig().getInt("levels.max-members-per-level." + clan.getLevel(), 10);
        String line5 = "  &a🔔 Escribe &f/clan join " + clan.getName() + " &apara solicitar entrada";
        String line6 = "&8&m══════════════════════════════";

        for (Player online : Bukkit.getOnlinePlayers()) {
            MessageUtils.send(online, line1);
            MessageUtils.send(online, line2);
            MessageUtils.send(online, line3);
            MessageUtils.send(online, line4);
            MessageUtils.send(online, line5);
            MessageUtils.send(online, line6);
        }
    }

    public long getRemainingCooldown(int clanId) {
        long cooldownMs = plugin.getConfig().getLong("recruitment.cooldown-minutes", 60) * 60 * 1000L;
        Long lastAnnounce = cooldowns.get(clanId);
        if (lastAnnounce == null) return 0;
        // Uses the current config value, so changing cooldown-minutes changes the remaining time
        // for past announcements; Math.max turns an expired cooldown into 0, and a clan with no
        // stamp also gets 0.
        long remaining = cooldownMs - (System.currentTimeMillis() - lastAnnounce);
        return Math.max(0, remaining / 60000);
    }

    /**
     * Fixed outcomes are shared constants; COOLDOWN and NO_MONEY are built per call so they can
     * carry minutes left or the cost, with the unused field left at 0.
     */
    public static class AnnouncementResult {
        public enum Type {
            SUCCESS, NO_CLAN, NO_PERMISSION, CLAN_FULL, COOLDOWN, NO_MONEY, ERROR
        }

        public final Type type;
        public final long cooldownMinutes;
        public final double cost;

        private AnnouncementResult(Type type, long cooldownMinutes, double cost) {
            this.type = type;
            this.cooldownMinutes = cooldownMinutes;
            this.cost = cost;
        }

        public static final AnnouncementResult SUCCESS      = new AnnouncementResult(Type.SUCCESS, 0, 0);
        public static final AnnouncementResult NO_CLAN      = new AnnouncementResult(Type.NO_CLAN, 0, 0);
        public static final AnnouncementResult NO_PERMISSION = new AnnouncementResult(Type.NO_PERMISSION, 0, 0);
        public static final AnnouncementResult CLAN_FULL    = new AnnouncementResult(Type.CLAN_FULL, 0, 0);
        public static final AnnouncementResult ERROR        = new AnnouncementResult(Type.ERROR, 0, 0);

        public static AnnouncementResult cooldown(long minutes) {
            return new AnnouncementResult(Type.COOLDOWN, minutes, 0);
        }

        public static AnnouncementResult noMoney(double cost) {
            return new AnnouncementResult(Type.NO_MONEY, 0, cost);
        }
    }
}
