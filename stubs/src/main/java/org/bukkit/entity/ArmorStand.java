// Stand-in for Paper's org.bukkit.entity.ArmorStand: what holograms use.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
    void setVisible(boolean visible);
    void setSmall(boolean small);
    void setMarker(boolean marker);
}
