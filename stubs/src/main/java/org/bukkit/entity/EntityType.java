// Stand-in for Paper's org.bukkit.entity.EntityType: the types the stand-in spawns.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM, ARMOR_STAND, TNT, ARROW, ZOMBIE, SKELETON, CREEPER, SPIDER
}
