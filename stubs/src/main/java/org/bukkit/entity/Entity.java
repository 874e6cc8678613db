// Stand-in for Paper's org.bukkit.entity.Entity: only what ClanesPlugin and the stand-in call.
package org.bukkit.entity;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    void remove();
    boolean isDead();
    Component customName();
    void customName(Component name);
    void setCustomNameVisible(boolean visible);
    void setGravity(boolean gravity);
    void setInvulnerable(boolean invulnerable);
    void setPersistent(boolean persistent);
}
