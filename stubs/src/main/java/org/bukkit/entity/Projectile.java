// Stand-in for Paper's org.bukkit.entity.Projectile: an arrow and the like, with who shot it.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
