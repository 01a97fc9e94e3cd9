// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion.
package me.clip.placeholderapi.expansion;

import java.util.Collections;
import java.util.List;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public List<String> getPlaceholders() {
        return Collections.emptyList();
    }

    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /**
     * Here registration always succeeds, because the stub's registerExpansion checks nothing and
     * returns true; PlaceholderAPI's own register can refuse an expansion and return false.
     */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
