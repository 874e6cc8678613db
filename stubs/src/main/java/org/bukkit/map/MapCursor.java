// Stand-in for Paper's org.bukkit.map.MapCursor.
package org.bukkit.map;

public final class MapCursor {
    public enum Type { PLAYER, RED_MARKER, BLUE_MARKER, PLAYER_OFF_MAP, PLAYER_OFF_LIMITS }

    private final byte x, y, direction;
    private final Type type;
    private final boolean visible;

    /**
     * Bukkit rejects a direction outside 0 to 15; this keeps any.
     */
    public MapCursor(byte x, byte y, byte direction, Type type, boolean visible) {
        this.x = x;
        this.y = y;
        this.direction = direction;
        this.type = type;
        this.visible = visible;
    }

    public byte getX() { return x; }
    public byte getY() { return y; }
    public byte getDirection() { return direction; }
    public Type getType() { return type; }
    public boolean isVisible() { return visible; }
}
