// Stand-in for Paper's org.bukkit.inventory.InventoryView: an open menu (raw slots: the menu, then the player's 27 main slots, then the hotbar).
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    String getTitle();
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
}
