/*
 * Handles admin hologram management: create, delete, list and reload, with storage and display
 * left to the plugin's hologram manager. Checks run in order: the sender must be a player, then
 * hold clans.admin.hologram, then give at least one argument. A missing or unknown subcommand
 * shows the help block. Create places the hologram at the player's current location and refuses a
 * name the manager already reports as existing.
 */
package com.torvitec.clanesplugin.commands;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class HologramCommand implements CommandExecutor {

    private final ClanesPlugin plugin;

    public HologramCommand(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Solo jugadores pueden usar este comando.");
            return true;
        }

        // The permission is checked before any argument is read, so players without it never see
        // the help text.
        if (!player.hasPermission("clans.admin.hologram")) {
            MessageUtils.send(player, "&cNo tienes permiso.");
            return true;
        }

        if (args.length < 1) { sendHelp(player); return true; }

        switch (args[0].toLowerCase()) {
            case "create" -> {
                // Create needs at least a name and a type. The clan type needs a fourth argument,
                // which is checked further down.
                if (args.length < 3) {
                    MessageUtils.send(player, "&cUso: /clansholo create <nombre> <top_level|top_balance|top_wars|top_members|clan> [clan]");
                    return true;
                }
                String name = args[1];
                String type = args[2];

                // The duplicate-name check runs before the type is looked at, so an existing name
                // is rejected even when the type is malformed.
                if (plugin.getHologramManager().exists(name)) {
                    MessageUtils.send(player, "&cYa existe un holograma con ese nombre.");
                    return true;
                }

                // The type is compared case-sensitively, unlike the subcommand. "Clan" therefore
                // falls through to the top-hologram branch.
                if (type.equals("clan")) {
                    if (args.length < 4) {
                        MessageUtils.send(player, "&cEspecifica el clan: /clansholo create <nombre> clan <clan>");
                        return true;
                    }
                    plugin.getHologramManager().createClanHologram(name, player.getLocation(), args[3]);
                    MessageUtils.send(player, "&aHolograma de clan &6" + name + " &acreado.");
                } else {
                    // Strips the prefix to get the ranking key, so "top_wars" becomes "wars". A
                    // type without the prefix, such as "level", passes through unchanged and is
                    // not validated here.
                    String topType = type.replace("top_", "");
                    plugin.getHologramManager().createTopHologram(name, player.getLocation(), topType);
                    MessageUtils.send(player, "&aHolograma &6" + name + " &acreado.");
                }
            }

            case "delete" -> {
                if (args.length < 2) { MessageUtils.send(player, "&cUso: /clansholo delete <nombre>"); return true; }
                // deleteHologram reports through its boolean whether a hologram with that name was
                // found and removed.
                if (plugin.getHologramManager().deleteHologram(args[1]))
                    MessageUtils.send(player, "&aHolograma &6" + args[1] + " &aeliminado.");
                else
                    MessageUtils.send(player, "&cNo se encontró &6" + args[1] + "&c.");
            }

            case "list" -> {
                Set<String> names = plugin.getHologramManager().getHologramNames();
                // A return inside a switch arm exits onCommand itself, so the separator lines
                // below are skipped when the list is empty.
                if (names.isEmpty()) { MessageUtils.send(player, "&cNo hay hologramas activos."); return true; }
                // Dark gray strikethrough spaces draw a horizontal rule that frames the list,
                // matching the help block.
                MessageUtils.send(player, "&8&m                              ");
                MessageUtils.send(player, "  &6Hologramas activos:");
                names.forEach(n -> MessageUtils.send(player, "  &7- &f" + n));
                MessageUtils.send(player, "&8&m                              ");
            }

            case "reload" -> {
                plugin.getHologramManager().reload();
                MessageUtils.send(player, "&a✅ Hologramas recargados.");
            }

            default -> sendHelp(player);
        }
        return true;
    }

    /**
     * Lists the create, delete, list and reload syntax in the same bordered format. It is shown
     * for a missing or unrecognized subcommand.
     */
    private void sendHelp(Player player) {
        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &6Hologramas de Clanes");
        MessageUtils.send(player, "  &f/clansholo create <n> top_level &7- Top niveles");
        MessageUtils.send(player, "  &f/clansholo create <n> top_balance &7- Top balance");
        MessageUtils.send(player, "  &f/clansholo create <n> top_wars &7- Top guerras");
        MessageUtils.send(player, "  &f/clansholo create <n> top_members &7- Top miembros");
        MessageUtils.send(player, "  &f/clansholo create <n> clan <clan> &7- Info de clan");
        MessageUtils.send(player, "  &f/clansholo delete <nombre> &7- Eliminar");
        MessageUtils.send(player, "  &f/clansholo list &7- Listar");
        MessageUtils.send(player, "  &f/clansholo reload &7- Recargar todos");
        MessageUtils.send(player, "&8&m                              ");
    }
}
