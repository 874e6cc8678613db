// Stand-in for Paper's org.bukkit.entity.Monster.
package org.bukkit.entity;

public interface Monster extends LivingEntity {}
