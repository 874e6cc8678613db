/*
 * Handles the /clanwar player command and its tab completion. onCommand sends the first argument
 * to the status, score or end handler. Any other first word is taken as the defending clan's name
 * and passed, with an optional arena, to the war manager, whose result becomes a chat message.
 * Status and score find the player's clan, fetch its war session by clan id and show both sides'
 * points against the configured kill target. Tab completion offers the subcommands and clan names
 * for the first word, and arena names for the second.
 */
package com.torvitec.clanesplugin.commands;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.managers.WarManager;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.WarSession;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class ClanWarCommand implements CommandExecutor, TabCompleter {

    /**
     * Gives access to the clan, war and arena managers and the config; each handler reads them
     * fresh on every call and caches nothing.
     */
    private final ClanesPlugin plugin;

    public ClanWarCommand(ClanesPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players are turned away because every handler needs a Player for its UUID and its
        // chat messages.
        if (!(sender instanceof Player player)) { sender.sendMessage("Solo jugadores."); return true; }

        if (args.length == 0) { sendHelp(player); return true; }

        // Lowercasing lets "STATUS" match. A clan whose name equals one of these words reaches
        // that handler instead of handleDeclare.
        switch (args[0].toLowerCase()) {
            case "status", "estado" -> handleStatus(player);
            case "score",  "puntos" -> handleScore(player);
            case "end",    "terminar" -> handleEnd(player);
            default -> handleDeclare(player, args);
        }
        // Returning true on every path stops Bukkit from printing the command's usage text.
        return true;
    }

    private void handleDeclare(Player player, String[] args) {
        String defenderName = args[0];
        // A null arena is passed when only the clan name is given; arguments past the second are
        // ignored.
        String arenaName = args.length >= 2 ? args[1] : null;

        WarManager.DeclareResult result = plugin.getWarManager().declareWar(player, defenderName, arenaName);

        // Each result the war manager reports maps to one message; the empty default sends nothing
        // for any other value.
        switch (result) {
            case SUCCESS -> MessageUtils.send(player, "&a✅ ¡Guerra declarada contra &6" + defenderName + "&a!");
            case NO_CLAN -> MessageUtils.send(player, "&cNo perteneces a ningún clan.");
            case NO_PERMISSION -> MessageUtils.send(player, "&cNecesitas ser Co-Líder o Líder.");
            case CLAN_NOT_FOUND -> MessageUtils.send(player, "&cEse clan no existe.");
            case ALREADY_IN_WAR -> MessageUtils.send(player, "&cUno de los clanes ya está en guerra.");
            case SAME_CLAN -> MessageUtils.send(player, "&cNo puedes declararte guerra a ti mismo.");
            case NO_ARENA_AVAILABLE -> MessageUtils.send(player, "&cNo hay arenas disponibles. Contacta a un admin.");
            case ERROR -> MessageUtils.send(player, "&cError al declarar guerra.");
            default -> { }
        }
    }

    private void handleStatus(Player player) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) { MessageUtils.send(player, "&cNo perteneces a ningún clan."); return; }

        // The session is found by the player's own clan id, so this works whether that clan is the
        // attacker or the defender.
        WarSession session = plugin.getWarManager().getSession(clan.getId());
        if (session == null) { MessageUtils.send(player, "&7Tu clan no está en guerra."); return; }

        // Either lookup may return null, in which case the lines below print "?" in place of the
        // clan name.
        Clan attacker = plugin.getClanManager().getClanById(session.getAttackerClanId());
        Clan defender = plugin.getClanManager().getClanById(session.getDefenderClanId());

        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &c&l⚔ Estado de la Guerra");
        MessageUtils.send(player, "  &7Arena: &f" + session.getArenaName());
        MessageUtils.send(player, "  &7Estado: &f" + session.getStatus().name());
        MessageUtils.send(player, "  &7KeepInventory: " + (session.isKeepInventory() ? "&aON" : "&cOFF"));
        MessageUtils.send(player, "  &7Combatientes: &f" + session.getFighters().size());
        MessageUtils.send(player, "  &7Espectadores: &f" + session.getSpectators().size());

        // Points appear only while the war is IN_PROGRESS; other states show just the arena,
        // status and counts above.
        if (session.getStatus() == WarSession.Status.IN_PROGRESS) {
            int ap = session.getPoints(session.getAttackerClanId());
            int dp = session.getPoints(session.getDefenderClanId());
            // Falls back to 10 when the key is missing, so an attacker with 7 points prints "7/10
            // pts".
            int killsToWin = plugin.getConfig().getInt("war.kills-to-win", 10);
            MessageUtils.send(player, "  &8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
            MessageUtils.send(player, "  &6" + (attacker != null ? attacker.getName() : "?") + ": &f" + ap + "&8/&f" + killsToWin + " pts");
            MessageUtils.send(player, "  &6" + (defender != null ? defender.getName() : "?") + ": &f" + dp + "&8/&f" + killsToWin + " pts");
        }
        MessageUtils.send(player, "&8&m                              ");
    }

    private void handleScore(Player player) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        // Unlike status, a player with no clan gets no message here.
        if (clan == null) return;
        WarSession session = plugin.getWarManager().getSession(clan.getId());
        if (session == null) { MessageUtils.send(player, "&7No estás en guerra."); return; }

        Clan attacker = plugin.getClanManager().getClanById(session.getAttackerClanId());
        Clan defender = plugin.getClanManager().getClanById(session.getDefenderClanId());
        // The score is printed in any session state, not only IN_PROGRESS.
        int killsToWin = plugin.getConfig().getInt("war.kills-to-win", 10);

        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &6&lMarcador de Guerra");
        MessageUtils.send(player, "  &8\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        MessageUtils.send(player, "  &6" + (attacker != null ? attacker.getName() : "?") +
            " &f" + session.getPoints(session.getAttackerClanId()) + "&8/&f" + killsToWin + " kills");
        MessageUtils.send(player, "  &6" + (defender != null ? defender.getName() : "?") +
            " &f" + session.getPoints(session.getDefenderClanId()) + "&8/&f" + killsToWin + " kills");
        MessageUtils.send(player, "&8&m                              ");
    }

    private void handleEnd(Player player) {
        // The permission is checked before the clan lookup. The admin must still belong to one of
        // the warring clans, because the session is found through their own clan.
        if (!player.hasPermission("clans.admin.war.arena")) { MessageUtils.send(player, "&cSin permiso."); return; }
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) { MessageUtils.send(player, "&cNo perteneces a ningún clan."); return; }
        WarSession session = plugin.getWarManager().getSession(clan.getId());
        if (session == null) { MessageUtils.send(player, "&7No hay guerra activa."); return; }
        // The confirmation is sent only after endWar returns.
        plugin.getWarManager().endWar(session, -1);
        MessageUtils.send(player, "&aGuerra terminada manualmente.");
    }

    private void sendHelp(Player player) {
        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &c&lGuerra de Clanes");
        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &f/clanwar <clan> [arena] &7- Declarar guerra");
        MessageUtils.send(player, "  &f/clanwar status &7- Ver estado de la guerra");
        MessageUtils.send(player, "  &f/clanwar score &7- Ver marcador");
        // Only shown to holders of the same permission that handleEnd checks.
        if (player.hasPermission("clans.admin.war.arena"))
            MessageUtils.send(player, "  &f/clanwar end &7- Terminar guerra (admin)");
        MessageUtils.send(player, "&8&m                              ");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            // A mutable copy is needed because List.of is immutable and clan names are appended
            // next.
            List<String> options = new ArrayList<>(List.of("status", "score", "end"));
            plugin.getClanManager().getAllClans().forEach(c -> options.add(c.getName()));
            // A case-insensitive prefix filter: typing "st" keeps "status" and any clan name
            // starting with "St". The Spanish aliases are never suggested.
            return options.stream().filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase())).collect(Collectors.toList());
        }
        if (args.length == 2) {
            return plugin.getArenaManager().getArenaNames().stream()
                .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase())).collect(Collectors.toList());
        }
        // An empty list for the third word onward stops Bukkit from falling back to suggesting
        // online player names, which it does when null is returned.
        return new ArrayList<>();
    }
}
