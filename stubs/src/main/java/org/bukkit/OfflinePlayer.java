// Stand-in for the Bukkit API's org.bukkit.OfflinePlayer (members used only).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    UUID getUniqueId();

    String getName();

    boolean isOnline();

    boolean hasPlayedBefore();
}
