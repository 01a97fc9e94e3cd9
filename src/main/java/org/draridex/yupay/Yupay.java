/*
 * Main Bukkit plugin class: it loads the config and message files, connects the database and
 * builds its DAOs, hooks the Vault and PlayerPoints economies, starts the payment service manager,
 * and registers commands with aliases taken from the config. Other code reaches the shared state
 * through the static instance and the getters; the config-backed getters read the live config on
 * each call, so a reload changes them at once. processPayment checks a request on the calling
 * thread, then creates the order off the main thread. It returns to the main thread to show the QR
 * code as text, as a map item or as a clickable link.
 */
package org.draridex.yupay;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.TextComponent;
import net.milkbowl.vault.economy.Economy;

import org.black_ixx.playerpoints.PlayerPoints;
import org.black_ixx.playerpoints.PlayerPointsAPI;
import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.draridex.yupay.commands.PayCommand;
import org.draridex.yupay.commands.PayTopCommand;
import org.draridex.yupay.commands.PayTotalCommand;
import org.draridex.yupay.commands.YupayCommand;
import org.draridex.yupay.database.BannedPlayerDAO;
import org.draridex.yupay.database.DatabaseManager;
import org.draridex.yupay.database.PaymentDAO;
import org.draridex.yupay.database.TotalLevelsDAO;
import org.bstats.bukkit.Metrics;
import org.draridex.yupay.papi.PayPlaceholder;
import org.draridex.yupay.service.PayServiceManager;
import org.draridex.yupay.utils.ConfigUpdater;
import org.draridex.yupay.utils.MessageManager;
import org.draridex.yupay.utils.QRCodeMapManager;
import org.draridex.yupay.utils.QRCodeUtils;
import org.draridex.yupay.utils.SoundUtils;

public final class Yupay extends JavaPlugin {

    // 配置文件版本常量
    private static final int CONFIG_VERSION = 4;
    /**
     * Each is passed to ConfigUpdater.smartUpdate as the expected value of the "config-version" or
     * "messages-version" key for its file.
     */
    private static final int MESSAGES_VERSION = 4;

    /**
     * Assigned at the very start of onEnable, so getInstance returns null only before the plugin
     * is enabled.
     */
    private static Yupay instance;
    /**
     * These stay null if onEnable returns early: a database failure leaves every one of them
     * unset, and a payment service failure leaves payServiceManager holding an object whose init
     * threw.
     */
    private DatabaseManager database;
    private PaymentDAO paymentDAO;
    private TotalLevelsDAO totalLevelsDAO;
    private BannedPlayerDAO bannedPlayerDAO;
    private PayServiceManager payServiceManager;

    // 经济系统相关
    private Economy vaultEconomy = null;
    private PlayerPointsAPI playerPointsAPI = null;
    /**
     * Lower-cased value of economy.type, defaulting to "vault"; reloadAllConfigurations compares
     * against it to decide whether to re-hook an economy.
     */
    private String economyType;

    // 消息管理相关
    private MessageManager messageManager;
    private FileConfiguration messagesConfig;
    /**
     * reloadAllConfigurations rereads this same File and does not resolve messages-file again, so
     * the resolved path is kept between reloads.
     */
    private File messagesFile;

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();

        // 初始化消息系统
        messagesFile = new File(getDataFolder(), getConfig().getString("messages-file", "messages.yml"));
        if (!messagesFile.exists()) {
            saveResource("messages.yml", false);
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
        // MessageManager is built before the config update because smartUpdate takes it as an
        // argument.
        messageManager = new MessageManager(this, messagesConfig);

        // 使用智能更新配置方法
        File configFile = new File(getDataFolder(), "config.yml");
        // When smartUpdate reports a rewrite, the config is reloaded and the messages file is
        // resolved again, because messages-file may now name a different file.
        boolean configUpdated = ConfigUpdater.smartUpdate(this, configFile, "config.yml", "config-version", CONFIG_VERSION, messageManager);
        if (configUpdated) {
            reloadConfig(); // 重新加载配置
            // 重新初始化消息管理器
            String messagesFileName = getConfig().getString("messages-file", "messages.yml");
            messagesFile = new File(getDataFolder(), messagesFileName);
            messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
            messageManager = new MessageManager(this, messagesConfig);
        }

        // 智能更新消息文件
        boolean messagesUpdated = ConfigUpdater.smartUpdate(this, messagesFile, "messages.yml", "messages-version", MESSAGES_VERSION, messageManager);
        if (messagesUpdated) {
            messagesConfig = YamlConfiguration.loadConfiguration(messagesFile); // 重新加载消息配置
            messageManager = new MessageManager(this, messagesConfig); // 重新初始化消息管理器
        }

        // bStats
        int pluginId = 30320; // bStats ID
        new Metrics(this, pluginId);

        // 创建密钥文件夹
        new File(getDataFolder(), "pems").mkdirs();
        new File(getDataFolder(), "certs").mkdirs();

        // 注册PAPI扩展
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The placeholder expansion is registered only when PlaceholderAPI is loaded.
            new PayPlaceholder(this).register();
            getLogger().info(messageManager.getLogMessage("papi-enabled"));
        }

        // 初始化数据库
        try {
            // Any failure here disables the plugin and returns, so economies, payment services,
            // sounds and commands are never set up; onDisable copes with that through its null
            // checks.
            database = new DatabaseManager(this);
            database.connect();
            paymentDAO = new PaymentDAO(this, database);
            totalLevelsDAO = new TotalLevelsDAO(this, database);
            bannedPlayerDAO = new BannedPlayerDAO(this, database);
            getLogger().info("数据库连接成功");
        } catch (Exception e) {
            getLogger().severe("数据库连接失败: " + e.getMessage());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 初始化经济系统
        setupVaultEconomy();
        setupPlayerPoints();
        economyType = getConfig().getString("economy.type", "vault").toLowerCase();

        // 初始化支付服务管理器
        try {
            payServiceManager = new PayServiceManager(this);
            payServiceManager.init();
            getLogger().info("支付服务管理器初始化成功");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "支付服务管理器初始化失败", e);
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 初始化声音系统
        SoundUtils.init(this);

        // 注册指令
        registerCommands();

        getLogger().info(messageManager.getLogMessage("plugin-enabled", "type", economyType));
    }

    @Override
    public void onDisable() {
        // The null checks cover a startup that stopped early; messageManager is set before any
        // early return, so the final log line can use it.
        if (database != null) {
            database.close();
            getLogger().info("数据库连接已关闭");
        }
        if (payServiceManager != null) {
            payServiceManager.stopAll();
        }
        getLogger().info(messageManager.getLogMessage("plugin-disabled"));
    }

    /**
     * getStringList yields an empty list for a missing key, which keeps the aliases declared in
     * plugin.yml; an error is logged and does not stop the plugin.
     */
    private void registerCommands() {
        try {
            // 读取配置文件中的命令别名
            List<String> payAliases = getConfig().getStringList("commands.yupaypay");
            List<String> paytopAliases = getConfig().getStringList("commands.yupaytop");
            List<String> paytotalAliases = getConfig().getStringList("commands.yupaytotal");
            List<String> yupayAliases = getConfig().getStringList("commands.yupay");

            // 注册主命令和别名
            registerCommandWithAliases("yupaypay", new PayCommand(this), payAliases);
            registerCommandWithAliases("yupaytop", new PayTopCommand(this), paytopAliases);
            registerCommandWithAliases("yupaytotal", new PayTotalCommand(this), paytotalAliases);
            registerCommandWithAliases("yupay", new YupayCommand(this), yupayAliases); // 注册yupay命令

            getLogger().info("命令注册完成，自定义别名已应用");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "注册命令时发生错误", e);
        }
    }

    /**
     * Binds the executor to the plugin.yml command, and also the tab completer when the executor
     * implements TabCompleter. A non-empty config list replaces the aliases, so commands.yupaypay:
     * [pay, zf] makes /pay and /zf work. The command is then re-registered in the server's command
     * map so the new aliases take effect.
     */
    private void registerCommandWithAliases(String mainCommand, CommandExecutor executor, List<String> configAliases) {
        PluginCommand cmd = getCommand(mainCommand);
        if (cmd == null) {
            getLogger().warning("命令 '" + mainCommand + "' 未在 plugin.yml 中定义！");
            return;
        }

        // 设置命令执行器
        cmd.setExecutor(executor);
        if (executor instanceof TabCompleter) {
            cmd.setTabCompleter((TabCompleter) executor);
        }

        // 设置别名
        if (configAliases != null && !configAliases.isEmpty()) {
            cmd.setAliases(configAliases);
            getLogger().info("命令 '" + mainCommand + "' 应用自定义别名: " + configAliases);
        } else {
            getLogger().info("命令 '" + mainCommand + "' 无配置别名，保留默认别名: " + cmd.getAliases());
        }

        // 重新注册命令（确保别名生效）
        try {
            // Reads the private commandMap field from the server's runtime class through
            // reflection; if that fails, the error is logged, but the executor and aliases set
            // above stay in place.
            Field commandMapField = Bukkit.getServer().getClass().getDeclaredField("commandMap");
            commandMapField.setAccessible(true);
            SimpleCommandMap commandMap = (SimpleCommandMap) commandMapField.get(Bukkit.getServer());

            // 先注销旧命令（避免冲突）
            Command oldCmd = commandMap.getCommand(mainCommand);
            if (oldCmd != null) {
                oldCmd.unregister(commandMap);
            }

            // 重新注册命令
            commandMap.register(getDescription().getName(), cmd);
            getLogger().info("命令 '" + configAliases + "' 已重新注册到命令映射");
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "无法重新注册命令: " + configAliases, e);
        }
    }

    /**
     * Reloads in order: config, messages, economy, payment services, commands. Returns false on
     * the first exception, and the steps finished before it stay applied.
     */
    public boolean reloadAllConfigurations() {
        try {
            reloadConfig();
            messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
            messageManager = new MessageManager(this, messagesConfig);

            // 重新初始化经济系统
            String newEconomyType = getConfig().getString("economy.type", "vault").toLowerCase();
            // The economy is re-hooked only when the type changes; a type other than vault or
            // playerpoints is stored without hooking anything.
            if (!newEconomyType.equals(economyType)) {
                economyType = newEconomyType;
                if (economyType.equals("vault")) {
                    setupVaultEconomy();
                } else if (economyType.equals("playerpoints")) {
                    setupPlayerPoints();
                }
                getLogger().info(messageManager.getLogMessage("economy-updated", "type", economyType));
            }

            // 重新初始化支付服务
            if (payServiceManager != null) {
                // The old services are stopped before a new manager is built and initialised, so
                // both sets never run at the same time.
                payServiceManager.stopAll();
                payServiceManager = new PayServiceManager(this);
                payServiceManager.init();
            }

            // 重新注册指令以应用新的别名配置
            registerCommands();

            getLogger().info(messageManager.getLogMessage("config-reloaded"));
            return true;
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, messageManager.getLogMessage("log-reload-error"), e);
            return false;
        }
    }

    /**
     * If Vault is present but no Economy provider is registered, the previous vaultEconomy value
     * is left unchanged.
     */
    private void setupVaultEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            vaultEconomy = null;
            return;
        }
        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp != null) {
            vaultEconomy = rsp.getProvider();
        }
    }

    /**
     * When the plugin is present its API replaces the field; when it is absent the field is
     * cleared to null.
     */
    private void setupPlayerPoints() {
        if (getServer().getPluginManager().getPlugin("PlayerPoints") == null) {
            playerPointsAPI = null;
            return;
        }
        PlayerPoints playerPoints = (PlayerPoints) getServer().getPluginManager().getPlugin("PlayerPoints");
        if (playerPoints != null) {
            playerPointsAPI = playerPoints.getAPI();
        }
    }

    // Getter方法
    public static Yupay getInstance() {
        return instance;
    }

    public DatabaseManager getTheDatabase() {
        return database;
    }

    public PaymentDAO getPaymentDAO() {
        return paymentDAO;
    }

    public TotalLevelsDAO getTotalLevelsDAO() {
        return totalLevelsDAO;
    }

    public BannedPlayerDAO getBannedPlayerDAO() {
        return bannedPlayerDAO;
    }

    public PayServiceManager getPayServiceManager() {
        return payServiceManager;
    }

    public Economy getVaultEconomy() {
        return vaultEconomy;
    }

    public PlayerPointsAPI getPlayerPointsAPI() {
        return playerPointsAPI;
    }

    public String getEconomyType() {
        return economyType;
    }

    public double getExchangeRate() {
        return getConfig().getDouble("economy.rate", 100.0);
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public FileConfiguration getMessagesConfig() {
        return messagesConfig;
    }

    public double getMinAmount() {
        return getConfig().getDouble("pay.min-amount", 0.01);
    }

    /**
     * The default of -1 means no limit, because processPayment enforces a maximum only when it is
     * greater than zero; the same holds for the daily maximum.
     */
    public double getMaxAmount() {
        return getConfig().getDouble("pay.max-amount", -1);
    }

    public double getMaxDailyAmount() {
        return getConfig().getDouble("pay.max-daily-amount", -1);
    }

    public double getVaultToPointsRate() {
        return getConfig().getDouble("conversion-rates.vault-to-points", 100.0);
    }

    public double getPointsToVaultRate() {
        return getConfig().getDouble("conversion-rates.points-to-vault", 0.01);
    }

    public String getDefaultOutputMode() {
        return getConfig().getString("qrcode.default-output-mode", "link");
    }

    /**
     * The ban, minimum, maximum, daily-limit and pay-method checks run in that order on the
     * calling thread, including the synchronous DAO lookups. Each failed check messages the sender
     * and returns before any order is created.
     */
    public void processPayment(Player player, double amount, String payMethod, CommandSender sender, String outputMode) {
        // 检查玩家是否被封禁
        if (bannedPlayerDAO.isBanned(player.getUniqueId().toString())) {
            String reason = bannedPlayerDAO.getBanReason(player.getUniqueId().toString());
            if (reason != null && !reason.isEmpty()) {
                getMessageManager().sendMessage(sender, "player-banned-reason", "reason", reason);
            } else {
                getMessageManager().sendMessage(sender, "player-banned");
            }
            return;
        }

        // 检查最小金额
        double min = getMinAmount();
        // With the default minimum of 0.01, an amount of 0.005 is rejected, while 0.01 passes.
        if (amount < min) {
            getMessageManager().sendMessage(sender, "amount-below-min", "min", String.valueOf(min));
            return;
        }

        // 检查最大金额
        double max = getMaxAmount();
        // With max 500, an amount of 600 is rejected; a max of 0 or -1 turns the check off.
        if (max > 0 && amount > max) {
            getMessageManager().sendMessage(sender, "amount-above-max", "max", String.valueOf(max));
            return;
        }

        // 检查每日最大金额
        double maxDaily = getMaxDailyAmount();
        if (maxDaily > 0) {
            double dailyTotal = paymentDAO.getDailyTotalByUUID(player.getUniqueId().toString());
            // With maxDaily 1000 and 950 already paid today, an amount of 100 gives 1050 and is
            // rejected, while exactly 50 (a total of 1000) is allowed.
            if (dailyTotal + amount > maxDaily) {
                getMessageManager().sendMessage(sender, "daily-limit-exceed", "limit", String.valueOf(maxDaily));
                return;
            }
        }

        // 检查支付方式
        if (payMethod != null && !getPayServiceManager().getAllPayServices().containsKey(payMethod)) {
            getMessageManager().sendMessage(sender, "pay-method-not-found");
            getMessageManager().sendRawMessage(sender, "available-pay-methods", "methods", String.join(", ", getPayServiceManager().getAllPayServices().keySet()));
            return;
        }

        // 使用默认支付方式如果没有指定
        final String finalPayMethod = (payMethod == null) ? getPayServiceManager().getDefaultPayMethod() : payMethod;

        // 发送处理中消息
        getMessageManager().sendMessage(sender, "creating-order");

        // 异步处理支付
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            // 创建订单ID
            String orderId = "MC" + System.currentTimeMillis() + player.getUniqueId().toString().substring(0, 8);

            // 保存到数据库
            getPaymentDAO().createPayment(player.getUniqueId(), player.getName(), amount, orderId);

            // 调用支付服务
            String qrCodeUrl = getPayServiceManager().createOrder(finalPayMethod, player.getUniqueId(), player.getName(), amount, orderId);

            // 回到主线程处理结果
            Bukkit.getScheduler().runTask(this, () -> {
                if (qrCodeUrl != null) {
                    // outputMode is matched case-insensitively, and any value other than text or
                    // map, null included, falls through to link mode.
                    if ("text".equalsIgnoreCase(outputMode)) {
                        // 生成 ASCII 艺术二维码
                        int qrSize = getConfig().getInt("qrcode.text-qr-size", 12);
                        String blackChar = getConfig().getString("qrcode.text-black-char", "██");

                        // The QR text is split on newlines and each row is sent as its own chat
                        // line; the text-qr-size and text-black-char settings default to 12 and
                        // two full-block characters.
                        String asciiQR = QRCodeUtils.generateAsciiQRCode(qrCodeUrl, qrSize, blackChar);

                        getMessageManager().sendRawMessage(sender, "order-success");
                        getMessageManager().sendRawMessage(sender, "qr-text-header");

                        // 直接发送每一行，保持对齐
                        String[] lines = asciiQR.split("\n");
                        for (String line : lines) {
                            sender.sendMessage(line);
                        }

                        getMessageManager().sendRawMessage(sender, "pay-method-display", "method", getPayServiceManager().getPayService(finalPayMethod).getName());
                        getMessageManager().sendRawMessage(sender, "waiting");

                        // 播放提示音
                        SoundUtils.playSound(player, "NOTE_PLING", 1.0f, 1.0f);
                    } else if ("map".equalsIgnoreCase(outputMode)) {
                        // 生成二维码地图
                        int size = 128;
                        // 128 matches the 128-pixel width of a Minecraft map.
                        QRCodeMapManager.sendQRCodeMap(player, qrCodeUrl, size);

                        getMessageManager().sendMessage(sender, "order-success");
                        getMessageManager().sendRawMessage(sender, "map-given");

                        // 播放提示音
                        SoundUtils.playSound(player, "NOTE_PLING", 1.0f, 1.0f);
                    } else {
                        // 默认链接模式
                        String qrApiUrl = getConfig().getString("qrcode.api-url", "https://api.qrserver.com/v1/create-qr-code/?size=200x200&data=");
                        try {
                            // The payment URL is URL-encoded so that its own ? and & characters
                            // stay inside the data parameter of the QR API URL. The catch also
                            // turns a failure while building the component into an order-failed
                            // message.
                            String encodedUrl = URLEncoder.encode(qrCodeUrl, "UTF-8");
                            String finalQrCodeUrl = qrApiUrl + encodedUrl;

                            // 创建带点击事件的二维码组件
                            TextComponent qrComponent = getMessageManager().createQRCodeComponent(amount, finalQrCodeUrl);

                            getMessageManager().sendMessage(sender, "order-success");
                            getMessageManager().sendJsonMessage(sender, qrComponent);

                            getMessageManager().sendRawMessage(sender, "pay-method-display", "method", getPayServiceManager().getPayService(finalPayMethod).getName());
                            getMessageManager().sendRawMessage(sender, "waiting");

                            // 播放提示音
                            SoundUtils.playSound(player, "NOTE_PLING", 1.0f, 1.0f);
                        } catch (Exception e) {
                            getLogger().warning(getMessageManager().getLogMessage("log-qr-url-failed", "error", e.getMessage()));
                            getMessageManager().sendMessage(sender, "order-failed");
                        }
                    }
                } else {
                    getMessageManager().sendMessage(sender, "order-failed");
                }
            });
        });
    }

    // 辅助方法：获取可用的支付方式
    public List<String> getAvailablePayMethods() {
        // Returns a new list of the service keys, so callers can change it without touching the
        // manager's map; it needs payServiceManager to have been set in onEnable.
        return new ArrayList<>(payServiceManager.getAllPayServices().keySet());
    }
}
