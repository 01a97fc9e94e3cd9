// Stand-in for the Bukkit API's org.bukkit.Material (the constants used only).
package org.bukkit;

public enum Material {
    MAP,
    FILLED_MAP
}
