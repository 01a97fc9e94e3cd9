/*
 * Builds the enabled payment providers from the config under the keys "wechat" and "alipay". It
 * registers each provider's callback handler on one shared CallbackServer, under the path taken
 * from that provider's notify-url. The server starts only when at least one provider was added.
 * Order requests are routed by method name and fall back to the configured default when the name
 * is unknown. init must run before createOrder because it sets the default method; stopAll stops
 * the callback server first, then each provider, and empties the registry.
 */
package org.draridex.yupay.service;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.draridex.yupay.Yupay;

public class PayServiceManager {
    private final Yupay plugin;
    private final Map<String, PayService> payServices = new HashMap<>();
    private final CallbackServer callbackServer;
    /**
     * Null until init runs.
     */
    private String defaultPayMethod;

    public PayServiceManager(Yupay plugin) {
        this.plugin = plugin;
        this.callbackServer = new CallbackServer(plugin);
    }

    /**
     * WeChat is enabled unless the config turns it off, and Alipay is disabled unless turned on. A
     * provider that throws during setup is logged and skipped, and the other provider still
     * initialises.
     */
    public void init() {
        // 获取默认支付方式
        defaultPayMethod = plugin.getConfig().getString("pay.default-method", "wechat");

        // 初始化微信支付
        if (plugin.getConfig().getBoolean("wechat.enabled", true)) {
            try {
                WeChatPayService wechatService = new WeChatPayService(plugin);
                payServices.put("wechat", wechatService);

                // 注册回调处理器 - 从 wechat.notify-url 中提取路径
                String wechatNotifyUrl = plugin.getConfig().getString("wechat.notify-url", "http://your-server.com:8080/wechat/notify");
                // When notify-url is absent, the path comes from the built-in default URL.
                String wechatCallbackPath = extractCallbackPath(wechatNotifyUrl);
                callbackServer.registerHandler(wechatCallbackPath, wechatService.getCallbackHandler());
            } catch (Exception e) {
                plugin.getLogger().severe("微信支付服务初始化失败: " + e.getMessage());
            }
        }

        // 初始化支付宝
        if (plugin.getConfig().getBoolean("alipay.enabled", false)) {
            try {
                AlipayService alipayService = new AlipayService(plugin);
                payServices.put("alipay", alipayService);

                // 注册回调处理器 - 从 alipay.notify-url 中提取路径
                String alipayNotifyUrl = plugin.getConfig().getString("alipay.notify-url", "http://your-server.com:8080/pay/alipay/notify");
                String alipayCallbackPath = extractCallbackPath(alipayNotifyUrl);
                callbackServer.registerHandler(alipayCallbackPath, alipayService.getCallbackHandler());
            } catch (Exception e) {
                plugin.getLogger().severe("支付宝支付服务初始化失败: " + e.getMessage());
            }
        }

        // 启动回调服务器（在所有支付服务注册完处理器后）
        if (!payServices.isEmpty()) {
            // Started only after every handler is registered. With no providers the server is
            // never started.
            callbackServer.start();
        }
    }

    /**
     * An unknown or null method falls back to the default. For example, a request for "alipay"
     * while Alipay is disabled goes to "wechat". The method returns null only when the default is
     * not registered either.
     */
    public String createOrder(String payMethod, UUID uuid, String playerName, double amountRmb, String orderId) {
        PayService service = payServices.get(payMethod);
        if (service == null) {
            // 如果指定方式不存在，使用默认方式
            service = payServices.get(defaultPayMethod);
            if (service == null) {
                plugin.getLogger().warning("未找到可用的支付服务");
                return null;
            }
        }
        return service.createOrder(uuid, playerName, amountRmb, orderId);
    }

    /**
     * Before init the default method is null, so the lookup finds nothing and this returns null
     * with a warning.
     */
    public String createOrder(UUID uuid, String playerName, double amountRmb, String orderId) {
        // 使用默认支付方式
        return createOrder(defaultPayMethod, uuid, playerName, amountRmb, orderId);
    }

    /**
     * A provider that fails to stop is logged and the rest are still stopped. After the clear,
     * createOrder finds no service.
     */
    public void stopAll() {
        callbackServer.stop();
        for (PayService service : payServices.values()) {
            try {
                service.stop();
            } catch (Exception e) {
                plugin.getLogger().warning("停止支付服务失败: " + service.getName() + " - " + e.getMessage());
            }
        }
        payServices.clear();
        plugin.getLogger().info("所有支付服务已停止");
    }

    public PayService getPayService(String payMethod) {
        return payServices.get(payMethod);
    }

    public String getDefaultPayMethod() {
        return defaultPayMethod;
    }

    public Map<String, PayService> getAllPayServices() {
        // Returns a new map, so callers cannot add or remove entries in the registry, though the
        // service objects are shared.
        return new HashMap<>(payServices);
    }
    
    /**
     * 从回调URL中提取路径
     * @param notifyUrl 完整的回调URL
     * @return URL路径部分，如果解析失败则返回默认路径
     */
    private String extractCallbackPath(String notifyUrl) {
        if (notifyUrl == null || notifyUrl.isEmpty()) {
            return "/pay/notify"; // 默认路径
        }
        
        try {
            // 如果已经是路径格式（以/开头），直接返回
            if (notifyUrl.startsWith("/")) {
                return notifyUrl;
            }
            
            // 解析URL并提取路径部分
            URI uri = new URI(notifyUrl);
            String path = uri.getPath();
            
            // 如果路径为空，返回根路径
            if (path == null || path.isEmpty()) {
                return "/";
            }
            
            return path;
        } catch (Exception e) {
            // 如果解析失败，尝试简单的字符串处理
            plugin.getLogger().warning("解析回调URL失败: " + notifyUrl + "，错误: " + e.getMessage());
            
            // 尝试找到第三个斜杠（https://example.com/path -> /path）
            int thirdSlashIndex = notifyUrl.indexOf('/', notifyUrl.indexOf("//") + 2);
            if (thirdSlashIndex != -1) {
                return notifyUrl.substring(thirdSlashIndex);
            }
            
            // 返回默认路径
            return "/pay/notify";
        }
    }
}
