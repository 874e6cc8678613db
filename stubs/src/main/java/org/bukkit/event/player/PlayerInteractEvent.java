// Stand-in for Paper's org.bukkit.event.player.PlayerInteractEvent: a right or left click on a block.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Cancelling only sets a flag; Bukkit instead denies both block and item use.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Block clicked;
    private final EquipmentSlot hand;
    private final Action action;

    public PlayerInteractEvent(Player player, Action action, Block clicked, EquipmentSlot hand) {
        super(player);
        this.action = action;
        this.clicked = clicked;
        this.hand = hand;
    }

    public Block getClickedBlock() { return clicked; }
    public EquipmentSlot getHand() { return hand; }
    public Action getAction() { return action; }
}
