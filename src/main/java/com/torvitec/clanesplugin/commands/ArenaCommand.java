/*
 * Handles an admin command that creates, deletes, configures, lists, inspects and teleports to war
 * arenas, all of which are held by the plugin's arena manager. onCommand turns away non-player
 * senders and players without "clans.admin.arena". It then routes on the first argument to one
 * handler per subcommand, and shows the help when there is no subcommand or an unknown one. Each
 * handler checks its argument count, calls the arena manager and reports back with colour-coded
 * messages. The point setters store the player's current location and then call checkArenaReady,
 * which lists the points still missing. onTabComplete suggests subcommands, arena names and point
 * names according to the argument position.
 */
package com.torvitec.clanesplugin.commands;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Comandos de administración de arenas de guerra.
 *
 * /clansarena create <nombre>              - Crear arena
 * /clansarena delete <nombre>              - Eliminar arena
 * /clansarena setspawn <nombre> <1|2>     - Establecer spawn (posición actual)
 * /clansarena setlobby <nombre>            - Establecer lobby
 * /clansarena setexit <nombre>             - Establecer exit
 * /clansarena list                         - Listar arenas
 * /clansarena info <nombre>                - Info de una arena
 * /clansarena tp <nombre> <spawn1|spawn2|lobby|exit> - Teleportar (admin)
 */
public class ArenaCommand implements CommandExecutor, TabCompleter {

    /**
     * Only link to arena state: this class keeps no arena data of its own and asks the arena
     * manager on every call.
     */
    private final ClanesPlugin plugin;

    public ArenaCommand(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The guard covers every subcommand, even list and info, because each handler takes a
        // Player and the setters and tp need the sender's location or body.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Solo jugadores.");
            return true;
        }

        if (!player.hasPermission("clans.admin.arena")) {
            MessageUtils.send(player, "&cNo tienes permiso.");
            return true;
        }

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        // Subcommand matching ignores case, so "CREATE" works, but arena names and the spawn
        // number in later arguments are passed on exactly as typed. Every path returns true, so
        // Bukkit never prints the plugin.yml usage line; each handler sends its own usage text
        // instead.
        switch (args[0].toLowerCase()) {
            case "create" -> handleCreate(player, args);
            case "delete" -> handleDelete(player, args);
            case "setspawn" -> handleSetSpawn(player, args);
            case "setlobby" -> handleSetLobby(player, args);
            case "setexit" -> handleSetExit(player, args);
            case "list" -> handleList(player);
            case "info" -> handleInfo(player, args);
            case "tp" -> handleTp(player, args);
            default -> sendHelp(player);
        }
        return true;
    }

    /**
     * A false result from createArena is reported as a name clash. On success the four follow-up
     * commands are shown, because the arena is not usable until both spawns, the lobby and the
     * exit are set.
     */
    private void handleCreate(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtils.send(player, "&cUso: /clansarena create <nombre>");
            return;
        }
        String name = args[1];
        if (plugin.getArenaManager().createArena(name)) {
            MessageUtils.send(player, "&a✅ Arena &6" + name + " &acreada!");
            MessageUtils.send(player, "&7Ahora configura los spawns:");
            MessageUtils.send(player, "&f/clansarena setspawn " + name + " 1");
            MessageUtils.send(player, "&f/clansarena setspawn " + name + " 2");
            MessageUtils.send(player, "&f/clansarena setlobby " + name);
            MessageUtils.send(player, "&f/clansarena setexit " + name);
        } else {
            MessageUtils.send(player, "&cYa existe una arena con ese nombre.");
        }
    }

    private void handleDelete(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtils.send(player, "&cUso: /clansarena delete <nombre>");
            return;
        }
        if (plugin.getArenaManager().deleteArena(args[1])) {
            MessageUtils.send(player, "&aArena &6" + args[1] + " &aeliminada.");
        } else {
            MessageUtils.send(player, "&cArena no encontrada.");
        }
    }

    /**
     * The existence check runs before the number is read, so a wrong arena name gets "not found"
     * rather than the spawn-number hint.
     */
    private void handleSetSpawn(Player player, String[] args) {
        if (args.length < 3) {
            MessageUtils.send(player, "&cUso: /clansarena setspawn <nombre> <1|2>");
            return;
        }
        String name = args[1];
        String num = args[2];

        if (!plugin.getArenaManager().arenaExists(name)) {
            MessageUtils.send(player, "&cArena no encontrada.");
            return;
        }

        // The text must equal "1" or "2". Anything else, such as "3" or "01", falls to default
        // false, so nothing is stored and only the hint is sent.
        boolean ok = switch (num) {
            case "1" -> plugin.getArenaManager().setSpawn1(name, player.getLocation());
            case "2" -> plugin.getArenaManager().setSpawn2(name, player.getLocation());
            default -> false;
        };

        if (ok) {
            MessageUtils.send(player, "&a✅ Spawn " + num + " de arena &6" + name + " &aestablecido.");
            // Called only after a successful store, so the readiness report reflects the point
            // that was just set.
            checkArenaReady(player, name);
        } else {
            MessageUtils.send(player, "&cEspecifica 1 o 2.");
        }
    }

    /**
     * Follows the same flow as setspawn but has a single point, so no number argument is needed
     * and three arguments are enough.
     */
    private void handleSetLobby(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtils.send(player, "&cUso: /clansarena setlobby <nombre>");
            return;
        }
        if (!plugin.getArenaManager().arenaExists(args[1])) {
            MessageUtils.send(player, "&cArena no encontrada.");
            return;
        }
        if (plugin.getArenaManager().setLobby(args[1], player.getLocation())) {
            MessageUtils.send(player, "&a✅ Lobby de arena &6" + args[1] + " &aestablecido.");
            checkArenaReady(player, args[1]);
        }
    }

    /**
     * Mirrors handleSetLobby and stores the point where players are sent when they leave the
     * arena.
     */
    private void handleSetExit(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtils.send(player, "&cUso: /clansarena setexit <nombre>");
            return;
        }
        if (!plugin.getArenaManager().arenaExists(args[1])) {
            MessageUtils.send(player, "&cArena no encontrada.");
            return;
        }
        if (plugin.getArenaManager().setExit(args[1], player.getLocation())) {
            MessageUtils.send(player, "&a✅ Exit de arena &6" + args[1] + " &aestablecido.");
            checkArenaReady(player, args[1]);
        }
    }

    /**
     * Readiness comes from isFullyConfigured, while each tick or cross only shows whether that
     * point is non-null. This means the overall mark and the four marks are computed separately.
     */
    private void handleList(Player player) {
        var arenas = plugin.getArenaManager().getAllArenas();
        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &6Arenas de Guerra &7(" + arenas.size() + ")");
        MessageUtils.send(player, "&8&m                              ");
        if (arenas.isEmpty()) {
            MessageUtils.send(player, "  &7No hay arenas. Usa /clansarena create <nombre>");
        } else {
            // One line per arena, for example "✅ north [EN USO] - Spawn1: ✓ Spawn2: ✓ Lobby: ✓
            // Exit: ✓" for a ready arena that is in use.
            arenas.forEach(a -> {
                boolean ready = a.isFullyConfigured();
                MessageUtils.send(player, "  " +
                        (ready ? "&a✅" : "&c❌") +
                        " &f" + a.getName() +
                        (a.isInUse() ? " &c[EN USO]" : "") +
                        " &7- Spawn1: " + (a.getSpawn1() != null ? "&a✓" : "&c✗") +
                        " Spawn2: " + (a.getSpawn2() != null ? "&a✓" : "&c✗") +
                        " Lobby: " + (a.getLobby() != null ? "&a✓" : "&c✗") +
                        " Exit: " + (a.getExit() != null ? "&a✓" : "&c✗")
                );
            });
        }
        MessageUtils.send(player, "&8&m                              ");
    }

    private void handleInfo(Player player, String[] args) {
        if (args.length < 2) {
            MessageUtils.send(player, "&cUso: /clansarena info <nombre>");
            return;
        }
        // An unknown name is detected by getArena returning null.
        var arena = plugin.getArenaManager().getArena(args[1]);
        if (arena == null) {
            MessageUtils.send(player, "&cArena no encontrada.");
            return;
        }
        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &6Arena: &f" + arena.getName());
        // The status line joins readiness and the in-use tag, so an arena can show "Lista [EN
        // USO]".
        MessageUtils.send(player, "  &7Estado: " + (arena.isFullyConfigured() ? "&aLista" : "&cIncompleta")
                + (arena.isInUse() ? " &c[EN USO]" : ""));
        MessageUtils.send(player, "  &7Spawn 1: " + formatLoc(arena.getSpawn1()));
        MessageUtils.send(player, "  &7Spawn 2: " + formatLoc(arena.getSpawn2()));
        MessageUtils.send(player, "  &7Lobby:   " + formatLoc(arena.getLobby()));
        MessageUtils.send(player, "  &7Exit:    " + formatLoc(arena.getExit()));
        MessageUtils.send(player, "&8&m                              ");
    }

    /**
     * The point name ignores case. An unknown point name such as "centre" and a point that is not
     * yet set both produce null, so both get the same "not configured" message.
     */
    private void handleTp(Player player, String[] args) {
        if (args.length < 3) {
            MessageUtils.send(player, "&cUso: /clansarena tp <nombre> <spawn1|spawn2|lobby|exit>");
            return;
        }
        var arena = plugin.getArenaManager().getArena(args[1]);
        if (arena == null) { MessageUtils.send(player, "&cArena no encontrada."); return; }

        Location loc = switch (args[2].toLowerCase()) {
            case "spawn1" -> arena.getSpawn1();
            case "spawn2" -> arena.getSpawn2();
            case "lobby" -> arena.getLobby();
            case "exit" -> arena.getExit();
            default -> null;
        };
        if (loc == null) { MessageUtils.send(player, "&cEse punto no está configurado aún."); return; }
        // The teleport happens only after the null check, so a partly configured arena never moves
        // the player.
        player.teleport(loc);
        MessageUtils.send(player, "&aTeletransportado a &6" + args[2] + " &ade la arena &6" + arena.getName() + "&a.");
    }

    /**
     * Readiness is taken from the manager's isReady. When it is false, the arena is fetched again
     * and each point that is still null is listed together with the exact command that sets it.
     */
    private void checkArenaReady(Player player, String name) {
        if (plugin.getArenaManager().isReady(name)) {
            MessageUtils.send(player, "&a&l✅ ¡Arena '" + name + "' completamente configurada y lista!");
        } else {
            var arena = plugin.getArenaManager().getArena(name);
            // If the lookup finds no arena, only the readiness check has run and no list is sent.
            if (arena == null) return;
            MessageUtils.send(player, "&7Faltan configurar:");
            if (arena.getSpawn1() == null) MessageUtils.send(player, "  &c✗ &fSpawn 1 → /clansarena setspawn " + name + " 1");
            if (arena.getSpawn2() == null) MessageUtils.send(player, "  &c✗ &fSpawn 2 → /clansarena setspawn " + name + " 2");
            if (arena.getLobby() == null)  MessageUtils.send(player, "  &c✗ &fLobby → /clansarena setlobby " + name);
            if (arena.getExit() == null)   MessageUtils.send(player, "  &c✗ &fExit → /clansarena setexit " + name);
        }
    }

    /**
     * Casting to int truncates toward zero, so x = -12.7 shows as -12 even though the player
     * stands in block -13.
     */
    private String formatLoc(Location loc) {
        if (loc == null) return "&cNo configurado";
        return "&f" + loc.getWorld().getName() + " &7(" +
                (int)loc.getX() + ", " + (int)loc.getY() + ", " + (int)loc.getZ() + ")";
    }

    private void sendHelp(Player player) {
        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &6Arenas de Guerra - Comandos");
        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &f/clansarena create <nombre> &7- Crear arena");
        MessageUtils.send(player, "  &f/clansarena delete <nombre> &7- Eliminar arena");
        MessageUtils.send(player, "  &f/clansarena setspawn <nombre> <1|2> &7- Establecer spawn");
        MessageUtils.send(player, "  &f/clansarena setlobby <nombre> &7- Establecer lobby");
        MessageUtils.send(player, "  &f/clansarena setexit <nombre> &7- Establecer exit");
        MessageUtils.send(player, "  &f/clansarena list &7- Listar arenas");
        MessageUtils.send(player, "  &f/clansarena info <nombre> &7- Info de arena");
        MessageUtils.send(player, "  &f/clansarena tp <nombre> <punto> &7- TP a un punto");
        MessageUtils.send(player, "&8&m                              ");
    }

    /**
     * Suggestions depend on how many arguments have been typed. One argument gets the subcommands,
     * two get arena names for the commands that act on an existing arena, and three get spawn
     * numbers or tp point names. Four or more get nothing. There is no permission check here, so
     * any sender can see the suggestions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1)
            return filter(List.of("create", "delete", "setspawn", "setlobby", "setexit", "list", "info", "tp"), args[0]);
        if (args.length == 2) return switch (args[0].toLowerCase()) {
            // create is left out because it takes a new name, so suggesting existing arenas would
            // only offer names that clash.
            case "delete", "setspawn", "setlobby", "setexit", "info", "tp" -> filterArenas(args[1]);
            default -> new ArrayList<>();
        };
        if (args.length == 3) return switch (args[0].toLowerCase()) {
            case "setspawn" -> filter(List.of("1", "2"), args[2]);
            case "tp" -> filter(List.of("spawn1", "spawn2", "lobby", "exit"), args[2]);
            default -> new ArrayList<>();
        };
        return new ArrayList<>();
    }

    /**
     * Prefix match that ignores case on both sides. The prefix "SE" matches setspawn, setlobby and
     * setexit, and an empty prefix, as right after a space, matches every option.
     */
    private List<String> filter(List<String> list, String prefix) {
        return list.stream().filter(s -> s.toLowerCase().startsWith(prefix.toLowerCase())).collect(Collectors.toList());
    }

    /**
     * Uses the same prefix rule on the names from getArenaNames and keeps the order in which that
     * collection returns them.
     */
    private List<String> filterArenas(String prefix) {
        return plugin.getArenaManager().getArenaNames().stream()
                .filter(n -> n.toLowerCase().startsWith(prefix.toLowerCase())).collect(Collectors.toList());
    }
}
