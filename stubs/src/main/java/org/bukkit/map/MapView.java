// Stand-in for Paper's org.bukkit.map.MapView: a map id with its renderers.
package org.bukkit.map;

import java.util.List;

public interface MapView {
    enum Scale { CLOSEST, CLOSE, NORMAL, FAR, FARTHEST }

    int getId();
    void setScale(Scale scale);
    void setTrackingPosition(boolean tracking);
    void setUnlimitedTracking(boolean unlimited);
    /** A copy of the renderer list. */
    List<MapRenderer> getRenderers();
    void addRenderer(MapRenderer renderer);
    boolean removeRenderer(MapRenderer renderer);
}
