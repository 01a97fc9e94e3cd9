// Stand-in launcher for the two payment gateways (Alipay, WeChat Pay): starts both and prints the
// values for the plugin's config.yml. It never pays an order.
package standin.gateway;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GatewayMain {

    public static void main(String[] args) throws Exception {
        String apiV3Key = args.length > 0 ? args[0] : PayResult.random(32);
        AlipayGateway alipay = new AlipayGateway();
        WeChatPayGateway wechat = new WeChatPayGateway(apiV3Key);
        // The platform public key is written to the working directory here, whereas the real
        // platform has the merchant download it from the merchant platform.
        Files.write(Paths.get("wechatpay_public_key.pem"), wechat.getPublicKeyPem().getBytes(StandardCharsets.UTF_8));
        System.out.println("# 支付网关替身已启动，把以下内容填入 plugins/Yupay/config.yml：\n"
                + "alipay:\n"
                + "  server-url: " + alipay.getUrl() + "\n"
                + "  alipay-public-key: " + alipay.getPublicKeyBase64() + "\n"
                + "wechat:\n"
                + "  server-url: " + wechat.getUrl() + "\n"
                + "  public-key-id: " + wechat.getPublicKeyId() + "\n"
                + "  # 把当前目录下的 wechatpay_public_key.pem 复制到 plugins/Yupay/pems/\n"
                + "  public-key-path: wechatpay_public_key.pem\n"
                + "  api-v3-key: " + apiV3Key + "\n"
                + "# 输入结束（Ctrl+D）后退出");
        while (System.in.read() != -1) {
        }
        alipay.stop();
        wechat.stop();
    }
}
