// Stand-in for Paper's org.bukkit.event.block.BlockPlaceEvent: the block is already set when it fires.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private final ItemStack itemInHand;

    public BlockPlaceEvent(Block placed, ItemStack itemInHand, Player player) {
        super(placed);
        this.player = player;
        this.itemInHand = itemInHand;
    }

    public Player getPlayer() { return player; }
    public ItemStack getItemInHand() { return itemInHand; }
}
