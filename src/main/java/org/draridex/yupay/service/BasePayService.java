/*
 * Settles a paid order for a payment provider subclass. It marks the order complete, reads it
 * back, and credits the player through the Vault or PlayerPoints economy named in the config, then
 * runs the configured reward commands. handleSuccessfulPayment drives the flow. It calls the
 * single-payment, cumulative-total and recent-window trigger checks in that order, then the
 * on-success commands. Each command runner fills in placeholders on an async task and hands each
 * resulting command back to the main thread for console dispatch, about 100 ms apart. Subclasses
 * supply the order creation and shutdown that PayService declares.
 */
package org.draridex.yupay.service;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.utils.MessageManager;
import org.draridex.yupay.utils.SoundUtils;

public abstract class BasePayService implements PayService {
    protected final Yupay plugin;
    protected final MessageManager messageManager;
    /**
     * Returned by getName and fixed at construction.
     */
    protected final String payMethodName;

    public BasePayService(Yupay plugin, String payMethodName) {
        this.plugin = plugin;
        // Taken once here, so the plugin's message manager must already exist when a service is
        // constructed.
        this.messageManager = plugin.getMessageManager();
        this.payMethodName = payMethodName;
    }

    @Override
    public String getName() {
        return payMethodName;
    }

    // 处理支付成功的通用逻辑
    protected void handleSuccessfulPayment(String orderId, double amount) {
        // The order is marked complete before it is read back, so it stays complete even if a
        // later step fails. Any Exception thrown below is caught and logged at the end, so it
        // never reaches the caller.
        try {
            // 更新订单状态
            plugin.getPaymentDAO().completePayment(orderId);

            // 获取订单信息
            Map<String, Object> paymentInfo = plugin.getPaymentDAO().getPaymentByOrderId(orderId);
            // A missing order returns here after it was already completed, so nothing is credited
            // and no triggers run.
            if (paymentInfo == null) {
                plugin.getLogger().warning(messageManager.getLogMessage("payment-not-found"));
                return;
            }

            String playerUUID = (String) paymentInfo.get("uuid");
            String playerName = (String) paymentInfo.get("name");
            // The stored amount must be a Double, because any other numeric type throws
            // ClassCastException here; the outer catch logs it.
            double orderAmount = (double) paymentInfo.get("amount");

            // UUID.fromString throws on a null or malformed string, which ends processing through
            // the outer catch.
            UUID uuid = UUID.fromString(playerUUID);
            // The player is null when offline. Both economies credit by UUID, so an offline
            // player is credited too; only the messages below need the player online.
            Player player = Bukkit.getPlayer(uuid);

            // 根据配置的经济类型处理
            boolean economySuccess = false;
            // Points are the amount times the exchange rate for both economies; for example, 6.00
            // at rate 10 gives 60.0.
            double pointsEarned = 0;
            String economyType = plugin.getEconomyType();
            double rate = plugin.getExchangeRate();

            // 不管什么类型都是直接乘以系数
            pointsEarned = orderAmount * rate;

            // The economy name must match exactly. Any other value, or an economy that is not
            // available, leaves economySuccess false, so nobody is credited and the total, recent
            // and on-success commands are skipped.
            if (economyType.equals("vault")) {
                if (plugin.getVaultEconomy() != null) {
                    plugin.getVaultEconomy().depositPlayer(Bukkit.getOfflinePlayer(uuid), pointsEarned);
                    economySuccess = true;
                }
            } else if (economyType.equals("playerpoints")) {
                PlayerPointsAPI ppAPI = plugin.getPlayerPointsAPI();
                if (ppAPI != null) {
                    // PlayerPoints takes an int, so the points are truncated: 6.5 at rate 3 gives
                    // 19.5, which credits 19 here, while Vault would deposit 19.5.
                    ppAPI.give(uuid, (int) pointsEarned);
                    economySuccess = true;
                }
            }

            // 检查单笔金额触发记录
            checkSingleAmountTriggers(playerUUID, playerName, orderAmount, pointsEarned);

            // 检查并执行总量达成的命令
            if (economySuccess && playerName != null && playerUUID != null) {
                // The single-amount check above runs even when crediting failed, but this check
                // and the recent one need a successful credit and a known name and UUID.
                checkTotalAchievedTriggers(playerUUID, playerName);
            }

            // 检查短期内达成触发命令
            if (economySuccess && playerName != null && playerUUID != null) {
                // This check looks up the payment history by player name, while the total check
                // uses the UUID.
                checkRecentAchievedTriggers(playerUUID, playerName);
            }

            // The player message and the success log line both need the player online, so an
            // offline completion produces neither.
            if (player != null && player.isOnline()) {
                if (economySuccess) {
                    // The message shows the points truncated to an int, the same value
                    // PlayerPoints credits.
                    messageManager.sendMessage(player, "pay-success", "points", (int) pointsEarned);
                    // 播放升级音效
                    SoundUtils.playSound(player, "LEVEL_UP", 1.0f, 1.0f);
                } else {
                    messageManager.sendRawMessage(player, "economy-not-ready");
                }

                plugin.getLogger().info(messageManager.getLogMessage("log-payment-success",
                        "player", playerName,
                        "points", pointsEarned));
            }

            // 执行自定义命令
            if (economySuccess && playerName != null) {
                // The generic on-success commands run last and need only a successful credit and a
                // name.
                executeCustomCommands(playerName, orderAmount, pointsEarned);
            }

        } catch (Exception e) {
            // Logged at SEVERE with the stack trace.
            plugin.getLogger().log(Level.SEVERE, messageManager.getLogMessage("payment-process-error"), e);
        }
    }

    /**
     * Runs every tier whose amount is at or below this payment, not only the highest. With tiers
     * 10, 50 and 100, a payment of 60 runs the 10 and 50 tiers, in that order.
     */
    protected void checkSingleAmountTriggers(String playerUUID, String playerName, double orderAmount, double pointsEarned) {
        List<Map<?, ?>> singleConfigs = plugin.getConfig().getMapList("commands.on-single-achieved");

        // 按照金额从小到大排序，确保奖励从低到高触发
        singleConfigs.sort((a, b) -> {
            // An entry with a missing or unparsable amount compares as equal to any other entry
            // instead of failing the sort.
            try {
                double amountA = Double.parseDouble(a.get("amount").toString());
                double amountB = Double.parseDouble(b.get("amount").toString());
                return Double.compare(amountA, amountB);
            } catch (Exception e) {
                return 0;
            }
        });

        for (Map<?, ?> config : singleConfigs) {
            try {
                // A missing or unparsable amount throws here. The catch below logs it and skips
                // only this entry; the loop goes on to the next.
                double requiredAmount = Double.parseDouble(config.get("amount").toString());

                // 检查这次支付是否达到此等级要求
                if (orderAmount >= requiredAmount) {
                    // An unchecked cast, so a value that is not a list throws ClassCastException
                    // and the entry is skipped through the catch.
                    List<String> commands = (List<String>) config.get("commands");

                    if (commands != null && !commands.isEmpty()) {
                        // 执行对应的命令
                        executeSingleAchievedCommands(playerName, orderAmount, requiredAmount, pointsEarned, commands);
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("处理单笔金额触发配置时出错: " + e.getMessage());
            }
        }
    }

    // 检查并执行总量达成的命令
    protected void checkTotalAchievedTriggers(String playerUUID, String playerName) {
        // 获取玩家总充值金额
        double totalAmount = plugin.getPaymentDAO().getTotalAmountByUUID(playerUUID);

        // 获取所有总量达成配置
        List<Map<?, ?>> totalConfigs = plugin.getConfig().getMapList("commands.on-total-achieved");

        // The player's total is read once before the loop and compared with every tier. Each tier
        // that is reached and not yet recorded runs once.
        for (Map<?, ?> config : totalConfigs) {
            try {
                double requiredTotal = Double.parseDouble(config.get("total").toString());

                // 检查总量是否达到要求
                if (totalAmount >= requiredTotal) {
                    // 检查是否已经执行过这个等级的命令
                    int levelKey = (int) requiredTotal;
                    // A tier is keyed by its threshold truncated to an int, so thresholds of 99.5
                    // and 99.9 share key 99. Once that key is recorded, every tier with the same
                    // whole part is treated as already run.
                    boolean hasExecuted = plugin.getTotalLevelsDAO().hasTotalLevelExecuted(playerUUID, levelKey);

                    if (!hasExecuted) {
                        // 获取命令列表
                        List<String> commands = (List<String>) config.get("commands");

                        // The tier is recorded only when it has commands, and only after they are
                        // queued. A reached tier with an empty command list is never recorded and
                        // is checked again on each payment.
                        if (commands != null && !commands.isEmpty()) {
                            // 执行命令
                            executeTotalAchievedCommands(playerName, requiredTotal, commands);

                            // 标记此等级已执行
                            plugin.getTotalLevelsDAO().checkAndRecordTotalLevel(playerUUID, levelKey);
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("处理累计赞助触发配置时出错: " + e.getMessage());
            }
        }
    }

    /**
     * Recent tiers record nothing, so each payment made while the window total stays at or above a
     * tier runs that tier again. With a tier of 100, a window total of 120 runs it, and a later
     * payment of 5 that brings the total to 125 runs it again.
     */
    protected void checkRecentAchievedTriggers(String playerUUID, String playerName) {
        List<Map<?, ?>> recentConfigs = plugin.getConfig().getMapList("commands.on-recent-achieved");

        for (Map<?, ?> config : recentConfigs) {
            try {
                // time is passed to the DAO unchanged; the {timerange} placeholder treats it as
                // milliseconds.
                long timeRange = Long.parseLong(config.get("time").toString());
                double requiredTotal = Double.parseDouble(config.get("total").toString());

                // 统计这段时间内的充值总额
                double recentAmount = plugin.getPaymentDAO().getRecentAmountByPlayer(
                        playerName, timeRange);

                // 检查是否达到此等级要求
                if (recentAmount >= requiredTotal) {
                    List<String> commands = (List<String>) config.get("commands");

                    if (commands != null && !commands.isEmpty()) {
                        // 执行对应的命令
                        executeRecentAchievedCommands(playerName, recentAmount,
                                requiredTotal, timeRange, commands);
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("处理近期赞助触发配置时出错: " + e.getMessage());
            }
        }
    }

    /**
     * Fills in the placeholders: {amount} with two decimals, {required} as a plain double such as
     * 50.0, and {points} truncated to an int.
     */
    protected void executeSingleAchievedCommands(String playerName, double orderAmount, double requiredAmount, double pointsEarned, List<String> commands) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for (String cmd : commands) {
                try {
                    // 替换命令中的变量
                    cmd = cmd.replace("{player}", playerName)
                            .replace("{amount}", String.format("%.2f", orderAmount))
                            .replace("{required}", String.valueOf(requiredAmount))
                            .replace("{points}", String.valueOf((int) pointsEarned));

                    // The lambda needs an effectively final copy, because cmd is reassigned above.
                    final String finalCmd = cmd;
                    // The command is dispatched on the main server thread, since Bukkit expects
                    // commands to be dispatched there. The substitution and the pause happen on
                    // the async task.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
                    });

                    // The pause blocks only the async worker, so commands are queued in list order
                    // about 100 ms apart without stalling the server.
                    Thread.sleep(100);
                } catch (Exception e) {
                    // The logged command is the substituted text if substitution finished before
                    // the failure, otherwise the raw template.
                    plugin.getLogger().warning(messageManager.getLogMessage("custom-command-failed",
                            "command", cmd));
                }
            }
        });
    }

    // 执行累计赞助触发命令
    protected void executeTotalAchievedCommands(String playerName, double requiredTotal,
                                                List<String> commands) {
        // {total} is replaced with the tier threshold, such as 100.0, not with the player's actual
        // total.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for (String cmd : commands) {
                try {
                    // 替换命令中的变量
                    cmd = cmd.replace("{player}", playerName)
                            .replace("{total}", String.valueOf(requiredTotal));

                    final String finalCmd = cmd;
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
                    });

                    Thread.sleep(100);
                } catch (Exception e) {
                    plugin.getLogger().warning(messageManager.getLogMessage("custom-command-failed",
                            "command", cmd));
                }
            }
        });
    }

    // 执行近期赞助达成命令
    protected void executeRecentAchievedCommands(String playerName, double recentAmount,
                                                 double requiredTotal, long timeRange,
                                                 List<String> commands) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for (String cmd : commands) {
                try {
                    // 替换命令中的变量
                    cmd = cmd.replace("{player}", playerName)
                            .replace("{recent}", String.format("%.2f", recentAmount))
                            .replace("{required}", String.valueOf(requiredTotal))
                            .replace("{timerange}", String.valueOf(timeRange / 3600000) + "小时"); // 转换为小时

                    final String finalCmd = cmd;
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
                    });

                    Thread.sleep(100);
                } catch (Exception e) {
                    plugin.getLogger().warning(messageManager.getLogMessage("custom-command-failed",
                            "command", cmd));
                }
            }
        });
    }

    // 执行自定义命令
    protected void executeCustomCommands(String playerName, double amount, double points) {
        // {amount} here uses String.valueOf, so 6 prints as 6.0, while single-amount commands
        // print 6.00.
        List<String> commands = plugin.getConfig().getStringList("commands.on-success");

        // Returns early so no async task is scheduled when there are no commands.
        if (commands.isEmpty()) {
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            for (String cmd : commands) {
                try {
                    // 替换命令中的变量
                    cmd = cmd.replace("{player}", playerName)
                            .replace("{amount}", String.valueOf(amount))
                            .replace("{points}", String.valueOf((int) points));

                    final String finalCmd = cmd;
                    // 在主线程中执行命令
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
                    });

                    // 避免命令执行过快
                    Thread.sleep(100);
                } catch (Exception e) {
                    plugin.getLogger().warning(messageManager.getLogMessage("custom-command-failed",
                            "command", cmd));
                }
            }
        });
    }
}
