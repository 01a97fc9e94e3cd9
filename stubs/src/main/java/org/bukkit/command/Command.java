// Stand-in for the Bukkit API's org.bukkit.command.Command (members used only).
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    protected String description = "";
    protected String usageMessage = "";

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** Online player names starting with the last argument, as the real default does. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        List<String> names = new ArrayList<>();
        // Empty args throw here, whereas Bukkit returns an empty list, hides players the sender
        // cannot see, and sorts.
        String last = args[args.length - 1].toLowerCase();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase().startsWith(last)) {
                names.add(player.getName());
            }
        }
        return names;
    }

    public String getName() {
        return name;
    }

    /** Drops this command's names from the map, so a later register leaves only the new aliases. */
    public boolean unregister(CommandMap commandMap) {
        if (commandMap instanceof SimpleCommandMap) {
            ((SimpleCommandMap) commandMap).getKnownCommands().values().removeIf(c -> c == this);
        }
        return true;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public Command setDescription(String description) {
        this.description = description == null ? "" : description;
        return this;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }
}
