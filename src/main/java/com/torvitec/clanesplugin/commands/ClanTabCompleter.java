/*
 * Builds tab suggestions for the player /clan command. The suggestions depend on the argument
 * position and on the player's standing. It looks up the player's clan, membership and staff
 * permission once. First-position suggestions grow with rank: players without a clan get a short
 * list, and officers, co-leaders, the leader and staff each gain more subcommands. Second and
 * third positions switch on the chosen subcommand and use helpers that filter clan names, online
 * players or claim names by a case-insensitive prefix.
 */
package com.torvitec.clanesplugin.commands;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;
import com.torvitec.clanesplugin.models.ClanRank;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class ClanTabCompleter implements TabCompleter {

    private final ClanesPlugin plugin;

    public ClanTabCompleter(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Only players get suggestions, because everything below depends on the sender's own clan.
        if (!(sender instanceof Player player)) return new ArrayList<>();

        Clan clan    = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        // Member is null whenever clan is null, so the rank checks below guard on it.
        ClanMember member = clan != null ? clan.getMember(player.getUniqueId()) : null;
        // Staff status comes from the log-read permission and only adds "log".
        boolean isStaff   = player.hasPermission("clans.staff.log.read");

        // ── Nivel 1: subcomandos ────────────────────────────────────────────
        if (args.length == 1) {
            List<String> subs = new ArrayList<>();

            // Players without a clan see only the commands that work without one, and the rank
            // checks below are never reached.
            if (clan == null) {
                subs.add("create"); subs.add("join"); subs.add("info"); subs.add("help");
                return filter(subs, args[0]);
            }

            // Básicos para todos los miembros
            subs.add("help"); subs.add("info"); subs.add("online"); subs.add("chat");
            subs.add("leave"); subs.add("chest"); subs.add("claims"); subs.add("tp");
            subs.add("allies");

            // Oficiales y superiores
            if (member != null && member.isAtLeast(ClanRank.OFFICER)) {
                subs.add("invite"); subs.add("kick"); subs.add("recruit");
                subs.add("requests"); subs.add("accept-request"); subs.add("decline-request");
                subs.add("claim"); subs.add("unclaim"); subs.add("map");
            }

            // Co-Líderes y líderes
            if (member != null && member.isAtLeast(ClanRank.CO_LEADER)) {
                subs.add("promote"); subs.add("demote"); subs.add("rename"); subs.add("ally");
            }

            // Solo líder
            if (clan.isLeader(player.getUniqueId())) {
                subs.add("disband"); subs.add("pvp"); subs.add("unclaimall");
            }

            // Staff
            if (isStaff) subs.add("log");

            return filter(subs, args[0]);
        }

        // ── Nivel 2: argumentos del subcomando ──────────────────────────────
        if (args.length == 2) {
            // The subcommand is matched in lower case; any subcommand not listed gets no
            // second-argument suggestions.
            switch (args[0].toLowerCase()) {

                case "invite", "kick", "promote", "demote", "accept-request", "decline-request" ->
                    { return getOnlinePlayers(args[1]); }

                case "join" ->
                    { return getClanNames(args[1]); }

                case "info" ->
                    { return getClanNames(args[1]); }

                case "unclaim", "tp" ->
                    { return getClaimNames(clan, args[1]); }

                case "pvp" ->
                    { return filter(List.of("on", "off"), args[1]); }

                // /clan ally [accept|deny|remove] [clan]
                case "ally" ->
                    { return getAllyArgs(args[1]); }

                case "log" ->
                    { return getClanNames(args[1]); }

                case "chest" ->
                    { return filter(List.of("log"), args[1]); }

                case "claim" ->
                    { return filter(List.of("<nombre>"), args[1]); } // hint visual

                default ->
                    { return new ArrayList<>(); }
            }
        }

        // ── Nivel 3: sub-sub-comandos ────────────────────────────────────────
        if (args.length == 3) {
            // Only ally has a third argument: after accept, deny or remove it suggests clan names.
            if (args[0].equalsIgnoreCase("ally")) {
                switch (args[1].toLowerCase()) {
                    case "accept", "deny", "remove" -> { return getClanNames(args[2]); }
                    default -> { return new ArrayList<>(); }
                }
            }
            return new ArrayList<>();
        }

        return new ArrayList<>();
    }

    /**
     * Opciones de alianzas: sugiere accept/deny/remove + nombres de todos los clanes.
     */
    private List<String> getAllyArgs(String prefix) {
        List<String> options = new ArrayList<>();
        options.add("accept"); options.add("deny"); options.add("remove");
        plugin.getClanManager().getAllClans().forEach(c -> options.add(c.getName()));
        return filter(options, prefix);
    }

    /**
     * Case-insensitive prefix filter; an empty prefix keeps every entry.
     */
    private List<String> filter(List<String> list, String prefix) {
        return list.stream()
            .filter(s -> s.toLowerCase().startsWith(prefix.toLowerCase()))
            .collect(Collectors.toList());
    }

    private List<String> getClanNames(String prefix) {
        return plugin.getClanManager().getAllClans().stream()
            .map(Clan::getName)
            .filter(n -> n.toLowerCase().startsWith(prefix.toLowerCase()))
            .collect(Collectors.toList());
    }

    /**
     * Suggests every online player, including the sender and players already in clans.
     */
    private List<String> getOnlinePlayers(String prefix) {
        return plugin.getServer().getOnlinePlayers().stream()
            .map(Player::getName)
            .filter(n -> n.toLowerCase().startsWith(prefix.toLowerCase()))
            .collect(Collectors.toList());
    }

    /**
     * Devuelve los nombres de los claims del clan del jugador.
     */
    private List<String> getClaimNames(Clan clan, String prefix) {
        // A player without a clan has no claims to suggest, so this returns an empty list before
        // the territory manager is called.
        if (clan == null) return new ArrayList<>();
        return plugin.getTerritoryManager().getClaimNames(clan.getId()).stream()
            .filter(n -> n.toLowerCase().startsWith(prefix.toLowerCase()))
            .collect(Collectors.toList());
    }
}
