// Stand-in for the Bukkit API's org.bukkit.command.CommandSender (members used only).
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    String getName();

    class Spigot {
        public void sendMessage(BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
