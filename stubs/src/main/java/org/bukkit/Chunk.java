// Stand-in for Paper's org.bukkit.Chunk: a 16x16 column, equal by world and coordinates.
package org.bukkit;

public interface Chunk {
    int getX();
    int getZ();
    World getWorld();
}
