// Stand-in for the Bukkit API's org.bukkit.map.MapRenderer.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {
    private final boolean contextual;

    public MapRenderer() {
        this(false);
    }

    public MapRenderer(boolean contextual) {
        this.contextual = contextual;
    }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
