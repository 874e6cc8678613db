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

public class ClanMapManager {

    private final ClanesPlugin plugin;
    // playerUUID → mapa guardado (null = no hay mapa guardado)
    private final Map<UUID, Integer> playerMaps = new HashMap<>(); // guarda el ID, no el ItemStack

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

        if (mapView == null) {
            mapView = Bukkit.createMap(world);
            mapView.setScale(MapView.Scale.CLOSEST);
            mapView.setTrackingPosition(false);
            mapView.setUnlimitedTracking(false);

            for (MapRenderer r : mapView.getRenderers()) {
                mapView.removeRenderer(r);
            }
            mapView.addRenderer(new ClanMapRenderer(plugin));
            playerMaps.put(player.getUniqueId(), mapView.getId());
        }

        ItemStack mapItem = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) mapItem.getItemMeta();
        if (meta == null) return;
        meta.setMapView(mapView);
        meta.setDisplayName("§6§lMapa del Territorio");
        mapItem.setItemMeta(meta);

        // Guardar el ítem que ocupaba ese slot antes, para devolverlo después
        int hotbarSlot = player.getInventory().getHeldItemSlot();
        ItemStack itemBefore = player.getInventory().getItem(hotbarSlot);

        player.getInventory().setItem(hotbarSlot, mapItem);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Solo restaurar si el slot todavía contiene un mapa
            ItemStack current = player.getInventory().getItem(hotbarSlot);
            if (current != null && current.getType() == Material.FILLED_MAP) {
                // El jugador todavía tiene el mapa en esa posición: restaurar el ítem original
                player.getInventory().setItem(hotbarSlot, itemBefore);
                // El mapa sigue siendo válido en playerMaps para la próxima vez
            }
        }, 20L * 15);
    }

    /**
     * Limpia el mapa del jugador.
     */
    public void cleanup(UUID playerUUID) {
        playerMaps.remove(playerUUID);
    }
}
