/*
 * Gives a player a filled map showing a QR code. The content is encoded once and the map's own
 * renderers are removed. One renderer paints the matrix onto the canvas the first time the map is
 * drawn, and the map item is then added to the inventory.
 */
package org.draridex.yupay.utils;

import java.util.ArrayList;

import com.google.zxing.common.BitMatrix;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * 二维码地图：把二维码画在地图上并交给玩家
 */
public class QRCodeMapManager {

    public static void sendQRCodeMap(Player player, String content, int size) {
        BitMatrix matrix = QRCodeUtils.encode(content, size);
        MapView view = Bukkit.createMap(player.getWorld());
        // The renderer list is copied first because renderers are removed while iterating.
        for (MapRenderer renderer : new ArrayList<>(view.getRenderers())) {
            view.removeRenderer(renderer);
        }
        view.addRenderer(new MapRenderer() {
            // render is called repeatedly. After the first pass the canvas keeps its pixels, so
            // later calls return at once.
            private boolean drawn;

            /**
             * Draws once: the matrix (quiet zone included) scaled over size×size pixels, dark
             * modules dark grey on white.
             */
            @Override
            @SuppressWarnings("deprecation")
            public void render(MapView map, MapCanvas canvas, Player viewer) {
                if (drawn) {
                    return;
                }
                for (int x = 0; x < size; x++) {
                    for (int y = 0; y < size; y++) {
                        // Each pixel takes the nearest module by integer scaling: with a matrix
                        // 256 wide and a size of 128, pixel x reads column 2x.
                        boolean dark = matrix.get(x * matrix.getWidth() / size, y * matrix.getHeight() / size);
                        canvas.setPixel(x, y, dark ? MapPalette.DARK_GRAY : MapPalette.WHITE);
                    }
                }
                drawn = true;
            }
        });

        ItemStack item = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) item.getItemMeta();
        meta.setMapView(view);
        item.setItemMeta(meta);
        player.getInventory().addItem(item);
    }
}
