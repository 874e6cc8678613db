package com.torvitec.clanesplugin.map;

import com.torvitec.clanesplugin.ClanesPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Tracks one map per player by id and the item the map displaced from the held slot, giving that
 * item back on a 15-second timer, on the next open or on cleanup.
 */
public class ClanMapManager {

    private final ClanesPlugin plugin;
    // playerUUID → mapa guardado (null = no hay mapa guardado)
    private final Map<UUID, Integer> playerMaps = new HashMap<>(); // guarda el ID, no el ItemStack
    // playerUUID → devolución pendiente del ítem que ocupaba el slot del mapa
    private final Map<UUID, Runnable> pendingRestores = new HashMap<>();

    public ClanMapManager(ClanesPlugin plugin) {
        this.plugin = plugin;
    }

    public void openMap(Player player) {
        World world = player.getWorld();

        // Intentar reutilizar el mapa guardado para el jugador
        Integer existingId = playerMaps.get(player.getUniqueId());
        MapView mapView = null;

        if (existingId != null) {
            mapView = Bukkit.getMap(existingId);
        }

        // A stored id that the server no longer resolves falls through here, so the player gets a
        // newly created map.
        if (mapView == null) {
            mapView = Bukkit.createMap(world);
            mapView.setScale(MapView.Scale.CLOSEST);
            mapView.setTrackingPosition(false);
            mapView.setUnlimitedTracking(false);

            // Default renderers are removed so only ClanMapRenderer paints the canvas.
            for (MapRenderer r : mapView.getRenderers()) {
                mapView.removeRenderer(r);
            }
            mapView.addRenderer(new ClanMapRenderer(plugin));
            playerMaps.put(player.getUniqueId(), mapView.getId());
        }

        ItemStack mapItem = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) mapItem.getItemMeta();
        // Returning here happens before the inventory is touched, so there is nothing to restore.
        if (meta == null) return;
        meta.setMapView(mapView);
        meta.setDisplayName("§6§lMapa del Territorio");
        mapItem.setItemMeta(meta);

        restoreItem(player.getUniqueId()); // un mapa anterior todavía pendiente
        // Guardar el ítem que ocupaba ese slot antes, para devolverlo después
        int hotbarSlot = player.getInventory().getHeldItemSlot();
        // Captured after restoreItem, so a repeated open records the original item and not the
        // previous map.
        ItemStack itemBefore = player.getInventory().getItem(hotbarSlot);

        player.getInventory().setItem(hotbarSlot, mapItem);

        Runnable restore = () -> {
            // Restaurar en el slot solo si todavía contiene un mapa
            ItemStack current = player.getInventory().getItem(hotbarSlot);
            // Any filled map in the slot counts, not only the one given here.
            if (current != null && current.getType() == Material.FILLED_MAP) {
                // El jugador todavía tiene el mapa en esa posición: restaurar el ítem original
                player.getInventory().setItem(hotbarSlot, itemBefore);
                // El mapa sigue siendo válido en playerMaps para la próxima vez
            } else if (itemBefore != null) {
                // El mapa se movió o se tiró: devolver el ítem original donde quepa
                player.getInventory().addItem(itemBefore).values()
                        .forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
            }
        };
        pendingRestores.put(player.getUniqueId(), restore);
        // 20 ticks × 15 = 300 ticks. The two-argument remove runs the restore only if this exact
        // Runnable is still pending. A newer open or cleanup replaces or consumes it first, so
        // each restore runs at most once.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (pendingRestores.remove(player.getUniqueId(), restore)) restore.run();
        }, 20L * 15);
    }

    private void restoreItem(UUID playerUUID) {
        Runnable restore = pendingRestores.remove(playerUUID);
        if (restore != null) restore.run();
    }

    /**
     * Limpia el mapa del jugador (al salir), devolviendo antes el ítem que el mapa ocupaba.
     */
    public void cleanup(UUID playerUUID) {
        // Returns any displaced item before the map is forgotten, so it is not lost when the
        // player leaves.
        restoreItem(playerUUID);
        playerMaps.remove(playerUUID);
    }
}
