// Stand-in for the WeChat Pay API v3 gateway (https://api.mch.weixin.qq.com), platform public-key
// mode: Native ordering (POST /v3/pay/transactions/native) and the encrypted payment notification.
package standin.gateway;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers every order unpaid; only {@link #pay(String)} notifies the merchant of a payment.
 * Served over a plain socket: the SDK reads the Wechatpay-* response headers case-sensitively,
 * and com.sun.net.httpserver would rewrite their case.
 */
public class WeChatPayGateway {

    private final KeyPair keys = PayResult.rsa();
    private final String publicKeyId = "PUB_KEY_ID_01" + (1000000000L + PayResult.RANDOM.nextInt(Integer.MAX_VALUE));
    private final String apiV3Key;
    /**
     * Binds to a free loopback port picked at start, so getUrl changes on each run, unlike the
     * fixed public host of the real API.
     */
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    private volatile boolean failing;

    /** @param apiV3Key the merchant's API v3 key (32 characters), which encrypts notifications */
    public WeChatPayGateway(String apiV3Key) throws IOException, GeneralSecurityException {
        this.apiV3Key = apiV3Key;
        Thread t = new Thread(this::serve, "WeChatPayGateway");
        t.setDaemon(true);
        t.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getLocalPort();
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

    public void stop() throws IOException {
        server.close();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                String request = line(in);
                int length = 0;
                for (String h; !(h = line(in)).isEmpty(); ) {
                    if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
                }
                byte[] body = new byte[length];
                in.readFully(body);
                handle(request, new String(body, StandardCharsets.UTF_8), s.getOutputStream());
            } catch (IOException ignored) {
                // a dropped connection, or the socket closed by stop()
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    private void handle(String request, String body, OutputStream out) throws IOException {
        String answer;
        int status = 200;
        // No Authorization header is checked, whereas the real API rejects a request without a
        // valid merchant signature; every other path, order queries included, gets this 400 here.
        if (failing || !request.startsWith("POST /v3/pay/transactions/native ")) {
            status = 400;
            answer = "{\"code\":\"PARAM_ERROR\",\"message\":\"参数错误\"}";
        } else {
            Map<String, String> o = new HashMap<>();
            for (String k : new String[]{"appid", "mchid", "out_trade_no", "notify_url", "total"}) o.put(k, PayResult.field(body, k));
            o.put("code_url", "weixin://wxpay/bizpayurl?pr=" + Integer.toHexString(o.get("out_trade_no").hashCode()) + PayResult.random(6));
            orders.put(o.get("out_trade_no"), o);
            answer = "{\"code_url\":\"" + o.get("code_url") + "\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Bad Request"));
        signed(answer, false).forEach((k, v) -> head.append("\r\n").append(k).append(": ").append(v));
        head.append("\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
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
        String now = PayResult.now("yyyy-MM-dd'T'HH:mm:ssXXX");
        // The payer openid is fixed and transaction_id is random, whereas the platform gives the
        // actual payer and its own transaction number.
        String tx = "{\"appid\":\"" + o.get("appid") + "\",\"mchid\":\"" + o.get("mchid") + "\",\"out_trade_no\":\"" + no
                + "\",\"transaction_id\":\"42000" + (100000000000L + PayResult.RANDOM.nextInt(Integer.MAX_VALUE))
                + "\",\"trade_type\":\"NATIVE\",\"trade_state\":\"SUCCESS\""
                + ",\"success_time\":\"" + now + "\",\"payer\":{\"openid\":\"oUpF8uMuAJO_M2pxb1Q9zNjWeS6o\"},\"amount\":{\"total\":"
                + o.get("total") + ",\"payer_total\":" + o.get("total") + ",\"currency\":\"CNY\"}}";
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
        // The notification is posted once and its answer is returned; the real platform retries a
        // notification the merchant does not acknowledge.
        return PayResult.post(o.get("notify_url"), "application/json", body, signed(body, forged));
    }
}
