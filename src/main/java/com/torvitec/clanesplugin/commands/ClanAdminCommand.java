/*
 * Handles the admin-only /clanadmin command, which edits a clan's balance, EXP, level or a
 * member's rank, shows a clan summary, or forces a war to end. onCommand checks the permission,
 * then dispatches on the first argument, which is matched case-insensitively. Each branch looks up
 * its target and parses its number or rank, and answers with an error message on the first
 * failure. Balance, level and rank changes are applied to the in-memory model first and then
 * written to the database through the private save helpers. onTabComplete suggests the words that
 * fit each argument position.
 */
package com.torvitec.clanesplugin.commands;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;
import com.torvitec.clanesplugin.models.ClanRank;
import com.torvitec.clanesplugin.models.WarSession;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Serves as both executor and tab completer, so the same instance has to be registered for both
 * roles on the command.
 */
public class ClanAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Source of every manager, the config, the database connection and the logger used below.
     */
    private final ClanesPlugin plugin;

    public ClanAdminCommand(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check runs before any argument is read, so a sender without it gets only
        // this message, even for help.
        if (!sender.hasPermission("clanes.admin")) {
            MessageUtils.send(sender, "&cNo tienes permiso.");
            return true;
        }
        // With no arguments the help text is shown and nothing is changed.
        if (args.length == 0) { sendHelp(sender); return true; }

        // Lower-casing the subcommand lets "BALANCE" and "balance" reach the same branch; any
        // unknown word falls through to the help text.
        switch (args[0].toLowerCase()) {

            // /clanadmin balance <clan> <cantidad>
            case "balance" -> {
                if (args.length < 3) {
                    MessageUtils.send(sender, "&cUso: /clanadmin balance <clan> <cantidad>");
                    return true;
                }
                // Clan names are resolved through the clan manager; an unknown name stops here
                // before the amount is parsed.
                Clan clan = plugin.getClanManager().getClanByName(args[1]);
                if (clan == null) { MessageUtils.send(sender, "&cClan &f" + args[1] + " &cno encontrado."); return true; }
                double amount;
                // The amount may be fractional or negative, because Double.parseDouble accepts
                // "12.5" and "-30".
                try { amount = Double.parseDouble(args[2]); } catch (NumberFormatException e) {
                    MessageUtils.send(sender, "&cCantidad inválida.");
                    return true;
                }
                // The amount is added to the current balance rather than replacing it: a balance
                // of 100 with an amount of -30 ends at 70.
                clan.setBalance(clan.getBalance() + amount);
                // The database write comes after the in-memory change, and a failed write is only
                // logged, so the clan keeps the new balance in memory.
                saveClanBalance(clan);
                MessageUtils.send(sender, "&a✅ Balance de &f" + clan.getName() + " &aestablecido a &f$" + String.format("%.2f", clan.getBalance()));
                // The event log records the amount given, not the resulting balance.
                plugin.getLogManager().logEvent(clan.getName(), "Admin dio $" + amount + " al clan.");
            }

            // /clanadmin exp <clan> <cantidad>
            case "exp" -> {
                if (args.length < 3) {
                    MessageUtils.send(sender, "&cUso: /clanadmin exp <clan> <cantidad>");
                    return true;
                }
                Clan clan = plugin.getClanManager().getClanByName(args[1]);
                if (clan == null) { MessageUtils.send(sender, "&cClan &f" + args[1] + " &cno encontrado."); return true; }
                int amount;
                // EXP must parse as an int, so a value such as "10.5" is rejected here.
                try { amount = Integer.parseInt(args[2]); } catch (NumberFormatException e) {
                    MessageUtils.send(sender, "&cCantidad inválida.");
                    return true;
                }
                // Level handling is left to the level manager; this branch writes nothing to the
                // database itself.
                plugin.getLevelManager().addExp(clan, amount);
                // The level is read after addExp, so any level change it made appears in the
                // reply.
                MessageUtils.send(sender, "&a✅ &f+" + amount + " EXP &adado a &f" + clan.getName() + " &8(Nivel: " + clan.getLevel() + ")");
                plugin.getLogManager().logEvent(clan.getName(), "Admin dio " + amount + " EXP al clan.");
            }

            // /clanadmin rank <jugador> <rango>
            case "rank" -> {
                if (args.length < 3) {
                    MessageUtils.send(sender, "&cUso: /clanadmin rank <jugador> <MEMBER|OFFICER|CO_LEADER|LEADER>");
                    return true;
                }
                // Only online players can be found by name, so an offline member cannot be
                // re-ranked through this branch.
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) {
                    MessageUtils.send(sender, "&cJugador &f" + args[1] + " &cno encontrado o no está online.");
                    return true;
                }
                // The clan is found from the target's UUID, which means the admin never names the
                // clan.
                Clan clan = plugin.getClanManager().getPlayerClan(target.getUniqueId());
                if (clan == null) {
                    MessageUtils.send(sender, "&f" + args[1] + " &cno pertenece a ningún clan.");
                    return true;
                }
                ClanRank rank;
                // Upper-casing lets "officer" match OFFICER; any name that is not a constant of
                // the enum throws IllegalArgumentException and is reported as invalid.
                try { rank = ClanRank.valueOf(args[2].toUpperCase()); } catch (IllegalArgumentException e) {
                    MessageUtils.send(sender, "&cRango inválido. Usa: MEMBER, OFFICER, CO_LEADER, LEADER");
                    return true;
                }
                // The clan index and the clan's member list are looked up separately, so a player
                // indexed to a clan may still lack a member entry.
                ClanMember member = clan.getMember(target.getUniqueId());
                if (member == null) { MessageUtils.send(sender, "&cMiembro no encontrado."); return true; }
                // The rank is set in memory first, and saveRank then writes the same value to the
                // clan_members row.
                member.setRank(rank);
                saveRank(clan, target, rank);
                MessageUtils.send(sender, "&a✅ Rango de &f" + target.getName() + " &aestablecido a &f" + rank.name() + " &aen &f" + clan.getName());
                // The target is told as well as the sender, which is possible because the target
                // is known to be online.
                MessageUtils.send(target, "&6[Admin] &7Tu rango en el clan fue cambiado a &f" + rank.name());
            }

            // /clanadmin setlevel <clan> <nivel>
            case "setlevel" -> {
                if (args.length < 3) {
                    MessageUtils.send(sender, "&cUso: /clanadmin setlevel <clan> <nivel>");
                    return true;
                }
                Clan clan = plugin.getClanManager().getClanByName(args[1]);
                if (clan == null) { MessageUtils.send(sender, "&cClan &f" + args[1] + " &cno encontrado."); return true; }
                int level;
                try { level = Integer.parseInt(args[2]); } catch (NumberFormatException e) {
                    MessageUtils.send(sender, "&cNivel inválido.");
                    return true;
                }
                // The upper bound comes from levels.max-level in the config, falling back to 5
                // when the key is absent.
                int maxLevel = plugin.getConfig().getInt("levels.max-level", 5);
                // With the default maximum of 5, the values 0 and 6 are rejected and 1 through 5
                // are accepted.
                if (level < 1 || level > maxLevel) {
                    MessageUtils.send(sender, "&cNivel debe ser entre 1 y " + maxLevel);
                    return true;
                }
                clan.setLevel(level);
                // Level and EXP are saved together, so the stored EXP is overwritten with whatever
                // the clan holds in memory.
                saveLevelAndExp(clan);
                MessageUtils.send(sender, "&a✅ Nivel de &f" + clan.getName() + " &aestablecido a &f" + level);
            }

            // /clanadmin info <clan>
            case "info" -> {
                if (args.length < 2) {
                    MessageUtils.send(sender, "&cUso: /clanadmin info <clan>");
                    return true;
                }
                Clan clan = plugin.getClanManager().getClanByName(args[1]);
                if (clan == null) { MessageUtils.send(sender, "&cClan &f" + args[1] + " &cno encontrado."); return true; }
                // Beacon upgrade level and chunk count come from the territory manager by clan id
                // and are only displayed; this branch changes nothing.
                int upgrade = plugin.getTerritoryManager().getUpgradeLevel(clan.getId());
                int chunks = plugin.getTerritoryManager().getChunkCount(clan.getId());
                MessageUtils.send(sender, "&8─────────────────────");
                MessageUtils.send(sender, "&6Clan: &f" + clan.getName());
                MessageUtils.send(sender, "&7Nivel: &f" + clan.getLevel() + " &8| EXP: &f" + clan.getExp());
                MessageUtils.send(sender, "&7Balance: &a$" + String.format("%.2f", clan.getBalance()));
                MessageUtils.send(sender, "&7Miembros: &f" + clan.getMemberCount());
                MessageUtils.send(sender, "&7Beacon: Nv. &f" + upgrade + " &7| Chunks: &f" + chunks);
                // The war flag is queried live from the war manager on each call.
                MessageUtils.send(sender, "&7En guerra: " + (plugin.getWarManager().isClanInWar(clan.getId()) ? "&cSÍ" : "&aNO"));
                MessageUtils.send(sender, "&8─────────────────────");
            }

            // /clanadmin endwar <clan> — forzar fin de guerra
            case "endwar" -> {
                if (args.length < 2) {
                    MessageUtils.send(sender, "&cUso: /clanadmin endwar <clan>");
                    return true;
                }
                Clan clan = plugin.getClanManager().getClanByName(args[1]);
                if (clan == null) { MessageUtils.send(sender, "&cClan &f" + args[1] + " &cno encontrado."); return true; }
                // The clan's active war session is fetched by clan id; a null result means the
                // clan is not at war.
                WarSession session =
                    plugin.getWarManager().getSession(clan.getId());
                if (session == null) { MessageUtils.send(sender, "&cEse clan no está en guerra."); return true; }
                // The session is ended through the war manager, which is given -1 as its second
                // argument.
                plugin.getWarManager().endWar(session, -1);
                MessageUtils.send(sender, "&a✅ Guerra terminada.");
            }

            // Any unrecognised subcommand shows the same help as an empty command.
            default -> sendHelp(sender);
        }
        // Every path returns true, so Bukkit never prints the command's registered usage text.
        return true;
    }

    /**
     * The help lines mirror the six subcommands handled by onCommand.
     */
    private void sendHelp(CommandSender sender) {
        MessageUtils.send(sender, "&8─────────────────────");
        MessageUtils.send(sender, "&6/clanadmin &7— Comandos admin");
        MessageUtils.send(sender, "&f/clanadmin balance &7<clan> <cantidad> &8— Dar dinero al clan");
        MessageUtils.send(sender, "&f/clanadmin exp &7<clan> <cantidad> &8— Dar EXP al clan");
        MessageUtils.send(sender, "&f/clanadmin rank &7<jugador> <rango> &8— Cambiar rango");
        MessageUtils.send(sender, "&f/clanadmin setlevel &7<clan> <nivel> &8— Establecer nivel");
        MessageUtils.send(sender, "&f/clanadmin info &7<clan> &8— Ver info del clan");
        MessageUtils.send(sender, "&f/clanadmin endwar &7<clan> &8— Terminar guerra");
        MessageUtils.send(sender, "&8─────────────────────");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Suggestions are gathered first for the argument position and then narrowed by the text
        // typed so far.
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            completions.addAll(Arrays.asList("balance", "exp", "rank", "setlevel", "info", "endwar"));
        } else if (args.length == 2) {
            switch (args[0].toLowerCase()) {
                // Rank takes a player name, so it suggests online players, while the other
                // subcommands take a clan name and suggest all clans.
                case "rank"     -> Bukkit.getOnlinePlayers().forEach(p -> completions.add(p.getName()));
                case "balance", "exp", "setlevel", "info", "endwar" ->
                    plugin.getClanManager().getAllClans().forEach(c -> completions.add(c.getName()));
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("rank")) {
            // Rank names are offered only for the third argument of rank, in the same form
            // ClanRank.valueOf expects.
            completions.addAll(Arrays.asList("MEMBER", "OFFICER", "CO_LEADER", "LEADER"));
        }
        // Only the last argument, the one being typed, drives the filter.
        String partial = args[args.length - 1].toLowerCase();
        // The match is a case-insensitive prefix: typing "se" as the first argument leaves only
        // "setlevel".
        completions.removeIf(s -> !s.toLowerCase().startsWith(partial));
        return completions;
    }

    /**
     * Persists only the balance column for the clan's id, so other columns keep their stored
     * values.
     */
    private void saveClanBalance(Clan clan) {
        // Try-with-resources closes both the statement and the connection even when the update
        // throws.
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE clans SET balance=? WHERE id=?")) {
            ps.setDouble(1, clan.getBalance());
            ps.setInt(2, clan.getId());
            ps.executeUpdate();
        } catch (Exception e) {
            // Errors are logged and swallowed, so the caller and the admin still see a success
            // message.
            plugin.getLogger().severe("Error guardando balance: " + e.getMessage());
        }
    }

    /**
     * Writes level and EXP in one update for the clan's id.
     */
    private void saveLevelAndExp(Clan clan) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE clans SET level=?, exp=? WHERE id=?")) {
            ps.setInt(1, clan.getLevel());
            ps.setInt(2, clan.getExp());
            ps.setInt(3, clan.getId());
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().severe("Error guardando nivel: " + e.getMessage());
        }
    }

    /**
     * Updates the member row selected by both clan id and player UUID string; if no row matches,
     * nothing changes and no error is raised.
     */
    private void saveRank(Clan clan, Player player, ClanRank rank) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE clan_members SET rank=? WHERE clan_id=? AND player_uuid=?")) {
            ps.setString(1, rank.name());
            ps.setInt(2, clan.getId());
            // The UUID is stored as its standard text form.
            ps.setString(3, player.getUniqueId().toString());
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().severe("Error guardando rango: " + e.getMessage());
        }
    }
}
