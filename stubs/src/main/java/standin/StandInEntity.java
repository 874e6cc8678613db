// Stand-in for Paper's entities (org.bukkit.entity.Entity, LivingEntity, ArmorStand, Monster, Projectile, Item).
package standin;

import java.util.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.*;
import org.bukkit.entity.*;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;

public class StandInEntity implements Entity {
    private final UUID uuid;
    private final EntityType type;
    private Location location;
    boolean dead;
    private Component customName;
    private boolean nameVisible, gravity = true, invulnerable, persistent;

    StandInEntity(EntityType type, UUID uuid, Location location) {
        this.type = type;
        this.uuid = uuid;
        this.location = location.clone();
    }

    static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    StandInWorld world() { return (StandInWorld) location.getWorld(); }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }

    @Override public boolean teleport(Location to) {
        // Moves at once and always returns true; no teleport event is fired, whereas Paper fires
        // PlayerTeleportEvent when a player teleports.
        location = to.clone();
        return true;
    }

    @Override public void remove() {
        dead = true;
        world().entities.remove(this);
    }

    @Override public boolean isDead() { return dead; }
    @Override public Component customName() { return customName; }
    @Override public void customName(Component name) { customName = name; }
    @Override public void setCustomNameVisible(boolean visible) { nameVisible = visible; }
    @Override public void setGravity(boolean gravity) { this.gravity = gravity; }
    @Override public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public boolean equals(Object o) { return o instanceof Entity e && e.getUniqueId().equals(uuid); }
    @Override public int hashCode() { return uuid.hashCode(); }

    /** Health 0..20; at 0 it dies, with its last player attacker as killer. */
    public static class Living extends StandInEntity implements LivingEntity {
        double health = 20;
        Player killer;

        Living(EntityType type, UUID uuid, Location location) { super(type, uuid, location); }

        @Override public double getHealth() { return health; }
        @Override public Player getKiller() { return killer; }

        @Override public void setHealth(double value) {
            // Out-of-range values are clamped here, while Paper throws IllegalArgumentException
            // for health below 0 or above the maximum health, which this stub fixes at 20.
            health = Math.max(0, Math.min(20, value));
            if (health == 0 && !dead) die();
        }

        void damage(double amount, Entity by) {
            if (by instanceof Player p) killer = p;
            setHealth(health - amount);
        }

        void die() {
            dead = true;
            // The death event carries no drops and 0 experience, unlike Paper, which fills both
            // from the entity's loot before firing it.
            world().server.getPluginManager().callEvent(new EntityDeathEvent(this, new ArrayList<>(), 0));
            remove();
        }
    }

    public static class Stand extends Living implements ArmorStand {
        private boolean visible = true, small, marker;

        Stand(Location location) { super(EntityType.ARMOR_STAND, UUID.randomUUID(), location); }

        @Override public void setVisible(boolean visible) { this.visible = visible; }
        @Override public void setSmall(boolean small) { this.small = small; }
        @Override public void setMarker(boolean marker) { this.marker = marker; }
    }

    public static class Mob extends Living implements Monster {
        Mob(EntityType type, Location location) { super(type, UUID.randomUUID(), location); }
    }

    public static class Arrow extends StandInEntity implements Projectile {
        private final Player shooter;

        Arrow(Player shooter) {
            super(EntityType.ARROW, UUID.randomUUID(), shooter.getLocation());
            this.shooter = shooter;
        }

        @Override public Player getShooter() { return shooter; }
    }

    public static class Drop extends StandInEntity implements Item {
        private ItemStack stack;

        Drop(Location location, ItemStack stack) {
            super(EntityType.ITEM, UUID.randomUUID(), location);
            this.stack = stack;
        }

        @Override public ItemStack getItemStack() { return stack; }
        @Override public void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
    }
}
