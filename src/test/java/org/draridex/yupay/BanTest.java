package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

/** Ban and unban, and what a ban does to an order. */
class BanTest {

    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Servers.start("ban");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static List<String> raw(String key, Object... pairs) {
        return Arrays.asList(Servers.msg(key, pairs));
    }

    static String prefixed(String key, Object... pairs) {
        return "[Yupay] " + Servers.msg(key, pairs);
    }

    @Test
    void banRefusesOrdersUntilUnban() {
        server.join("Bob");
        assertEquals(raw("ban-success", "player", "Bob"), server.runConsole("yupay ban Bob chargeback twice"));
        String refused = prefixed("player-banned-reason", "reason", "chargeback twice");
        assertEquals(Arrays.asList(refused), server.runAs("Bob", "yupaypay 5"));
        assertEquals(Arrays.asList(refused), server.runAs("Bob", "yupay pay 5 wechat text"));
        assertEquals(raw("player-already-banned"), server.runConsole("yupay ban Bob other"));
        assertEquals(Arrays.asList(refused), server.runAs("Bob", "yupaypay 5"));

        assertEquals(raw("unban-success", "player", "Bob"), server.runConsole("yupay unban Bob"));
        assertEquals(raw("player-not-banned"), server.runConsole("yupay unban Bob"));
        assertTrue(server.runAs("Bob", "yupaypay 5").contains(prefixed("creating-order")));
    }

    @Test
    void unknownNamesUsageAndPermission() {
        for (String line : new String[] {"yupay ban Zed", "yupay unban Zed"}) {
            assertEquals(raw("player-not-found"), server.runConsole(line), line);
        }
        assertEquals(raw("ban-usage"), server.runConsole("yupay ban"));
        assertEquals(raw("unban-usage"), server.runConsole("yupay unban"));
        server.join("Eve");
        assertEquals(Arrays.asList(prefixed("no-permission")), server.runAs("Mallory", "yupay ban Eve"));
        assertEquals(Arrays.asList(prefixed("no-permission")), server.runAs("Mallory", "yupay unban Eve"));
        server.op("Mallory");
        assertEquals(raw("ban-success", "player", "Eve"), server.runAs("Mallory", "yupay ban Eve"));
    }
}
