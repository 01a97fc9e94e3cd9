package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.draridex.yupay.Servers.msg;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

/** /yupay convert between Vault money and PlayerPoints. */
class ConvertTest {
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Servers.start("convert", "conversion-rates.points-to-vault", 0.006);
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static void balances(String player, String vault, String points) {
        assertEquals(player + " 的余额: " + vault, Servers.last(server, "balance " + player));
        assertEquals(player + " 的点券: " + points, Servers.last(server, "points look " + player));
    }

    @Test
    void convertsBothWaysWithRounding() {
        server.join("Cid");
        Servers.last(server, "eco give Cid 20");
        assertEquals(msg("convert-success", "player", "Cid", "fromAmount", "10.00", "fromType", "vault",
            "toAmount", "1000.00", "toType", "points"), Servers.last(server, "yupay convert Cid vault points 10"));
        balances("Cid", "10.00", "1000");
        Servers.last(server, "yupay convert Cid points vault 1000");
        balances("Cid", "16.00", "0");
        Servers.last(server, "yupay convert Cid vault points 1.006");
        balances("Cid", "14.99", "101");
        assertEquals(msg("convert-success", "player", "Cid", "fromAmount", "1.00", "fromType", "points",
            "toAmount", "0.01", "toType", "vault"), Servers.last(server, "yupay convert Cid points vault 1"));
        balances("Cid", "15.00", "100");
    }

    @Test
    void refusesBadConversions() {
        server.join("Dee");
        Servers.last(server, "points give Dee 5");
        String[][] refused = {{"Dee points vault 6", "convert-insufficient"}, {"Dee vault points 0.01", "convert-insufficient"},
            {"Dee vault vault 1", "convert-same-type"}, {"Dee vault points x", "convert-invalid-amount"},
            {"Dee vault points 0", "convert-invalid-amount"}, {"Dee gold points 1", "convert-invalid-from"},
            {"Dee vault gold 1", "convert-invalid-to"}, {"Nobody vault points 1", "player-not-found"},
            {"Dee vault points", "convert-usage"}, {"Dee points vault 1.5", "convert-invalid-amount"}};
        for (String[] r : refused) {
            String type = r[0].split(" ")[1];
            assertEquals(msg(r[1], "type", type, "balance", type.equals("points") ? "5.00" : "0.00"),
                Servers.last(server, "yupay convert " + r[0]), r[0]);
        }
        assertEquals(msg("prefix") + msg("no-permission"), server.runAs("Dee", "yupay convert Dee points vault 1").get(0));
        balances("Dee", "0.00", "5");
        // within the check's tolerance, but the economy refuses the withdraw: nothing is deposited
        Servers.last(server, "eco give Dee 9.99995");
        assertEquals(msg("convert-failed"), Servers.last(server, "yupay convert Dee vault points 10"));
        balances("Dee", "10.00", "5");
    }
}
