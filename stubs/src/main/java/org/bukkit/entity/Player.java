// Stand-in for the Bukkit API's org.bukkit.entity.Player (members used only).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends CommandSender, OfflinePlayer {
    World getWorld();

    Location getLocation();

    PlayerInventory getInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);

    Spigot spigot();

    class Spigot extends CommandSender.Spigot {
    }
}
