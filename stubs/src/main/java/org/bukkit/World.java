// Stand-in for the Bukkit API's org.bukkit.World (no member is used).
package org.bukkit;

public interface World {
}
