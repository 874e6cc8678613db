// Stand-in for Paper's org.bukkit.event.inventory.InventoryDragEvent: the held stack spread over raw slots of a view.
package org.bukkit.event.inventory;

import java.util.Map;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {
    private final Map<Integer, ItemStack> newItems;
    private boolean cancelled;

    public InventoryDragEvent(InventoryView view, Map<Integer, ItemStack> newItems) {
        super(view);
        this.newItems = newItems;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    /**
     * Hands back the given map, still mutable; Bukkit returns an unmodifiable view.
     */
    public Map<Integer, ItemStack> getNewItems() { return newItems; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
