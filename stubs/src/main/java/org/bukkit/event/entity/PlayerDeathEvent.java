// Stand-in for Paper's org.bukkit.event.entity.PlayerDeathEvent.
package org.bukkit.event.entity;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class PlayerDeathEvent extends EntityDeathEvent {
    private String deathMessage;
    private boolean keepInventory, keepLevel;
    private final List<ItemStack> itemsToKeep = new ArrayList<>();

    public PlayerDeathEvent(Player player, List<ItemStack> drops, int droppedExp, String deathMessage) {
        super(player, drops, droppedExp);
        this.deathMessage = deathMessage;
    }

    @Override public Player getEntity() { return (Player) entity; }
    public String getDeathMessage() { return deathMessage; }
    public void setDeathMessage(String message) { deathMessage = message; }
    public boolean getKeepInventory() { return keepInventory; }
    public void setKeepInventory(boolean keep) { keepInventory = keep; }
    /**
     * Only stored, as there is no getter here; Paper also has getKeepLevel.
     */
    public void setKeepLevel(boolean keep) { keepLevel = keep; }
    /** Items that stay in the inventory of the one who dies, even without keep inventory. */
    public List<ItemStack> getItemsToKeep() { return itemsToKeep; }
}
