/*
 * Handles the /clan command for players, routing the first argument to one handler per subcommand,
 * and opens the main menu when no argument is given. Every handler reaches shared state only
 * through the plugin's managers and GUIs (clan, territory, alliance, log, request, recruitment,
 * chest, chat), which do the permission and state checks. The handlers mostly validate arguments,
 * resolve online players and the caller's clan, call one manager method, and turn its boolean or
 * enum result into colour-coded chat messages. Events that change a clan are also written to the
 * clan log.
 */
package com.torvitec.clanesplugin.commands;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.managers.AllianceManager;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;
import com.torvitec.clanesplugin.models.ClanRank;
import com.torvitec.clanesplugin.utils.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class ClanCommand implements CommandExecutor {

    /**
     * Single source of every manager, GUI and the config, reached through getters on each call, so
     * handlers always see the current managers.
     */
    private final ClanesPlugin plugin;

    public ClanCommand(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Always returns true, even for unknown subcommands, so the server never falls back to
     * printing the command's usage string from plugin.yml.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Consoles and command blocks get a plain message and stop here; the pattern binding gives
        // every later handler a Player without a cast.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Solo jugadores pueden usar este comando.");
            return true;
        }

        // A bare /clan shows the short no-clan help if getPlayerClan returns null, and otherwise
        // opens the main GUI.
        if (args.length == 0) {
            Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
            if (clan == null) sendHelpNoClan(player);
            else plugin.getClanMainGUI().openMainGUI(player);
            return true;
        }

        // The subcommand is lower-cased, so "/clan INVITE" and "/clan invite" match the same case;
        // anything unrecognised falls through to the same help as "help". Each handler gets the
        // full args array, so args[1] is the first argument after the subcommand.
        switch (args[0].toLowerCase()) {
            case "create"         -> handleCreate(player, args);
            case "disband"        -> handleDisband(player);
            case "invite"         -> handleInvite(player, args);
            case "accept"         -> handleAccept(player);
            case "decline"        -> handleDecline(player);
            case "kick"           -> handleKick(player, args);
            case "leave"          -> handleLeave(player);
            case "promote"        -> handlePromote(player, args);
            case "demote"         -> handleDemote(player, args);
            case "rename"         -> handleRename(player, args);
            case "info"           -> handleInfo(player, args);
            case "online"         -> handleOnline(player);
            case "chat"           -> handleChat(player, args);
            case "log"            -> handleLog(player, args);
            case "join"           -> handleJoin(player, args);
            case "requests"       -> handleRequests(player);
            case "accept-request" -> handleAcceptRequest(player, args);
            case "decline-request"-> handleDeclineRequest(player, args);
            case "recruit"        -> handleRecruit(player, args);
            case "chest"          -> handleChest(player, args);
            case "map"            -> handleMap(player);
            case "ally"           -> handleAlly(player, args);
            case "pvp"            -> handlePvp(player, args);
            case "allies"         -> handleAllies(player);
            case "help"           -> handleHelp(player);
            default               -> handleHelp(player);
        }
        return true;
    }

    /**
     * Name length is checked against config bounds, inclusive at both ends; with the defaults 3
     * and 16, "ab" is rejected while "abc" and a 16-character name pass. Only the length is
     * checked here; the create call can still refuse for its own reasons.
     */
    private void handleCreate(Player player, String[] args) {
        if (args.length < 2) { MessageUtils.send(player, "&cUso: /clan create <nombre>"); return; }
        String name = args[1];
        int minLen = plugin.getConfig().getInt("clan.min-name-length", 3);
        int maxLen = plugin.getConfig().getInt("clan.max-name-length", 16);
        if (name.length() < minLen || name.length() > maxLen) {
            MessageUtils.send(player, "&cEl nombre debe tener entre " + minLen + " y " + maxLen + " caracteres.");
            return;
        }
        // Clan membership is checked before createClan, so someone already in a clan gets a
        // specific message rather than the generic failure.
        if (plugin.getClanManager().getPlayerClan(player.getUniqueId()) != null) {
            MessageUtils.send(player, "&cYa perteneces a un clan."); return;
        }
        if (plugin.getClanManager().createClan(name, player.getUniqueId(), player.getName())) {
            MessageUtils.send(player, "&a¡Clan &6" + name + " &acreado exitosamente!");
            MessageUtils.send(player, "&7Usa &f/clan &7para abrir el menú.");
            // Darle el Beacon automáticamente
            Clan clan = plugin.getClanManager().getClanByName(name);
            if (clan != null) {
                ItemStack beacon = plugin.getTerritoryManager().createBeaconItem(name);
                // addItem returns the items that did not fit; an empty result means the beacon
                // went into the inventory, otherwise it is dropped at the player's feet so it is
                // not lost.
                var leftover = player.getInventory().addItem(beacon);
                if (!leftover.isEmpty()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), beacon);
                    MessageUtils.send(player, "&eInventario lleno. Beacon dropeado en el suelo.");
                } else {
                    MessageUtils.send(player, "&7Has recibido el &6§lBeacon del Clan&7.");
                    MessageUtils.send(player, "&7Colócalo para reclamar territorio.");
                }
            }
        } else MessageUtils.send(player, "&cNo se pudo crear el clan.");
    }

    /**
     * Only the leader may disband; other members are told so and nothing changes.
     */
    private void handleDisband(Player player) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) { MessageUtils.send(player, "&cNo perteneces a ningún clan."); return; }
        if (!clan.isLeader(player.getUniqueId())) { MessageUtils.send(player, "&cSolo el líder puede disolver el clan."); return; }
        // Name and id are copied before disbandClan runs, so the log entry, the territory and
        // alliance cleanup and the final message still have them.
        String clanName = clan.getName();
        int clanId = clan.getId();
        // Every online member of the clan is told before any data is removed; offline members
        // (getPlayer returns null) get nothing.
        clan.getMembers().forEach(m -> { Player mp = Bukkit.getPlayer(m.getPlayerUUID()); if (mp != null) MessageUtils.send(mp, "&cEl clan &6" + clanName + " &cha sido disuelto."); });
        plugin.getLogManager().logEvent(clanName, "El clan ha sido disuelto por " + player.getName());
        // Territory and alliances are removed by clan id first, and then the clan itself is
        // disbanded through the leader's UUID.
        plugin.getTerritoryManager().unclaimAll(clanId);
        plugin.getAllianceManager().removeAllAlliances(clanId);
        plugin.getClanManager().disbandClan(player.getUniqueId());
        MessageUtils.send(player, "&aHas disuelto el clan &6" + clanName + "&a.");
    }

    /**
     * Both players must be resolvable: the inviter needs a clan and the target must be online,
     * since Bukkit.getPlayer looks up online players by name.
     */
    private void handleInvite(Player player, String[] args) {
        if (args.length < 2) { MessageUtils.send(player, "&cUso: /clan invite <jugador>"); return; }
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) { MessageUtils.send(player, "&cNo perteneces a ningún clan."); return; }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { MessageUtils.send(player, "&cJugador no encontrado."); return; }
        // A target who is already in a clan is rejected here; rank and capacity checks are left to
        // invitePlayer, whose false result gets the combined "no permission or full" message.
        if (plugin.getClanManager().getPlayerClan(target.getUniqueId()) != null) { MessageUtils.send(player, "&c" + target.getName() + " ya pertenece a un clan."); return; }
        if (plugin.getClanManager().invitePlayer(player.getUniqueId(), target.getUniqueId())) {
            MessageUtils.send(player, "&aInvitación enviada a &f" + target.getName() + "&a.");
            // The invitee gets clickable invite buttons for the inviter's clan name instead of a
            // plain message.
            MessageUtils.sendInviteButtons(target, clan.getName());
        } else MessageUtils.send(player, "&cNo tienes permisos o el clan está lleno.");
    }

    private void handleAccept(Player player) {
        // Without a pending invite the command stops before any lookup.
        if (!plugin.getClanManager().hasPendingInvite(player.getUniqueId())) { MessageUtils.send(player, "&cNo tienes ninguna invitación pendiente."); return; }
        // The clan name is read before acceptInvite, and the success message, log entry and member
        // broadcast all use that value.
        String clanName = plugin.getClanManager().getPendingInviteClan(player.getUniqueId());
        if (plugin.getClanManager().acceptInvite(player.getUniqueId(), player.getName())) {
            MessageUtils.send(player, "&a¡Te has unido al clan &6" + clanName + "&a!");
            plugin.getLogManager().logEvent(clanName, player.getName() + " se ha unido al clan.");
            Clan clan = plugin.getClanManager().getClanByName(clanName);
            // Members are found by the stored name again; every online member except the new
            // joiner hears about the join.
            if (clan != null) clan.getMembers().forEach(m -> { Player mp = Bukkit.getPlayer(m.getPlayerUUID()); if (mp != null && !mp.equals(player)) MessageUtils.send(mp, "&6" + player.getName() + " &ase ha unido al clan!"); });
        } else MessageUtils.send(player, "&cNo se pudo procesar la invitación.");
    }

    private void handleDecline(Player player) {
        // declineInvite's boolean covers both cases: true means an invite was there and is gone
        // now, false means there was none.
        if (plugin.getClanManager().declineInvite(player.getUniqueId())) MessageUtils.send(player, "&cHas rechazado la invitación.");
        else MessageUtils.send(player, "&cNo tienes ninguna invitación pendiente.");
    }

    /**
     * Only online targets can be kicked by name. A caller without a clan gets no message at all;
     * rank checks are left to kickMember.
     */
    private void handleKick(Player player, String[] args) {
        if (args.length < 2) { MessageUtils.send(player, "&cUso: /clan kick <jugador>"); return; }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { MessageUtils.send(player, "&cJugador no encontrado."); return; }
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) return;
        if (plugin.getClanManager().kickMember(player.getUniqueId(), target.getUniqueId())) {
            MessageUtils.send(player, "&aHas expulsado a &f" + target.getName() + "&a.");
            // The kicked player is told directly, and the log uses the kicker's clan name captured
            // before the kick.
            MessageUtils.send(target, "&cHas sido expulsado del clan.");
            plugin.getLogManager().logEvent(clan.getName(), player.getName() + " expulsó a " + target.getName());
        } else MessageUtils.send(player, "&cNo puedes expulsar a ese jugador.");
    }

    /**
     * The leader cannot leave and is sent to /clan disband, because otherwise the clan would be
     * left without its leader.
     */
    private void handleLeave(Player player) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) { MessageUtils.send(player, "&cNo perteneces a ningún clan."); return; }
        if (clan.isLeader(player.getUniqueId())) { MessageUtils.send(player, "&cEres el líder. Usa /clan disband."); return; }
        // The name is saved first so the message and log entry still have it after leaveClan
        // succeeds.
        String clanName = clan.getName();
        if (plugin.getClanManager().leaveClan(player.getUniqueId())) {
            MessageUtils.send(player, "&aHas abandonado el clan &6" + clanName + "&a.");
            plugin.getLogManager().logEvent(clanName, player.getName() + " ha abandonado el clan.");
            // The broadcast walks the clan object's member list as it stands after leaveClan
            // returns, reaching only members who are online.
            clan.getMembers().forEach(m -> { Player mp = Bukkit.getPlayer(m.getPlayerUUID()); if (mp != null) MessageUtils.send(mp, "&6" + player.getName() + " &cha abandonado el clan."); });
        }
    }

    /**
     * The target must be online and in the caller's clan; if the caller has no clan or the target
     * is not a member, the command ends without a message.
     */
    private void handlePromote(Player player, String[] args) {
        if (args.length < 2) { MessageUtils.send(player, "&cUso: /clan promote <jugador>"); return; }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { MessageUtils.send(player, "&cJugador no encontrado."); return; }
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) return;
        ClanMember tm = clan.getMember(target.getUniqueId());
        if (tm == null) return;
        // The old rank is saved before the call; after it the messages read tm's rank again, so
        // they show whatever rank that same member object holds once promotePlayer returns.
        ClanRank oldRank = tm.getRank();
        if (plugin.getClanManager().promotePlayer(player.getUniqueId(), target.getUniqueId())) {
            MessageUtils.send(player, "&aAscendido &f" + target.getName() + " &aa &6" + tm.getRank().getDisplayName() + "&a.");
            MessageUtils.send(target, "&a¡Ascendido a &6" + tm.getRank().getDisplayName() + "&a!");
            // The log line records both ranks, for example "X ascendió a Y de <old> a <new>" with
            // the rank display names.
            plugin.getLogManager().logEvent(clan.getName(), player.getName() + " ascendió a " + target.getName() + " de " + oldRank.getDisplayName() + " a " + tm.getRank().getDisplayName());
        } else MessageUtils.send(player, "&cNo puedes ascender a ese jugador.");
    }

    /**
     * Works like promote: online target, same clan, with silent returns when the caller has no
     * clan or the target is not a member.
     */
    private void handleDemote(Player player, String[] args) {
        if (args.length < 2) { MessageUtils.send(player, "&cUso: /clan demote <jugador>"); return; }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { MessageUtils.send(player, "&cJugador no encontrado."); return; }
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) return;
        ClanMember tm = clan.getMember(target.getUniqueId());
        if (tm == null) return;
        // The rank before the change is kept for the log line; after demotePlayer the same member
        // object is read again for the new rank.
        ClanRank oldRank = tm.getRank();
        if (plugin.getClanManager().demotePlayer(player.getUniqueId(), target.getUniqueId())) {
            MessageUtils.send(player, "&aDegradado &f" + target.getName() + " &aa &6" + tm.getRank().getDisplayName() + "&a.");
            MessageUtils.send(target, "&cDegradado a &6" + tm.getRank().getDisplayName() + "&c.");
            plugin.getLogManager().logEvent(clan.getName(), player.getName() + " degradó a " + target.getName() + " de " + oldRank.getDisplayName() + " a " + tm.getRank().getDisplayName());
        } else MessageUtils.send(player, "&cNo puedes degradar a ese jugador.");
    }

    /**
     * Only args[1] is used as the new name, so any words after it are ignored. The length bounds
     * that create applies are not applied here; renameClan decides.
     */
    private void handleRename(Player player, String[] args) {
        if (args.length < 2) { MessageUtils.send(player, "&cUso: /clan rename <nombre>"); return; }
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) return;
        String oldName = clan.getName();
        if (plugin.getClanManager().renameClan(player.getUniqueId(), args[1])) {
            // The log entry is filed under the new name, matching how later log reads look clans
            // up by their current name.
            plugin.getLogManager().logEvent(args[1], "Clan renombrado de " + oldName + " a " + args[1]);
            MessageUtils.send(player, "&aClan renombrado a &6" + args[1] + "&a.");
        } else MessageUtils.send(player, "&cNo se pudo renombrar.");
    }

    /**
     * With a second argument any clan can be inspected by name; without one it shows the caller's
     * own clan, and each path has its own not-found message.
     */
    private void handleInfo(Player player, String[] args) {
        Clan clan;
        if (args.length >= 2) {
            clan = plugin.getClanManager().getClanByName(args[1]);
            if (clan == null) { MessageUtils.send(player, "&cClan no encontrado."); return; }
        } else {
            clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
            if (clan == null) { MessageUtils.send(player, "&cNo perteneces a ningún clan."); return; }
        }
        ClanMember leader = clan.getLeaderMember();
        // If getLeaderMember returns null the leader is shown as "Desconocido" rather than
        // failing.
        String leaderName = leader != null ? leader.getPlayerName() : "Desconocido";
        int chunks = plugin.getTerritoryManager().getChunkCount(clan.getId());
        int upgrade = plugin.getTerritoryManager().getUpgradeLevel(clan.getId());
        int allyCount = plugin.getAllianceManager().getAllianceCount(clan.getId());
        int maxAllies = plugin.getConfig().getInt("alliances.max-allies-per-clan", 3);
        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &6&l" + clan.getName());
        MessageUtils.send(player, "  &7Nivel: &f" + clan.getLevel() + " &7| EXP: &f" + clan.getExp());
        MessageUtils.send(player, "  &7Líder: &f" + leaderName);
        // The member cap is read from a config key built from the clan level; at level 2 the key
        // is "levels.max-members-per-level.2", and 10 is used if that key is missing.
        MessageUtils.send(player, "  &7Miembros: &f" + clan.getMemberCount() + "&7/&f" + plugin.getConfig().getInt("levels.max-members-per-level." + clan.getLevel(), 10));
        // Balance is formatted to two decimals, so 1234.5 shows as "$1234.50"; String.format uses
        // the default locale, which decides the decimal separator.
        MessageUtils.send(player, "  &7Balance: &a$" + String.format("%.2f", clan.getBalance()));
        MessageUtils.send(player, "  &7Territorio: &f" + chunks + " chunks &7(Beacon Nv. &f" + upgrade + "&7)");
        MessageUtils.send(player, "  &7Alianzas: &f" + allyCount + "&7/&f" + maxAllies);
        MessageUtils.send(player, "  &7PvP: " + (clan.isPvpMode() ? "&aON" : "&cOFF"));
        // Description and MOTD lines are only printed when set, so a clan without them shows a
        // shorter block.
        if (clan.getDescription() != null) MessageUtils.send(player, "  &7Descripción: &f" + clan.getDescription());
        if (clan.getMotd() != null) MessageUtils.send(player, "  &7MOTD: &f" + clan.getMotd());
        MessageUtils.send(player, "&8&m                              ");
    }

    /**
     * Lists every member, online or not, each with a status dot: green when Bukkit can find them
     * online, red otherwise, followed by the rank display name.
     */
    private void handleOnline(Player player) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) { MessageUtils.send(player, "&cNo perteneces a ningún clan."); return; }
        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &6Miembros online de &l" + clan.getName());
        clan.getMembers().forEach(m -> { Player mp = Bukkit.getPlayer(m.getPlayerUUID()); String status = mp != null ? "&a● " : "&c● "; MessageUtils.send(player, "  " + status + "&f" + m.getPlayerName() + " &7[" + m.getRank().getDisplayName() + "]"); });
        MessageUtils.send(player, "&8&m                              ");
    }

    private void handleChat(Player player, String[] args) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) { MessageUtils.send(player, "&cNo perteneces a ningún clan."); return; }
        if (args.length >= 2) {
            StringBuilder msg = new StringBuilder();
            for (int i = 1; i < args.length; i++) msg.append(args[i]).append(" ");
            plugin.getChatListener().sendClanChat(player, msg.toString().trim());
        } else {
            boolean active = plugin.getChatListener().toggleClanChat(player.getUniqueId());
            MessageUtils.send(player, "&6[Chat Clan] " + (active ? "&aActivado." : "&cDesactivado."));
        }
    }

    /**
     * Reading logs needs clans.staff.log.read and clearing needs clans.staff.log.clear as well;
     * clan membership is not required.
     */
    private void handleLog(Player player, String[] args) {
        if (!player.hasPermission("clans.staff.log.read")) { MessageUtils.send(player, "&cNo tienes permiso."); return; }
        if (args.length < 2) { MessageUtils.send(player, "&cUso: /clan log <clan> [líneas] [--clear]"); return; }
        String clanName = args[1];
        // "--clear" is only recognised as the third argument, so "/clan log Foo --clear" clears
        // Foo's logs and then stops.
        if (args.length >= 3 && args[2].equalsIgnoreCase("--clear")) {
            if (!player.hasPermission("clans.staff.log.clear")) { MessageUtils.send(player, "&cSin permiso."); return; }
            MessageUtils.send(player, plugin.getLogManager().clearLogs(clanName) ? "&aLogs borrados." : "&cNo se encontraron logs.");
            return;
        }
        // The line count defaults to 20 and stays 20 when the third argument is not an integer;
        // "/clan log Foo 50" asks for 50. Any parsed integer is passed on unchanged, and the
        // header shows the same number.
        int lines = 20;
        if (args.length >= 3) { try { lines = Integer.parseInt(args[2]); } catch (NumberFormatException ignored) {} }
        String log = plugin.getLogManager().readTodayLog(clanName, lines);
        // A null or blank result from readTodayLog means there is nothing for today.
        if (log == null || log.isBlank()) { MessageUtils.send(player, "&cNo hay logs de hoy para " + clanName + "."); return; }
        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &6Log &l" + clanName + " &6(últimas " + lines + ")");
        MessageUtils.send(player, "&8&m                              ");
        // Log lines go out through player.sendMessage and not MessageUtils, so they are sent as
        // they were read, without the "&" handling of the other messages.
        for (String line : log.split("\n")) player.sendMessage(line);
        MessageUtils.send(player, "&8&m                              ");
    }

    /**
     * A player may only ask to join if they have no clan, the named clan exists and they have no
     * other request pending; sendRequest can still refuse.
     */
    private void handleJoin(Player player, String[] args) {
        if (args.length < 2) { MessageUtils.send(player, "&cUso: /clan join <clan>"); return; }
        if (plugin.getClanManager().getPlayerClan(player.getUniqueId()) != null) { MessageUtils.send(player, "&cYa perteneces a un clan."); return; }
        String clanName = args[1];
        Clan clan = plugin.getClanManager().getClanByName(clanName);
        if (clan == null) { MessageUtils.send(player, "&cEse clan no existe."); return; }
        if (plugin.getRequestManager().hasAnyRequest(player.getUniqueId())) { MessageUtils.send(player, "&cYa tienes una solicitud pendiente."); return; }
        if (plugin.getRequestManager().sendRequest(player.getUniqueId(), player.getName(), clanName))
            MessageUtils.send(player, "&a✅ Solicitud enviada al clan &6" + clanName + "&a.");
        else MessageUtils.send(player, "&cNo se pudo enviar la solicitud.");
    }

    /**
     * Opening the request GUI needs at least officer rank; a null member entry is treated as no
     * permission.
     */
    private void handleRequests(Player player) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) { MessageUtils.send(player, "&cNo perteneces a ningún clan."); return; }
        ClanMember member = clan.getMember(player.getUniqueId());
        if (member != null && member.isAtLeast(ClanRank.OFFICER)) plugin.getRequestsGUI().openRequestsGUI(player);
        else MessageUtils.send(player, "&cSin permisos.");
    }

    /**
     * With no player name the command ends without a message. The applicant must be online to be
     * named here; the message sends offline cases to the requests GUI, and approveRequest decides
     * whether the caller may approve.
     */
    private void handleAcceptRequest(Player player, String[] args) {
        if (args.length < 2) return;
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { MessageUtils.send(player, "&cJugador no conectado. Usa /clan requests."); return; }
        if (plugin.getRequestManager().approveRequest(player.getUniqueId(), target.getUniqueId()))
            MessageUtils.send(player, "&aAprobado &f" + target.getName() + "&a.");
        else MessageUtils.send(player, "&cNo se pudo aprobar.");
    }

    /**
     * Same shape as accept-request: silent without a name, online target required, and denyRequest
     * decides permission.
     */
    private void handleDeclineRequest(Player player, String[] args) {
        if (args.length < 2) return;
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { MessageUtils.send(player, "&cJugador no conectado. Usa /clan requests."); return; }
        if (plugin.getRequestManager().denyRequest(player.getUniqueId(), target.getUniqueId()))
            MessageUtils.send(player, "&cRechazado &f" + target.getName() + "&c.");
        else MessageUtils.send(player, "&cNo se pudo rechazar.");
    }

    /**
     * The whole text after "recruit" is joined into one announcement; the recruitment manager does
     * every check and reports which one failed through result.type.
     */
    private void handleRecruit(Player player, String[] args) {
        if (args.length < 2) { MessageUtils.send(player, "&cUso: /clan recruit <mensaje>"); return; }
        StringBuilder msg = new StringBuilder();
        for (int i = 1; i < args.length; i++) msg.append(args[i]).append(" ");
        var result = plugin.getRecruitmentManager().announce(player.getUniqueId(), msg.toString().trim());
        switch (result.type) {
            case SUCCESS       -> MessageUtils.send(player, "&a✅ Anuncio enviado.");
            case NO_CLAN       -> MessageUtils.send(player, "&cNo perteneces a ningún clan.");
            case NO_PERMISSION -> MessageUtils.send(player, "&cNecesitas ser al menos Oficial.");
            case CLAN_FULL     -> MessageUtils.send(player, "&cTu clan está lleno.");
            // On COOLDOWN the result carries the minutes left, and on NO_MONEY the cost, which the
            // economy manager formats.
            case COOLDOWN      -> MessageUtils.send(player, "&c⏳ Espera &f" + result.cooldownMinutes + " &cminutos.");
            case NO_MONEY      -> MessageUtils.send(player, "&cNecesitas &f" + plugin.getEconomyManager().format(result.cost) + "&c.");
            case ERROR         -> MessageUtils.send(player, "&cError al procesar.");
        }
    }

    /**
     * "log" as first argument shows the chest history, which needs officer rank; any other
     * argument, or none, opens the chest selector for every member.
     */
    private void handleChest(Player player, String[] args) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) { MessageUtils.send(player, "&cNo perteneces a ningún clan."); return; }
        if (args.length >= 2 && args[1].equalsIgnoreCase("log")) {
            ClanMember member = clan.getMember(player.getUniqueId());
            if (member == null || !member.isAtLeast(ClanRank.OFFICER)) { MessageUtils.send(player, "&cNecesitas ser al menos Oficial."); return; }
            // Asks for the last 20 chest log entries for the clan id; each returned line is sent
            // grey and indented by two spaces.
            String log = plugin.getChestManager().getChestLog(clan.getId(), 20);
            if (log == null || log.isBlank()) { MessageUtils.send(player, "&cNo hay historial."); return; }
            MessageUtils.send(player, "&8&m                              ");
            for (String line : log.split("\n")) player.sendMessage("  " + ChatColor.GRAY + line);
            MessageUtils.send(player, "&8&m                              ");
            return;
        }
        plugin.getClanChestGUI().openChestSelector(player);
    }

    /**
     * No clan check here; the map manager is called for any player and the legend below explains
     * its colours.
     */
    private void handleMap(Player player) {
        plugin.getClanMapManager().openMap(player);
        MessageUtils.send(player, "&6🗺 Mapa de territorio abierto. &7Se quita en 15s.");
        MessageUtils.send(player, "&a█&7=Tu clan  &b█&7=Aliado  &c█&7=Enemigo  &8█&7=Libre");
    }

    /**
     * The keywords accept, deny and remove are matched before anything else, so any other second
     * argument is treated as a clan name to propose an alliance to; a clan named "accept" cannot
     * be proposed to this way.
     */
    private void handleAlly(Player player, String[] args) {
        if (args.length < 2) { MessageUtils.send(player, "&cUso: /clan ally <clan|accept|deny|remove> [clan]"); return; }
        switch (args[1].toLowerCase()) {
            // accept, deny and remove each need the clan name as third argument; permission and
            // state checks happen in the alliance manager and come back as a boolean.
            case "accept" -> {
                if (args.length < 3) { MessageUtils.send(player, "&cUso: /clan ally accept <clan>"); return; }
                if (plugin.getAllianceManager().acceptAlliance(player.getUniqueId(), args[2]))
                    MessageUtils.send(player, "&a✅ Alianza con &6" + args[2] + " &aformada!");
                else MessageUtils.send(player, "&cNo se pudo aceptar.");
            }
            case "deny" -> {
                if (args.length < 3) { MessageUtils.send(player, "&cUso: /clan ally deny <clan>"); return; }
                if (plugin.getAllianceManager().denyAlliance(player.getUniqueId(), args[2]))
                    MessageUtils.send(player, "&cRechazada propuesta de &6" + args[2] + "&c.");
                else MessageUtils.send(player, "&cNo se encontró propuesta pendiente.");
            }
            case "remove" -> {
                if (args.length < 3) { MessageUtils.send(player, "&cUso: /clan ally remove <clan>"); return; }
                if (plugin.getAllianceManager().breakAlliance(player.getUniqueId(), args[2]))
                    MessageUtils.send(player, "&cAlianza con &6" + args[2] + " &crota.");
                else MessageUtils.send(player, "&cNo puedes romper esa alianza.");
            }
            default -> {
                String targetClanName = args[1];
                // A proposal returns a ProposeResult, and each constant handled below has its own
                // message.
                AllianceManager.ProposeResult result = plugin.getAllianceManager().proposeAlliance(player.getUniqueId(), targetClanName);
                switch (result) {
                    case SUCCESS          -> MessageUtils.send(player, "&a✅ Propuesta enviada a &6" + targetClanName + "&a.");
                    case NO_CLAN          -> MessageUtils.send(player, "&cNo perteneces a ningún clan.");
                    case NO_PERMISSION    -> MessageUtils.send(player, "&cNecesitas ser al menos Co-Líder.");
                    case CLAN_NOT_FOUND   -> MessageUtils.send(player, "&cEse clan no existe.");
                    case SAME_CLAN        -> MessageUtils.send(player, "&cNo puedes aliarte contigo mismo.");
                    case ALREADY_ALLIES   -> MessageUtils.send(player, "&eYa sois aliados.");
                    case MAX_REACHED      -> MessageUtils.send(player, "&cHas alcanzado el límite de alianzas.");
                    case TARGET_MAX_REACHED -> MessageUtils.send(player, "&cEse clan ha alcanzado su límite.");
                    case ALREADY_PENDING  -> MessageUtils.send(player, "&eYa hay una propuesta pendiente.");
                }
            }
        }
    }

    /**
     * Only the leader can change PvP. Any "on"/"off" argument is not read: each call flips the
     * current mode, and togglePvp returns the new one.
     */
    private void handlePvp(Player player, String[] args) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) { MessageUtils.send(player, "&cNo perteneces a ningún clan."); return; }
        if (!clan.isLeader(player.getUniqueId())) { MessageUtils.send(player, "&cSolo el líder puede cambiar el modo PvP."); return; }
        boolean newMode = plugin.getAllianceManager().togglePvp(player.getUniqueId());
        // Every online member is told the new mode, and the change is logged with the leader's
        // name.
        clan.getMembers().forEach(m -> { Player mp = Bukkit.getPlayer(m.getPlayerUUID()); if (mp != null) MessageUtils.send(mp, "&7[PvP] Modo PvP del clan: " + (newMode ? "&aON" : "&cOFF")); });
        plugin.getLogManager().logEvent(clan.getName(), player.getName() + " cambió PvP a " + (newMode ? "ON" : "OFF"));
    }

    private void handleAllies(Player player) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) { MessageUtils.send(player, "&cNo perteneces a ningún clan."); return; }
        // For each ally the online count is how many of its members Bukkit can find online, so a
        // five-member ally with two online shows "Online: 2".
        var allies = plugin.getAllianceManager().getAlliesOf(clan.getId());
        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &b🤝 Aliados de &l" + clan.getName());
        if (allies.isEmpty()) {
            MessageUtils.send(player, "  &7Sin alianzas actualmente.");
        } else {
            allies.forEach(ally -> {
                long allyOnline = ally.getMembers().stream().filter(m -> Bukkit.getPlayer(m.getPlayerUUID()) != null).count();
                MessageUtils.send(player, "  &a● &f" + ally.getName() + " &7| Nivel: &f" + ally.getLevel() + " &7| Online: &f" + allyOnline);
            });
        }
        MessageUtils.send(player, "&8&m                              ");
    }

    /**
     * The help is layered: clanless players see a short list, members see the general commands,
     * and more sections appear as isAtLeast passes for officer and co-leader, then for the leader
     * and for holders of clans.staff.log.read.
     */
    private void handleHelp(Player player) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        ClanMember member = clan != null ? clan.getMember(player.getUniqueId()) : null;
        boolean isStaff = player.hasPermission("clans.staff.log.read");

        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &6&lCLANES &7- Comandos disponibles");
        MessageUtils.send(player, "&8&m                              ");

        // The staff section only appears in the in-clan branch, so a staff member without a clan
        // sees just the four no-clan commands.
        if (clan == null) {
            MessageUtils.send(player, "  &f/clan create <nombre> &7- Crear clan");
            MessageUtils.send(player, "  &f/clan join <clan> &7- Solicitar unirse");
            MessageUtils.send(player, "  &f/clan info <clan> &7- Ver información");
            MessageUtils.send(player, "  &f/clanstop &7- Ver ranking de clanes");
        } else {
            MessageUtils.send(player, "  &a● &7Generales:");
            MessageUtils.send(player, "  &f/clan &7- Abrir menú");
            MessageUtils.send(player, "  &f/clan info [clan] &7- Ver información");
            MessageUtils.send(player, "  &f/clan online &7- Ver miembros online");
            MessageUtils.send(player, "  &f/clan chat [msg] &7- Chat del clan");
            MessageUtils.send(player, "  &f/clan leave &7- Abandonar el clan");
            MessageUtils.send(player, "  &f/clan map &7- Mapa visual de territorio");
            MessageUtils.send(player, "  &f/clan chest &7- Cofres del clan");
            MessageUtils.send(player, "  &f/clan allies &7- Ver aliados");
            // isAtLeast makes the sections cumulative: a co-leader passes both the officer and
            // co-leader checks and sees both blocks.
            if (member != null && member.isAtLeast(ClanRank.OFFICER)) {
                MessageUtils.send(player, "  &e● &7Oficial:");
                MessageUtils.send(player, "  &f/clan invite <jugador> &7- Invitar");
                MessageUtils.send(player, "  &f/clan kick <jugador> &7- Expulsar");
                MessageUtils.send(player, "  &f/clan requests &7- Solicitudes");
                MessageUtils.send(player, "  &f/clan recruit <msg> &7- Anunciar reclutamiento");
            }
            if (member != null && member.isAtLeast(ClanRank.CO_LEADER)) {
                MessageUtils.send(player, "  &6● &7Co-Líder:");
                MessageUtils.send(player, "  &f/clan promote <jugador> &7- Ascender");
                MessageUtils.send(player, "  &f/clan demote <jugador> &7- Degradar");
                MessageUtils.send(player, "  &f/clan rename <nombre> &7- Renombrar");
                MessageUtils.send(player, "  &f/clan ally <clan> &7- Proponer alianza");
                MessageUtils.send(player, "  &f/clanwar <clan> &7- Declarar guerra");
            }
            if (clan.isLeader(player.getUniqueId())) {
                MessageUtils.send(player, "  &c● &7Líder:");
                MessageUtils.send(player, "  &f/clan pvp on/off &7- Modo PvP");
                MessageUtils.send(player, "  &f/clan disband &7- Disolver clan");
            }
            if (isStaff) {
                MessageUtils.send(player, "  &d● &7Staff:");
                MessageUtils.send(player, "  &f/clan log <clan> &7- Ver logs");
                MessageUtils.send(player, "  &f/clanspy &7- Spy del chat");
                MessageUtils.send(player, "  &f/clansholo &7- Gestionar hologramas");
            }
        }
        MessageUtils.send(player, "&8&m                              ");
    }

    /**
     * Used only for a bare /clan from a player without a clan; it lists the same four commands as
     * the no-clan branch of handleHelp, plus a line saying the player has no clan.
     */
    private void sendHelpNoClan(Player player) {
        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &6&lCLANES");
        MessageUtils.send(player, "  &7No perteneces a ningún clan.");
        MessageUtils.send(player, "&8&m                              ");
        MessageUtils.send(player, "  &f/clan create <nombre> &7- Crear un clan");
        MessageUtils.send(player, "  &f/clan join <clan> &7- Solicitar unirse");
        MessageUtils.send(player, "  &f/clan info <clan> &7- Ver información de un clan");
        MessageUtils.send(player, "  &f/clanstop &7- Ver el ranking de clanes");
        MessageUtils.send(player, "&8&m                              ");
    }
}
