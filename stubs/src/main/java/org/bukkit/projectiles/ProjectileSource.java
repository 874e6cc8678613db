// Stand-in for Paper's org.bukkit.projectiles.ProjectileSource: what shot a projectile.
package org.bukkit.projectiles;

/**
 * Empty here; Paper declares launchProjectile.
 */
public interface ProjectileSource {
}
