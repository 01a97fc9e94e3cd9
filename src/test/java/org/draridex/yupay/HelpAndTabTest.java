package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

/** Help by permission with each command's first alias, and tab completion. */
class HelpAndTabTest {
    static StandInServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Servers.start("help", "commands.yupay", Arrays.asList("yh", "yq"), "commands.yupaypay", Arrays.asList("dn", "pay"));
        server.op("Opal");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static String line(String key, String command) {
        return Servers.msg(key, "command", command);
    }

    @Test
    void helpByPermission() {
        List<String> player = Arrays.asList(line("help-header", ""), line("help-line-pay", "dn"), line("help-line-paytop", "paytop"),
            line("help-line-paytotal", "paytotal"), line("help-line-history", "yh"), line("help-footer", ""));
        assertEquals(player, server.runAs("Hal", "yupay"));
        assertEquals(player, server.runAs("Hal", "yq what"));
        List<String> op = server.runAs("Opal", "yupay help");
        assertEquals(11, op.size());
        assertEquals(line("help-line-yupay-reload", "yh"), op.get(5));
        assertEquals(line("help-line-convert", "yh"), op.get(9));
        assertEquals(op, server.runConsole("yupay colour"));
    }

    @Test
    void tabCompletion() {
        server.join("Tia");
        assertEquals(Arrays.asList("pay", "top", "total", "history", "help"), server.tabComplete("Tia", "yupay "));
        assertEquals(Arrays.asList("pay", "top", "total", "history", "reload", "set", "convert", "ban", "unban", "help"),
            server.tabComplete("Opal", "yupay "));
        assertEquals(Arrays.asList("100.0", "50.0", "200.0"), server.tabComplete("Tia", "yupay set rate "));
        assertEquals(Arrays.asList("vault", "playerpoints"), server.tabComplete("Tia", "yupay set economy-type "));
        assertEquals(Arrays.asList("text", "link", "map"), server.tabComplete("Tia", "yupay pay 10 "));
        assertEquals(Arrays.asList("points"), server.tabComplete("Opal", "yupay convert Tia vault "));
        List<String> online = server.tabComplete("Tia", "yupaytotal ");
        assertEquals(online.size() + 1, server.tabComplete("Opal", "yupaytotal ").size());
        assertEquals(true, online.contains("Tia") && !online.contains("all"));
        assertEquals("all", server.tabComplete("Opal", "yupaytotal ").get(online.size()));
    }
}
