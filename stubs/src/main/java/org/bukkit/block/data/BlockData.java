// Stand-in for Paper's org.bukkit.block.data.BlockData: a block state as text, like minecraft:stone.
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
    String getAsString();
}
