/*
 * Drives /yupay set and /yupay reload on one server named "settings" and checks three things: the
 * reply, the value the running plugin uses, and the config.yml on disk. The set test sends good
 * and bad values from the console and refuses a player without permission. The reload test edits
 * the file behind the plugin's back, reloads, and checks that the new rate and command aliases are
 * in force and the old aliases are gone. Both tests share the server and the file.
 */
package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.draridex.yupay.Servers.msg;

import java.io.File;
import java.util.Arrays;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

/** /yupay set and /yupay reload. */
class SettingsTest {
    static StandInServer server;
    static final File CONFIG = new File("target/servers/settings/plugins/Yupay/config.yml");

    @BeforeAll
    static void start() throws Exception {
        server = Servers.start("settings");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void setChangesFileAndValueInForce() {
        Yupay p = Yupay.getInstance();
        // Servers.last gives only the console's final line, which here is the success message
        // filled with the option and the value.
        assertEquals(msg("set-success", "option", "rate", "value", "50"), Servers.last(server, "yupay set rate 50"));
        assertEquals(msg("set-success", "option", "default-method", "value", "alipay"), Servers.last(server, "yupay set default-method alipay"));
        // The reply is not checked here; the in-force value and the file checked below prove this
        // set.
        Servers.last(server, "yupay set economy-type playerpoints");
        assertEquals(50.0, p.getExchangeRate());
        assertEquals("alipay", p.getPayServiceManager().getDefaultPayMethod());
        assertEquals("playerpoints", p.getEconomyType());
        YamlConfiguration disk = YamlConfiguration.loadConfiguration(CONFIG);
        // The rate is kept as a number, so the typed "50" is saved as "50.0".
        assertEquals("50.0", disk.getString("economy.rate"));
        assertEquals("alipay", disk.getString("pay.default-method"));
        assertEquals("playerpoints", disk.getString("economy.type"));

        // Each pair is a command line and the message key its final line must match. The refused
        // inputs are a zero rate, a non-number, a method name in that casing, an unknown economy,
        // an unknown option and a missing value.
        String[][] refused = {{"yupay set rate 0", "set-invalid-rate"}, {"yupay set rate x", "set-invalid-number"},
            {"yupay set default-method WeChat", "set-invalid-method"}, {"yupay set economy-type gold", "set-invalid-economy"},
            {"yupay set colour red", "set-unknown-option"}, {"yupay set rate", "set-usage"}};
        for (String[] r : refused) {
            // The command line is passed as the failure message, so a failing case names itself.
            assertEquals(msg(r[1]), Servers.last(server, r[0]), r[0]);
        }
        assertEquals(Arrays.asList(msg("prefix") + msg("no-permission")), server.runAs("Sam", "yupay set rate 5"));
        // The refused attempt by Sam left the rate from the earlier set untouched.
        assertEquals(50.0, p.getExchangeRate());
    }

    @Test
    void reloadAppliesRateAndAliases() throws Exception {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(CONFIG);
        config.set("economy.rate", 7.5);
        config.set("commands.yupay", Arrays.asList("yy", "yu"));
        config.set("commands.yupaytotal", Arrays.asList("ptot"));
        // The file is changed while the server runs; nothing is applied until the reload below.
        config.save(CONFIG);
        assertEquals(Arrays.asList(msg("prefix") + msg("no-permission")), server.runAs("Rex", "yupay reload"));
        // The reload is still sent through "yp" because the aliases have not been replaced yet.
        assertEquals(msg("prefix") + msg("reload-success"), Servers.last(server, "yp reload"));
        assertEquals(7.5, Yupay.getInstance().getExchangeRate());
        // The seventh help line names the command by the first new alias, "yy".
        assertEquals(msg("help-line-set", "command", "yy"), server.runConsole("yu help").get(6));
        assertEquals(msg("prefix") + msg("total-all", "amount", "0.00"), Servers.last(server, "ptot all"));
        // "paytotal" is not in the new list. Its reply equals that of "yp help" and lacks the
        // total line, so neither old label reaches the plugin after the reload.
        String unknown = Servers.last(server, "paytotal all");
        assertEquals(unknown, Servers.last(server, "yp help"));
        assertEquals(false, unknown.contains(msg("total-all", "amount", "0.00")));
    }
}
