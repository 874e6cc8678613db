/*
 * Replaces public chat with a broadcast built from a clan tag, the player's LuckPerms prefix and
 * suffix, the name and the message, and routes clan chat to the online members of the sender's
 * clan. A message becomes clan chat when the player has toggled clan mode on, held in a concurrent
 * set, or when it starts with "!". Each clan message also goes to the spy manager and the log
 * manager. On quit, the toggle and the player's state in the spy and clan-map managers are
 * cleared.
 */
package com.torvitec.clanesplugin.listeners;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;
import com.torvitec.clanesplugin.models.ClanMember;
import com.torvitec.clanesplugin.utils.MessageUtils;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.luckperms.api.LuckPerms;
import net.luckperms.api.model.user.User;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.RegisteredServiceProvider;

public class ChatListener implements Listener {

    private final ClanesPlugin plugin;
    /**
     * While a player's UUID is here, everything they type goes to clan chat; entries leave through
     * toggleClanChat or on quit.
     */
    private final Set<UUID> clanChatMode = ConcurrentHashMap.newKeySet(); // el chat llega en otro hilo
    /**
     * Stays null if LuckPerms was not registered when this listener was built, and prefix and
     * suffix then come back empty.
     */
    private LuckPerms luckPerms;

    /**
     * Reads '&' color codes, plus hex colors written as '&x' followed by six '&'-prefixed digits.
     */
    private static final LegacyComponentSerializer SERIALIZER =
            LegacyComponentSerializer.builder()
                    .character('&')
                    .hexColors()
                    .useUnusualXRepeatedCharacterHexFormat()
                    .build();

    public ChatListener(ClanesPlugin plugin) {
        this.plugin = plugin;
        RegisteredServiceProvider<LuckPerms> provider =
                Bukkit.getServicesManager().getRegistration(LuckPerms.class);
        if (provider != null) {
            luckPerms = provider.getProvider();
            plugin.getLogger().info("[ClanesPlugin] LuckPerms conectado.");
        } else {
            plugin.getLogger().warning("[ClanesPlugin] LuckPerms no encontrado.");
        }
    }

    /**
     * Returns "" when LuckPerms is absent, the user is not loaded or no prefix is set, so callers
     * can test isEmpty instead of null.
     */
    private String getRawPrefix(Player player) {
        if (luckPerms == null) return "";
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null) return "";
        String prefix = user.getCachedData().getMetaData().getPrefix();
        return prefix != null ? prefix : "";
    }

    /**
     * Same empty-string rules as getRawPrefix.
     */
    private String getRawSuffix(Player player) {
        if (luckPerms == null) return "";
        User user = luckPerms.getUserManager().getUser(player.getUniqueId());
        if (user == null) return "";
        String suffix = user.getCachedData().getMetaData().getSuffix();
        return suffix != null ? suffix : "";
    }

    private Component toComponent(String text) {
        return SERIALIZER.deserialize(text);
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onChat(AsyncPlayerChatEvent event) {
        // At NORMAL priority, only cancellations from LOWEST and LOW handlers are seen here.
        if (event.isCancelled()) return; // silenciado por otro plugin
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (clanChatMode.contains(uuid)) {
            event.setCancelled(true);
            sendClanChat(player, event.getMessage());
            return;
        }

        // Prefijo ! para chat de clan
        if (event.getMessage().startsWith("!")) {
            event.setCancelled(true);
            String msg = event.getMessage().substring(1).trim();
            if (!msg.isEmpty()) sendClanChat(player, msg);
            return;
        }

        // The normal broadcast is cancelled; the message is rebuilt and sent to every online
        // player instead, so the event's recipient list is not used.
        event.setCancelled(true);

        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        // Players without a clan get a grey placeholder tag.
        String clanTag = clan != null ? "&8[&6" + clan.getName() + "&8] " : "&8[&7-&8] ";

        String rawPrefix = getRawPrefix(player);
        String rawSuffix = getRawSuffix(player);

        StringBuilder raw = new StringBuilder();
        raw.append(clanTag);
        if (!rawPrefix.isEmpty()) raw.append(rawPrefix);
        if (!rawSuffix.isEmpty()) raw.append(rawSuffix);
        // Example: clan "Lobos", prefix "&c[VIP]", no suffix, player Ana saying "hola" gives
        // "&8[&6Lobos&8] &c[VIP] &fAna &7» &fhola".
        if (!rawPrefix.isEmpty() || !rawSuffix.isEmpty()) raw.append(" ");
        raw.append("&f").append(player.getName());
        // The message text goes through the serializer too, so '&' codes typed by the player come
        // out as colors.
        raw.append(" &7» &f").append(event.getMessage());

        Component finalMsg = toComponent(raw.toString());

        Bukkit.getOnlinePlayers().forEach(p -> p.sendMessage(finalMsg));
    }

    public void sendClanChat(Player player, String message) {
        Clan clan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        if (clan == null) {
            MessageUtils.send(player, "&cNo perteneces a ningún clan.");
            return;
        }
        ClanMember member = clan.getMember(player.getUniqueId());
        if (member == null) return;

        // The format is read from config on every message, falling back to the default shown.
        String format = plugin.getConfig().getString("clan-chat.format",
                "&8[&6{clan}&8] &8[&{rank-color}{rank}&8] &f{player} &7» &f{message}");
        String formatted = format
                .replace("{clan}", clan.getName())
                .replace("{rank}", member.getRank().getDisplayName())
                .replace("{rank-color}", member.getRank().getColorCode())
                .replace("{player}", player.getName())
                .replace("{message}", message);

        // Only members online now receive it, the sender included.
        clan.getMembers().forEach(m -> {
            Player online = Bukkit.getPlayer(m.getPlayerUUID());
            if (online != null && online.isOnline()) {
                MessageUtils.send(online, formatted);
            }
        });

        plugin.getSpyManager().notifySpies(clan.getName(), player.getName(), member.getRank(), message);
        plugin.getLogManager().logChatMessage(clan.getName(), player.getName(), member.getRank(), message);
    }

    /**
     * Flips clan mode and returns the new state: true means now on.
     */
    public boolean toggleClanChat(UUID uuid) {
        if (clanChatMode.contains(uuid)) {
            clanChatMode.remove(uuid);
            return false;
        }
        clanChatMode.add(uuid);
        return true;
    }

    public boolean isInClanChat(UUID uuid) {
        return clanChatMode.contains(uuid);
    }

    /**
     * Clearing state here means a player who reconnects starts in public chat.
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        clanChatMode.remove(uuid);
        plugin.getSpyManager().removePlayer(uuid);
        plugin.getClanMapManager().cleanup(uuid);
    }
}
