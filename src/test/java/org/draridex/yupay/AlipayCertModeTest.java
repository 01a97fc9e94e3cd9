/*
 * Checks one paid Alipay notification in certificate mode. The test gateway issues the root,
 * platform and app certificates for a fresh merchant key, the files are written under target, and
 * the plugin is started in cert mode with their paths. An order placed by a player is paid through
 * the gateway; afterwards the row must be SUCCESS and the balance credited.
 */
package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import standin.gateway.AlipayGateway;

/** The paid notification through Alipay in certificate mode: a genuine notification is accepted and credited. */
class AlipayCertModeTest {

    @Test
    void paidNotificationIsAcceptedAndCredited() throws Exception {
        AlipayGateway gateway = new AlipayGateway();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair merchant = generator.generateKeyPair();
        // The three PEMs come in the order of the names below: root, platform, app.
        String[] pems = gateway.certMode(merchant.getPublic());
        File certs = new File("target/certs-alipaycert").getAbsoluteFile();
        certs.mkdirs();
        String[] names = {"root.crt", "alipay.crt", "app.crt"};
        for (int i = 0; i < 3; i++) {
            Files.write(new File(certs, names[i]).toPath(), pems[i].getBytes(StandardCharsets.UTF_8));
        }
        // Settings are given as key/value pairs, and the private key is the Base64 of its encoded
        // form.
        Payments payments = new Payments("alipaycert", "alipay.mode", "cert", "alipay.server-url", gateway.getUrl(),
                "alipay.merchant-private-key", Base64.getEncoder().encodeToString(merchant.getPrivate().getEncoded()),
                "alipay.alipay-root-cert-path", certs + "/root.crt", "alipay.alipay-cert-path", certs + "/alipay.crt",
                "alipay.app-cert-path", certs + "/app.crt");
        try {
            payments.server.runAs("Alice", "yupaypay 10 alipay");
            String orderId = (String) Payments.orders("Alice").get(0).get("order_id");
            assertEquals(200, gateway.pay(orderId).status);
            // Waits for the main-thread task that the notification schedules before the checks
            // run.
            payments.server.awaitIdle();
            assertEquals("SUCCESS", Payments.orders("Alice").get(0).get("status"));
            assertEquals(Arrays.asList("Alice 的余额: 1000.00"), payments.server.runConsole("balance Alice"));
        } finally {
            payments.stop();
            gateway.stop();
        }
    }
}
