/*
 * Answers PlaceholderAPI requests under the identifier "clanes" by mapping each parameter string
 * to a value about the requesting player, that player's clan, or the clan rankings. onRequest
 * looks up the player's clan once and then tries three groups in order. The first group holds
 * player parameters that work with or without a clan. The second holds clan parameters that need a
 * clan, and the third holds the top_level_, top_balance_ and top_wars_ ranking parameters, which
 * need no clan. Every value is read on demand from the plugin's managers and configuration, so the
 * only state the expansion keeps is the plugin reference.
 */
package com.torvitec.clanesplugin.placeholders;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

/**
 * PlaceholderAPI expansion for the clan plugin.
 *
 * ─── CLAN PLACEHOLDERS ───────────────────────────────────────────────────────
 * %clanes_clan_name%           → Clan name
 * %clanes_clan_tag%            → Clan tag
 * %clanes_clan_level%          → Clan level
 * %clanes_clan_exp%            → Clan experience
 * %clanes_clan_exp_needed%     → EXP needed for next level
 * %clanes_clan_progress%       → Visual progress bar
 * %clanes_clan_members%        → Member count
 * %clanes_clan_balance%        → Treasury balance
 * %clanes_clan_pvp%            → PvP status (ON/OFF)
 * %clanes_clan_description%    → Clan description
 * %clanes_clan_motd%           → Clan MOTD
 * %clanes_clan_territory%      → Number of claimed chunks
 * %clanes_clan_max_territory%  → Max chunks for level
 * %clanes_clan_allies%         → Number of alliances
 * %clanes_clan_wars_won%       → Wars won
 * %clanes_clan_position%       → Ranking position
 * %clanes_clan_leader%         → Leader name
 *
 * ─── PLAYER PLACEHOLDERS ─────────────────────────────────────────────────────
 * %clanes_player_clan%         → Player's clan name (or "Sin clan")
 * %clanes_player_clan_tag%     → Player's clan tag
 * %clanes_player_rank%         → Player's rank display name
 * %clanes_player_rank_color%   → Player's rank color code
 *
 * ─── RANKING PLACEHOLDERS ────────────────────────────────────────────────────
 * %clanes_top_level_1_name%    → 1st place by level
 * %clanes_top_level_1_value%   → Level of 1st place
 * %clanes_top_balance_1_name%  → 1st place by balance
 * %clanes_top_balance_1_value% → Balance of 1st place
 * %clanes_top_wars_1_name%     → 1st place by wars won
 * %clanes_top_wars_1_value%    → Wars won by 1st place
 *
 * Replace _1_ with another number for other positions.
 */
public class ClanesPlaceholders extends PlaceholderExpansion {

    /**
     * Gives access to every manager and to the configuration; it is set once in the constructor
     * and read on each request.
     */
    private final ClanesPlugin plugin;

    public ClanesPlaceholders(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * PlaceholderAPI strips this prefix and the following underscore, so %clanes_clan_level%
     * reaches onRequest as params "clan_level".
     */
    @Override
    public @NotNull String getIdentifier() { return "clanes"; }

    @Override
    public @NotNull String getAuthor() { return "ExampleDev"; }

    @Override
    public @NotNull String getVersion() { return "1.0.0"; }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads, instead of
     * dropping it until the plugin registers it again.
     */
    @Override
    public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // A request without a player returns an empty string before any lookup, so even the
        // ranking parameters, which need no clan, get "" here.
        if (player == null) return "";

        // The clan is looked up once per request, and null means the player belongs to no clan;
        // each branch below supplies its own fallback for that case.
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());

        // ── Player placeholders ───────────────────────────────────────────
        switch (params) {
            // These cases return before the clan check, so they also answer for players without a
            // clan; any other string leaves this switch without a match.
            case "has_clan":
                return clan != null ? "true" : "false";

            case "player_clan":
                return clan != null ? clan.getName() : "Sin clan";

            case "player_clan_tag":
                return clan != null && clan.getTag() != null ? clan.getTag() : "N/A";

            case "player_rank":
                if (clan == null) return "Sin clan";
                // The locals get distinct names (member, m2, m3) because all cases of one switch
                // share a single scope. A null member means the clan has no record for this UUID,
                // which yields "N/A" rather than "Sin clan".
                ClanMember member = clan.getMember(player.getUniqueId());
                return member != null ? member.getRank().getDisplayName() : "N/A";

            case "player_rank_color":
                // The same fallback "7" is returned when there is no clan and when there is no
                // member record.
                if (clan == null) return "7";
                ClanMember m2 = clan.getMember(player.getUniqueId());
                return m2 != null ? m2.getRank().getColorCode() : "7";

            case "player_rank_formatted":
                if (clan == null) return "&7Sin clan";
                ClanMember m3 = clan.getMember(player.getUniqueId());
                return m3 != null ? m3.getFormattedRank() : "&7N/A";

            case "player_is_leader":
                return clan != null && clan.isLeader(player.getUniqueId()) ? "true" : "false";
        }

        // ── Clan placeholders ─────────────────────────────────────────────
        if (clan != null) {
            // This switch is reached only when the player has a clan. A clan_ parameter for a
            // player without one skips it, matches no ranking prefix and ends in null.
            switch (params) {
                case "clan_name":
                    return clan.getName();

                case "clan_tag":
                    return clan.getTag() != null ? clan.getTag() : "N/A";

                case "clan_level":
                    return String.valueOf(clan.getLevel());

                case "clan_exp":
                    return String.valueOf(clan.getExp());

                case "clan_exp_needed":
                    return String.valueOf(plugin.getLevelManager().getExpToNextLevel(clan));

                case "clan_progress":
                    return plugin.getLevelManager().getProgressBar(clan);

                case "clan_progress_percent":
                    // Formats with one decimal in the default locale, e.g. a progress of 42.567
                    // becomes "42.6".
                    return String.format("%.1f", plugin.getLevelManager().getLevelProgress(clan));

                case "clan_members":
                    return String.valueOf(clan.getMemberCount());

                case "clan_max_members":
                    // The limit is keyed by the clan's current level: a level 3 clan reads
                    // levels.max-members-per-level.3, and 10 is used when that key is absent.
                    return String.valueOf(plugin.getConfig()
                        .getInt("levels.max-members-per-level." + clan.getLevel(), 10));

                case "clan_balance":
                    // Formats with two decimals, e.g. a balance of 1234.5 becomes "1234.50".
                    return String.format("%.2f", clan.getBalance());

                case "clan_pvp":
                    return clan.isPvpMode() ? "ON" : "OFF";

                case "clan_description":
                    return clan.getDescription() != null ? clan.getDescription() : "Sin descripción";

                case "clan_motd":
                    return clan.getMotd() != null ? clan.getMotd() : "Sin MOTD";

                case "clan_territory":
                    return String.valueOf(plugin.getTerritoryManager().getChunkCount(clan.getId()));

                case "clan_max_territory":
                    return String.valueOf(plugin.getTerritoryManager().getMaxChunks(clan.getLevel()));

                case "clan_allies":
                    return String.valueOf(plugin.getAllianceManager().getAllianceCount(clan.getId()));

                case "clan_max_allies":
                    // Unlike the member limit, this does not depend on level: one config value,
                    // default 3, applies to every clan.
                    return String.valueOf(plugin.getConfig().getInt("alliances.max-allies-per-clan", 3));

                case "clan_wars_won":
                    return String.valueOf(plugin.getRankingManager().getWarsWon(clan.getId()));

                case "clan_wars_played":
                    return String.valueOf(plugin.getRankingManager().getWarsPlayed(clan.getId()));

                case "clan_position":
                    return String.valueOf(plugin.getRankingManager().getClanPosition(clan.getId()));

                case "clan_in_war":
                    return plugin.getWarManager().isClanInWar(clan.getId()) ? "true" : "false";

                case "clan_chests":
                    return String.valueOf(plugin.getChestManager().getAvailableChests(clan.getLevel()));

                case "clan_leader":
                    // Returns "N/A" when no leader member is found.
                    ClanMember leader = clan.getLeaderMember();
                    return leader != null ? leader.getPlayerName() : "N/A";
            }
        }

        // ── Ranking placeholders (top_level_X_name/value) ─────────────────
        if (params.startsWith("top_level_")) {
            // The position sits between the prefix and the suffix. For "top_level_3_name",
            // removing the prefix leaves "3_name", stripping the suffix leaves "3", and position 3
            // goes to the ranking manager. A suffix other than _name or _value falls through to
            // the later checks.
            String sub = params.replace("top_level_", "");
            // A non-numeric position, as in "top_level_x_name", throws NumberFormatException. The
            // exception is swallowed, so the request continues toward the final null.
            try {
                if (sub.endsWith("_name")) {
                    int position = Integer.parseInt(sub.replace("_name", ""));
                    return plugin.getRankingManager().getTopLevelName(position);
                } else if (sub.endsWith("_value")) {
                    int position = Integer.parseInt(sub.replace("_value", ""));
                    return plugin.getRankingManager().getTopLevelValue(position);
                }
            } catch (NumberFormatException ignored) {}
        }

        // Uses the same parsing as top_level_, but for balance; e.g. "top_balance_2_value" asks
        // for the balance of second place.
        if (params.startsWith("top_balance_")) {
            String sub = params.replace("top_balance_", "");
            try {
                if (sub.endsWith("_name")) {
                    int position = Integer.parseInt(sub.replace("_name", ""));
                    return plugin.getRankingManager().getTopBalanceName(position);
                } else if (sub.endsWith("_value")) {
                    int position = Integer.parseInt(sub.replace("_value", ""));
                    return plugin.getRankingManager().getTopBalanceValue(position);
                }
            } catch (NumberFormatException ignored) {}
        }

        // Uses the same parsing again, here ranked by wars won.
        if (params.startsWith("top_wars_")) {
            String sub = params.replace("top_wars_", "");
            try {
                if (sub.endsWith("_name")) {
                    int position = Integer.parseInt(sub.replace("_name", ""));
                    return plugin.getRankingManager().getTopWarsName(position);
                } else if (sub.endsWith("_value")) {
                    int position = Integer.parseInt(sub.replace("_value", ""));
                    return plugin.getRankingManager().getTopWarsValue(position);
                }
            } catch (NumberFormatException ignored) {}
        }

        // Null rather than an empty string tells PlaceholderAPI the parameter was not handled.
        // This covers unknown names, clan parameters for players without a clan, and malformed
        // ranking parameters.
        return null;
    }
}
