// Stand-in for Paper's org.bukkit.inventory.EquipmentSlot.
package org.bukkit.inventory;

/**
 * Paper also has the armour slots.
 */
public enum EquipmentSlot { HAND, OFF_HAND }
