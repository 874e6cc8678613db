// Stand-in for Paper's org.bukkit.inventory.meta.MapMeta.
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    MapView getMapView();
    void setMapView(MapView map);
}
