// Stand-in for Paper's inventories (org.bukkit.inventory.Inventory, PlayerInventory, InventoryView).
package standin;

import java.util.*;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.*;

public class StandInInventory implements Inventory {
    private final ItemStack[] items;
    final String title;

    StandInInventory(int size, String title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    static boolean empty(ItemStack item) { return item == null || item.getType().isAir() || item.getAmount() <= 0; }

    @Override public int getSize() { return items.length; }
    /** The stored stack itself (changing it changes the slot), or null. */
    @Override public ItemStack getItem(int index) { return items[index]; }
    /** Stores a copy, as a server does. */
    @Override public void setItem(int index, ItemStack item) { items[index] = empty(item) ? null : item.clone(); }
    @Override public ItemStack[] getContents() { return items.clone(); }
    @Override public void clear() { Arrays.fill(items, null); }

    @Override public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) throw new IllegalArgumentException("Invalid inventory size; expected " + items.length + " or less");
        for (int i = 0; i < items.length; i++) setItem(i, i < contents.length ? contents[i] : null);
    }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            if (empty(item)) continue;
            int amount = item.getAmount(), max = item.getMaxStackSize();
            for (int s = 0; s < items.length && amount > 0; s++) {
                if (items[s] == null || !items[s].isSimilar(item) || items[s].getAmount() >= max) continue;
                int n = Math.min(amount, max - items[s].getAmount());
                items[s].setAmount(items[s].getAmount() + n);
                amount -= n;
            }
            for (int s = 0; s < items.length && amount > 0; s++) {
                if (items[s] != null) continue;
                items[s] = item.clone();
                items[s].setAmount(Math.min(amount, max));
                amount -= items[s].getAmount();
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** A player's 36 slots: hotbar 0-8, main 9-35. */
    static final class PlayerInv extends StandInInventory implements PlayerInventory {
        private int held;

        /**
         * Only the 36 storage slots; a server's player inventory also has four armour slots and
         * the off-hand, 41 in all.
         */
        PlayerInv() { super(36, "Inventory"); }

        @Override public int getHeldItemSlot() { return held; }

        @Override public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
            held = slot;
        }
    }

    /** An open menu: raw slots 0..size-1 are the menu, then the player's main slots 9-35, then the hotbar 0-8. */
    record View(StandInPlayer player, StandInInventory top) implements InventoryView {
        int playerSlot(int rawSlot) {
            int r = rawSlot - top.getSize();
            return r < 27 ? r + 9 : r - 27;
        }

        @Override public String getTitle() { return top.title; }
        @Override public Inventory getTopInventory() { return top; }
        @Override public PlayerInventory getBottomInventory() { return player.getInventory(); }
        @Override public HumanEntity getPlayer() { return player; }
    }
}
