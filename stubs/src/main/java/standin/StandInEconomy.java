// Stand-in for Vault with the economy plugin behind it: balances in memory, eco give and balance.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import net.milkbowl.vault.economy.EconomyResponse.ResponseType;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInEconomy extends JavaPlugin implements Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, this, this, ServicePriority.Normal);
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balances.getOrDefault(player.getUniqueId(), 0.0);
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount < 0 || getBalance(player) < amount) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, amount < 0 ? "不能扣除负数金额" : "余额不足");
        }
        return new EconomyResponse(amount, balances.merge(player.getUniqueId(), -amount, Double::sum), ResponseType.SUCCESS, null);
    }

    @Override
    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        if (amount < 0) {
            return new EconomyResponse(0, getBalance(player), ResponseType.FAILURE, "不能存入负数金额");
        }
        return new EconomyResponse(amount, balances.merge(player.getUniqueId(), amount, Double::sum), ResponseType.SUCCESS, null);
    }

    /** {@code eco give <player> <amount>} (op or console) and {@code balance <player>}. */
    @Override
    @SuppressWarnings("deprecation")
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        boolean give = command.getName().equals("eco");
        if (args.length != (give ? 3 : 1) || give && !args[0].equalsIgnoreCase("give")) {
            return false;
        }
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[give ? 1 : 0]);
        if (give) {
            if (!sender.hasPermission("economy.admin")) {
                sender.sendMessage("你没有权限。");
                return true;
            }
            try {
                EconomyResponse r = depositPlayer(target, Double.parseDouble(args[2]));
                if (!r.transactionSuccess()) {
                    sender.sendMessage(r.errorMessage);
                    return true;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        sender.sendMessage(String.format("%s 的余额: %.2f", target.getName(), getBalance(target)));
        return true;
    }
}
