package org.draridex.yupay;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import standin.StandInServer;
import standin.gateway.AlipayGateway;
import standin.gateway.WeChatPayGateway;

/**
 * Both gateway stand-ins, merchant keys made here, and a server with both pay services pointed
 * at them and the callback server on a free port.
 */
final class Payments {

    static final String API_V3_KEY = "0123456789abcdef0123456789abcdef";
    final AlipayGateway alipay = new AlipayGateway();
    final WeChatPayGateway wechat = new WeChatPayGateway(API_V3_KEY);
    final int port;
    final StandInServer server;

    Payments(String name, Object... settings) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair merchant = generator.generateKeyPair();
        File pems = new File("target/pems-" + name).getAbsoluteFile();
        pems.mkdirs();
        String key = Base64.getEncoder().encodeToString(merchant.getPrivate().getEncoded());
        Files.write(new File(pems, "key.pem").toPath(), ("-----BEGIN PRIVATE KEY-----\n" + key + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(pems, "pub.pem").toPath(), wechat.getPublicKeyPem().getBytes(StandardCharsets.UTF_8));
        Object[] all = {"callback-server.port", port,
                "alipay.enabled", true, "alipay.app-id", "2021000000000001", "alipay.merchant-private-key", key,
                "alipay.alipay-public-key", alipay.getPublicKeyBase64(), "alipay.server-url", alipay.getUrl(),
                "alipay.notify-url", "http://127.0.0.1:" + port + "/pay/alipay/notify",
                "wechat.app-id", "wx0000000000000001", "wechat.mch-id", "1900000001", "wechat.merchant-serial-number", "5157F09EFDC096DE15EBE81A47057A72",
                "wechat.api-v3-key", API_V3_KEY, "wechat.private-key-path", pems + "/key.pem", "wechat.public-key-path", pems + "/pub.pem",
                "wechat.public-key-id", wechat.getPublicKeyId(), "wechat.server-url", wechat.getUrl(),
                "wechat.notify-url", "http://127.0.0.1:" + port + "/wechat/notify"};
        Object[] merged = new Object[all.length + settings.length];
        System.arraycopy(all, 0, merged, 0, all.length);
        System.arraycopy(settings, 0, merged, all.length, settings.length);
        server = Servers.start(name, merged);
    }

    void stop() throws Exception {
        server.stop();
        alipay.stop();
        wechat.stop();
    }

    /** The player's orders, newest first. */
    static List<Map<String, Object>> orders(String player) {
        String uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8)).toString();
        return Yupay.getInstance().getPaymentDAO().getPlayerHistoryByUUID(uuid, 100, 0);
    }

    static String decode(BufferedImage image) throws Exception {
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        RGBLuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** Decodes the text QR among the lines: rows of two-character cells, dark when "██". */
    static String decodeText(List<String> lines) throws Exception {
        List<String> rows = new java.util.ArrayList<>();
        for (String line : lines) {
            if (line.matches("[█\u3000]+")) {
                rows.add(line);
            }
        }
        int scale = 4;
        BufferedImage image = new BufferedImage(rows.get(0).length() / 2 * scale, rows.size() * scale, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rows.get(y / scale).charAt(x / scale * 2) == '█' ? 0 : 0xFFFFFF);
            }
        }
        return decode(image);
    }
}
