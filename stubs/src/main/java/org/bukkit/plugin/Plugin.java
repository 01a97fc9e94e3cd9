// Stand-in for the Bukkit API's org.bukkit.plugin.Plugin (members used only).
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.command.TabExecutor;

public interface Plugin extends TabExecutor {
    PluginDescriptionFile getDescription();

    boolean isEnabled();

    void onEnable();

    void onDisable();

    Logger getLogger();

    String getName();
}
