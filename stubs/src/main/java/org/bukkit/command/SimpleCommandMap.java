// Stand-in for the Bukkit API's org.bukkit.command.SimpleCommandMap.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;

public class SimpleCommandMap implements CommandMap {
    protected final Map<String, Command> knownCommands = new HashMap<>();

    public SimpleCommandMap(Server server) {
    }

    /** Registers name, {@code prefix:name} and the aliases, replacing the command's former names. */
    @Override
    public synchronized boolean register(String fallbackPrefix, Command command) {
        command.unregister(this);
        String prefix = fallbackPrefix.toLowerCase().trim() + ":";
        List<String> labels = new ArrayList<>(command.getAliases());
        labels.add(0, command.getName());
        for (String label : labels) {
            // Every label is overwritten and true is always returned, unlike Bukkit, which keeps
            // an existing plain label for the earlier command and then returns false.
            knownCommands.put(label.toLowerCase().trim(), command);
            knownCommands.put(prefix + label.toLowerCase().trim(), command);
        }
        return true;
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] args = commandLine.split(" ");
        Command target = getCommand(args[0]);
        if (target == null) {
            return false;
        }
        target.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String cmdLine) {
        int space = cmdLine.indexOf(' ');
        if (space == -1) {
            List<String> labels = new ArrayList<>();
            for (String label : knownCommands.keySet()) {
                // No permission test and no leading slash on the labels, unlike Bukkit.
                if (label.startsWith(cmdLine.toLowerCase())) {
                    labels.add(label);
                }
            }
            Collections.sort(labels);
            return labels;
        }
        String label = cmdLine.substring(0, space);
        Command target = getCommand(label);
        return target == null ? null : target.tabComplete(sender, label, cmdLine.substring(space + 1).split(" ", -1));
    }

    @Override
    public synchronized Command getCommand(String name) {
        return knownCommands.get(name.toLowerCase());
    }

    public Map<String, Command> getKnownCommands() {
        return knownCommands;
    }
}
