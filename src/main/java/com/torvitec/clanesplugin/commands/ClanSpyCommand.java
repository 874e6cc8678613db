/*
 * Toggles staff spy mode, in which a staff member sees messages from every clan. Only players
 * holding clans.staff.spy may use it. The spy manager flips the stored state for the player's UUID
 * and returns the new state, and the reply is chosen from that state.
 */
package com.torvitec.clanesplugin.commands;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.utils.MessageUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ClanSpyCommand implements CommandExecutor {

    private final ClanesPlugin plugin;

    public ClanSpyCommand(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The console and other non-player senders are turned away because spy state is kept per
        // player UUID.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Solo jugadores pueden usar este comando.");
            return true;
        }

        if (!player.hasPermission("clans.staff.spy")) {
            MessageUtils.send(player, "&cNo tienes permiso para usar este comando.");
            return true;
        }

        // toggleSpy returns the state after the flip: true means spying is now on.
        boolean active = plugin.getSpyManager().toggleSpy(player.getUniqueId());

        if (active) {
            MessageUtils.send(player, "&8[&c🔍 SPY&8] &aModo espía &lACTIVADO&a.");
            MessageUtils.send(player, "&7Ahora verás todos los mensajes de los clanes.");
        } else {
            MessageUtils.send(player, "&8[&c🔍 SPY&8] &cModo espía &lDESACTIVADO&c.");
        }
        return true;
    }
}
