/*
 * Routes each /yupay invocation to one handler chosen by its first argument, and offers tab
 * completions that follow the same argument layout. onCommand lowercases args[0], strips it off
 * with Arrays.copyOfRange and passes the rest to a handle method. That method checks permissions,
 * parses its own arguments and replies through the plugin's message manager, using message keys
 * followed by name/value placeholder pairs. Payment, ranking, totals and history come from the
 * payment DAO; ban and unban use the banned-player DAO in an asynchronous task; convert reads
 * balances off the main thread and then moves money on it. The plugin reference is the only field,
 * so nothing is kept between calls.
 */
package org.draridex.yupay.commands;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.draridex.yupay.Yupay;
import org.draridex.yupay.utils.SoundUtils;

/**
 * 统一的YuPay命令处理器
 * 处理/yupay主命令和所有子命令
 */
public class YupayCommand implements CommandExecutor, TabCompleter {

    /**
     * Every handler reaches configuration, DAOs, economy hooks, logger and message manager through
     * this reference, and it is also the owner passed to the Bukkit scheduler for async and sync
     * tasks.
     */
    private final Yupay plugin;

    public YupayCommand(Yupay plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path, including unknown subcommands, because every handler returns
     * true; Bukkit therefore never prints the plugin.yml usage text, and errors are reported
     * through messages instead.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String label, String[] args) {
        // A bare /yupay shows the help list, filtered by the sender's permissions.
        if (args.length == 0) {
            sendHelp(sender, label);
            return true;
        }

        // Only the subcommand is matched case-insensitively; the remaining arguments are passed on
        // unchanged, so player names reach ban, convert and history exactly as typed.
        String subCommand = args[0].toLowerCase();
        // copyOfRange with from equal to length yields an empty array, so each handler sees
        // args.length == 0 when nothing followed the subcommand; /yupay pay 10 wechat gives
        // subArgs [10, wechat].
        String[] subArgs = Arrays.copyOfRange(args, 1, args.length);

        switch (subCommand) {
            case "pay":
                return handlePay(sender, subArgs, label);
            case "top":
                return handleTop(sender, subArgs, label);
            case "total":
                return handleTotal(sender, subArgs, label);
            case "history":
                return handleHistory(sender, subArgs, label);
            case "reload":
                return handleReload(sender, subArgs, label);
            case "set":
                return handleSet(sender, subArgs, label);
            case "ban":
                return handleBan(sender, subArgs, label);
            case "unban":
                return handleUnban(sender, subArgs, label);
            case "convert":
                return handleConvert(sender, subArgs, label);
            // help and any unrecognised word both end in the help list.
            case "help":
            default:
                sendHelp(sender, label);
                return true;
        }
    }

    /**
     * 处理充值命令
     */
    private boolean handlePay(CommandSender sender, String[] args, String label) {
        // The permission is checked before the player-only check, so a console without the node
        // gets no-permission rather than player-only.
        if (!sender.hasPermission("yupay.command.pay")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return true;
        }

        if (!(sender instanceof Player)) {
            plugin.getMessageManager().sendRawMessage(sender, "player-only");
            return true;
        }

        // The first argument must be the amount; the pay method and output mode after it are
        // optional.
        if (args.length == 0) {
            plugin.getMessageManager().sendMessage(sender, "usage-error", "command", label + " pay");
            return true;
        }

        Player player = (Player) sender;
        String payMethod = null;
        // Starting values for when the optional arguments are absent: a null payMethod is handed
        // to processPayment as is, and the output mode starts from the plugin default.
        String outputMode = plugin.getDefaultOutputMode();

        double amount;
        try {
            // Text that is not a number jumps to the catch block below and gets the same
            // invalid-amount reply as an out-of-range value.
            amount = Double.parseDouble(args[0]);
            
            // 校验金额范围
            if (amount < 0.01 || amount > 99999.00) {
                plugin.getMessageManager().sendMessage(sender, "invalid-amount");
                return true;
            }

            // 智能识别参数：如果第二个参数是可用的支付方式，则是 payMethod，否则是 outputMode
            if (args.length >= 2) {
                if (plugin.getAvailablePayMethods().contains(args[1].toLowerCase())) {
                    payMethod = args[1].toLowerCase();
                } else {
                    outputMode = args[1].toLowerCase();
                }
            }

            // 如果有第三个参数，则第二个是 payMethod，第三个是 outputMode
            if (args.length >= 3) {
                payMethod = args[1].toLowerCase();
                outputMode = args[2].toLowerCase();
            }

        } catch (NumberFormatException e) {
            plugin.getMessageManager().sendMessage(sender, "invalid-amount");
            return true;
        }

        // 处理充值请求
        plugin.processPayment(player, amount, payMethod, sender, outputMode);
        return true;
    }

    /**
     * 处理排行榜命令
     */
    private boolean handleTop(CommandSender sender, String[] args, String label) {
        if (!sender.hasPermission("yupay.command.top")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return true;
        }

        // Asks for at most ten rows. Each map is read by the keys name and amount, and amount is
        // cast to Double, so any other type there would throw ClassCastException.
        List<Map<String, Object>> topPlayers = plugin.getPaymentDAO().getTopPlayersByUUID(10);

        // The header and footer are sent even when the list is empty, framing the top-empty line.
        plugin.getMessageManager().sendRawMessage(sender, "top-header");
        
        if (topPlayers.isEmpty()) {
            plugin.getMessageManager().sendRawMessage(sender, "top-empty");
        } else {
            // Rank is the list position plus one, so the DAO's order decides the ranking; amounts
            // print with two decimals, so 1234.5 shows as 1234.50.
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

    /**
     * 处理累计充值命令
     */
    private boolean handleTotal(CommandSender sender, String[] args, String label) {
        if (!sender.hasPermission("yupay.command.total")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return true;
        }

        // Branches on argument count: none is the caller's own total, one is a player name or the
        // keyword all, and more gets the usage message.
        if (args.length == 0) {
            // 查询自己
            if (!(sender instanceof Player)) {
                plugin.getMessageManager().sendRawMessage(sender, "player-only");
                return true;
            }
            Player player = (Player) sender;
            // The lookup is keyed by the caller's UUID in string form, the same key format the
            // other payment DAO lookups here take.
            double total = plugin.getPaymentDAO().getTotalAmountByUUID(player.getUniqueId().toString());
            plugin.getMessageManager().sendMessage(sender, "total-self", 
                "amount", String.format("%.2f", total));
        } else if (args.length == 1) {
            String target = args[0];
            
            // all is matched case-insensitively and also needs yupay.admin, so a player whose name
            // is all cannot be looked up by name here.
            if (target.equalsIgnoreCase("all")) {
                // 查询全服总额
                if (!sender.hasPermission("yupay.admin")) {
                    plugin.getMessageManager().sendMessage(sender, "no-permission");
                    return true;
                }
                double totalAll = plugin.getPaymentDAO().getTotalAmountAll();
                plugin.getMessageManager().sendMessage(sender, "total-all",
                    "amount", String.format("%.2f", totalAll));
            } else {
                // 查询指定玩家
                String uuid = plugin.getPaymentDAO().resolveUUIDFromPlayerName(target);
                if (uuid == null) {
                    plugin.getMessageManager().sendMessage(sender, "total-not-found");
                    return true;
                }
                
                double total = plugin.getPaymentDAO().getTotalAmountByUUID(uuid);
                // A resolved player whose total is zero or less gets the same not-found reply as
                // an unknown name, so another player's total never shows as 0.00.
                if (total > 0) {
                    plugin.getMessageManager().sendMessage(sender, "total-other",
                        "player", target,
                        "amount", String.format("%.2f", total));
                } else {
                    plugin.getMessageManager().sendMessage(sender, "total-not-found");
                }
            }
        } else {
            plugin.getMessageManager().sendMessage(sender, "total-usage", "command", label + " total");
        }

        return true;
    }

    /**
     * 处理充值历史命令
     */
    private boolean handleHistory(CommandSender sender, String[] args, String label) {
        // Defaults to page 1 of the caller's own history.
        int page = 1;
        String targetPlayer = null;

        // 解析参数
        if (args.length >= 1) {
            // A numeric first argument is a page number for the caller. Anything else is taken as
            // a player name, which needs yupay.admin; that permission is checked before any
            // lookup.
            try {
                page = Integer.parseInt(args[0]);
            } catch (NumberFormatException e) {
                // 可能是玩家名
                if (!sender.hasPermission("yupay.admin")) {
                    plugin.getMessageManager().sendMessage(sender, "no-permission");
                    return true;
                }
                targetPlayer = args[0];
                if (args.length >= 2) {
                    try {
                        // An unparseable second argument is ignored and page stays 1, so /yupay
                        // history Steve abc shows page 1 of Steve's history.
                        page = Integer.parseInt(args[1]);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }

        // 确定查询目标
        if (targetPlayer == null) {
            // 查询自己
            if (!(sender instanceof Player)) {
                plugin.getMessageManager().sendRawMessage(sender, "player-only");
                return true;
            }
            if (!sender.hasPermission("yupay.command.history")) {
                plugin.getMessageManager().sendMessage(sender, "no-permission");
                return true;
            }
            
            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();
            showHistory(sender, uuid, player.getName(), page, label);
        } else {
            // 管理员查询他人
            if (!sender.hasPermission("yupay.admin")) {
                plugin.getMessageManager().sendMessage(sender, "no-permission");
                return true;
            }
            String uuid = plugin.getPaymentDAO().resolveUUIDFromPlayerName(targetPlayer);
            // A name the DAO cannot resolve reuses the total-not-found message key.
            if (uuid == null) {
                plugin.getMessageManager().sendRawMessage(sender, "total-not-found");
                return true;
            }
            // The header shows the name as typed, not a name looked up from storage.
            showHistory(sender, uuid, targetPlayer, page, label);
        }

        return true;
    }

    /**
     * 处理重载命令
     */
    private boolean handleReload(CommandSender sender, String[] args, String label) {
        if (!sender.hasPermission("yupay.reload")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return true;
        }

        // reloadAllConfigurations reports the outcome as a boolean. A sound plays only after a
        // successful reload and only for players, since the cast to Player needs one.
        if (plugin.reloadAllConfigurations()) {
            plugin.getMessageManager().sendMessage(sender, "reload-success");
            if (sender instanceof Player) {
                // The sound is chosen by its name string through SoundUtils, with volume and pitch
                // both 1.0.
                SoundUtils.playSound((Player) sender, "ORB_PICKUP", 1.0f, 1.0f);
            }
        } else {
            plugin.getMessageManager().sendMessage(sender, "reload-failed");
        }

        return true;
    }

    /**
     * 处理封禁命令
     */
    private boolean handleBan(CommandSender sender, String[] args, String label) {
        if (!sender.hasPermission("yupay.ban")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return true;
        }

        if (args.length < 1) {
            plugin.getMessageManager().sendRawMessage(sender, "ban-usage");
            return true;
        }

        String targetName = args[0];
        // All words after the name are joined with single spaces into the reason, so ban Steve
        // spam in chat gives the reason spam in chat; with no extra words the reason is null.
        String reason = args.length >= 2 ? String.join(" ", Arrays.copyOfRange(args, 1, args.length)) : null;

        // Bukkit.getOfflinePlayer(String) returns an object for any name, so the
        // hasPlayedBefore/isOnline test is what turns away names that never joined the server.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getMessageManager().sendRawMessage(sender, "player-not-found");
            return true;
        }

        // Captured as a final String so the lambda below can use it.
        final String uuid = target.getUniqueId().toString();

        // The database check and write run off the main server thread: the command returns at
        // once, and the reply is sent when the task finishes. The already-banned test and the ban
        // are two separate DAO calls in the same task.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            if (plugin.getBannedPlayerDAO().isBanned(uuid)) {
                plugin.getMessageManager().sendRawMessage(sender, "player-already-banned");
                return;
            }

            plugin.getBannedPlayerDAO().banPlayer(uuid, reason);
            plugin.getMessageManager().sendRawMessage(sender, "ban-success",
                "player", targetName);
        });
        
        return true;
    }

    /**
     * 处理解封命令
     */
    private boolean handleUnban(CommandSender sender, String[] args, String label) {
        // Uses the same permission node as ban, so one node grants both.
        if (!sender.hasPermission("yupay.ban")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return true;
        }

        if (args.length < 1) {
            plugin.getMessageManager().sendRawMessage(sender, "unban-usage");
            return true;
        }

        String targetName = args[0];
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getMessageManager().sendRawMessage(sender, "player-not-found");
            return true;
        }

        final String uuid = target.getUniqueId().toString();

        // Mirrors the ban task: the not-banned test comes first, so unbanPlayer is only called for
        // a UUID the DAO reports as banned.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            if (!plugin.getBannedPlayerDAO().isBanned(uuid)) {
                plugin.getMessageManager().sendRawMessage(sender, "player-not-banned");
                return;
            }

            plugin.getBannedPlayerDAO().unbanPlayer(uuid);
            plugin.getMessageManager().sendRawMessage(sender, "unban-success",
                "player", targetName);
        });
        
        return true;
    }

    /**
     * 处理货币转换命令
     */
    private boolean handleConvert(CommandSender sender, String[] args, String label) {
        // Either yupay.convert or yupay.admin is enough.
        if (!sender.hasPermission("yupay.convert") && !sender.hasPermission("yupay.admin")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return true;
        }

        // Needs the four arguments in this order: player, source type, target type, amount; extra
        // arguments are ignored.
        if (args.length < 4) {
            plugin.getMessageManager().sendRawMessage(sender, "convert-usage");
            return true;
        }

        String targetName = args[0];
        String fromType = args[1].toLowerCase();
        String toType = args[2].toLowerCase();

        double amount;
        try {
            // The amount is checked before the types, so a bad amount is reported even when the
            // types are wrong too.
            amount = Double.parseDouble(args[3]);
            // Zero and negative amounts, and points that are not whole, are sent through the same
            // catch block as text that fails to parse.
            if (amount <= 0 || (fromType.equals("points") && amount != Math.floor(amount))) {
                // For example, 2.5 with source points ends up here, while 2.5 with source vault is
                // allowed.
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            plugin.getMessageManager().sendRawMessage(sender, "convert-invalid-amount");
            return true;
        }

        // Only the literal words vault and points are accepted after lowercasing; the set
        // command's economy-type uses playerpoints instead.
        if (!fromType.equals("vault") && !fromType.equals("points")) {
            plugin.getMessageManager().sendRawMessage(sender, "convert-invalid-from");
            return true;
        }

        if (!toType.equals("vault") && !toType.equals("points")) {
            plugin.getMessageManager().sendRawMessage(sender, "convert-invalid-to");
            return true;
        }

        // Same-type pairs are refused before any player lookup or economy access.
        if (fromType.equals(toType)) {
            plugin.getMessageManager().sendRawMessage(sender, "convert-same-type");
            return true;
        }

        // As with ban, getOfflinePlayer returns an object for any name, so only this check turns
        // away names that never joined.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        if (!target.hasPlayedBefore() && !target.isOnline()) {
            plugin.getMessageManager().sendRawMessage(sender, "player-not-found");
            return true;
        }

        Economy vault = plugin.getVaultEconomy();
        PlayerPointsAPI points = plugin.getPlayerPointsAPI();
        
        // Every conversion withdraws from one economy and deposits into the other, so both hooks
        // must be present.
        if (vault == null || points == null) {
            plugin.getMessageManager().sendRawMessage(sender, "convert-economy-unavailable");
            return true;
        }

        // The balance read and the rate maths run asynchronously; the withdraw and deposit are
        // scheduled back onto the main thread by runTask below.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            double sourceBalance;
            if (fromType.equals("vault")) {
                sourceBalance = vault.getBalance(target);
            } else {
                sourceBalance = points.look(target.getUniqueId());
            }

            // The 0.0001 tolerance lets a balance just under the amount pass: a balance of 9.99995
            // passes for an amount of 10, because the limit is 9.9999.
            if (sourceBalance < amount - 0.0001) {
                plugin.getMessageManager().sendRawMessage(sender, "convert-insufficient",
                    "type", fromType,
                    "balance", String.format("%.2f", sourceBalance));
                return;
            }

            double targetAmount;
            // Only vault to points uses the vault rate; any other pair reaching this line is
            // points to vault, since same-type pairs were already refused.
            if (fromType.equals("vault") && toType.equals("points")) {
                double rate = plugin.getVaultToPointsRate();
                targetAmount = amount * rate;
            } else {
                double rate = plugin.getPointsToVaultRate();
                targetAmount = amount * rate;
            }

            // Points are rounded to a whole number and vault money to cents. With a rate of 100,
            // 1.234 vault becomes 123.4, which rounds to 123 points. With a rate of 0.125, 3
            // points become 0.375, then 37.5 cents, which Math.round takes to 38, giving 0.38.
            if (toType.equals("points")) {
                targetAmount = Math.round(targetAmount);
            } else {
                targetAmount = Math.round(targetAmount * 100.0) / 100.0;
            }

            // Copied into a final local because targetAmount is reassigned above, and a lambda can
            // only capture effectively final variables.
            final double finalTargetAmount = targetAmount;
            
            // The economy writes run on the main thread. Whether the conversion counts as a
            // success depends on the withdraw result, not on the balance check done earlier.
            Bukkit.getScheduler().runTask(plugin, () -> {
                boolean success = false;
                try {
                    // The deposit happens only when the withdraw went through.
                    if (fromType.equals("vault")) {
                        success = vault.withdrawPlayer(target, amount).transactionSuccess();
                    } else {
                        // The cast to int drops no fraction here, because a points amount was
                        // required to be whole.
                        success = points.take(target.getUniqueId(), (int) amount);
                    }

                    if (success && toType.equals("vault")) {
                        vault.depositPlayer(target, finalTargetAmount);
                    } else if (success) {
                        // finalTargetAmount was already rounded to a whole number for points, so
                        // this cast drops nothing.
                        points.give(target.getUniqueId(), (int) finalTargetAmount);
                    }
                } catch (Exception e) {
                    // Any exception is logged as a warning with only its message, and the reply
                    // below still runs using the current value of success.
                    plugin.getLogger().warning("货币转换失败: " + e.getMessage());
                }

                // Both amounts are shown with two decimals, so 123 points appear as 123.00.
                if (success) {
                    plugin.getMessageManager().sendRawMessage(sender, "convert-success",
                        "player", target.getName(),
                        "fromAmount", String.format("%.2f", amount),
                        "fromType", fromType,
                        "toAmount", String.format("%.2f", finalTargetAmount),
                        "toType", toType);
                } else {
                    plugin.getMessageManager().sendRawMessage(sender, "convert-failed");
                }
            });
        });
        
        return true;
    }

    /**
     * 处理配置命令
     */
    private boolean handleSet(CommandSender sender, String[] args, String label) {
        if (!sender.hasPermission("yupay.admin")) {
            plugin.getMessageManager().sendMessage(sender, "no-permission");
            return true;
        }

        // Needs an option and a value. The option is lowercased but the value is compared
        // case-sensitively, so Wechat is rejected.
        if (args.length < 2) {
            plugin.getMessageManager().sendRawMessage(sender, "set-usage");
            return true;
        }

        String option = args[0].toLowerCase();
        String value = args[1];

        // The in-memory configuration is edited in the switch below and then written to this file
        // in the plugin's data folder.
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        FileConfiguration config = plugin.getConfig();

        // 更新配置
        switch (option) {
            case "default-method":
                // Only wechat or alipay can be stored; this fixed pair is checked separately from
                // the getAvailablePayMethods list that pay uses.
                if (!value.equals("wechat") && !value.equals("alipay")) {
                    plugin.getMessageManager().sendRawMessage(sender, "set-invalid-method");
                    return true;
                }
                config.set("pay.default-method", value);
                break;

            case "economy-type":
                // The value must be exactly vault or playerpoints, the economy type names this
                // option stores.
                if (!value.equals("vault") && !value.equals("playerpoints")) {
                    plugin.getMessageManager().sendRawMessage(sender, "set-invalid-economy");
                    return true;
                }
                config.set("economy.type", value);
                break;

            case "rate":
                try {
                    // Any positive double is accepted, for example 0.5 or 100; zero and negative
                    // values are refused before anything is written.
                    double rate = Double.parseDouble(value);
                    if (rate <= 0) {
                        plugin.getMessageManager().sendRawMessage(sender, "set-invalid-rate");
                        return true;
                    }
                    config.set("economy.rate", rate);
                } catch (NumberFormatException e) {
                    plugin.getMessageManager().sendRawMessage(sender, "set-invalid-number");
                    return true;
                }
                break;

            // Unknown options return before the configuration is saved.
            default:
                plugin.getMessageManager().sendRawMessage(sender, "set-unknown-option");
                return true;
        }

        // 保存配置
        try {
            // The order matters: the edited configuration is written to disk first, reloadConfig
            // then reads it back into the plugin, and reloadAllConfigurations applies it.
            // set-success is sent when none of these calls throws.
            config.save(configFile);
            plugin.reloadConfig();
            plugin.reloadAllConfigurations();
            plugin.getMessageManager().sendRawMessage(sender, "set-success",
                "option", option,
                "value", value);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "保存配置文件失败", e);
            plugin.getMessageManager().sendRawMessage(sender, "set-failed");
        }

        return true;
    }

    /**
     * 显示充值历史
     */
    private void showHistory(CommandSender sender, String uuid, String displayName, int page, String label) {
        // Ten records per page: page 3 starts at offset 20, and its lines are numbered 21 to 30.
        int limit = 10;
        int offset = (page - 1) * limit;

        List<Map<String, Object>> records = plugin.getPaymentDAO().getPlayerHistoryByUUID(uuid, limit, offset);
        // The count is a separate query used only for the page total; 25 records give ceil(2.5) =
        // 3 pages.
        int total = plugin.getPaymentDAO().getPlayerHistoryCountByUUID(uuid);
        int totalPages = (int) Math.ceil((double) total / limit);

        // A page past the end also returns no records and shows history-empty instead of the
        // header.
        if (records.isEmpty()) {
            plugin.getMessageManager().sendRawMessage(sender, "history-empty");
            return;
        }

        // The own-history header is picked by an exact name match with the sender, which the self
        // path always satisfies; an admin who types their own name with the exact case also gets
        // it.
        if (sender instanceof Player && displayName.equals(((Player) sender).getName())) {
            plugin.getMessageManager().sendRawMessage(sender, "history-header");
        } else {
            plugin.getMessageManager().sendRawMessage(sender, "history-admin-header",
                "player", displayName);
        }

        // Formatted with the JVM's default time zone; each timestamp is read as epoch milliseconds
        // by new Date(long).
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        for (int i = 0; i < records.size(); i++) {
            Map<String, Object> record = records.get(i);
            // Each record must hold order_id as String, amount as Double, status as String and
            // timestamp as Long; other types would throw ClassCastException.
            String orderId = (String) record.get("order_id");
            double amount = (Double) record.get("amount");
            String status = (String) record.get("status");
            long timestamp = (Long) record.get("timestamp");
            String timeStr = sdf.format(new Date(timestamp));
            
            // Any status other than exactly SUCCESS is shown with the pending label.
            String statusDisplay = status.equals("SUCCESS") ?
                plugin.getMessageManager().getMessage("status-success") :
                plugin.getMessageManager().getMessage("status-pending");
            
            plugin.getMessageManager().sendRawMessage(sender, "history-line",
                "index", String.valueOf(offset + i + 1),
                "order_id", orderId,
                "amount", String.format("%.2f", amount),
                "status", statusDisplay,
                "time", timeStr);
        }

        plugin.getMessageManager().sendRawMessage(sender, "history-footer");
        // Shows the requested page against the computed page total, for example page 2 of 3.
        plugin.getMessageManager().sendRawMessage(sender, "history-page-info",
            "page", String.valueOf(page),
            "total_pages", String.valueOf(totalPages));
    }

    /**
     * 发送帮助信息
     */
    private void sendHelp(CommandSender sender, String label) {
        // Each line appears only when the sender holds the permission its handler checks. The pay,
        // top and total lines show the commands registered as yupaypay, yupaytop and yupaytotal,
        // while the other lines show yupay.
        plugin.getMessageManager().sendRawMessage(sender, "help-header");

        if (sender.hasPermission("yupay.command.pay")) {
            String cmdDisplay = getCommandDisplay("yupaypay");
            plugin.getMessageManager().sendRawMessage(sender, "help-line-pay",
                "command", cmdDisplay);
        }

        if (sender.hasPermission("yupay.command.top")) {
            String cmdDisplay = getCommandDisplay("yupaytop");
            plugin.getMessageManager().sendRawMessage(sender, "help-line-paytop",
                "command", cmdDisplay);
        }

        if (sender.hasPermission("yupay.command.total")) {
            String cmdDisplay = getCommandDisplay("yupaytotal");
            plugin.getMessageManager().sendRawMessage(sender, "help-line-paytotal",
                "command", cmdDisplay);
        }

        if (sender.hasPermission("yupay.command.history")) {
            String cmdDisplay = getCommandDisplay("yupay");
            plugin.getMessageManager().sendRawMessage(sender, "help-line-history",
                "command", cmdDisplay);
        }

        if (sender.hasPermission("yupay.reload")) {
            String cmdDisplay = getCommandDisplay("yupay");
            plugin.getMessageManager().sendRawMessage(sender, "help-line-yupay-reload",
                "command", cmdDisplay);
        }

        if (sender.hasPermission("yupay.admin")) {
            String cmdDisplay = getCommandDisplay("yupay");
            plugin.getMessageManager().sendRawMessage(sender, "help-line-set",
                "command", cmdDisplay);
        }

        // ban and unban share one permission node and are shown with the same command name.
        if (sender.hasPermission("yupay.ban")) {
            String cmdDisplay = getCommandDisplay("yupay");
            plugin.getMessageManager().sendRawMessage(sender, "help-line-ban",
                "command", cmdDisplay);
            plugin.getMessageManager().sendRawMessage(sender, "help-line-unban",
                "command", cmdDisplay);
        }

        if (sender.hasPermission("yupay.admin") || sender.hasPermission("yupay.convert")) {
            String cmdDisplay = getCommandDisplay("yupay");
            plugin.getMessageManager().sendRawMessage(sender, "help-line-convert",
                "command", cmdDisplay);
        }

        plugin.getMessageManager().sendRawMessage(sender, "help-footer");
    }
    
    /**
     * Shows a command by its first alias when it has one, otherwise by the given name. A command
     * not registered to this plugin also falls back to the name; a command yupaypay with aliases
     * [pay, p] shows as pay.
     */
    private String getCommandDisplay(String mainCommand) {
        PluginCommand cmd = plugin.getCommand(mainCommand);
        if (cmd == null) {
            return mainCommand;
        }
        List<String> aliases = cmd.getAliases();
        if (aliases == null || aliases.isEmpty()) {
            return mainCommand;
        }
        return aliases.get(0);
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd, @NotNull String alias, @NotNull String[] args) {
        // args.length counts the subcommand, so args.length == 2 means the first argument after
        // it. The list for that position is returned as built, and it is empty rather than null
        // when nothing matches.
        List<String> completions = new ArrayList<>();

        // Subcommands are offered under the same permission checks that help uses; help itself is
        // always offered.
        if (args.length == 1) {
            // 子命令补全
            List<String> subCommands = new ArrayList<>();
            if (sender.hasPermission("yupay.command.pay")) subCommands.add("pay");
            if (sender.hasPermission("yupay.command.top")) subCommands.add("top");
            if (sender.hasPermission("yupay.command.total")) subCommands.add("total");
            if (sender.hasPermission("yupay.command.history")) subCommands.add("history");
            if (sender.hasPermission("yupay.reload")) subCommands.add("reload");
            if (sender.hasPermission("yupay.admin")) subCommands.add("set");
            if (sender.hasPermission("yupay.admin") || sender.hasPermission("yupay.convert")) subCommands.add("convert");
            if (sender.hasPermission("yupay.ban")) {
                subCommands.add("ban");
                subCommands.add("unban");
            }
            subCommands.add("help");
            
            completions.addAll(subCommands);
            
        } else if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if ("convert".equals(sub)) {
                // /yupay convert <玩家名> ...
                for (Player p : Bukkit.getOnlinePlayers()) {
                    completions.add(p.getName());
                }
            } else if ("ban".equals(sub) || "unban".equals(sub)) {
                // /yupay ban/unban <玩家名>
                for (Player p : Bukkit.getOnlinePlayers()) {
                    completions.add(p.getName());
                }
            } else if ("pay".equals(sub)) {
                // /yupay pay <金额>
                completions.add("10");
                completions.add("20");
                completions.add("50");
                completions.add("100");
                completions.add("200");
                completions.add("500");
            } else if ("total".equals(sub)) {
                // /yupay total <玩家名或all>
                for (Player p : Bukkit.getOnlinePlayers()) {
                    completions.add(p.getName());
                }
                // all is offered only to admins, matching the check in handleTotal.
                if (sender.hasPermission("yupay.admin")) {
                    completions.add("all");
                }
            } else if ("history".equals(sub)) {
                // /yupay history <页码或玩家名>
                if (sender.hasPermission("yupay.admin")) {
                    // 管理员可以补全玩家名
                    for (Player p : Bukkit.getOnlinePlayers()) {
                        completions.add(p.getName());
                    }
                } else {
                    // 普通用户显示页码
                    for (int i = 1; i <= 10; i++) {
                        completions.add(String.valueOf(i));
                    }
                }
            } else if ("set".equals(sub)) {
                // /yupay set <option>
                completions.add("default-method");
                completions.add("economy-type");
                completions.add("rate");
            }
            
        } else if (args.length == 3) {
            String sub = args[0].toLowerCase();
            if ("convert".equals(sub)) {
                // /yupay convert <玩家名> <from>
                completions.add("vault");
                completions.add("points");
            } else if ("set".equals(sub)) {
                // /yupay set <option> <value>
                String option = args[1].toLowerCase();
                if ("default-method".equals(option)) {
                    completions.add("wechat");
                    completions.add("alipay");
                } else if ("economy-type".equals(option)) {
                    completions.add("vault");
                    completions.add("playerpoints");
                } else if ("rate".equals(option)) {
                    completions.add("100.0");
                    completions.add("50.0");
                    completions.add("200.0");
                }
            } else if ("history".equals(sub)) {
                // /yupay history <玩家名> <页码>
                if (sender.hasPermission("yupay.admin")) {
                    for (int i = 1; i <= 10; i++) {
                        completions.add(String.valueOf(i));
                    }
                }
            } else if ("pay".equals(sub)) {
                // 第二参数：可能是 payMethod 或 outputMode
                completions.addAll(plugin.getAvailablePayMethods());
                completions.add("text");
                completions.add("link");
                completions.add("map");
            }
            
        } else if (args.length == 4) {
            String sub = args[0].toLowerCase();
            if ("convert".equals(sub)) {
                // /yupay convert <玩家名> <from> <to>
                String from = args[2].toLowerCase();
                if (from.equals("vault")) {
                    completions.add("points");
                } else if (from.equals("points")) {
                    completions.add("vault");
                }
            } else if ("pay".equals(sub)) {
                // 第三参数：outputMode
                completions.add("text");
                completions.add("link");
                completions.add("map");
            }
        } else if (args.length == 5) {
            // Sample amounts for the fifth position; all three are whole numbers, so they also
            // pass the whole-number rule for points.
            if ("convert".equals(args[0].toLowerCase())) {
                // /yupay convert <玩家名> <from> <to> <amount>，提供示例金额
                completions.add("10");
                completions.add("100");
                completions.add("1000");
            }
        }

        return completions;
    }
}
