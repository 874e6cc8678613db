// Stand-in for Paper's org.bukkit.map.MapCanvas: 128x128 colour indices plus cursors.
package org.bukkit.map;

public interface MapCanvas {
    MapCursorCollection getCursors();
    void setPixel(int x, int y, byte color);
    byte getPixel(int x, int y);
    void drawText(int x, int y, MapFont font, String text);
}
