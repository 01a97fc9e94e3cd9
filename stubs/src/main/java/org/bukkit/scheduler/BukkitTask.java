// Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitTask (members used only).
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();
}
