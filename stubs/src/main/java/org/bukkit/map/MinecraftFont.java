// Stand-in for Paper's org.bukkit.map.MinecraftFont.
package org.bukkit.map;

public class MinecraftFont extends MapFont {
    public static final MinecraftFont Font = new MinecraftFont();
}
