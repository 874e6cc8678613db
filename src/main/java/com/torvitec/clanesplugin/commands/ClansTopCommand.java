/*
 * Routes the clans top command for players to the ranking GUI. With no argument it opens the main
 * menu, and a first argument in Spanish or English picks one of four leaderboards. Console senders
 * are refused, and any other argument gets a usage line.
 */
package com.torvitec.clanesplugin.commands;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.utils.MessageUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ClansTopCommand implements CommandExecutor {

    private final ClanesPlugin plugin;

    public ClansTopCommand(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Solo jugadores pueden usar este comando.");
            return true;
        }

        if (args.length == 0) {
            // Abrir menú principal de rankings
            plugin.getRankingGUI().openMainMenu(player);
            return true;
        }

        // Lowercasing makes subcommand matching case-insensitive, so "LEVEL" opens the same view
        // as "level". Only args[0] is read, so any extra arguments are ignored.
        switch (args[0].toLowerCase()) {
            case "nivel", "level" -> plugin.getRankingGUI().openTopLevel(player);
            case "dinero", "balance" -> plugin.getRankingGUI().openTopBalance(player);
            case "guerras", "wars" -> plugin.getRankingGUI().openTopWars(player);
            case "miembros", "members" -> plugin.getRankingGUI().openTopMembers(player);
            default -> MessageUtils.send(player, "&cUso: /clans top [level|balance|wars|members]");
        }
        return true;
    }
}
