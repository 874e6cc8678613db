// Stand-in for Paper's maps (org.bukkit.map.MapView and MapCanvas): renderers drawn onto a 128x128 canvas on demand.
package standin;

import java.util.*;
import org.bukkit.entity.Player;
import org.bukkit.map.*;

public class StandInMap implements MapView {
    private final int id;
    private final List<MapRenderer> renderers = new ArrayList<>();
    private Scale scale = Scale.NORMAL;
    private boolean tracking = true, unlimited;

    StandInMap(int id) {
        this.id = id;
        renderers.add(new MapRenderer() { // in place of the vanilla terrain renderer: draws nothing
            @Override public void render(MapView map, MapCanvas canvas, Player player) {}
        });
    }

    @Override public int getId() { return id; }
    @Override public void setScale(Scale scale) { this.scale = scale; }
    @Override public void setTrackingPosition(boolean tracking) { this.tracking = tracking; }
    @Override public void setUnlimitedTracking(boolean unlimited) { this.unlimited = unlimited; }
    @Override public List<MapRenderer> getRenderers() { return new ArrayList<>(renderers); }
    @Override public boolean removeRenderer(MapRenderer renderer) { return renderers.remove(renderer); }

    @Override public void addRenderer(MapRenderer renderer) {
        renderers.add(renderer);
        renderer.initialize(this);
    }

    /** Draws every renderer for a player onto a fresh canvas. */
    Canvas render(Player player) {
        Canvas canvas = new Canvas();
        for (MapRenderer r : getRenderers()) r.render(this, canvas, player);
        return canvas;
    }

    static final class Canvas implements MapCanvas {
        private final byte[] pixels = new byte[128 * 128];
        private final MapCursorCollection cursors = new MapCursorCollection();

        @Override public MapCursorCollection getCursors() { return cursors; }
        @Override public byte getPixel(int x, int y) { return inside(x, y) ? pixels[y * 128 + x] : 0; }

        @Override public void setPixel(int x, int y, byte color) {
            if (inside(x, y)) pixels[y * 128 + x] = color;
        }

        /** Each character as a 5x7 box in colour 44 (the stand-in has no glyphs). */
        @Override public void drawText(int x, int y, MapFont font, String text) {
            // The font argument is ignored, and a newline or a § colour code is drawn as a box
            // too, whereas a server's canvas starts a new line at a newline and reads § codes as
            // colour changes.
            for (int i = 0; i < text.length(); i++, x += 6) {
                if (text.charAt(i) == ' ') continue;
                for (int dx = 0; dx < 5; dx++) for (int dy = 0; dy < 7; dy++) setPixel(x + dx, y + dy, (byte) 44);
            }
        }

        private static boolean inside(int x, int y) { return x >= 0 && y >= 0 && x < 128 && y < 128; }
    }
}
