// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent: a click on one raw slot of a view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot, slot;
    private final Inventory clicked;
    private final boolean right, shift;
    private final ItemStack current;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, int slot, Inventory clicked, ItemStack current,
                               boolean right, boolean shift) {
        super(view);
        this.rawSlot = rawSlot;
        this.slot = slot;
        this.clicked = clicked;
        this.current = current;
        this.right = right;
        this.shift = shift;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public int getSlot() { return slot; }
    public Inventory getClickedInventory() { return clicked; }
    /**
     * Returns the item given to the constructor, whereas Bukkit reads the clicked slot from the
     * view on each call.
     */
    public ItemStack getCurrentItem() { return current; }
    public boolean isRightClick() { return right; }
    public boolean isShiftClick() { return shift; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
