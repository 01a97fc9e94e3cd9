// Stand-in for the Bukkit API's org.bukkit.plugin.PluginManager (members used only).
package org.bukkit.plugin;

public interface PluginManager {
    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);
}
