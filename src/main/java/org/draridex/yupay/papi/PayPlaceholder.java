/*
 * Exposes sponsorship data to PlaceholderAPI under the yupay prefix, answering each request from
 * the plugin's payment DAO and config. onRequest lowercases the parameter and first tries the
 * parameterised and limit templates by prefix or exact match. It then tries the fixed names in a
 * switch, and passes anything else starting with top to handleTopPlaceholder. Every request runs
 * fresh DAO queries, and nothing is cached between calls. Unknown names yield null, and any
 * exception is logged and turned into an empty string.
 */
package org.draridex.yupay.papi;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;
import org.draridex.yupay.Yupay;

/**
 * Yupay PlaceholderAPI 变量扩展
 * 提供自定义变量：
 * 玩家基础数据:
 * %yupay_total% - 玩家总赞助金额
 * %yupay_total_all% - 全服总赞助金额
 * %yupay_rank% - 玩家赞助排名
 * 玩家时间相关:
 * %yupay_recent_day% - 玩家最近一天赞助金额
 * %yupay_recent_week% - 玩家最近一周赞助金额
 * %yupay_recent_month% - 玩家最近一月赞助金额
 * %yupay_has_paid_in_<time>% - 玩家时间内是否赞助(返回true/false)
 * %yupay_recent_amount_gt_<time>_<amount>% - 玩家时间内赞助金额是否大于指定金额
 * 支付方式相关:
 * %yupay_pay_methods_count% - 已启用支付方式总数量
 * %yupay_pay_methods_list% - 已启用支付方式列表(用逗号分隔)
 * 全服排名榜:
 * %yupay_top1_name% ~ %yupay_top10_name% - 排行榜1-10的玩家名字
 * %yupay_top1_amount% ~ %yupay_top10_amount% - 排行榜1-10的赞助金额
 * 限额相关:
 * %yupay_is_limited% - 玩家是否达到赞助额度上限(返回true/false)
 * %yupay_daily_remaining% - 玩家距离每日上限可赞助的金额
 */
public class PayPlaceholder extends PlaceholderExpansion {

    /**
     * Supplies the DAO, the daily limit, the pay method list, the messages and the logger that
     * every lookup uses.
     */
    private final Yupay plugin;

    public PayPlaceholder(Yupay plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "yupay";
    }

    @Override
    public @NotNull String getAuthor() {
        return "PluginDev";
    }

    @Override
    public @NotNull String getVersion() {
        // Reports the version declared in the plugin's own description.
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public List<String> getPlaceholders() {
        // This is only a listing for PlaceholderAPI; onRequest does its own matching and never
        // reads this list.
        return Arrays.asList(
                // 玩家基础数据
                "total",
                "total_all",
                "rank",
                // 最近时间赞助金额
                "recent_day",
                "recent_week",
                "recent_month",
                // 时间内是否赞助
                "has_paid_in_<time>",
                // 时间内赞助金额是否大于指定金额
                "recent_amount_gt_<time>_<amount>",
                // 支付方式相关
                "pay_methods_count",
                "pay_methods_list",
                // 排行榜
                "top1_name", "top1_amount",
                "top2_name", "top2_amount",
                "top3_name", "top3_amount",
                "top4_name", "top4_amount",
                "top5_name", "top5_amount",
                "top6_name", "top6_amount",
                "top7_name", "top7_amount",
                "top8_name", "top8_amount",
                "top9_name", "top9_amount",
                "top10_name", "top10_amount",
                // 赞助额度限制
                "is_limited",
                "daily_remaining"
        );
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Returns an empty string rather than null, so a placeholder requested without a player
        // renders blank.
        if (player == null) {
            return "";
        }

        try {
            // Matching ignores case because every comparison below uses this lowered copy; a time
            // segment that is not a plain long makes parseLong throw, and the catch then returns
            // an empty string.
            String lowerParams = params.toLowerCase();
            String uuid = player.getUniqueId().toString();

            // 处理带参数的时间模板
            if (lowerParams.startsWith("has_paid_in_")) {
                String timeStr = lowerParams.substring("has_paid_in_".length());
                // The window is in milliseconds, the same unit the fixed recent_* cases pass, so
                // has_paid_in_3600000 asks whether anything was paid in the last hour.
                long time = Long.parseLong(timeStr);
                double recent = plugin.getPaymentDAO().getRecentAmountByUUID(uuid, time);
                return recent > 0 ? "true" : "false";
            } else if (lowerParams.startsWith("recent_amount_gt_")) {
                String remaining = lowerParams.substring("recent_amount_gt_".length());
                // Splitting on the last underscore makes the amount the final segment:
                // recent_amount_gt_86400000_50 gives time 86400000 and threshold 50, and is true
                // only when strictly more than 50 was paid in that day.
                int lastUnderscore = remaining.lastIndexOf('_');
                if (lastUnderscore == -1) return "";

                String timeStr = remaining.substring(0, lastUnderscore);
                String amountStr = remaining.substring(lastUnderscore + 1);
                long time = Long.parseLong(timeStr);
                double threshold = Double.parseDouble(amountStr);
                double recent = plugin.getPaymentDAO().getRecentAmountByUUID(uuid, time);
                return recent > threshold ? "true" : "false";
            } else if (lowerParams.equals("pay_methods_count")) {
                return String.valueOf(plugin.getAvailablePayMethods().size());
            } else if (lowerParams.equals("pay_methods_list")) {
                return String.join(", ", plugin.getAvailablePayMethods());
            } else if (lowerParams.equals("is_limited")) {
                double maxDaily = plugin.getMaxDailyAmount();
                // A non-positive configured maximum means there is no daily cap, so nobody counts
                // as limited.
                if (maxDaily <= 0) return "false";
                double dailyTotal = plugin.getPaymentDAO().getDailyTotalByUUID(uuid);
                return dailyTotal >= maxDaily ? "true" : "false";
            } else if (lowerParams.equals("daily_remaining")) {
                double maxDaily = plugin.getMaxDailyAmount();
                // With no cap there is nothing to count down from, so the literal 0 is returned
                // without formatting.
                if (maxDaily <= 0) return "0";
                double dailyTotal = plugin.getPaymentDAO().getDailyTotalByUUID(uuid);
                double remaining = maxDaily - dailyTotal;
                // Clamps overspending: a cap of 500 with 620 paid today gives -120, which is shown
                // as 0.00.
                if (remaining < 0) remaining = 0;
                return formatAmount(remaining);
            }

            // 处理固定模板
            switch (lowerParams) {
                case "total":
                    return formatAmount(plugin.getPaymentDAO().getTotalAmountByUUID(uuid));

                case "total_all":
                    return formatAmount(plugin.getPaymentDAO().getTotalAmountAll());

                case "rank":
                    return getPlayerRank(player);

                case "recent_day":
                    // 24*60*60*1000 is 86400000 ms; the week and month cases scale this by 7 and
                    // 30.
                    return formatAmount(plugin.getPaymentDAO().getRecentAmountByUUID(uuid, 24 * 60 * 60 * 1000L)); // 24小时

                case "recent_week":
                    return formatAmount(plugin.getPaymentDAO().getRecentAmountByUUID(uuid, 7 * 24 * 60 * 60 * 1000L)); // 7天

                case "recent_month":
                    return formatAmount(plugin.getPaymentDAO().getRecentAmountByUUID(uuid, 30 * 24 * 60 * 60 * 1000L)); // 30天

                default:
                    // 处理排行榜
                    if (lowerParams.startsWith("top")) {
                        return handleTopPlaceholder(lowerParams);
                    }
                    // Null tells PlaceholderAPI that this expansion does not handle the
                    // placeholder.
                    return null;
            }
        } catch (Exception e) {
            // Any failure, from a bad number in the parameter to a DAO error, is logged and
            // rendered as an empty string.
            plugin.getLogger().warning(plugin.getMessageManager().getLogMessage("log-papi-error", "error", e.getMessage()));
            return "";
        }
    }

    /**
     * 处理排行榜占位符
     */
    private String handleTopPlaceholder(String params) {
        try {
            // 格式: top1_name, top1_amount
            String[] parts = params.split("_");
            // Only top<n>_<type> with exactly one underscore qualifies; top3_name splits into top3
            // and name.
            if (parts.length != 2) return null;

            // Strips the three-letter top prefix; top_name leaves an empty string, which parseInt
            // rejects and the catch maps to null.
            String numberPart = parts[0].substring(3);
            int rank = Integer.parseInt(numberPart);
            // Ranks outside 1 to 10 are treated as unknown placeholders, because the board lookups
            // fetch only ten rows.
            if (rank < 1 || rank > 10) return null;

            String type = parts[1];
            if ("name".equals(type)) {
                return getTopPlayerName(rank);
            } else if ("amount".equals(type)) {
                return getTopPlayerAmount(rank);
            }
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return null;
        }
        return null;
    }

    /**
     * 获取玩家赞助排名
     */
    private String getPlayerRank(OfflinePlayer player) {
        // The rank is the 1-based position among the top 100, matched by player name rather than
        // UUID; anyone outside those 100 gets the papi-not-ranked message.
        List<Map<String, Object>> topList = plugin.getPaymentDAO().getTopPlayersByUUID(100);
        for (int i = 0; i < topList.size(); i++) {
            Map<String, Object> data = topList.get(i);
            if (data.get("name").equals(player.getName())) {
                return String.valueOf(i + 1);
            }
        }
        return plugin.getMessageManager().getMessage("papi-not-ranked");
    }

    /**
     * 获取排行榜指定位置的玩家名
     */
    private String getTopPlayerName(int rank) {
        // Refetches the ten-row board on every call; a rank beyond the rows returned, such as rank
        // 8 on a server with five sponsors, gives the papi-no-player message.
        List<Map<String, Object>> topList = plugin.getPaymentDAO().getTopPlayersByUUID(10);
        if (rank <= topList.size()) {
            return (String) topList.get(rank - 1).get("name");
        }
        return plugin.getMessageManager().getMessage("papi-no-player");
    }

    /**
     * 获取排行榜指定位置的赞助金额
     */
    private String getTopPlayerAmount(int rank) {
        List<Map<String, Object>> topList = plugin.getPaymentDAO().getTopPlayersByUUID(10);
        if (rank <= topList.size()) {
            // The amount entry is cast to a boxed Double; a missing row renders as 0.00 instead of
            // a message.
            double amount = (Double) topList.get(rank - 1).get("amount");
            return formatAmount(amount);
        }
        return "0.00";
    }

    /**
     * 格式化金额
     */
    private String formatAmount(double amount) {
        // Formats with two decimal places, so 12.5 becomes 12.50.
        return String.format("%.2f", amount);
    }
}
