package com.torvitec.clanesplugin.map;

import com.torvitec.clanesplugin.ClanesPlugin;
import com.torvitec.clanesplugin.models.Clan;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapCursor;
import org.bukkit.map.MapCursorCollection;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.bukkit.map.MinecraftFont;

/**
 * Mapa en modo superficie completa (scale CLOSEST).
 * Cada chunk se dibuja como un grupo de 8×8 píxeles.
 * Norte fijo arriba.
 */
public class ClanMapRenderer extends MapRenderer {

    private final ClanesPlugin plugin;

    private static final int MAP_SIZE        = 128; // resolución fija de MapView
    private static final int CHUNK_PX        = 8;   // píxeles por chunk
    private static final int CHUNKS_VISIBLE  = 16;  // chunks mostrados por eje

    // Índices de la paleta de colores del mapa
    private static final byte COLOR_FREE        = 8;   // Chunk libre
    private static final byte COLOR_OWN         = 30;  // Chunk del propio clan
    private static final byte COLOR_ALLY        = 58;  // Chunk aliado
    private static final byte COLOR_ENEMY       = 18;  // Chunk enemigo
    private static final byte COLOR_BORDER      = 0;   // Línea entre chunks
    private static final byte COLOR_COMPASS_BG  = 0;   // Fondo brújula
    private static final byte COLOR_COMPASS_N   = 18;  // Norte
    private static final byte COLOR_COMPASS_S   = 8;   // Eje N–S
    private static final byte COLOR_COMPASS_EW  = 119; // Eje E–O

    public ClanMapRenderer(ClanesPlugin plugin) {
        super(true); // contextual = true, cada jugador ve su propio mapa
        this.plugin = plugin;
    }

    /**
     * Redrawn on every call around the viewer's current chunk, so the view follows the player.
     */
    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        Location playerLoc = player.getLocation();
        int centerCx = playerLoc.getChunk().getX();
        int centerCz = playerLoc.getChunk().getZ();

        Clan playerClan = plugin.getClanManager().getPlayerClan(player.getUniqueId());
        int half = CHUNKS_VISIBLE / 2; // 8

        // ── 1. Chunks ──────────────────────────────────────────────────────────
        // dx,dz van de -half a half-1. El chunk del jugador (centerCx,centerCz) cae en
        // el centro del canvas (px = half*CHUNK_PX = 64, pz = 64).
        for (int dz = -half; dz < half; dz++) {
            for (int dx = -half; dx < half; dx++) {
                int cx = centerCx + dx;
                int cz = centerCz + dz;

                Integer ownerId = plugin.getTerritoryManager()
                        .getChunkOwner(playerLoc.getWorld().getChunkAt(cx, cz));
                byte color = getChunkColor(ownerId, playerClan);

                // 16 chunks × 8 px = 128 px, so the grid fills the canvas exactly. For example dx
                // = -8 gives px = 0 and dx = 7 gives px = 120.
                int px = (dx + half) * CHUNK_PX;
                int pz = (dz + half) * CHUNK_PX;

                // Rellenar con color del clan
                for (int bx = 0; bx < CHUNK_PX; bx++)
                    for (int bz = 0; bz < CHUNK_PX; bz++)
                        canvas.setPixel(px + bx, pz + bz, color);

                // Borde izquierdo y superior (1px)
                for (int b = 0; b < CHUNK_PX; b++) {
                    canvas.setPixel(px,     pz + b, COLOR_BORDER);
                    canvas.setPixel(px + b, pz,     COLOR_BORDER);
                }
            }
        }

        // ── 2. Brújula minimalista (esquina superior derecha, 25×25 px) ───────
        int ox = MAP_SIZE - 25 - 15, oz = 8;
        int size = 25;

        // Fondo cuadrado
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                canvas.setPixel(ox + i, oz + j, COLOR_COMPASS_BG);
            }
        }

        // Línea vertical (N–S)
        int mid = size / 2;
        for (int i = 2; i < size - 2; i++) {
            canvas.setPixel(ox + mid, oz + i, COLOR_COMPASS_S);
        }

        // Línea horizontal (E–O)
        for (int i = 2; i < size - 2; i++) {
            canvas.setPixel(ox + i, oz + mid, COLOR_COMPASS_EW);
        }

        // Mitad norte de la línea vertical, desde el centro hacia N
        for (int i = 2; i < mid; i++) {
            canvas.setPixel(ox + mid, oz + i, COLOR_COMPASS_N);
        }

        // Centro
        canvas.setPixel(ox + mid, oz + mid, COLOR_COMPASS_EW);

        // Letras N/E/S/O
        canvas.drawText(ox + mid - 2, oz + 2,        MinecraftFont.Font, "N");
        canvas.drawText(ox + mid - 2, oz + size - 7, MinecraftFont.Font, "S");
        canvas.drawText(ox + size - 6, oz + mid - 3, MinecraftFont.Font, "E");
        canvas.drawText(ox + 2,        oz + mid - 3, MinecraftFont.Font, "O");

        // ── 3. Cursor del jugador ──────────────────────────────────────────────
        // Limpiar cursores previos antes de añadir el actual
        MapCursorCollection cursors = canvas.getCursors();
        // Emptied on each render so only the single cursor added below remains.
        while (cursors.size() > 0) {
            cursors.removeCursor(cursors.getCursor(0));
        }
        float yaw = playerLoc.getYaw();
        // Java's % keeps the sign, so -90 becomes (-90 + 360) % 360 = 270.
        yaw = ((yaw % 360) + 360) % 360; // normalizar a 0–360
        // Sixteen steps of 22.5°: 270° gives 12, and 350° rounds to 16, which wraps to 0 below.
        byte direction = (byte) Math.round(yaw / 22.5f);
        if (direction >= 16) direction = 0;
        // (0,0) is the centre of the map in cursor coordinates, the corner where the player's
        // chunk begins.
        cursors.addCursor(new MapCursor((byte) 0, (byte) 0, direction,
                MapCursor.Type.PLAYER, true));
    }

    /**
     * Unclaimed is checked first. A player without a clan sees every claim as enemy. The player's
     * own clan is checked before alliances.
     */
    private byte getChunkColor(Integer ownerId, Clan playerClan) {
        if (ownerId == null)     return COLOR_FREE;
        if (playerClan == null)  return COLOR_ENEMY; // clan enemigo para jugadores sin clan
        if (ownerId == playerClan.getId()) return COLOR_OWN;
        if (plugin.getAllianceManager().areAllies(playerClan.getId(), ownerId)) return COLOR_ALLY;
        return COLOR_ENEMY;
    }
}
