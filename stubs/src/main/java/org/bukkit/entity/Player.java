// Stand-in for Paper's org.bukkit.entity.Player: only what ClanesPlugin calls.
package org.bukkit.entity;

import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    boolean isSneaking();
    void setSneaking(boolean sneaking);
    void sendActionBar(String message);
    Spigot spigot();

    /** BungeeCord-chat side of a player. */
    class Spigot {
        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException(); }
        public void respawn() { throw new UnsupportedOperationException(); }
    }
}
