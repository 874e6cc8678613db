package com.torvitec.clanesplugin.utils;

import java.util.Collection;

import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Utility class for color codes and formatted messages.
 */
public class MessageUtils {

    private static final String PREFIX = "&8[&6Clanes&8] &r";

    /** Sends a message to a sender with color code support. */
    public static void send(CommandSender sender, String message) {
        sender.sendMessage(color(message));
    }

    /** Sends a prefixed message to a sender. */
    public static void sendWithPrefix(CommandSender sender, String message) {
        sender.sendMessage(color(PREFIX + message));
    }

    /** Converts & color codes to § codes. */
    public static String color(String message) {
        if (message == null) return "";
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /** Strips color codes. */
    public static String stripColor(String message) {
        if (message == null) return "";
        return ChatColor.stripColor(message);
    }

    /** Broadcasts a message to all players. */
    public static void broadcast(String message) {
        Bukkit.broadcastMessage(color(message));
    }

    /** Broadcasts a message to all online players. */
    public static void broadcastToOnline(String message) {
        String colored = color(message);
        Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(colored));
    }

    /** Broadcasts a message to players in a list. */
    public static void broadcastToList(Collection<Player> players, String message) {
        String colored = color(message);
        players.forEach(p -> p.sendMessage(colored));
    }

    /**
     * Sends a clickable accept/decline message to a player.
     */
    public static void sendInviteButtons(Player player, String clanName) {
        send(player, "&6" + clanName + " &ete ha invitado a unirse al clan!");

        // Accept button
        TextComponent accept = new TextComponent(color("  &a&l[ACEPTAR]"));
        accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/clan accept"));
        accept.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(color("&aAceptar la invitación")).create()));

        // Separator
        TextComponent space = new TextComponent("  ");

        // Decline button
        TextComponent decline = new TextComponent(color("&c&l[RECHAZAR]"));
        decline.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/clan decline"));
        decline.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(color("&cRechazar la invitación")).create()));

        TextComponent msg = new TextComponent("");
        msg.addExtra(accept);
        msg.addExtra(space);
        msg.addExtra(decline);
        player.spigot().sendMessage(msg);
    }

    /**
     * Sends a clickable accept/decline request message to an officer.
     */
    public static void sendRequestButtons(Player officer, String requesterName, String clanName) {
        send(officer, "&6" + requesterName + " &equiere unirse al clan &6" + clanName + "&e.");

        TextComponent accept = new TextComponent(color("  &a&l[ACEPTAR]"));
        accept.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                "/clan accept-request " + requesterName));
        accept.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(color("&aAceptar solicitud de " + requesterName)).create()));

        TextComponent space = new TextComponent("  ");

        TextComponent decline = new TextComponent(color("&c&l[RECHAZAR]"));
        decline.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                "/clan decline-request " + requesterName));
        decline.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                new ComponentBuilder(color("&cRechazar solicitud de " + requesterName)).create()));

        TextComponent msg = new TextComponent("");
        msg.addExtra(accept);
        msg.addExtra(space);
        msg.addExtra(decline);
        officer.spigot().sendMessage(msg);
    }

    /**
     * Sends a horizontal line separator.
     */
    public static void sendSeparator(CommandSender sender) {
        send(sender, "&8&m                              ");
    }

    /**
     * Sends a header for listings.
     */
    public static void sendHeader(CommandSender sender, String title) {
        sendSeparator(sender);
        send(sender, "  &6&l" + title);
        sendSeparator(sender);
    }

    /** Returns formatted balance string. */
    public static String formatBalance(double amount) {
        return String.format("$%.2f", amount);
    }

    /** Returns time formatted as "Xs", "Xm Ys" or "Xh Ym". */
    public static String formatTime(long seconds) {
        if (seconds < 60) return seconds + "s";
        if (seconds < 3600) return (seconds / 60) + "m " + (seconds % 60) + "s";
        return (seconds / 3600) + "h " + ((seconds % 3600) / 60) + "m";
    }

    /** Returns boolean as colored ON/OFF. */
    public static String booleanColor(boolean value) {
        return value ? "&aON" : "&cOFF";
    }

    /**
     * Generates a visual progress bar string.
     * @param current current value
     * @param max max value
     * @param barLength total bar characters
     * @param fillChar character for filled part
     * @param emptyChar character for empty part
     * @param fillColor color code for filled part
     * @param emptyColor color code for empty part
     */
    public static String progressBar(int current, int max, int barLength,
            char fillChar, char emptyChar, String fillColor, String emptyColor) {
        int filled = (int) ((double) current / max * barLength);
        filled = Math.min(filled, barLength);

        StringBuilder bar = new StringBuilder();
        bar.append(color(fillColor));
        for (int i = 0; i < filled; i++) bar.append(fillChar);
        bar.append(color(emptyColor));
        for (int i = filled; i < barLength; i++) bar.append(emptyChar);

        return bar.toString();
    }
}
