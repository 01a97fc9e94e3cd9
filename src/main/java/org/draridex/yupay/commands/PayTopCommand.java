/*
 * Handles the top-payers command. It fetches up to ten ranked rows from the payment DAO and sends
 * one formatted line per row between a header and a footer. Each row map must hold a String under
 * "name" and a Double under "amount".
 */
package org.draridex.yupay.commands;

import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;
import org.draridex.yupay.Yupay;

public class PayTopCommand implements CommandExecutor {

    private final Yupay plugin;

    public PayTopCommand(Yupay plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String[] args) {

        List<Map<String, Object>> topPlayers = plugin.getPaymentDAO().getTopPlayersByUUID(10);

        // The header and footer are sent even when no rows come back, so the empty case still
        // shows a framed "top-empty" line.
        plugin.getMessageManager().sendRawMessage(sender, "top-header");

        if (topPlayers.isEmpty()) {
            plugin.getMessageManager().sendRawMessage(sender, "top-empty");
        } else {
            // Rank is the list position plus one, so the DAO's ordering decides who is first. An
            // amount of 12.5 prints as "12.50".
            for (int i = 0; i < topPlayers.size(); i++) {
                Map<String, Object> playerData = topPlayers.get(i);
                String playerName = (String) playerData.get("name");
                double totalAmount = (Double) playerData.get("amount");

                plugin.getMessageManager().sendRawMessage(sender, "top-format",
                    "rank", String.valueOf(i + 1),
                    "player", playerName,
                    "amount", String.format("%.2f", totalAmount));
            }
        }

        plugin.getMessageManager().sendRawMessage(sender, "top-footer");

        return true;
    }
}
