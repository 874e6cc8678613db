// Stand-in for Paper's org.bukkit.block.Block: one position of a world.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();
    void setType(Material type);
    void setType(Material type, boolean applyPhysics);
    BlockData getBlockData();
    void setBlockData(BlockData data, boolean applyPhysics);
    Location getLocation();
    Chunk getChunk();
    World getWorld();
    int getX();
    int getY();
    int getZ();
}
