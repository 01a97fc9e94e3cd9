// Stand-in for the Bukkit API's org.bukkit.map.MapPalette (the colours used only).
package org.bukkit.map;

public final class MapPalette {
    @Deprecated
    public static final byte TRANSPARENT = 0;
    @Deprecated
    public static final byte WHITE = 32;
    @Deprecated
    public static final byte DARK_GRAY = 44;

    private MapPalette() {
    }
}
