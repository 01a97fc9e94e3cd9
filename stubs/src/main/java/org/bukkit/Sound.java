// Stand-in for the Bukkit API's org.bukkit.Sound (the modern names SoundUtils maps to).
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_BASS,
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP
}
