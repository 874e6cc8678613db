// Stand-in for Paper's item meta: ItemMeta, SkullMeta and MapMeta in one class, so either cast works.
package standin;

import java.util.*;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.*;
import org.bukkit.map.MapView;

/**
 * With one class for every kind, an instanceof SkullMeta or MapMeta check passes for any item's
 * meta, whereas a server gives each material its own meta type.
 */
public class StandInMeta implements SkullMeta, MapMeta {
    private String displayName;
    private List<String> lore;
    private OfflinePlayer owner;
    private MapView map;

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lines) { lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines); }
    @Override public OfflinePlayer getOwningPlayer() { return owner; }
    @Override public MapView getMapView() { return map; }
    @Override public void setMapView(MapView view) { map = view; }

    @Override public boolean setOwningPlayer(OfflinePlayer player) {
        owner = player;
        return true;
    }

    public boolean isEmpty() { return displayName == null && lore == null && owner == null && map == null; }

    @Override public StandInMeta clone() {
        try {
            StandInMeta copy = (StandInMeta) super.clone();
            copy.setLore(lore);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o instanceof StandInMeta m && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && Objects.equals(owner == null ? null : owner.getUniqueId(), m.owner == null ? null : m.owner.getUniqueId())
                && map == m.map;
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore); }
    @Override public String toString() { return "meta{name=" + displayName + ", lore=" + lore + "}"; }
}
