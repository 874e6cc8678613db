// Stand-in for Paper's org.bukkit.map.MapFont: the stand-in draws each character as a 5x7 box.
package org.bukkit.map;

public class MapFont {}
