// Stand-in for the Bukkit API's org.bukkit.command.CommandMap (members used only).
package org.bukkit.command;

public interface CommandMap {
    boolean register(String fallbackPrefix, Command command);

    Command getCommand(String name);
}
