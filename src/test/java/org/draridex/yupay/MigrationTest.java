package org.draridex.yupay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.Arrays;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import standin.StandInServer;

/** config.yml and messages.yml of version 3 migrate to 4 at start. */
class MigrationTest {

    static void old(File to, String name, String versionKey, String dropped, String key, Object value) throws Exception {
        YamlConfiguration c = YamlConfiguration.loadConfiguration(new File("src/main/resources/" + name));
        c.set(versionKey, 3);
        c.set(dropped, null);
        c.set(key, value);
        c.save(new File(to, name));
    }

    @Test
    void olderFilesGetMissingKeysAndKeepUserValues() throws Exception {
        File root = new File("target/servers/migrate" + System.nanoTime());
        File data = new File(root, "plugins/Yupay");
        old(data, "config.yml", "config-version", "callback-server", "economy.rate", 42.0);
        old(data, "messages.yml", "messages-version", "top-empty", "top-header", "== 榜 ==");
        StandInServer server = StandInServer.start(root);
        server.loadAndEnable(new File("target/classes"));
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(new File(data, "config.yml"));
            assertEquals("4 42.0 8080", config.getString("config-version") + " " + config.getString("economy.rate") + " "
                + config.getString("callback-server.port"));
            YamlConfiguration kept = YamlConfiguration.loadConfiguration(new File(data, "config.yml.v3.bak"));
            assertEquals("3", kept.getString("config-version"));
            assertFalse(kept.isSet("callback-server.port"));
            assertEquals("4", YamlConfiguration.loadConfiguration(new File(data, "messages.yml")).getString("messages-version"));
            assertEquals("3", YamlConfiguration.loadConfiguration(new File(data, "messages.yml.v3.bak")).getString("messages-version"));
            assertEquals(Arrays.asList("== 榜 ==", Servers.msg("top-empty"), Servers.msg("top-footer")),
                server.runConsole("yupay top"));
            assertEquals(true, String.join("\n", server.getLogLines()).contains(Servers.msg("config-updated",
                "file", "messages.yml", "old", 3, "new", 4, "backup", "messages.yml.v3.bak")));
        } finally {
            server.stop();
        }
    }
}
