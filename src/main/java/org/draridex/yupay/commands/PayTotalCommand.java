/*
 * Reports payment totals. With no argument it gives the sender's own total, with "all" the sum
 * over every payer, and with a name that player's total. For a name, the UUID comes from online
 * players first and stored payment data second. Tab completion offers online names and, for
 * admins, "all".
 */
package org.draridex.yupay.commands;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.draridex.yupay.Yupay;

public class PayTotalCommand implements CommandExecutor, TabCompleter {

    private final Yupay plugin;

    public PayTotalCommand(Yupay plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String[] args) {
        if (args.length == 0) {
            // With no argument the form only works for a player sender.
            if (!(sender instanceof Player)) {
                plugin.getMessageManager().sendRawMessage(sender, "player-only");
                return true;
            }
            Player player = (Player) sender;
            double total = plugin.getPaymentDAO().getTotalAmountByUUID(player.getUniqueId().toString());

            plugin.getMessageManager().sendMessage(sender, "total-self",
                "amount", String.format("%.2f", total));
        } else if (args.length == 1) {
            final String target = args[0];

            // "all" is matched case-insensitively before any player lookup, so an argument spelled
            // "ALL" is always read as the global total.
            if (target.equalsIgnoreCase("all")) {
                double totalAll = plugin.getPaymentDAO().getTotalAmountAll();

                plugin.getMessageManager().sendMessage(sender, "total-all",
                    "amount", String.format("%.2f", totalAll));
                return true;
            }

            Player targetPlayer = Bukkit.getPlayerExact(target);
            final String uuid;

            // An exact-name match among online players avoids a query. Otherwise the DAO maps the
            // name to a UUID from stored data, and null means no known player.
            if (targetPlayer != null) {
                uuid = targetPlayer.getUniqueId().toString();
            } else {
                uuid = plugin.getPaymentDAO().resolveUUIDFromPlayerName(target);
            }

            if (uuid != null) {
                double total = plugin.getPaymentDAO().getTotalAmountByUUID(uuid);

                // A resolved player whose total is zero or less gets the same not-found message as
                // an unknown name.
                if (total > 0) {
                    plugin.getMessageManager().sendMessage(sender, "total-other",
                        "player", target,
                        "amount", String.format("%.2f", total));
                } else {
                    plugin.getMessageManager().sendMessage(sender, "total-not-found");
                }
            } else {
                plugin.getMessageManager().sendMessage(sender, "total-not-found");
            }
        } else {
            // Two or more arguments land here. The label is passed so the usage text shows
            // whichever alias was typed.
            plugin.getMessageManager().sendMessage(sender, "total-usage",
                "command", label);
        }
        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String alias, @NotNull String[] args) {
        List<String> completions = new ArrayList<>();

        // Only the first argument is completed; later positions get an empty list, not null.
        if (args.length == 1) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                completions.add(player.getName());
            }

            // "all" is suggested only to senders holding yupay.admin.
            if (sender.hasPermission("yupay.admin")) {
                completions.add("all");
            }
        }

        return completions;
    }
}
