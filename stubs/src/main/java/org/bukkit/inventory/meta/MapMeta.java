// Stand-in for the Bukkit API's org.bukkit.inventory.meta.MapMeta (members used only).
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

public interface MapMeta extends ItemMeta {
    MapView getMapView();

    void setMapView(MapView map);
}
