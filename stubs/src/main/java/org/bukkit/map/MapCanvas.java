// Stand-in for the Bukkit API's org.bukkit.map.MapCanvas (members used only).
package org.bukkit.map;

public interface MapCanvas {
    void setPixel(int x, int y, byte color);
}
