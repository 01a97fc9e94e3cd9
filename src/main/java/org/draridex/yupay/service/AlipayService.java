/*
 * Creates Alipay precreate orders that return a QR code, and processes Alipay's asynchronous
 * payment notifications, in either certificate or public-key signing mode. The constructor reads
 * the URLs and the mode from config, then calls initConfig, which builds the shared AlipayClient
 * or throws, so the service is never constructed half-configured. createOrder and the callback's
 * order query both choose certificateExecute or execute by the same mode check. The callback
 * verifies signatures with the key or certificate that matches that mode. A notification must pass
 * four checks in order before payment handling is scheduled on the server thread: POST method,
 * valid signature, a paid trade status, and a confirming trade query.
 */
package org.draridex.yupay.service;

import com.alipay.api.AlipayClient;
import com.alipay.api.AlipayConfig;
import com.alipay.api.DefaultAlipayClient;
import com.alipay.api.domain.AlipayTradePrecreateModel;
import com.alipay.api.domain.AlipayTradeQueryModel;
import com.alipay.api.internal.util.AlipaySignature;
import com.alipay.api.request.AlipayTradePrecreateRequest;
import com.alipay.api.request.AlipayTradeQueryRequest;
import com.alipay.api.response.AlipayTradePrecreateResponse;
import com.alipay.api.response.AlipayTradeQueryResponse;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.draridex.yupay.Yupay;

/**
 * 支付宝支付服务实现（证书模式 / 公钥模式）
 * 特性：
 * 1. 支持证书模式
 * 2. 完善的异常处理
 * 3. 连接池与超时设置
 * 4. 增强的回调验证
 */
public class AlipayService extends BasePayService {

    /**
     * Built once in initConfig and shared by createOrder and every callback handler.
     */
    private AlipayClient alipayClient;
    private final String notifyUrl;
    private final String returnUrl;
    /**
     * Compared with cert while ignoring case everywhere; any other value, including the default
     * public_key, selects public-key mode.
     */
    private final String mode;

    public AlipayService(Yupay plugin) {
        super(plugin, "支付宝支付");
        this.notifyUrl = plugin.getConfig().getString(
                "alipay.notify-url",
                "http://your-server.com:8080/pay/alipay/notify"
        );
        this.returnUrl = plugin.getConfig().getString(
                "alipay.return-url",
                "http://your-server.com/return"
        );
        this.mode = plugin.getConfig().getString("alipay.mode", "public_key");
        // Runs last so that mode is already set when initConfig branches on it.
        initConfig();
    }

    private void initConfig() {
        try {
            String appId = plugin.getConfig().getString("alipay.app-id");
            String privateKey = plugin.getConfig().getString("alipay.merchant-private-key");

            if (appId == null || appId.isEmpty()) {
                plugin.getLogger().severe(messageManager.getLogMessage("alipay-missing-appid"));
                // This is thrown inside the try, so the catch below logs it again and rethrows it
                // wrapped; the constructor therefore fails with a RuntimeException for every
                // configuration error.
                throw new IllegalStateException("支付宝支付配置错误：未设置app-id！");
            }
            if (privateKey == null || privateKey.isEmpty()) {
                plugin.getLogger().severe(messageManager.getLogMessage("alipay-missing-private-key"));
                throw new IllegalStateException("支付宝支付配置错误：未设置商户私钥！");
            }

            AlipayConfig alipayConfig = new AlipayConfig();
            alipayConfig.setServerUrl(plugin.getConfig().getString("alipay.server-url", "https://openapi.alipay.com/gateway.do"));
            alipayConfig.setAppId(appId);
            alipayConfig.setPrivateKey(privateKey);
            alipayConfig.setFormat("json");
            alipayConfig.setCharset("UTF-8");
            alipayConfig.setSignType("RSA2");

            if ("cert".equalsIgnoreCase(mode)) {
                // 证书模式 - 从config中读取证书路径
                String appCertPath = getCertificatePath("alipay.app-cert-path", "appCertPublicKey.crt");
                String alipayCertPath = getCertificatePath("alipay.alipay-cert-path", "alipayCertPublicKey_RSA2.crt");
                String alipayRootCertPath = getCertificatePath("alipay.alipay-root-cert-path", "alipayRootCert.crt");

                alipayConfig.setAppCertPath(appCertPath);
                alipayConfig.setAlipayPublicCertPath(alipayCertPath);
                alipayConfig.setRootCertPath(alipayRootCertPath);
                plugin.getLogger().info(messageManager.getLogMessage("alipay-cert-mode-enabled"));
            } else {
                // 公钥模式 - 需要提供支付宝公钥
                String alipayPublicKey = plugin.getConfig().getString("alipay.alipay-public-key");
                if (alipayPublicKey == null || alipayPublicKey.isEmpty()) {
                    plugin.getLogger().severe(messageManager.getLogMessage("alipay-missing-public-key"));
                    throw new IllegalStateException("支付宝支付配置错误：公钥模式下未设置支付宝公钥！");
                }
                alipayConfig.setAlipayPublicKey(alipayPublicKey);
                plugin.getLogger().info(messageManager.getLogMessage("alipay-public-key-mode-enabled"));
            }


            // Pool and timeout values from config apply only when this section is enabled, which
            // is the default. The fallbacks are 5 idle connections, 3000 for the connect timeout,
            // 15000 for the read timeout and 10000 for keep-alive. When the section is disabled,
            // the SDK's own settings apply.
            if (plugin.getConfig().getBoolean("alipay.performance.enabled", true)) {
                alipayConfig.setMaxIdleConnections(plugin.getConfig().getInt("alipay.performance.max-idle-connections", 5));
                alipayConfig.setConnectTimeout(plugin.getConfig().getInt("alipay.performance.connect-timeout", 3000));
                alipayConfig.setReadTimeout(plugin.getConfig().getInt("alipay.performance.read-timeout", 15000));
                alipayConfig.setKeepAliveDuration(plugin.getConfig().getLong("alipay.performance.keep-alive-duration", 10000));
            }

            this.alipayClient = new DefaultAlipayClient(alipayConfig);
            plugin.getLogger().info(messageManager.getLogMessage("alipay-init-success", "mode", mode));
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messageManager.getLogMessage("alipay-config-failed"), e);
            throw new RuntimeException("支付宝支付服务初始化失败", e);
        }
    }


    /**
     * Resolves a configured certificate path. An unset or empty value falls back to
     * defaultFileName, a relative path is placed under the certs directory of the plugin data
     * folder (created if absent), and an absolute path is returned unchanged. For example,
     * appCertPublicKey.crt becomes <data folder>/certs/appCertPublicKey.crt.
     */
    private String getCertificatePath(String configKey, String defaultFileName) {
        // 从config中读取证书路径
        String configPath = plugin.getConfig().getString(configKey);

        // 如果没有配置，使用默认文件名
        if (configPath == null || configPath.isEmpty()) {
            configPath = defaultFileName;
        }

        // 如果配置的是相对路径，则从 certs 目录加载
        if (!new File(configPath).isAbsolute()) {
            File certsDir = new File(plugin.getDataFolder(), "certs");
            if (!certsDir.exists()) {
                certsDir.mkdirs();
            }
            return new File(certsDir, configPath).getAbsolutePath();
        }

        // 如果是绝对路径，直接返回
        return configPath;
    }

    @Override
    public String createOrder(UUID uuid, String playerName, double amountRmb, String orderId) {
        try {
            // 从配置文件中获取订单标题模板
            String subjectTemplate = plugin.getConfig().getString("pay.order-subject", "赞助-{player}-{amount}元");
            // 替换模板中的变量
            String subject = subjectTemplate
                    .replace("{player}", playerName)
                    .replace("{amount}", String.format("%.2f", amountRmb));

            AlipayTradePrecreateRequest request = new AlipayTradePrecreateRequest();
            request.setNotifyUrl(notifyUrl);
            request.setReturnUrl(returnUrl);

            AlipayTradePrecreateModel model = new AlipayTradePrecreateModel();
            // The caller's orderId becomes out_trade_no, which the callback reads back and passes
            // to the trade query.
            model.setOutTradeNo(orderId);
            model.setTotalAmount(String.format("%.2f", amountRmb));
            model.setSubject(subject);
            model.setBody("Minecraft服务器赞助 - " + playerName);
            // Alipay closes the trade if it is still unpaid after 15 minutes.
            model.setTimeoutExpress("15m");

            request.setBizModel(model);

            // 根据模式调用正确的方法
            AlipayTradePrecreateResponse response;
            if ("cert".equalsIgnoreCase(mode)) {
                // 证书模式：使用 certificateExecute
                response = alipayClient.certificateExecute(request);
            } else {
                // 公钥模式：使用普通 execute
                response = alipayClient.execute(request);
            }

            // On success this returns the QR code content; on a business failure it logs the codes
            // and messages and returns null, as it also does for any exception.
            if (response.isSuccess()) {
                String qrCode = response.getQrCode();
                plugin.getLogger().info(messageManager.getLogMessage("log-order-created", "order", orderId, "amount", amountRmb));
                return qrCode;
            } else {
                plugin.getLogger().warning(messageManager.getLogMessage("alipay-order-failed",
                        "code", response.getCode(),
                        "msg", response.getMsg(),
                        "subCode", response.getSubCode(),
                        "subMsg", response.getSubMsg()
                ));
                return null;
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messageManager.getLogMessage("alipay-create-order-error"), e);
            return null;
        }
    }

    @Override
    public void stop() {
    }

    /**
     * Each call returns a new handler; as an inner class, it uses this service's client, mode and
     * plugin.
     */
    public CallbackServer.CallbackHandler getCallbackHandler() {
        return new AlipayCallbackHandler();
    }

    /**
     * 支付宝回调处理器
     * 增强的签名验证和订单状态验证
     */
    class AlipayCallbackHandler implements CallbackServer.CallbackHandler {

        @Override
        public CallbackServer.CallbackResult handle(HttpExchange exchange) {
            // Only POST is accepted; any other method gets 405 without the body being read.
            if (!"POST".equals(exchange.getRequestMethod())) {
                return new CallbackServer.CallbackResult(405, "{\"code\":\"FAIL\",\"message\":\"Method Not Allowed\"}");
            }

            try {
                // 读取POST数据
                String body;
                try (InputStream requestBody = exchange.getRequestBody()) {
                    // Reads the whole body in 1024-byte chunks and decodes it as UTF-8 before
                    // splitting it, because the form fields are still percent-encoded at this
                    // point.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = requestBody.read(buffer)) != -1) baos.write(buffer, 0, bytesRead);
                    body = baos.toString("UTF-8");
                }

                // 解析参数
                Map<String, String> params = parseQueryString(body);

                // 验证签名
                if (!verifySignature(params)) {
                    plugin.getLogger().warning(messageManager.getLogMessage("alipay-callback-signature-invalid"));
                    // A bad signature gets a 400 reply before any field is used or the order is
                    // looked up.
                    return new CallbackServer.CallbackResult(400, "{\"code\":\"FAIL\",\"message\":\"签名验证失败\"}");
                }

                String tradeStatus = params.get("trade_status");
                String orderId = params.get("out_trade_no");
                String totalAmount = params.get("total_amount");

                // Only TRADE_SUCCESS and TRADE_FINISHED lead to payment handling; a missing
                // total_amount here makes parseDouble throw, which ends in the 500 failure reply.
                if ("TRADE_SUCCESS".equals(tradeStatus) || "TRADE_FINISHED".equals(tradeStatus)) {
                    double amount = Double.parseDouble(totalAmount);
                    plugin.getLogger().info(messageManager.getLogMessage("callback-success", "order", orderId, "amount", amount));

                    // 向支付宝查询确认订单状态
                    if (verifyOrderStatus(orderId)) {
                        // Payment handling runs on the server's main thread through the Bukkit
                        // scheduler, and the amount passed is the one from the notification, not
                        // from the query.
                        Bukkit.getScheduler().runTask(plugin, () -> handleSuccessfulPayment(orderId, amount));
                        return new CallbackServer.CallbackResult(200, "success");
                    }
                    // A failed query check answers "failure", so the platform redelivers the
                    // notification later.
                    return new CallbackServer.CallbackResult(500, "failure");
                }
                // Other statuses are logged and still acknowledged with success, so Alipay does
                // not resend them and they get no further handling.
                plugin.getLogger().info(messageManager.getLogMessage("callback-state-error", "state", tradeStatus));
                return new CallbackServer.CallbackResult(200, "success");

            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, messageManager.getLogMessage("callback-processing-error"), e);
                return new CallbackServer.CallbackResult(500, "failure");
            }
        }

        /**
         * Splits a form-encoded body into a map. Pairs without = or with an empty key are skipped,
         * and a repeated key keeps its last value. If decoding fails, the map stores key and value
         * as they stood, decoded or not.
         */
        private Map<String, String> parseQueryString(String query) {
            Map<String, String> result = new HashMap<>();
            if (query == null || query.isEmpty()) return result;

            String[] pairs = query.split("&");
            for (String pair : pairs) {
                int idx = pair.indexOf("=");
                if (idx > 0) {
                    String key = pair.substring(0, idx);
                    String value = pair.substring(idx + 1);
                    try {
                        // 对key和value都进行URL解码，确保与支付宝提供的一致
                        key = URLDecoder.decode(key, "UTF-8");
                        value = URLDecoder.decode(value, "UTF-8");
                        result.put(key, value);
                    } catch (Exception e) {
                        //如果解码失败，使用原始值
                        plugin.getLogger().warning("URL解码失败: " + e.getMessage());
                        result.put(key, value);
                    }
                }
            }

            // A notification without sign_type is given RSA2, which matches the signature type the
            // verifiers are called with.
            if (!result.containsKey("sign_type")) result.put("sign_type", "RSA2");
            return result;
        }

        private boolean verifySignature(Map<String, String> params) {
            try {
                // The check runs on a copy, so whatever the SDK does to its map leaves params
                // intact for reading trade_status and the other fields.
                Map<String, String> paramsToVerify = new HashMap<>(params);

                // 根据不同模式使用不同的验证方法
                if ("cert".equalsIgnoreCase(mode)) {
                    // 证书模式：使用 rsaCertCheckV1 验证签名（异步通知的签名内容不含 sign_type）
                    // 参数：参数Map, 支付宝公钥证书路径, 编码, 签名类型
                    String alipayCertPath = getCertificatePath("alipay.alipay-cert-path", "alipayCertPublicKey_RSA2.crt");
                    return AlipaySignature.rsaCertCheckV1(paramsToVerify, alipayCertPath, "UTF-8", "RSA2");
                } else {
                    // 公钥模式：使用 rsaCheckV1 验证签名
                    // 参数：参数Map, 支付宝公钥字符串, 编码, 签名类型
                    String alipayPublicKey = plugin.getConfig().getString("alipay.alipay-public-key");
                    return AlipaySignature.rsaCheckV1(paramsToVerify, alipayPublicKey, "UTF-8", "RSA2");
                }
            } catch (Exception e) {
                plugin.getLogger().warning("支付宝签名验证失败: " + e.getMessage());
                // Any exception during verification counts as an invalid signature.
                return false;
            }
        }

        /**
         * Asks Alipay for the trade by out_trade_no, using the same mode-dependent execute call as
         * createOrder. It returns true only for a successful query that reports TRADE_SUCCESS or
         * TRADE_FINISHED, so an error or an unpaid trade yields false and the callback replies
         * failure.
         */
        private boolean verifyOrderStatus(String orderId) {
            try {
                AlipayTradeQueryRequest request = new AlipayTradeQueryRequest();
                AlipayTradeQueryModel model = new AlipayTradeQueryModel();
                model.setOutTradeNo(orderId);
                request.setBizModel(model);

                // 根据模式调用正确的方法
                AlipayTradeQueryResponse response;
                if ("cert".equalsIgnoreCase(mode)) {
                    response = alipayClient.certificateExecute(request);
                } else {
                    response = alipayClient.execute(request);
                }

                if (!response.isSuccess()) {
                    return false;
                }

                String tradeStatus = response.getTradeStatus();
                return "TRADE_SUCCESS".equals(tradeStatus) || "TRADE_FINISHED".equals(tradeStatus);
            } catch (Exception e) {
                plugin.getLogger().warning("验证订单状态失败: " + e.getMessage());
                return false;
            }
        }
    }
}
