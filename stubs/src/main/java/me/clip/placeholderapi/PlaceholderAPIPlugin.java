// Stand-in for the PlaceholderAPI plugin's main class: it drops the expansions when disabled.
package me.clip.placeholderapi;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderAPIPlugin extends JavaPlugin {
    @Override
    public void onDisable() {
        PlaceholderAPI.EXPANSIONS.clear();
    }
}
