// Stand-in for Paper's org.bukkit.inventory.ItemStack: material, amount and meta (name, lore, skull owner, map).
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandInMeta;

public class ItemStack implements Cloneable {
    private static final int FORMAT = 0x53490001; // "SI", version 1
    private Material type;
    private int amount;
    private StandInMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    public Material getType() { return type; }
    public void setType(Material type) { this.type = type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta (null for AIR); change it and give it back with setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new StandInMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : ((StandInMeta) itemMeta).clone();
        // This stub accepts any meta and returns true; Bukkit returns false when the meta does not
        // fit the material.
        return true;
    }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** Same material and meta, any amount. */
    public boolean isSimilar(ItemStack other) {
        if (other == null) return false;
        if (other == this) return true;
        return type == other.type && Objects.equals(metaOrNull(), other.metaOrNull());
    }

    private StandInMeta metaOrNull() { return hasItemMeta() ? meta : null; }

    @Override public boolean equals(Object o) {
        return o instanceof ItemStack s && s.amount == amount && isSimilar(s);
    }

    @Override public int hashCode() { return Objects.hash(type, amount, metaOrNull()); }

    @Override public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override public String toString() {
        return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}";
    }

    /** The stand-in's own byte format: material, amount, display name, lore. */
    public byte[] serializeAsBytes() {
        // Only the material, amount, display name and lore are kept; the skull owner and other
        // meta are dropped, unlike Paper, whose bytes keep the whole item.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(FORMAT);
            out.writeUTF(type.name());
            out.writeInt(amount);
            ItemMeta m = hasItemMeta() ? meta : null;
            out.writeBoolean(m != null && m.hasDisplayName());
            if (m != null && m.hasDisplayName()) out.writeUTF(m.getDisplayName());
            List<String> lore = m != null && m.hasLore() ? m.getLore() : List.of();
            out.writeInt(lore.size());
            for (String line : lore) out.writeUTF(line);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // Only bytes written by this stub's serializeAsBytes are read; any other data is
            // rejected here.
            if (in.readInt() != FORMAT) throw new IllegalArgumentException("Not an item stack of the stand-in format");
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            String name = in.readBoolean() ? in.readUTF() : null;
            List<String> lore = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) lore.add(in.readUTF());
            if (name != null || !lore.isEmpty()) {
                ItemMeta m = item.getItemMeta();
                m.setDisplayName(name);
                m.setLore(lore.isEmpty() ? null : lore);
                item.setItemMeta(m);
            }
            return item;
        } catch (IOException e) {
            throw new IllegalArgumentException("Bad item stack bytes", e);
        }
    }
}
