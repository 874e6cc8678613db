// Stand-in for Paper's org.bukkit.inventory.PlayerInventory: 36 slots, hotbar 0-8.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
}
