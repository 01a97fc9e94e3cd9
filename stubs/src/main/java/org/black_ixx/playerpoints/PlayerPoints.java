// Stand-in for the PlayerPoints plugin: its API and the commands points give|look <player> [n].
package org.black_ixx.playerpoints;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerPoints extends JavaPlugin {
    private final PlayerPointsAPI api = new PlayerPointsAPI(this);

    public PlayerPointsAPI getAPI() {
        return api;
    }

    /** {@code points give <player> <n>} (op or console) and {@code points look <player>}. */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean give = args.length == 3 && args[0].equalsIgnoreCase("give");
        if (!give && (args.length != 2 || !args[0].equalsIgnoreCase("look"))) {
            return false;
        }
        if (give && !sender.hasPermission("playerpoints.give")) {
            sender.sendMessage("你没有权限。");
            return true;
        }
        UUID id = Bukkit.getOfflinePlayer(args[1]).getUniqueId();
        try {
            if (give && !api.give(id, Integer.parseInt(args[2]))) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        sender.sendMessage(args[1] + " 的点券: " + api.look(id));
        return true;
    }
}
