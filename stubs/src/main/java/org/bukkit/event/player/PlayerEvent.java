// Stand-in for Paper's org.bukkit.event.player.PlayerEvent.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public abstract class PlayerEvent extends Event {
    protected final Player player;
    private boolean cancelled;

    protected PlayerEvent(Player player) { this.player = player; }

    public final Player getPlayer() { return player; }
    /** Shared by the cancellable player events here. */
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
