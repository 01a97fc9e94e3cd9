/*
 * Handles a player's pay command. It checks the permission, that the sender is a player and that
 * an amount is given, then parses and range-checks the amount. It sorts the optional words into a
 * payment method and an output mode and hands everything to the plugin's processPayment. Each
 * failed check sends one message and stops.
 */
package org.draridex.yupay.commands;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.draridex.yupay.Yupay;

/**
 * /yupaypay <amount> [method or mode] [mode]: the checks of /yupay pay, then the payment.
 */
public class PayCommand implements CommandExecutor {

    private final Yupay plugin;

    public PayCommand(Yupay plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String[] args) {
        if (!sender.hasPermission("yupay.command.pay")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return true;
        }
        if (!(sender instanceof Player)) {
            plugin.getMessageManager().sendRawMessage(sender, "player-only");
            return true;
        }
        if (args.length == 0) {
            // The label is the alias actually typed, so the usage text names it.
            plugin.getMessageManager().sendMessage(sender, "usage-error", "command", label);
            return true;
        }

        double amount;
        try {
            amount = Double.parseDouble(args[0]);
        } catch (NumberFormatException e) {
            plugin.getMessageManager().sendMessage(sender, "invalid-amount");
            return true;
        }
        // Both bounds are inclusive: "0.01" and "99999" pass, while "0.009" or "100000" give
        // invalid-amount.
        if (amount < 0.01 || amount > 99999.00) {
            plugin.getMessageManager().sendMessage(sender, "invalid-amount");
            return true;
        }

        // 两个参数时：是可用支付方式则为 payMethod，否则为 outputMode
        String payMethod = null;
        String outputMode = plugin.getDefaultOutputMode();
        // With three or more words, the second is taken as the method without checking it against
        // the available methods, and any words after the third are ignored.
        if (args.length >= 3) {
            payMethod = args[1].toLowerCase();
            outputMode = args[2].toLowerCase();
        } else if (args.length == 2) {
            if (plugin.getAvailablePayMethods().contains(args[1].toLowerCase())) {
                payMethod = args[1].toLowerCase();
            } else {
                outputMode = args[1].toLowerCase();
            }
        }

        // The sender is passed twice: as the paying player and as the receiver of the replies.
        plugin.processPayment((Player) sender, amount, payMethod, sender, outputMode);
        return true;
    }
}
