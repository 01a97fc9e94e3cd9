/*
 * Creates WeChat Pay Native orders and checks their paid notifications through the official SDK,
 * verifying signatures with the platform's public key. The constructor reads the required
 * settings, loads the key files and builds one SDK configuration shared by the order service and
 * the notification parser. All API traffic goes through an OkHttp client that can redirect it to
 * another server. createOrder turns an order into a code_url, and the callback handler verifies a
 * notification and passes a paid order to the main thread.
 */
package org.draridex.yupay.service;

import com.sun.net.httpserver.Headers;
import com.wechat.pay.java.core.RSAPublicKeyConfig;
import com.wechat.pay.java.core.exception.ValidationException;
import com.wechat.pay.java.core.http.DefaultHttpClientBuilder;
import com.wechat.pay.java.core.http.HttpClient;
import com.wechat.pay.java.core.notification.NotificationParser;
import com.wechat.pay.java.core.notification.RequestParam;
import com.wechat.pay.java.service.payments.model.Transaction;
import com.wechat.pay.java.service.payments.nativepay.NativePayService;
import com.wechat.pay.java.service.payments.nativepay.model.Amount;
import com.wechat.pay.java.service.payments.nativepay.model.PrepayRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.UUID;
import java.util.logging.Level;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.bukkit.Bukkit;
import org.draridex.yupay.Yupay;

/**
 * 微信支付服务实现（API v3，Native 支付，微信支付公钥模式）
 */
public class WeChatPayService extends BasePayService {

    /**
     * Requests to this host are the ones the interceptor redirects.
     */
    private static final String API_HOST = "api.mch.weixin.qq.com";

    private final String appId;
    private final String mchId;
    private final String notifyUrl;
    private final NativePayService nativePayService;
    private final NotificationParser notificationParser;

    public WeChatPayService(Yupay plugin) {
        super(plugin, "微信支付");
        this.appId = setting("app-id");
        this.mchId = setting("mch-id");
        String serialNumber = setting("merchant-serial-number");
        String apiV3Key = setting("api-v3-key");
        String publicKeyId = setting("public-key-id");
        // Optional, unlike the settings read through setting. This URL is sent with each order as
        // the address for notifications.
        this.notifyUrl = plugin.getConfig().getString("wechat.notify-url", "http://your-server.com:8080/wechat/notify");

        try {
            // The key files are loaded here, so a missing or unreadable PEM fails construction.
            RSAPublicKeyConfig config = new RSAPublicKeyConfig.Builder()
                    .merchantId(mchId)
                    .privateKeyFromPath(pemPath("wechat.private-key-path", "apiclient_key.pem"))
                    .merchantSerialNumber(serialNumber)
                    .publicKeyFromPath(pemPath("wechat.public-key-path", "pub_key.pem"))
                    .publicKeyId(publicKeyId)
                    .apiV3Key(apiV3Key)
                    .build();

            // Every request the SDK sends to the official host goes to wechat.server-url instead
            // (scheme, host, port, and its path as a prefix).
            HttpUrl server = HttpUrl.get(plugin.getConfig().getString("wechat.server-url", "https://" + API_HOST));
            // One trailing slash is dropped: a path of "/wx/" gives "/wx", and the default "/"
            // gives an empty prefix that leaves paths unchanged.
            String prefix = server.encodedPath().replaceAll("/$", "");
            OkHttpClient okHttpClient = new OkHttpClient.Builder().addInterceptor(chain -> {
                Request request = chain.request();
                HttpUrl url = request.url();
                if (API_HOST.equals(url.host())) {
                    // For example, with prefix "/wx", the SDK path "/v3/pay/transactions/native"
                    // becomes "/wx/v3/pay/transactions/native" on the configured scheme, host and
                    // port. Requests to other hosts pass through unchanged.
                    url = url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port())
                            .encodedPath(prefix + url.encodedPath()).build();
                    request = request.newBuilder().url(url).build();
                }
                return chain.proceed(request);
            }).build();
            // The SDK signs requests with config but sends them through this client, so the
            // redirect applies to every API call.
            HttpClient httpClient = new DefaultHttpClientBuilder().config(config).okHttpClient(okHttpClient).build();

            this.nativePayService = new NativePayService.Builder().httpClient(httpClient).build();
            // Uses the same config, so notifications are checked with the configured public key
            // and decrypted with the API v3 key.
            this.notificationParser = new NotificationParser(config);
            plugin.getLogger().info(messageManager.getLogMessage("wechat-init-success"));
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, messageManager.getLogMessage("wechat-config-failed"), e);
            // Any failure is logged and rethrown, so no half-built service is created.
            throw new RuntimeException("微信支付服务初始化失败", e);
        }
    }

    // An essential setting: empty or absent is logged and stops the construction.
    private String setting(String key) {
        String value = plugin.getConfig().getString("wechat." + key);
        if (value == null || value.isEmpty()) {
            plugin.getLogger().severe(messageManager.getLogMessage("wechat-missing-config", "key", "wechat." + key));
            throw new IllegalStateException("微信支付配置错误：未设置 wechat." + key);
        }
        return value;
    }

    // Relative key paths are read from the plugin's pems folder.
    private String pemPath(String key, String defaultFileName) {
        // The default "apiclient_key.pem", for example, resolves to pems/apiclient_key.pem in the
        // plugin's data folder; an absolute path is kept as it is.
        File file = new File(plugin.getConfig().getString(key, defaultFileName));
        if (!file.isAbsolute()) {
            file = new File(new File(plugin.getDataFolder(), "pems"), file.getPath());
        }
        return file.getAbsolutePath();
    }

    /**
     * Returns the code_url of a Native order, or null (logged) on failure. The amount is sent in
     * fen, e.g. 12.5 becomes 1250.
     */
    @Override
    public String createOrder(UUID uuid, String playerName, double amountRmb, String orderId) {
        try {
            String subject = plugin.getConfig().getString("pay.order-subject", "赞助-{player}-{amount}元")
                    .replace("{player}", playerName)
                    .replace("{amount}", String.format("%.2f", amountRmb));

            Amount amount = new Amount();
            // Rounding instead of a plain cast keeps amounts whose product falls just below a
            // whole number: 0.29 × 100 is 28.999999999999996, which rounds to 29 fen.
            amount.setTotal((int) Math.round(amountRmb * 100));
            PrepayRequest request = new PrepayRequest();
            request.setAppid(appId);
            request.setMchid(mchId);
            request.setDescription(subject);
            // The plugin's order id is sent as out_trade_no and comes back in the notification as
            // getOutTradeNo.
            request.setOutTradeNo(orderId);
            request.setNotifyUrl(notifyUrl);
            request.setAmount(amount);

            String codeUrl = nativePayService.prepay(request).getCodeUrl();
            plugin.getLogger().info(messageManager.getLogMessage("log-order-created", "order", orderId, "amount", amountRmb));
            return codeUrl;
        } catch (Exception e) {
            plugin.getLogger().warning(messageManager.getLogMessage("wechat-order-failed", "error", e.getMessage()));
            return null;
        }
    }

    /**
     * Nothing is released here; the body is empty.
     */
    @Override
    public void stop() {
    }

    /**
     * POST only (405). The SDK checks the signature (400 when it fails) and decrypts the
     * transaction; a SUCCESS one is handled on the main thread. Other errors answer 500.
     */
    public CallbackServer.CallbackHandler getCallbackHandler() {
        // Runs on the callback server's thread, not the main server thread.
        return exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                return new CallbackServer.CallbackResult(405, "{\"code\":\"FAIL\",\"message\":\"Method Not Allowed\"}");
            }
            try {
                // The body is read whole and passed on as a string, since the signature covers the
                // exact text.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = exchange.getRequestBody()) {
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) body.write(buffer, 0, n);
                }
                Headers headers = exchange.getRequestHeaders();
                RequestParam param = new RequestParam.Builder()
                        .serialNumber(headers.getFirst("Wechatpay-Serial"))
                        .nonce(headers.getFirst("Wechatpay-Nonce"))
                        .signature(headers.getFirst("Wechatpay-Signature"))
                        .timestamp(headers.getFirst("Wechatpay-Timestamp"))
                        .signType(headers.getFirst("Wechatpay-Signature-Type"))
                        .body(body.toString("UTF-8"))
                        .build();
                // Throws ValidationException when the signature does not verify, which answers
                // 400.
                Transaction transaction = notificationParser.parse(param, Transaction.class);

                if (transaction.getTradeState() == Transaction.TradeStateEnum.SUCCESS) {
                    String orderId = transaction.getOutTradeNo();
                    // The total is in fen, so 1250 gives 12.5.
                    double amount = transaction.getAmount().getTotal() / 100.0;
                    plugin.getLogger().info(messageManager.getLogMessage("callback-success", "order", orderId, "amount", amount));
                    // Payment handling runs later on the main thread, so the 200 below is sent
                    // before it completes.
                    Bukkit.getScheduler().runTask(plugin, () -> handleSuccessfulPayment(orderId, amount));
                } else {
                    plugin.getLogger().info(messageManager.getLogMessage("callback-state-error", "state", transaction.getTradeState()));
                }
                // Every notification that parses, paid or not, is answered 200.
                return new CallbackServer.CallbackResult(200, "{\"code\":\"SUCCESS\",\"message\":\"成功\"}");
            } catch (ValidationException e) {
                plugin.getLogger().warning(messageManager.getLogMessage("wechat-callback-signature-invalid"));
                return new CallbackServer.CallbackResult(400, "{\"code\":\"FAIL\",\"message\":\"签名验证失败\"}");
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, messageManager.getLogMessage("callback-processing-error"), e);
                return new CallbackServer.CallbackResult(500, "{\"code\":\"FAIL\",\"message\":\"failure\"}");
            }
        };
    }
}
