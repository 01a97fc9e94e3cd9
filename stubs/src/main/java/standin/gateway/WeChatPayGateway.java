// Stand-in for the WeChat Pay API v3 gateway (https://api.mch.weixin.qq.com), platform public-key
// mode: Native ordering (POST /v3/pay/transactions/native) and the encrypted payment notification.
package standin.gateway;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers every order unpaid; only {@link #pay(String)} notifies the merchant of a payment.
 */
public class WeChatPayGateway {

    private final KeyPair keys = PayResult.rsa();
    private final String publicKeyId = "PUB_KEY_ID_01" + (1000000000L + PayResult.RANDOM.nextInt(Integer.MAX_VALUE));
    private final String apiV3Key;
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private volatile boolean failing;

    /** @param apiV3Key the merchant's API v3 key (32 characters), which encrypts notifications */
    public WeChatPayGateway(String apiV3Key) throws IOException, GeneralSecurityException {
        this.apiV3Key = apiV3Key;
        server.createContext("/v3/pay/transactions/native", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String getPublicKeyPem() {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(keys.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
    }

    public String getPublicKeyId() {
        return publicKeyId;
    }

    /** While set, ordering answers 400 PARAM_ERROR. */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** The code_url given for the order, or null. */
    public String codeUrl(String outTradeNo) {
        Map<String, String> o = orders.get(outTradeNo);
        return o == null ? null : o.get("code_url");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = PayResult.read(ex.getRequestBody()), answer;
        int status = 200;
        if (failing || !"POST".equals(ex.getRequestMethod())) {
            status = 400;
            answer = "{\"code\":\"PARAM_ERROR\",\"message\":\"参数错误\"}";
        } else {
            Map<String, String> o = new HashMap<>();
            for (String k : new String[]{"appid", "mchid", "out_trade_no", "notify_url", "total"}) o.put(k, PayResult.field(body, k));
            o.put("code_url", "weixin://wxpay/bizpayurl?pr=" + Integer.toHexString(o.get("out_trade_no").hashCode()) + PayResult.random(6));
            orders.put(o.get("out_trade_no"), o);
            answer = "{\"code_url\":\"" + o.get("code_url") + "\"}";
        }
        signed(answer, false).forEach(ex.getResponseHeaders()::set);
        PayResult.respond(ex, status, "application/json", answer);
    }

    /** The Wechatpay-* headers signing the body, as the platform sends them. */
    private Map<String, String> signed(String body, boolean forged) {
        String ts = String.valueOf(System.currentTimeMillis() / 1000), nonce = PayResult.random(32);
        Map<String, String> h = new HashMap<>();
        h.put("Wechatpay-Serial", publicKeyId);
        h.put("Wechatpay-Timestamp", ts);
        h.put("Wechatpay-Nonce", nonce);
        h.put("Wechatpay-Signature", PayResult.sign(keys.getPrivate(), ts + "\n" + nonce + "\n" + body + "\n" + (forged ? "x" : "")));
        h.put("Wechatpay-Signature-Type", "WECHATPAY2-SHA256-RSA2048");
        h.put("Request-ID", UUID.randomUUID().toString());
        return h;
    }

    /** Posts the signed TRANSACTION.SUCCESS notification to the order's notify_url. */
    public PayResult pay(String outTradeNo) throws IOException, GeneralSecurityException {
        return notify(outTradeNo, false);
    }

    /** Posts the same notification with an altered signature. */
    public PayResult forgedPay(String outTradeNo) throws IOException, GeneralSecurityException {
        return notify(outTradeNo, true);
    }

    private PayResult notify(String no, boolean forged) throws IOException, GeneralSecurityException {
        Map<String, String> o = orders.get(no);
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").format(new Date());
        String tx = "{\"appid\":\"" + o.get("appid") + "\",\"mchid\":\"" + o.get("mchid") + "\",\"out_trade_no\":\"" + no
                + "\",\"transaction_id\":\"42000" + (100000000000L + PayResult.RANDOM.nextInt(Integer.MAX_VALUE))
                + "\",\"trade_type\":\"NATIVE\",\"trade_state\":\"SUCCESS\",\"trade_state_desc\":\"支付成功\",\"bank_type\":\"OTHERS\""
                + ",\"success_time\":\"" + now + "\",\"payer\":{\"openid\":\"oUpF8uMuAJO_M2pxb1Q9zNjWeS6o\"},\"amount\":{\"total\":"
                + o.get("total") + ",\"payer_total\":" + o.get("total") + ",\"currency\":\"CNY\",\"payer_currency\":\"CNY\"}}";
        String nonce = PayResult.random(12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(apiV3Key.getBytes(StandardCharsets.UTF_8), "AES"),
                new GCMParameterSpec(128, nonce.getBytes(StandardCharsets.UTF_8)));
        c.updateAAD("transaction".getBytes(StandardCharsets.UTF_8));
        String cipherText = Base64.getEncoder().encodeToString(c.doFinal(tx.getBytes(StandardCharsets.UTF_8)));
        String body = "{\"id\":\"" + UUID.randomUUID() + "\",\"create_time\":\"" + now
                + "\",\"resource_type\":\"encrypt-resource\",\"event_type\":\"TRANSACTION.SUCCESS\",\"summary\":\"支付成功\""
                + ",\"resource\":{\"original_type\":\"transaction\",\"algorithm\":\"AEAD_AES_256_GCM\",\"ciphertext\":\"" + cipherText
                + "\",\"associated_data\":\"transaction\",\"nonce\":\"" + nonce + "\"}}";
        return PayResult.post(o.get("notify_url"), "application/json", body, signed(body, forged));
    }
}
